/*
 * Abstract MIDlet base that runs one recognition session at a time. It records audio, or takes a
 * stream from the caller, into a record-store buffer, uploads it through RomeClient, then fetches
 * the track for the returned request id. startRecording or recognizeStream claims the session
 * through beginSession and starts a worker thread running run(). The recorder reports progress and
 * end of input through onRecorderEvent, which wakes the worker waiting on the recorder's monitor.
 * Subclasses supply the UI through hooks called at each stage, ending with onOrbitComplete.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreFullException;

public abstract class MainMidlet extends MIDlet implements Runnable, RecorderListener {

	protected RomeClient client = null;
	protected AudioRecorder recorder = null;
	private AudioFormat format = null;
	private String formatName = null;
	/**
	 * Set once a usable format has been found; it stays set across sessions, so later runs reuse
	 * format without probing the recorder again.
	 */
	private boolean formatResolved = false;
	private String appName; // used in user agent
	private String appVersion; // used in user agent
	private String channel; // used in user agent
	
	private boolean firstStart = true;
	private boolean pendingStop = false;
	private boolean paused = false;
	private boolean stopRequested = false;
	private boolean destroyed = false;
	private Thread worker = null;
	private boolean running = false;
	/**
	 * Guards running, so that two callers of beginSession cannot both start a worker.
	 */
	private final Object lock = new Object();
	/**
	 * False means run() must record from the microphone; true means sampleStream already holds the
	 * audio, or the recorder has signalled end of input.
	 */
	private boolean inputEnded;
	private boolean aborted;
	private boolean sampleStarted;
	private RecordStoreOutputStream recordBuffer = null;
	private RecordStoreInputStream audioStream = null;
	private InputStream sampleStream = null;
	private Long requestId = null;
	private Track result = null;
	/**
	 * Recording length in seconds; setRecordTime keeps it within 8 to 18.
	 */
	private int recordTime = 12;
	private boolean hasError;
	private int errorCode;
	private String errorMessage = "(no error)";
	private String errorDetail;

	/**
	 * 0 is idle or OK, 1 aborted, 2 error, 3 result ready, 4 complete; setState only lets a
	 * non-zero value replace 0.
	 */
	private int state;

	private ResponseParser recognition = null;

	private ResponseParser response = null;

// MIDlet	
	
	protected final void startApp() {
		// The first call builds the client before the setters below, because each of them pushes
		// the new identifier into client.
		if (firstStart) {
			setError(0, null);
			client = new RomeClient();
			client.addListener(this);
			client.setUserAgent(UrlEncoder.urlEncode(readProperty("Shazam-UserAgent")));
			updateUserAgent();
			setAppName(readProperty("MIDlet-Name"));
			setAppVersion(readProperty("MIDlet-Version"));
			setChannel(readProperty("Shazam-Channel"));

			recorder = new AudioRecorder(null);
			recorder.addListener(this);

			try {
				startSession();
			} catch (Throwable t) {
				// A session that cannot start ends the MIDlet at once.
				logClassFailure(logClass, "startROMElet failed - terminating", t);
				destroyApp(true);
				return;
			}
			firstStart = false;
		} else {
			// Any later call is a resume from pauseApp.
			paused = false;
			onResume();
		}
	}
	
	protected final void pauseApp() {
		paused = true;
		try {
			onPause();
		} catch (Throwable t) {
			logClassFailure(logClass, "pauseROMElet failed - terminating", t);
			destroyApp(true);
		}
	}
	
	protected final boolean isPaused() {
		return paused;
	}
	
	public final void destroyApp(boolean unconditional) {
		// Set first so that a running worker skips its subclass callbacks; abortRecording runs
		// before recorder is nulled because it calls recorder.stop().
		destroyed = true;
		abortRecording();
		try {
			onDestroy();
		} catch (Throwable t) {
			logClassFailure(logClass, "destroyROMElet failed", t);
		}
		recorder = null;
		client = null;
		worker = null;
		notifyDestroyed();
	}

// Handlers
	
	protected abstract void startSession();
	
	protected void onPause() {
	}
	
	protected void onResume() {
	}
	
	protected void onDestroy() {
	}

