/*
 * Drives a recording-based recognition flow on one shared canvas. Startup sets up the locale and
 * string resources, shows a splash, checks the device and registration, and then opens the list.
 * Base-class callbacks move a progress screen through its stages, then show a retry prompt, a
 * warning or the detail of a newly created tag. Static fields hold the display, canvas, tag
 * library, registrar and flags such as hasWarning and showingError, which stop onOrbitComplete
 * from navigating while a dialog is up. The resume code given to showWarning or showPrompt is
 * matched in onWarningSeen or onConfirmResult to choose the next screen.
 */
package motorola.motoid;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.ApiException;
import unnamed.TrackDetailView;
import unnamed.SplashScreen;
import unnamed.ListScreen;
import unnamed.ErrorScreen;
import unnamed.Track;
import unnamed.Log;
import unnamed.ImageEntry;
import unnamed.MemoryMonitor;
import unnamed.Locale;
import unnamed.ConfirmScreen;
import unnamed.FunLightHelper;
import unnamed.LayoutNode;
import unnamed.FontMetrics;
import unnamed.MenuState;
import unnamed.MenuScreen;
import unnamed.LogEntry;
import unnamed.StringResources;
import unnamed.MainMidlet;
import unnamed.ProgressScreen;
import unnamed.MusicPlayer;
import unnamed.RegistrationManager;
import unnamed.ImeiUtil;

