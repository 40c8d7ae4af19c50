package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Metadata for one track and its audio source, which is either base64 data held inline or a URL to
 * fetch. It round-trips through write/read.
 */
public class Track {


	private long duration;
	private int flags;
	private String title;
	private String artist;
	private String encodedData;
	private String url;
	private ContentRef artwork;
	private ContentRef waveform;
	private ContentRef lyrics;
	private ContentRef thumbnail;

	private Vector artists = new Vector(1);
	private Vector annotations;
	private Vector segments = new Vector(0);
	private Vector covers = new Vector(0);

	private String caption;
	private String credits;
	private String copyright;
	private String license;

	private static volatile boolean downloading = false;

	public Track() {
		annotations = new Vector(0);
		flags = 0;
	}


	/**
	 * Always writes format 2. The field order must match read exactly: duration, four optional
	 * strings, four refs (thumbnail first), four counted lists, flags, then four more optional
	 * strings.
	 */
	public void write(DataOutputStream dout) throws IOException {
		dout.writeShort(2);
		dout.writeLong(duration);
		writeOptionalString(title, dout);
		writeOptionalString(artist, dout);
		writeOptionalString(encodedData, dout);
		writeOptionalString(url, dout);
		ContentRef.writeRef(thumbnail, dout);
		ContentRef.writeRef(artwork, dout);
		ContentRef.writeRef(waveform, dout);
		ContentRef.writeRef(lyrics, dout);
		dout.writeInt(artists.size());
		for (int i=0; i<artists.size(); i++) {
			((ArtistBean)artists.elementAt(i)).write(dout);
		}
		dout.writeInt(annotations.size());
		for (int i=0; i<annotations.size(); i++) {
			((LinkBean)annotations.elementAt(i)).write(dout);
		}
		dout.writeInt(covers.size());
		for (int i=0; i<covers.size(); i++) {
			((ProductBean)covers.elementAt(i)).write(dout);
		}
		dout.writeInt(segments.size());
		for (int i=0; i<segments.size(); i++) {
			((AddonBean)segments.elementAt(i)).write(dout);
		}
		dout.writeInt(flags);
		writeOptionalString(caption, dout);
		writeOptionalString(credits, dout);
		writeOptionalString(copyright, dout);
		writeOptionalString(license, dout);

	}
	/**
	 * Accepts formats 1 and 2. Format 1 has no thumbnail ref, so thumbnail keeps its current
	 * value. Any other format throws Error rather than IOException.
	 */
	public void read(DataInputStream din) throws IOException {
		short format = din.readShort();
		if ((format == 1) || (format == 2)) {

			setDuration(din.readLong());
			setTitle(readOptionalString(din));
			setArtist(readOptionalString(din));
			setEncodedData(readOptionalString(din));
			setUrl(readOptionalString(din));
			if (format == 2) {
				setThumbnail(ContentRef.readRef(din));
			}
			setArtwork(ContentRef.readRef(din));
			setWaveform(ContentRef.readRef(din));
			setLyrics(ContentRef.readRef(din));
			int n;
			n = din.readInt();
			// The capacity floor of 1 matches the field initialiser. A count of zero or less reads
			// no artists.
			artists = new Vector(n < 1 ? 1 : n);
			for (int i=0; i<n; i++) {
				ArtistBean bean;
				bean = new ArtistBean();
				bean.read(din);
				// Beans go into the freshly created vectors, so read replaces earlier list
				// contents instead of merging with them.
				addArtist(bean);
			}
			n = din.readInt();
			// A negative count makes the Vector constructor throw IllegalArgumentException.
			annotations = new Vector(n);
			for (int i=0; i<n; i++) {
				LinkBean bean;
				bean = new LinkBean();
				bean.read(din);
				addAnnotation(bean);
			}
			n = din.readInt();
			covers = new Vector(n);
			for (int i=0; i<n; i++) {
				ProductBean bean;
				bean = new ProductBean();
				bean.read(din);
				addCover(bean);
			}
			n = din.readInt();
			segments = new Vector(n);
			for (int i=0; i<n; i++) {
				AddonBean bean;
				bean = new AddonBean();
				bean.read(din);
				addSegment(bean);
			}
			setFlags(din.readInt());
			setCaption(readOptionalString(din));
			setCredits(readOptionalString(din));
			setCopyright(readOptionalString(din));
			setLicense(readOptionalString(din));
		} else {
			throw new Error("Unsupported track bean format ("+format+")");
		}
	}
	public void setDuration(long duration) { this.duration = duration; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public void setArtist(String artist) { this.artist = artist; }
	public void addArtist(ArtistBean bean) { artists.addElement(bean); }

	/**
	 * Gives "" with no artists, and "A / B" for two.
	 */
	public String getArtistNames() {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<artists.size(); i++) {
			if (i > 0) buf.append(" / ");
			buf.append(((ArtistBean)artists.elementAt(i)).getName());
		}
		return buf.toString();
	}