// Log stuff

	protected abstract void logInfo(String info);
	protected abstract void logError(String error);
	
	public void printInfo(String info) {
		if (info == null) {
			info = "(null)";
		}
		logInfo(info + "\n");
	}

	public void printError(String error) {
		if (error == null) {
			error = "(null)";
		}
		logError(error + "\n");
	}

	public void logFailure(String shortClassName, String msg, Throwable th) {
		if (msg == null) {
			msg = "(null)";
		}
		// Unlike logClassFailure, this expects a non-null throwable.
		printError(formatTag(shortClassName) + msg + "; " + describeThrowable(th));
		th.printStackTrace();
	}

	public void logClassMessage(Class classRef, String msg) {
		if (msg == null) {
			msg = "(null)";
		}
		printInfo(formatTag(shortClassName(classRef)) + msg);
	}

	public void log(Object object, String msg) {
		log(object, msg, null);
	}
	
	public void logClassFailure(Class classRef, String msg, Throwable th) {
		if (msg == null) {
			msg = "(null)";
		}
		String base = formatTag(shortClassName(classRef)) + msg + "; ";
		if (th == null) {
			printError(base + "NO TH");
		} else {
			printError(base + describeThrowable(th));
			th.printStackTrace();
		}
	}

	public void log(Object object, String msg, Throwable th) {
		if (msg == null) {
			msg = "(null)";
		}
		String base = formatTag(shortClassName(object)) + msg + "; ";
		if (th == null) {
			printError(base + "NO TH");
		} else {
			printError(base + describeThrowable(th));
			th.printStackTrace();
		}
	}

	public static final String shortClassName(Object object) {
		return stripPackage((object == null) ? "null" : object.getClass().getName());
	}

	public static final String shortClassName(Class classRef) {
		return stripPackage((classRef == null) ? "null" : classRef.getName());
	}

	private static final String stripPackage(String qualifiedClassName) {
		if (qualifiedClassName == null) {
			return null;
		}
		String sclass = qualifiedClassName;
		boolean dollar = true;
		int pos = sclass.lastIndexOf('$');
		if (pos < 0) {
			dollar = false;
			pos = sclass.lastIndexOf('.');
		}
		if (pos >= 0) {
			// An inner-class name keeps a leading "$": "a.b.Outer$Inner" gives "$Inner", "a.b.C"
			// gives "C", and a name with neither character is returned unchanged.
			sclass = ((dollar) ? "$" : "") + sclass.substring(pos + 1);
		}
		return sclass;
	}

	public static final String formatTag(String shortClassName) {
		if (shortClassName == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(shortClassName);
		sb.append("]");
		int len = sb.length();
		// Pads the tag to 24 characters, so "[Foo]" (5 characters) gets 19 spaces; a tag already
		// 24 characters or longer is left as is.
		while (len++ < 24) {
			sb.append(' ');
		}
		return sb.toString();
	}

// Throwable

	public static final String describeThrowable(Throwable t) {
		String throwableToString = t.toString();
		String tMessage = t.getMessage();
		// The message is appended only when toString() does not already contain it, which avoids
		// printing it twice in the usual case.
		if (tMessage != null && !tMessage.equals(throwableToString)) {
			if (throwableToString.indexOf(tMessage) < 0) {
				return throwableToString + "; " + tMessage;
			}
		}
		return throwableToString;
	}

// Device

	/**
	 * Looks up a property first in the system properties, then in the application properties.
	 * Blank values are treated as missing.
	 * @param key the property name to look for
	 * @return the found property or null
	 */
	public final String readProperty(String key) {
		String s = System.getProperty(key);
		if (s == null) {
			s = getAppProperty(key);
		}
		if (s != null) {
			if (s.trim().length() == 0) {
				s = null;
			}
		}
		return s;
	}

	public String getPlatform() {
		String result = readProperty("microedition.platform");
		if (result != null && result != "j2me") {
			// cut platform strings that also name a profile at " sp "
			String lowerCaseResult = result.toLowerCase();
			// The cut happens only when the string also contains "profile/": "X/1.0 sp
			// Profile/MIDP-2.0" becomes "X/1.0".
			if (lowerCaseResult.indexOf(" sp ") > -1 && lowerCaseResult.indexOf("profile/") > -1) {
				result = result.substring(0, lowerCaseResult.indexOf(" sp "));
			}
		}
		return result;
	}

	public String getDeviceModel() {
		// Prefers device.model; otherwise it drops the last "/" segment of the platform, so
		// "X/1.0" gives "X". The result is "unknown" rather than null.
		String result = System.getProperty("device.model");
		if (result == null) {
			result = getPlatform();
			if (result == null || result.toLowerCase().equalsIgnoreCase("j2me")) {
				result = null;
			} else {
				int pos;
				if ((pos = result.lastIndexOf('/')) >= 0) {
					result = result.substring(0, pos).trim();
					if (result.length() == 0) {
						result = null;
					}
				}
			}
		}
		if (result == null || result.trim().length() == 0) {
			result = "unknown";
		}
		return result;
	}

	public String getCellId() {
		// Tries three property names in turn and returns null if none is set.
		String ret = readProperty("CellID");
		if (ret == null || ret.trim().length() == 0) {
			ret = readProperty("phone.cid");
		}
		if (ret == null || ret.trim().length() == 0) {
			ret = readProperty("com.nokia.mid.cellid");
		}
		return ret;
	}
	
	public String getImsi() {
		String ret = readProperty("IMSI");
		if (ret != null) {
			ret = ret.trim();
			if (ret.length() == 0) {
				ret = null;
			}
		}
		return ret;
	}
	
	public final String getModelId() {
		String imsi = getImsi();
		if (imsi != null) {
			// Keeps only the first six characters of the IMSI.
			imsi = imsi.substring(0, 6);
		}
		return imsi;
	}

	public String getMsisdn() {
		String msisdn = readProperty("MSISDN");
		if (msisdn != null) {
			msisdn = msisdn.trim();
			if (msisdn.length() == 0) {
				msisdn = null;
			}
		}
		return msisdn;
	}

// User Agent
	
	public final String getAppName() {
		return appName;
	}
	
	public final void setAppName(String appName) {
		// Blank or null values are ignored and the previous value is kept; each accepted change
		// rebuilds the client's application identifier.
		if (appName != null && appName.trim().length() > 0) {
			this.appName = appName;
			client.setApplicationIdentifier(getUserAgent());
		}
	}
	
	public final String getAppVersion() {
		return appVersion;
	}
	
	public final void setAppVersion(String appVersion) {
		if (appVersion != null && appVersion.trim().length() > 0) {
			this.appVersion = appVersion;
			client.setApplicationIdentifier(getUserAgent());
		}
	}
	
	public final void setChannel(String channel) {
		if (channel != null && channel.trim().length() > 0) {
			this.channel = channel;
			client.setApplicationIdentifier(getUserAgent());
		}
	}
	
	public final String getUserAgent() {
		StringBuffer sb = new StringBuffer();
		// Produces "name__version" plus "/channel" when a channel is set, e.g. "App__1.2/c". A
		// null name or version is written as the text "null".
		sb.append(appName);
		sb.append("__");
		sb.append(appVersion);
		if (channel != null) {
			sb.append('/');
			sb.append(channel);
		}
		return sb.toString();
	}

// Recorder

	public final int getRecordTime() {
		return recordTime;
	}

	public final void setRecordTime(int time) {
		// Out-of-range values fall back to 10, e.g. setRecordTime(20) leaves recordTime at 10.
		if (time >= 8 && time <= 18) {
			recordTime = time; // secs
		} else {
			log(logClass, "RECORD TIME OUT OF RANGE! range is 8 to 18. Defaulted to 10");
			recordTime = 10;
		}
	}

	public final boolean canRecord() {
		return AudioRecorder.isSupported();
	}
	
	public final boolean supportsEncoding(String encoding) {
		String[] encodings = AudioRecorder.getSupportedEncodings();
		if (encodings == null) {
			return false;
		}
		for (int i = 0; i < encodings.length; i++) {
			// Encodings are compared without regard to case.
			if (encodings[i].equalsIgnoreCase(encoding)) {
				return true;
			}
		}
		return false;
	}
	
	protected final AudioFormat findFormat(String contentType) {
		return AudioFormat.fromMimeType(contentType);
	}
	
	public AudioRecorder getRecorder() {
		return recorder;
	}

	public RomeClient getClient() {
		return client;
	}
	
	public final InputStream getAudioStream() {
		// The stream is opened once and cached until closeAudioStream clears it. A failed open is
		// logged and returns null, and the next call tries again.
		if (audioStream != null) {
			return audioStream;
		}
		RecordStoreInputStream ret = null;
			try {
				ret = new RecordStoreInputStream("romeletrecord");
				audioStream = ret;
			} catch (Exception e) {
				logClassFailure(logClass, "getRecordingAudio failed", e);
			}
		return ret;
	}

	public void stopRecording() {
		// Marks the session complete before aborting, so abortRecording's setState(1) is ignored
		// when state was 0.
		setState(4);
		abortRecording();
	}

	public void abortRecording() {
		// Does nothing when no worker is active; otherwise it flags the worker, stops the recorder
		// and cancels any client request in flight.
		if (running) {
			setState(1);
			stopRequested = true;
			recorder.stop();
			RomeClient.cancel();
		}
	}

	public boolean isComplete() {
		return (state == 4)
				|| recorder.isErrored();
	}

	protected final boolean isAborted() {
		return state == 1;
	}

	protected final Track getResult() {
		return result;
	}

	protected final void setError(int code, String message) {
		setErrorWithDetail(code, message, null);
	}

	protected final void setErrorWithDetail(int code, String message, String detail) {
		if (code == 0) {
			setState(0);
			hasError = false;
			errorCode = 0;
			errorMessage = "(no error)";
			errorDetail = null;
			return;
		} else {
			setState(2);
		}
		if (hasError) {
			// A second error before a reset chains the older one below it. After 1200 "a" and then
			// -5 "b", errorCode is -5 and errorMessage is "b\n\nPrevious error:\nCode: 1200\na".
			errorMessage = message + "\n\nPrevious error:\nCode: " + String.valueOf(errorCode) + "\n" + errorMessage;
			errorDetail = detail + "\n\nPrevious error:\n" + errorDetail;
		} else {
			errorMessage = message;
			errorDetail = detail;
		}
		hasError = true;
		errorCode = code;
		log(logClass, "setError: " + String.valueOf(code) + ": " + message + " (" + detail + ")");
	}
	
	public final boolean hasError() {
		return hasError;
	}
	
	public final boolean isStoreFull() {
		// 1201 is the code run() sets when the record store is full.
		return hasError && (errorCode == 1201);
	}
	
	public final int getErrorCode() {
		return errorCode;
	}

	public final String getErrorDetail() { return errorDetail; }

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final String getErrorSummary() {
		return (hasError) ? 
			("[ " + String.valueOf(errorCode) + " ] [ " + errorMessage + " ]") 
			: "(no error)";
	}

	private void closeRecordBuffer() {
		if (recordBuffer != null) {
			try {
				recordBuffer.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			recordBuffer = null;
		}
		closeAudioStream();
	}
	
	protected void closeAudioStream() {
		if (audioStream != null) {
			try {
				audioStream.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			audioStream = null;
		}
	}

	private boolean beginSession() {
		synchronized (lock) {
			// Returns false while another session runs; only the caller that flips running to true
			// may reset the per-session fields below.
			if (running) {
				return false;
			} else {
				running = true;
			}
		}
		requestId = null;
		result = null;
		// Clears any earlier error and returns state to 0, so the new session's first state change
		// can take effect.
		setError(0, null);
		sampleStarted = false;
		stopRequested = aborted = false;
		return true;
	}

	public boolean isRecording() {
		return running;
	}

	public final void run() {
		try {
			// recognizeStream sets inputEnded beforehand, which skips probing and recording and
			// goes straight to upload.
			if (!inputEnded) {
				try {
					if (!destroyed) {
						onRecordingStarted();
					}
				} catch (Throwable t) {
					t.printStackTrace();
					setError(-2, "actionStartRecord");
					return;
				}
				try {
					if (!formatResolved) {
						// Keeps the recorder's default type if it is already AMR or SIG.
						// Otherwise, when more than one encoding is offered, it switches the
						// recorder to the first preferred encoding that is supported and probes
						// again.
						String contentType = recorder.probeContentType();
						if (contentType == null) {
							setError(1200, "setting format #1");
							return;
						} else if (contentType.indexOf(AudioFormat.AMR.getExtension()) >= 0
								|| contentType.indexOf(AudioFormat.SIG.getExtension()) >= 0)
						{
							// content type already usable
						} else {
							String [] supportedEncodings = AudioRecorder.getSupportedEncodings();
							if (supportedEncodings != null && supportedEncodings.length > 1) {
								if (supportsEncoding("encoding=shazam")) {
									 recorder.setOptions("encoding=shazam");
									 contentType = recorder.probeContentType();
								} else if (supportsEncoding("encoding=audio/amr")) {
									recorder.setOptions("encoding=audio/amr");
									contentType = recorder.probeContentType();
								}
							}
						}
						formatName = contentType;
						format = findFormat(formatName);
						// Fails with 1200 when the content type maps to no known AudioFormat.
						if (format == null) {
							setError(1200, "no format found for [ " + contentType + " ]");
							return;
						}
						formatResolved = true;
					}
					client.setSampleFormat(format);
				} catch (ApiException ae) {
					logClassFailure(logClass, "failed format set", ae);
					setError(ae.getErrorCode(), ae.getMessage());
					return;
				} catch (Exception e) {
					e.printStackTrace();
					setError(1200, "setting format #2");
					return;
				}
				
				// prepare buffer
				recordBuffer = new RecordStoreOutputStream("romeletrecord", 8192);
				sampleStream = new RecordStoreInputStream(recordBuffer);
				
				// wait until the recorder reports the end of input
				synchronized (recorder) {
					// Recording starts inside the monitor, so an end-of-input notification from
					// onRecorderEvent cannot be lost before wait() begins. Each wake-up rechecks
					// stopRequested and stops the recorder if asked.
					recorder.startRecording(recordBuffer, recordTime);
					while (!inputEnded) {
						if (stopRequested) {
							recorder.stop();
						}
						recorder.wait();
					}
				}

				// A stop request or a recorder abort ends the session without an upload; finally
				// still releases the buffers and calls onOrbitComplete.
				if (stopRequested) {
					return;
				}
				if (aborted) {
					return;
				}

				sampleStarted = true;

				if (sampleStream == null) {
					setError(-3, "No audio sample");
					return;
				}

				try {
					if (!destroyed) {
						onRecordingComplete();
					}
				} catch (Throwable t) {
					t.printStackTrace();
					setError(-2, "actionRecordingComplete");
				}
			}

			// send the sample
			if (stopRequested) {
				return;
			}
			client.validateUrls();
			
			if (requestId == null) {
				try {
					if (!destroyed) {
						onSendingSample();
					}
				} catch (Exception e) {
					e.printStackTrace();
					setError(-2, "actionSendingSample");
					return;
				}
				// doRecognition
				if (stopRequested) {
					return;
				}
				try {
					// Uploads the sample; the parser's request id is then used to ask for the
					// result.
					recognition = client.uploadSample(sampleStream);
				} catch (ApiException ae) {
					log(logClass, "doRecognition");
					setError(ae.getErrorCode(), ae.getMessage());
					return;
				}

				if (stopRequested) {
					return;
				}
				ResponseParser recog = recognition;
				
				if (recog == null) {
					setError(-4, "No recognition object");
					return;
				}
				
				if (recog.hasError()) {
					log(logClass, "recognition in error");
					setErrorWithDetail(recog.getErrorCode(), recog.getErrorMessage(), recog.getErrorDetail());
					return;
				} else {
					requestId = new Long(recog.getRequestId());
				}
			}

			try {
				if (!destroyed) {
					onAwaitingResults();
				}
			} catch (Exception e) {
				e.printStackTrace();
				setError(-2, "actionAwaitingResults");
				return;
			}
			// requestResult
			if (stopRequested) {
				return;
			}
			try {
				// The second request fetches the track for the request id taken from the
				// recognition response.
				response = client.requestCoverArt(requestId.longValue());
			} catch (ApiException se) {
				log(logClass, "requestResult");
				setError(se.getErrorCode(), se.getMessage());
				return;
			}
			if (stopRequested) {
				return;
			}
			if (response == null) {
				log(logClass, "no response object");
				setError(-4, "No request response object");
				return;
			}
			if (response.hasError()) {
				// Copies the id from the recognition response so the error log can name the
				// request.
				response.copyRequestId(recognition);
				log(logClass, "response in error for request id " 
						+ String.valueOf(response.getRequestId()));
				setErrorWithDetail(response.getErrorCode(), response.getErrorMessage(), response.getErrorDetail());
				return;
			} else {
				result = response.getTrack();
				// State 3 is recorded only when state was still 0, i.e. no abort, completion or
				// error came first.
				setState(3);
			}
		} catch (RecordStoreFullException rsfe) {
			logClassFailure(logClass, "record store full!", rsfe);
			// Maps a full record store to code 1201, which isStoreFull checks.
			setError(1201, "Exception: " + rsfe.getMessage());
		} catch (ApiException ae) {
			log(logClass, ae.getMessage());
			setError(ae.getErrorCode(), ae.getMessage());
		} catch (Throwable t) {
			logClassFailure(logClass, "some other error", t);
			setError(-5, "Exception: " + t.getMessage());
		} finally {
			// Cleanup runs on every exit path: streams are closed, running is cleared so a new
			// session can begin, and only then is the subclass told the session ended.
			if (sampleStream != null) {
				try {
					sampleStream.close();
				} catch (Throwable t) {
					logClassFailure(logClass, "Trying to close sampleStream", t);
				}
				sampleStream = null;
			}
			closeRecordBuffer();
			synchronized (lock) {
				running = false;
			}
			try {
				if (!destroyed) {
					onOrbitComplete();
				}
			} catch (Throwable t2) {
				t2.printStackTrace();
				setError(-2, "actionOrbitComplete");
			}
		}
	}

	public void onRecorderEvent(Object source, int type, Object info) {
		if (source != recorder) {
			return;
		}
		switch (type) {
		case 2:
			// progress: report remaining seconds
			if (state == 0) {
				Long information = (Long)info;
				// info is elapsed milliseconds; remaining seconds use integer division, e.g.
				// recordTime 12 and 4500 ms give (12000 − 4500) / 1000 = 7.
				long timeUntilComplete = (recordTime * 1000L - information.longValue()) / 1000L;
				try {
					onRecordingTick((int)timeUntilComplete);
				} catch (Exception e) {
					setError(-2, "actionRecording (u)");
				}
			}
			break;
		case 3:
			if (state == 0) {
				try {
					onRecordingTick(recordTime);
				} catch (Exception e) {
					setError(-2, "actionRecording (c)");
				}
			}
			break;
		// Marks input ended and aborted, so the worker returns after the wait loop without
		// uploading.
		case 4:
			aborted = true;
			inputEnded = true;
			break;
		case 5:
			// Normal end of input: the buffer is closed and the waiting worker is woken under the
			// recorder's monitor.
			synchronized (recorder) {
				closeRecordBuffer();
				recorder.notifyAll();
				inputEnded = true;
			}
			break;
		// Recorder failure: the worker is released as aborted, and the error takes the
		// ApiException code, or 1200 for any other throwable.
		case 6:
			synchronized (recorder) {
				closeRecordBuffer();
				recorder.notifyAll();
				aborted = true;
				inputEnded = true;
			}
			if (info instanceof ApiException) {
				ApiException ae = (ApiException)info;
				setError(ae.getErrorCode(), ae.getMessage());
			} else {
				setError(1200, ((Throwable)info).getMessage());
			}
			break;
		default:
			break;		
		}
	}

	public boolean recognizeStream(InputStream sampleStream) {
		if (beginSession()) {
			// The supplied stream becomes the sample, and inputEnded makes run() skip recording.
			this.sampleStream = sampleStream;
			inputEnded = true;
			worker = new Thread(this);
			worker.start();
			return true;
		}
		return false;
	}

	public boolean startRecording() {
		if (beginSession()) {
			sampleStream = null;
			inputEnded = false;
			worker = new Thread(this);
			worker.start();
			return true;
		}
		return false;
	}

	protected abstract void onRecordingStarted();

	protected void onRecordingTick(int timeUntilComplete) {
	}
	
	protected void onRecordingComplete() {
	}

	protected abstract void onSendingSample();

	protected void onAwaitingResults() {
	}

	protected abstract void onOrbitComplete();

	public void setState(int s) {
		// Only 0 may overwrite a non-zero state, so the first non-zero state of a session sticks
		// until setError(0, ...) resets it.
		if (s == 0) {
			state = s;
		} else if (state == 0) {
			state = s;
		}
	}
	
	public void updateUserAgent() {
		client.setDeviceModel(getDeviceModel());
	}

	public static final boolean sleep(long millis) {
		// Returns true only when interrupted; a non-positive delay returns false at once.
		if (millis > 0L) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException ie) {
				return true;
			} catch (Throwable t) {
			}
		}
		return false;
	}

// Class data

	private static final Class logClass = MainMidlet.class;
	
}