public final class MotoID extends MainMidlet
	implements CommandListener
{
	/**
	 * Set by runStep; registerAndPlay re-runs recognition only while it is 0.
	 */
	private int currentStep;
	private static Display display;
	private static MainCanvas canvas;
	private static TagCache library;
	private static RegistrationManager registrar;
	private static StringResources resources = null;
	/**
	 * Tag built from the latest recognition result; runPending saves it, and warning resume code 0
	 * shows it.
	 */
	private static LogEntry newTag = null;
	private static LogEntry pendingTrack = null;
	/**
	 * 0 means the main list, 1 the pending list screen, 2 the detail of pendingTrack; showCurrent
	 * returns to whichever is set.
	 */
	private static int pendingState = 0;
	private static boolean fullScreenPending;
	private static boolean hasWarning;
	/**
	 * Allows exactly one automatic registerAndPlay retry after an error that matches no known
	 * category.
	 */
	private static boolean firstTime;
	/**
	 * onPause sets 1 before stopRecording and 2 after it, so onResume stops recording again only
	 * if onPause never got past that call.
	 */
	private static int resumeContext;
	private static String currentLocale;
	private static boolean showingError;
	/**
	 * commandAction compares the displayable against this alert to decide whether to exit.
	 */
	private static Alert errorAlert;

	/**
	 * The fields are static and so are reset here, and the canvas is made current before
	 * startSession runs.
	 */
	public MotoID() {
		showingError = false;
		hasWarning = false;
		fullScreenPending = false;
		firstTime = true;
		resumeContext = 0;
		display = Display.getDisplay(this);
		canvas = new MainCanvas(this);
		display.setCurrent(canvas);
	}

	protected void startSession() {
		SplashScreen splash = (SplashScreen)canvas.instantiate(
				SplashScreen.class);
		// When the splash reports a resource, locale and resources must exist before setScreen;
		// otherwise the splash appears first and ensureSprite runs once resources exist.
		boolean localeChanged = splash.hasResource();
		// If the locale changed, the locale and resources are set up before the splash is shown;
		// otherwise after, followed by ensureSprite.
		if (localeChanged) {
			applyLocale(true);
			if (!createResources()) {
				showFatal("Could not get resources"); 
				return;
			}
		}
		if (!canvas.setScreen(splash, true))
			return;
		if (!localeChanged) {
			applyLocale(true);
			if (!createResources()) {
				showFatal("Could not get resources"); 
				return;
			}
			splash.ensureSprite();
		}
		// When the canvas is already current, showNotify is called directly; otherwise setCurrent
		// makes it current.
		if (display.getCurrent() == canvas)
			canvas.showNotify();
		else
			display.setCurrent(canvas);
		canvas.refresh();
		MemoryMonitor.init(this, false);
		// Any Disable-Audio value, even "no", skips setting the volume, while isAudioDisabled only
		// treats "yes" or "true" prefixes as disabled.
		if (readProperty("Disable-Audio") == null)
			MusicPlayer.setVolume(50);
		FunLightHelper.setTarget(this);
		FunLightHelper.setEnabled(getResources().getBoolean((short)41));
		if (!loadResources()) {
			showFatal("Could not get resources");
			return;
		}
		// Each failing check shows an error and returns, so the library is only created once all
		// checks pass.
		if (canvas.isOffscreen()) {
			showFatal(getText((short)16654));
			return;
		}
		if (!canRecord()) {
			showMessage("This device does not support recording");
			return;
		}
		if (!initRegistrar()) {
			showError(getText((short)16652), registrar.getErrorCode());
			return;
		}
		library = new TagCache(this, "library");
		sleep(2000L);
		runMainFlow();
	}

	private void runMainFlow() {
		openMainScreen();
	}

	private void openMainScreen() {
		showList();
	}

	protected void onPause() {
		canvas.suspendPaint();
		FunLightHelper.turnOff();
		if (isRecording() && registrar.isEnabled()) {
			resumeContext = 1;
			stopRecording();
			resumeContext = 2;
		}
	}

	/**
	 * Re-reads the system locale and reloads strings, because the language may have changed while
	 * paused.
	 */
	protected void onResume() {
		if (resumeContext == 1)
			stopRecording();
		MemoryMonitor.logMemoryUsage();
		applyLocale(false);
		if (!loadResources()) {
			showMessage("Could not get resources");
			return;
		}
		int timeoutCount = 0;
		// Waits for fonts to report a glyph height; the pre-increment limits it to 29 sleeps of
		// 100 ms, about 2.9 s.
		while (FontMetrics.glyphHeightAt(1) == 0 && ++timeoutCount < 30)
			sleep(100L);
		canvas.resumePaint();
		canvas.requestRepaint();
	}

	protected void onDestroy() {
		FunLightHelper.turnOff();
		Log.reset();
	}

	public MainCanvas getCanvas() { return canvas; }
	public Display getDisplay() { return display; }
	public RegistrationManager getRegistrar() { return registrar; }

	/**
	 * Returns false instead of throwing; every caller turns false into an error screen.
	 */
	private boolean createResources() {
		LayoutNode.setDebugMode(true);
		boolean ok = false;
		try {
			resources = new StringResources();
			canvas.setFactory(resources);
			ok = true;
		} catch (Exception ex) {
			log(this, "createResources failed", ex);
		}
		return ok;
	}

	private boolean loadResources() {
		boolean ok = false;
		try {
			String language = currentLocale;
			// With boolean 40 set, any locale starting with "zh", such as "zh_TW", is loaded as
			// "zh_CN".
			if (getResources().getBoolean((short)40)
					&& language.toLowerCase().startsWith("zh")) {
				language = "zh_CN";
			}
			resources.setLocale(language);
			setAppName(resources.getString((short)65));
			ok = true;
		} catch (Exception ex) {
			log(this, "loadResources failed", ex);
		}
		return ok;
	}

	public StringResources getResources() {
		return resources;
	}

	/**
	 * Falls back to a hex tag on any failure; resId 16654 yields "?0x410e", and a negative short
	 * yields a sign-extended value such as "?0xffff8000".
	 */
	public String getText(short resId) {
		String result = null;
		try {
			result = resources.getResource(resId).readText();
		} catch (Exception ex) {
			result = "?0x" + Integer.toHexString(resId);
		}
		return result;
	}

	private boolean initRegistrar() {
		registrar = new RegistrationManager(this);
		return registrar.loadFromResources();
	}

	/**
	 * With force, the Language-Country property wins over the system locale and the result always
	 * counts as changed; without it, changed is true only when the system locale differs from
	 * currentLocale.
	 */
	private boolean applyLocale(boolean force) {  
		String localeStr = null;
		boolean changed = false;
		if (force) {
			localeStr = getAppProperty("Language-Country");
			if (localeStr == null)
				Locale.useSystemLocale();
			else
				Locale.setCurrent(new Locale(localeStr));
			currentLocale = Locale.getCurrent().toString();
			changed = true;
		} else {
			Locale.useSystemLocale();
			localeStr = Locale.getCurrent().toString();
			if (currentLocale == null || !currentLocale.equals(localeStr)) {
				changed = true;
				currentLocale = localeStr;
			}
		}
		// The client gets the locale on every call, whether or not it changed.
		getClient().setLocale(currentLocale);
		return changed;
	}

	protected void logInfo(String msg) {
		System.err.print("dbg    : " + msg);
	}

	protected void logError(String msg) {
		System.err.print("ERROR  : " + msg);
	}

	/**
	 * Progress stages go 0 while recording, 1 after recording, 2 while the sample is sent.
	 */
	protected void onRecordingStarted() {
		FunLightHelper.turnOn();
		playSound((short)8705);
		canvas.getProgressScreen().setStage(0);
	}

	protected void onRecordingComplete() {
		playSound((short)8706);
		canvas.getProgressScreen().setStage(1);
		// Submits at once when the registrar is configured; otherwise it blocks in registerUser.
		retryRegistration();
	}

	protected void onSendingSample() {
		canvas.getProgressScreen().setStage(2);
	}

	/**
	 * Checks run in order: complete, aborted, error, then result. Complete and aborted only
	 * navigate when no warning or error is already on screen.
	 */
	protected void onOrbitComplete() {
		canvas.finishTransition();
		FunLightHelper.turnOff();
		if (isComplete()) {
			if (!hasWarning && !showingError)
				showRegError((short)16650, null, 0);
		}
		else if (isAborted()) {
			if (!hasWarning && !showingError)
				showCurrent();
		}
		else if (hasError()) {
			String msg = getErrorMessage();
			log(this, msg);
			// Matched by substring, so a message such as "java.lang.OutOfMemoryError" lowercases
			// to contain "outofmem".
			if (msg.toLowerCase().indexOf("outofmem") >= 0) {
				showError("Out Of Memory", getErrorCode());
			}
			else if (isStoreFull()) {
				showMessage(getText((short)16641));
			}
			else {
				int errCode = getErrorCode();
				if (ApiException.isConnectionError(errCode)) {
					showRegError((short)16642, getErrorDetail(), errCode);
				}
				else if (ApiException.isServerError(errCode)) {
					showRegError((short)16643, getErrorDetail(), errCode);
				}
				else if (ApiException.isUpgradeRequired(errCode)) {
					openExternal(getErrorDetail());
				}
				else if (firstTime) {
					firstTime = false;
					registerAndPlay();
				} else {
					showRegError((short)16653, getErrorDetail(), errCode);
				}
			}
		}
		else {
			Track result = getResult();
			if (result != null) {
				// A non-null result becomes a tag that runPending saves before showing it.
				newTag = library.createTag(result);
				runPending();
			} else {
				showRegError((short)16640, null, 0);
			}
		}
	}

	/**
	 * Shows the registrar's pending OK message once, since it is cleared first. For example,
	 * showList passes 8 and 1: unregistered gives a warning with resume 8, whose handler calls
	 * showList again, now with no message; registered gives a prompt with resume 1. A true result
	 * tells the caller to skip its own screen.
	 */
	private boolean tryShowRecording(int byeId, int laterId) {
		String msg = registrar.getMessageOk();
		if (msg != null) {
			registrar.clearMessageOk();
			if (registrar.isRegistered())
				showPrompt(msg, laterId, (short)285, (short)2565, (short)2566, 0);
			else
				showWarning(msg, 0, byeId);
			return true;
		}
		return false;
	}

	public void showSettings() {
		if (tryShowRecording(10, 3))
			return;
		MenuScreen menu = (MenuScreen)canvas.instantiate(
				MenuScreen.class);
		canvas.setScreen(menu, true);
	}

	public void showList() {
		if (tryShowRecording(8, 1))
			return;
		MenuState listScreen = (MenuState)canvas.instantiate(
				MenuState.class);
		// pendingState changes only when the screen switch succeeded.
		if (canvas.setScreen(listScreen, true)) { 
			setPending(0);
		}
	}

	public void resumePending() {
		if (tryShowRecording(9, 2))
			return;
		ListScreen pendingScreen = canvas.getListScreen();
		if (canvas.setScreen(pendingScreen, true))
			setPending(1);
	}

	private boolean finishStepHelper() {
		ProgressScreen progressScreen = canvas.getProgressScreen();
		return canvas.setScreen(progressScreen, true);
	}

	private void showDetail(LogEntry track) {
		TrackDetailView playerScreen = (TrackDetailView)canvas.instantiate(
				TrackDetailView.class);
		// Records the track and state 2 before handing the view to the canvas as its engine, so
		// showCurrent can reopen it.
		if (canvas.setScreen(playerScreen, false)) {
			pendingTrack = track;
			playerScreen.show(library, track);
			setPending(2);
			canvas.setEngine(playerScreen);
		}
	}

	public void showCurrent() {
		if (pendingState == 1)
			resumePending();
		else if (pendingState == 2)
			showDetail(pendingTrack);
		else
			showList();
	}

	public void finishStep() {
		if (!runStep(0))
			return;
	}

	/**
	 * kind is stored before dismissing the progress screen; only kind 0 starts recording.
	 */
	private boolean runStep(int kind) {
		if (!finishStepHelper())
			return false;
		currentStep = kind;
		canvas.getProgressScreen().dismiss();
		if (kind == 0)
			startRecording();
		return true;
	}

	private boolean retryRegistration() {
		if (registrar.isConfigured()) {
			registrar.submitRegistration();
			return true;
		}
		return registerUser();
	}

	/**
	 * Runs RegistrationThread and joins it, so the caller blocks until registration ends; success
	 * is read from isConfigured afterwards.
	 */
	private boolean registerUser() {
		canvas.getProgressScreen().tick();
		boolean success = false;
		Thread reg = new RegistrationThread(this);
		try {
			reg.start();
			reg.join();
			success = registrar.isConfigured();
		}
		catch (Throwable th) {
			log(this, "failed in reg thread create", th);
		}

		// A KO message takes priority even when registration succeeded; it stops any recording and
		// ends at the final return false without submitting.
		if (registrar.getMessageKo() != null) {
			if (isRecording())
				shutdown();
			if (registrar.isRegistered())
				showPrompt(registrar.getMessageKo(), 0, (short)285, (short)2565, (short)2566, 0);
			else
				showWarning(registrar.getMessageKo(), 0, 11);
		} else if (!success) {
			if (isRecording())
				shutdown();
			int errCode = registrar.getErrorCode();
			log(this, registrar.describeError());
			if (ApiException.isServerError(errCode)) {
				showRegError((short)16643, "REG: " + registrar.getErrorMessage(), errCode);
			}
			else if (ApiException.isUpgradeRequired(errCode)
					&& openUrl(registrar.getErrorMessage(), (short)0, 0))
				return false;
			else {
				showRegError((short)16653, "REG: " + registrar.getErrorMessage(), errCode);
			}
			return false;
		} else {
			registrar.submitRegistration();
			return true;
		}
		return false;
	}

	/**
	 * Recognition restarts on the saved audio stream only after registration succeeds and the
	 * current step is the recording step.
	 */
	private void registerAndPlay() {
		if (!registerUser())
			return;
		if (currentStep == 0) {
			try {
				recognizeStream(getAudioStream());
			}
			catch (Exception ex) {
				showMessage("Failed to find recording");
			}
		}
	}

	public void showItem(int row) {
		showDetail(library.getTag(row));
	}

	public void runPending() {
		// If saving fails, the warning uses resume code 0, whose handler still shows newTag's
		// detail.
		if (library.saveTag(newTag, true)) {
			ListScreen.resetSavedState();
			showDetail(newTag);
		} else {
			showWarning(getText((short)16644), 0, 0);
		}
	}

	public TagCache getLibrary() {
		return library;
	}

	public void setPending(int state) {
		pendingState = state;
	}

	public void showMessage(String msg) {
		showError(msg, 0);
	}

	/**
	 * Escalates on failure: error screen, then a fatal alert, then exit.
	 */
	public void showError(String msg, int errCode) {
		showingError = true;
		stopRecording();
		ErrorScreen errorScreen =
			(ErrorScreen)canvas.instantiate(ErrorScreen.class);
		errorScreen.setError(true, msg, errCode, -1);
		try {
			canvas.setScreen(errorScreen, true);
		}
		catch (Throwable th) {
			log(this, "showError", th);
			try {
				showFatal(msg);
			}
			catch (Throwable th2) {
				log(this, "deeper showError", th2);
				destroyApp(true);
			}
		}
	}

	public void showFatal(String msg) {
		showingError = true;
		stopRecording();
		errorAlert = new Alert("ERROR", msg, null, AlertType.ERROR);
		// The alert never times out; only its command, handled in commandAction, closes it by
		// exiting.
		errorAlert.setTimeout(Alert.FOREVER);
		errorAlert.setCommandListener(this);
		display.setCurrent(errorAlert);
	}

	public void showWarning(String msg, int errCode, int resumeCode) {
		hasWarning = true;
		ErrorScreen errorScreen =
			(ErrorScreen)canvas.instantiate(ErrorScreen.class);
		errorScreen.setError(false, msg, errCode, resumeCode);
		canvas.setScreen(errorScreen, true);
	}

	/**
	 * Any code without a case here throws an Error, so every resume code passed to showWarning
	 * needs a matching case. Codes given to showPrompt go to onConfirmResult instead.
	 */
	public void onWarningSeen(int resumeCode) {
		hasWarning = false;
		switch (resumeCode) {
		case 11:
		case 8:
		case 4:
			showList();
			break;
		case 3:
		case 10:
			showSettings();
			break;
		case 0:
			showDetail(newTag);
			break;
		case 1001:
			runMainFlow();
			break;
		case 5:
			showCurrent();
			break;
		case 9:
			resumePending();
			break;
		default:
			log(this, "warningSeen with unknown id " + resumeCode);
			throw new Error("WarningSeen: unhandled id "+resumeCode);
		}
	}

	public void showPrompt(String question, int resumeCode, short leftMenu, short rightMenu, short bottomMenu, int errCode) {
		hasWarning = true;
		ConfirmScreen confirmScreen =
			(ConfirmScreen)canvas.instantiate(ConfirmScreen.class);
		confirmScreen.init(question, resumeCode, leftMenu, rightMenu, bottomMenu);
		confirmScreen.setErrorCode(errCode);
		canvas.setScreen(confirmScreen, true);
	}

	/**
	 * Codes 0 to 3 come from registrar message prompts. A yes exits once the upgrade URL opens;
	 * otherwise it returns to the screen the code stands for.
	 */
	public void onConfirmResult(int resumeCode, boolean yes) {
		hasWarning = false;
		switch (resumeCode) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (yes && openUrl(getRegistrar().getServerUpgradeUrl(),
					(short)0, 4)) {
				((MainMidlet)this).destroyApp(true);
				break;
			}
			if (resumeCode == 2)
				resumePending();
			else if (resumeCode == 3)
				showSettings();
			else
				showList();
			break;
		// Sent by showRegError: yes records again through finishStep. Because resumeCode is 4
		// here, a no always reaches showList.
		case 4:
			if (yes)
				finishStep();
			else if (resumeCode == 2)
				resumePending();
			else if (resumeCode == 3)
				showSettings();
			else
				showList();
			break;
		default:
			log(this, "yesNoAnswered with unknown id " + String.valueOf(resumeCode));
			break;
		}
	}

	/**
	 * Returns false and stays put if the delete fails; otherwise an empty library goes to the main
	 * list and a non-empty one to the pending list.
	 */
	public boolean onResult(LogEntry track) {
		if (!library.deleteTag(track))
			return false;
		if (library.getTagCount() == 0)
			showList();
		else
			resumePending();
		return true;
	}

	public void commandAction(Command c, Displayable d) {
		if (d == errorAlert) {
			destroyApp(true);
		} else {
			log(this, "commandAction: unsupported");
		}
	}

	/**
	 * Under MIDP, a true result from platformRequest means the MIDlet must exit before the request
	 * is served. success is true whenever nothing was thrown, whichever way platformRequest
	 * answered. On a throw, a non-zero errorId shows a warning with errCode as its resume code.
	 */
	public boolean openUrl(String url, short errorId, int errCode) {
		if (url == null)
			return false;
		boolean success = false;
		try {
			if (platformRequest(url))
				destroyApp(true);
			success = true;
		} catch (Throwable th) {
			log(this, "Failed to open URL " + url, th);
			if (errorId != 0)
				showWarning(getText(errorId) + "\n" + th.getMessage(), 0, errCode);
		}
		return success;
	}

	/**
	 * Case-insensitive prefix check: "Yes please" and "TRUE" disable audio, and "no" does not.
	 */
	private boolean isAudioDisabled() {
		String flag = readProperty("Disable-Audio");
		if (flag == null)
			return false;
		flag = flag.toLowerCase();
		return flag.startsWith("yes") || flag.startsWith("true");
	}

	/**
	 * Silently skips when paused, when the canvas is hidden, when audio is disabled or when the
	 * resource is missing; only mime type 49 is played, as AMR.
	 */
	public void playSound(short resId) {
		if (isPaused() || !canvas.isShown())
			return;
		if (isAudioDisabled())
			return;
		if (! resources.hasResource(resId))
			return;

		try {
			ImageEntry sound = resources.getResource(resId);
			if (sound == null)
				return;
			if (sound.getMimeType() == 49) {
				// blocks until the player signals the end of playback
				Object lock = new Object();
				synchronized (lock) {
					MusicPlayer.playAsync(sound.openStream(), "audio/amr", lock);
					// Waits with no timeout, so the calling thread stays blocked until the player
					// notifies the lock.
					lock.wait();
				}
			}
		}
		catch (Exception ex) {
			log(this, "failed to play sound  0x"+Integer.toHexString(resId), ex);
		}
	}

	public void restoreFullScreen() {
		if (fullScreenPending) {
			fullScreenPending = false;
			canvas.setFullScreenMode(true);
			openMainScreen();
		}
	}

	/**
	 * A blank property is treated like a missing one before normalization.
	 */
	public String getImei() {
		String imei = readProperty("IMEI");
		if (imei != null) {
			imei = imei.trim();
			if (imei.length() == 0)
				imei = null;
		}
		return ImeiUtil.normalize(imei);
	}

	public String getVersionInfo() {
		return super.getUserAgent();
	}
	
	public String getDeviceModel() {
		String model = System.getProperty("device.model");
		if (model == null || model.trim().length() == 0)
			model = "unknown";
		return model;
	}

	public String getSoftwareVersion() {
		String version = System.getProperty("device.software.version");
		if (version == null || version.trim().length() == 0)
			version = "unknown";
		return version;
	}

	/**
	 * Resume code 4 routes the answer to case 4 of onConfirmResult.
	 */
	private void showRegError(short textId, String msg, int errCode) {
		hasWarning = true;
		String message = getText(textId);
		// The retry text 16655 goes under the message, so the prompt reads as an offer to try
		// again.
		String retryText = getText((short)16655);
		showPrompt(message + "\n" + retryText, 4, (short)293, (short)2565, (short)2566, errCode);
	}

	/**
	 * Either way, a warning with text 16656 and resume code 8 appears: here when data is null or
	 * the request went through, and inside openUrl when it threw.
	 */
	public void openExternal(String data) {
		if (data == null || openUrl(data, (short)16656, 8)) {
			showWarning(getText((short)16656), 1304, 8);
		}
	}

	/**
	 * Aborts the recording before closing the audio stream it reads from.
	 */
	public void shutdown() {
		abortRecording();
		closeAudioStream();
	}

	/**
	 * Static access to the same registrar that getRegistrar returns.
	 */
	static RegistrationManager currentRegistrar() {
		return registrar;
	}
}
