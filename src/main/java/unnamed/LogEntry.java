package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * An entry of scanning log
 */
public class LogEntry {
	/**
	 * Constructs log entry read from given stream
	 */
	public LogEntry(DataInputStream in, boolean getPayload) throws IOException {
		// reset() must run first: it creates the Date object that read() then sets in place.
		reset();
		read(in, getPayload);
	}
	
	/**
	 * Constructs log entry based on given ID and search results
	 * @param payload search results
	 */
	public LogEntry(int id, Track payload) {
		// The entry's date is its creation time.
		reset();
		this.id = id;
		this.payload = payload;
	}
	
	private void reset() {
		thumbnail = null;
		coverArtKey = 0;
		
		// assign current time
		date = Calendar.getInstance().getTime();
		
		flagged = false;
	}

	/**
	 * Helper method to format dates nicely
	 */
	private static void appendPadded(StringBuffer sb, int value) {
		// Pads only to two digits: 7 becomes "07", 123 stays "123".
		if (value < 10) sb.append("0");
		sb.append(value);
	}

	/**
	 * Gets date and time of scanning
	 */
	public Date getDate() { return this.date; }
	
	/** 
	 * Prepares date (YYYY/MM/DD) for rendering
	 */
	public String formatDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.date);

		StringBuffer sb = new StringBuffer();

		sb.append(calendar.get(Calendar.YEAR));
		sb.append(dateSeparator);
		// Calendar months start at 0, hence the +1: March gives 3, printed "03".
		appendPadded(sb, calendar.get(Calendar.MONTH) + 1);
		sb.append(dateSeparator);
		appendPadded(sb, calendar.get(Calendar.DAY_OF_MONTH));

		// trim string
		return sb.toString().trim();
	}
	
	/** 
	 * Prepares time (HH:MM) for rendering
	 */
	public String formatTime() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(this.date);
		
		// get AM/PM
		int amPm = calendar.get(Calendar.AM_PM) == Calendar.AM ? 0 : 12;

		StringBuffer sb = new StringBuffer();
		
		// HOUR runs 0 to 11, so adding 12 for PM gives a 24-hour value: 2 PM gives 14 and noon
		// gives 12. The hour is not padded, so 9:05 AM prints "9:05".
		sb.append(amPm + calendar.get(Calendar.HOUR));
		sb.append(timeSeparator);
		appendPadded(sb, calendar.get(Calendar.MINUTE));

		// trim string
		return sb.toString().trim();
	}
	
	/**
	 * Returns payload associated with this entry (search results)
	 */
	public Track getPayload() { return this.payload; }
	
	/**
	 * Gets log entry ID (record ID in the record store)
	 */
	public int getId() { return this.id; }
	
	/**
	 * Sets log entry ID
	 */
	public void setId(int value) { this.id = value; }
	
	/**
	 * payload must be set before writing; it is written unconditionally.
	 */
	public void write(DataOutputStream out) throws IOException {
		// write header
		out.writeInt(this.id);
		// The date is stored as milliseconds since the epoch, so read() restores the same instant.
		out.writeLong(this.date.getTime());
		out.writeInt(this.coverArtKey);
		
		// write payload
		this.payload.write(out);
	}
	
	/**
	 * Reads fields in write() order: id, time, cover art key, payload. When getPayload is false
	 * the payload bytes stay unread in the stream and any earlier payload is kept.
	 */
	public void read(DataInputStream in, boolean getPayload) throws IOException {
		// read header
		this.id = in.readInt();
		this.date.setTime(in.readLong());
		this.coverArtKey = in.readInt();
		
		// read payload
		if (getPayload) {
			this.payload = new Track();
			this.payload.read(in);
		}
	}
	
	/**
	 * Get smaller cover than payload
	 */
	public Image getThumbnail() { return this.thumbnail; }
	
	/**
	 * Sets thumbnail reference
	 */
	public void setThumbnail(Image image) { this.thumbnail = image; }
	
	/**
	 * Gets the record id of the cover art in the cover art store
	 */
	public int getCoverArtKey() { return this.coverArtKey; }
	public void setCoverArtKey(int value) { this.coverArtKey = value; }
	
	/** ID (record store ID) */
	protected int id;
	
	/** Cover thumbnail */
	protected Image thumbnail;
	
	/** Scanning date and time */
	protected Date date;
	
	/** Payload (search results) */
	protected Track payload;
	
	/** Record id of the cover art */
	protected int coverArtKey;
	
	/** Pattern matching flag */
	protected boolean flagged;
	
	/** Formatting strings */
	private static String gap, dateSeparator, timeSeparator;
	static {
		timeSeparator = ":";
		dateSeparator = "/";
		gap = "  ";
	}
}