	public void setFlags(int flags) { this.flags = flags; }
	public void setArtwork(ContentRef artwork) { this.artwork = artwork; }
	public void setThumbnail(ContentRef artwork) { this.thumbnail = artwork; }
	public void setWaveform(ContentRef mask) { this.waveform = mask; }
	public void setLyrics(ContentRef lyrics) { this.lyrics = lyrics; }

	public int getSegmentCount() { return segments.size(); }
	public void addSegment(AddonBean seg) { segments.addElement(seg); }
	public AddonBean getSegment(int idx) {return (AddonBean)segments.elementAt(idx); }
	public void addCover(ProductBean prod) { covers.addElement(prod); }
	public void addAnnotation(LinkBean link) { annotations.addElement(link); }
	public void setEncodedData(String encodedData) { this.encodedData = encodedData; }
	public void setUrl(String url) { this.url = url; }
	public void setCaption(String caption) { this.caption = caption; }
	public void setCredits(String credits) { this.credits = credits; }

	/**
	 * Inline data takes priority over url, the same order loadData uses.
	 */
	public String getSourceType() {
		if (encodedData != null) {
			return "base64";
		} else if (url != null) {
			return "url";
		} else {
			return "none";
		}	
	}
	
	/**
	 * If decoding throws, encodedData is dropped so later calls go straight to the URL. Returns
	 * null when neither source yields bytes.
	 */
	public byte[] loadData() {
		if (encodedData != null) {
			try {
				byte[] decoded = Base64.decode(encodedData.getBytes());
				return decoded;
			} catch(Throwable t) {

				t.printStackTrace();
				encodedData = null;
			}
		}
		return fetch(url);
	}

	/**
	 * Blocking HTTP request. Returns null for a null source, a non-200 response, an "Is-Default:
	 * true" header, any error, or when downloading is false at a chunk boundary. The stream and
	 * connection are closed in finally on every path.
	 */
	public static byte[] fetch(String source) {
		if (source == null) return null;
		downloading = true;
		HttpConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpConnection)Connector.open(source);
			conn.setRequestProperty("Connection", "close");
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {
				String isDefault = conn.getHeaderField("Is-Default");
				if (isDefault != null && isDefault.equalsIgnoreCase("true")) {
					return null;
				}
				int len = (int)conn.getLength();
				in = conn.openInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int read;
				byte[] data = new byte[256];
				read = 0;
				// The first pass writes zero bytes because read starts at 0. Each later pass
				// stores the previous chunk of up to 256 bytes before reading the next one.
				do {
					if (!downloading) {
						return null;
					}
					buffer.write(data, 0, read);
					read = in.read(data);
				} while(read != -1);
				return buffer.toByteArray();
			}
		} catch (IOException e) {
			Log.logError("<image> = IOE", e);
		} catch (Throwable t) {
			Log.logError("<image> = TH", t);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
				in = null;
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException ioe) {
				}
				conn = null;
			}
		}
		return null;
	}

	public String getDisplayName() {
		StringBuffer buf = new StringBuffer();
		buf.append(title);
		if (artist != null) {
			// An artist already wrapped in ( or [ follows after a space, e.g. "Song [Live]".
			// Otherwise it is parenthesised, e.g. "Song (Band)".
			if (artist.startsWith("(") || artist.startsWith("[")) {
				buf.append(" ");
				buf.append(artist);
			} else {
				buf.append(" (");
				buf.append(artist);
				buf.append(")");
			}
		}
		return buf.toString();
	}

	public void setCopyright(String copyright) { this.copyright = copyright; }
	public void setLicense(String license) { this.license = license; }

	/**
	 * Wire form is a presence boolean followed, only if true, by a modified-UTF string, so null
	 * round-trips as absent. writeUTF throws UTFDataFormatException past 65535 encoded bytes.
	 */
	public static String readOptionalString(DataInputStream din) throws IOException {
		String value = null;
		if (din.readBoolean()) {
			value = din.readUTF();
		}
		return value;
	}
	public static void writeOptionalString(String str, DataOutputStream dout) throws IOException {
		if (str == null) {
			dout.writeBoolean(false);
		} else {
			dout.writeBoolean(true);
			dout.writeUTF(str);
		}
	}
	public String getEncodedData() {
		return encodedData;
	}
	public void clearEncodedData() {
		this.encodedData = null;
	}
}
