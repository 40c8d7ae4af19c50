package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

/** Records audio samples using native API
 */
public class AudioRecorder implements Runnable, PlayerListener {

	/** Initializes recorder
	 * @param options capture device options (null for default)
	 */
	public AudioRecorder(String options) {
		super();
		this.listeners = new Vector();
		this.setOptions(options);
		// 0 selects the default of 1000 ms.
		this.setPollInterval(0);
	}
	
	/** Sets recording options
	 * 
	 * @param options recording options (for example "encoding=audio/wav")
	 */
	public void setOptions(String options) {
		// prepare locator
		if (options == null) options = "capture://audio";
		else options = "capture://audio?" + options;
		
		this.locator = options;
	}
	
	/** Creates audio player for capture
	 */
	private Player createPlayer() throws IOException, MediaException {
		// create player
		Player player = Manager.createPlayer(this.locator);
		// The player must be realized before getControl() can return the RecordControl.
		player.realize();

		return player;
	}
	
	/** Starts capturing to specified stream
	 * @param player player
	 * @param output output stream
	 */
	private RecordControl attachRecorder(Player player, OutputStream output) {
		// create record control
		RecordControl recordControl = (RecordControl) player.getControl("RecordControl");

		// set output
		recordControl.setRecordStream(output);
		// Until the player is started this only arms recording; no media is captured yet.
		recordControl.startRecord();

		// store content type
		this.contentType = recordControl.getContentType();

		return recordControl;
	}
	
	/** Disposes resources associated with player
	 * @param player player
	 * @param control associated record control or null if none
	 */
	private void releasePlayer(Player player, RecordControl control) {
		// disconnect listener
		if (player != null)
			try { player.removePlayerListener(this); } catch (Throwable ex) {}

		// disconnect player and output
		if (control != null)
			try { control.reset(); } catch (Throwable ex) {}
		// Each step runs even if an earlier one throws. The listener is removed first, so teardown
		// events do not reach playerUpdate().
		if (player != null)
			try { player.stop(); } catch (Throwable ex) {}
		if (player != null)
			try { player.deallocate(); } catch (Throwable ex) {}
		if (player != null)
			try { player.close(); } catch (Throwable ex) {}
	}
	
	/** Sets poll interval which is used to update records duration
	 * @param value poll interval (or 0 for default)
	 */
	public void setPollInterval(long value) {
		// Zero or negative values fall back to 1000 ms.
		this.pollIntervalMs = value > 0 ? value : 1000;
	}
	
	/** Determines content type of output stream */
	public String probeContentType() {
		// initialize
		Player player = null;
		RecordControl control = null;

		// determine content type
		String contentType = null;
		
		try {
			// create player and record control
			player = this.createPlayer();
			// Records into a throwaway buffer only to learn the content type. The return still
			// runs the finally block, so the player is always released.
			control = this.attachRecorder(player, new ByteArrayOutputStream());

			// get content type
			return control.getContentType();

		} catch (Throwable thrown) {
			
		} finally {
			// disconnect player
			this.releasePlayer(player, control);
			player = null; control = null;
		}

		// Reached only on failure, so the result is null.
		return contentType;
	}
	
	/** Starts asynchronous recording
	 * @param output output stream
	 * @param duration duration in seconds (or 0 for no limit)
	 */
	public synchronized void startRecording(OutputStream output, int duration) {
		// check state
		if (this.thread != null)
			throw new IllegalStateException("Already recording");
		// Flags are reset for each session, so a previous stop or error does not carry over.
		this.stopRequested = false;
		this.errored = false;

		// create thread and start
		this.output = output;
		// Seconds are converted to milliseconds in long, so large durations do not overflow.
		this.durationMs = duration * 1000L;
		this.thread = new Thread(this);
		this.thread.start();
	}

	/** If recorded stops recording thread */
	public synchronized void stop() {
		// run() holds this monitor except while inside wait(), so stop() gets in only at those
		// points.
		this.stopRequested = true;
		if (this.thread != null) this.thread.interrupt();
		this.notifyAll();
	}
	
	/* Captures audio from given locator
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		// initialize
		synchronized (this) {
			// The whole session runs under the monitor, which wait() releases to let stop() and
			// playerUpdate() in.
			Player player = null;
			RecordControl control = null;

			try {
				// create player
				player = this.createPlayer();
				player.addPlayerListener(this);
				
				// create record control
				control = this.attachRecorder(player, this.output);

				// start recording and
				player.start();
	
				// record samples for specified period
				long end = System.currentTimeMillis() + this.durationMs;

				// notify listeners about recorder start
				this.notifyListeners(1, new Long(this.durationMs));

				// wait for the end of period; wait() is interrupted in time specified as third
				// parameter updating current duration back to the listeners
				long current = Math.max(1, end - System.currentTimeMillis());
				try {
					// Progress event 2 carries the remaining milliseconds. With a 5 s duration and
					// 1000 ms polling it reports about 5000, 4000, 3000 and 2000, and the last
					// second is waited in one piece and reported as 1000.
					do {
						// notify about current duration
						this.notifyListeners(2, new Long(current));

						// wait or break if recording done; with no limit, poll until stop()
						this.wait(this.durationMs > 0 ? Math.min(this.pollIntervalMs, current) : this.pollIntervalMs);

						// compute duration
						current = end - System.currentTimeMillis();

					} while ((current > this.pollIntervalMs || this.durationMs == 0) && !this.stopRequested);
					
					// wait remaining time
					if (this.durationMs > 0 && current > 50 && !this.stopRequested) {
						// A remainder of 50 ms or less is not waited for.
						this.notifyListeners(2, new Long(current));
						this.wait(current);
					}
						
				} catch (InterruptedException ex) {
					// An interrupt not caused by stop() is rethrown and reported as failure event
					// 6.
					if (!this.stopRequested) throw ex;
				}

				// stop capturing and commit buffer to store
				control.stopRecord();
				// Only a normal end commits; a user stop or player error leaves the recording
				// uncommitted.
				if (!this.stopRequested && !this.errored) control.commit();

				// notify listeners about recorder stop (4 stopped by user, 3 done)
				this.notifyListeners(this.stopRequested ? 4 : 3, null);

				// disconnect player and stream
				this.releasePlayer(player, control);
				// Clearing the references keeps the finally block from releasing the player a
				// second time.
				player = null; control = null;


				// notify listeners about completed recording
				this.notifyListeners(5, this.output);

			} catch (Throwable thrown) {

				// log failure
				Log.logError("<audio.> throwable thread", thrown);
				
				// check errors
				if (this.output instanceof RecordStoreOutputStream
					&& ((RecordStoreOutputStream) this.output).isFailed()) {
					
					// convert exception
					thrown = new ApiException(1201, thrown.getMessage());
				}

				// notify listeners about failure
				this.notifyListeners(6, thrown);

			} finally {
				// clear data
				this.output = null;
				// Clearing the thread lets startRecording() accept a new session.
				this.thread = null;

				// disconnect player and stream
				this.releasePlayer(player, control);
				player = null; control = null;
			}
		}
	}

	/** Notifies about player update
	 * @see javax.microedition.media.PlayerListener#playerUpdate(javax.microedition.media.Player, java.lang.String, java.lang.Object)
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (event == null) return;
		
		// errored is set before stop(), so run() skips the commit.
		if (event.equalsIgnoreCase(PlayerListener.DEVICE_UNAVAILABLE)
				|| event.equalsIgnoreCase(PlayerListener.RECORD_ERROR)
				|| event.equalsIgnoreCase(PlayerListener.ERROR)) {
			
			// stop recording
			this.errored = true;
			this.stop();
		}
	}
	
	/** Determines whether recorder has failed */
	public boolean isErrored() { return this.errored; }

	/**
	 * Adds recorder listener for this recording session
	 * @param listener recorder listener
	 */
	public void addListener(RecorderListener listener) {
		synchronized (this.listeners) {
			// Null and duplicate listeners are ignored.
			if (listener != null && !this.listeners.contains(listener))
				this.listeners.addElement(listener);
		}
	}
	
	/** Notifies about recorder event */
	private void notifyListeners(int event, Object data) {
		// Events are 1 start, 2 progress, 3 done, 4 stopped by user, 5 output complete and 6
		// failure with the Throwable. Listeners run on the recording thread while it holds the
		// recorder monitor.
		synchronized (this.listeners) {
			// enumerate listeners
			for (int i = 0; i < this.listeners.size(); ++i) {
				// notify listeners
				RecorderListener l = (RecorderListener) this.listeners.elementAt(i);
				l.onRecorderEvent(this, event, data);
			}
		}
	}

	/** Determines whether recording is built-in */
	public static boolean isSupported() {
		// check audio capture and recording support as booleans
		boolean capture = propertyMatches("supports.audio.capture", "true");
		boolean recording = propertyMatches("supports.recording", "true");

		// get supported audio content types
		String[] contentTypes = Manager.getSupportedContentTypes("capture");
		String[] encodings = getSupportedEncodings();

		// build-in audio recording
		if (capture && encodings.length > 0) return true;
		if (capture && recording && contentTypes.length > 0
				&& encodings.length > 0) return true;
		
		return false;
	}
	
	/** Retrieves audio encodings list */
	public static String[] getSupportedEncodings() {
		int index = 0;

		// create encoding vector
		Vector encodings = new Vector();

		// parse supported encodings
		String encProp = System.getProperty("audio.encodings");
		if (encProp != null) {
			do {
				// extract next encoding token
				index = (encProp = encProp.substring(index).trim()).indexOf(' ');
				String encoding = (index > 0 ? encProp.substring(0, index) : encProp);

				// add "encoding=" prefix if missing
				if (!encoding.startsWith("encoding="))
					encoding = "encoding=" + encoding;

				// add to collection
				encodings.addElement(encoding);

			} while (index > 0);
		}

		// copy elements
		String[] encArray = new String[encodings.size()];
		for (int i = 0; i < encArray.length; ++i)
			encArray[i] = (String) encodings.elementAt(i);

		return encArray;
	}

	/** Determines whether specified system property equals to specified value
	 * @param property system property name
	 * @param value expected value to compare
	 * @return true if system property value equals to <em>value</em> parameter
	 */
	private static boolean propertyMatches(String property, String value) {
		// compare
		if (value == null)
			return (System.getProperty(property) == null);
		// A null value means the property must be absent.
		return (value.equals(System.getProperty(property)));
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return this.contentType;
	}

	/** Captured audio content listeners */
	private Vector listeners;
	
	/** Audio capture locator */
	private String locator;
	
	/** Recording thread */
	private Thread thread;
	
	/** Output stream for samples */
	private OutputStream output;
	
	/** Duration (in milliseconds) */
	private long durationMs;
	/** Poll interval for progress updates */
	private long pollIntervalMs;
	
	/** User requested stop */
	private boolean stopRequested;
	/** Capture error */
	private boolean errored;
	
	/** Content type reported by the last record control */
	private String contentType = null;
}
