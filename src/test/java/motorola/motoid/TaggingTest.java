/*
 * Runs whole tagging sessions on one app shared by every test, pressing Tag with a chosen capture
 * file and waiting for the screen the session ends in. The recognition server's config values and
 * injected failures choose each outcome. Counts of its log lines for config requests, uploads and
 * art fetches show how many requests a session made. Record store sizes confirm that tags and
 * cover art were saved. Calls to private members through reflection replay a restart or age the
 * stored registration. Because the app, server and stores are shared, tests compare counts against
 * baselines taken first, and they reset the server values they set.
 */
package motorola.motoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.RecognitionServer;
import unnamed.ConfirmScreen;
import unnamed.ErrorScreen;
import unnamed.MenuState;
import unnamed.RegistrationManager;
import unnamed.ProgressScreen;
import unnamed.TrackDetailView;

/** Tagging from the main screen to its end screens, against the server stand-in (one App for all tests). */
public class TaggingTest {
   /**
    * The single app every test drives; it is started once in start.
    */
   static MotoID app;
   /**
    * A copy of 1.amr that keeps the header but has altered audio, used wherever a session must end
    * without a match.
    */
   static File noMatch;

   @BeforeClass
   public static void start() throws Exception {
      byte[] b = Files.readAllBytes(sample("1.amr").toPath());
      for (int i = 6; i < b.length; i++) b[i] ^= 0x5a;   // keep the AMR header, change the sound
      noMatch = File.createTempFile("nomatch", ".amr");
      noMatch.deleteOnExit();
      Files.write(noMatch.toPath(), b);
      // Started after noMatch is written, so every test can rely on both.
      app = AppHarness.start("2.amr");
   }

   /** Presses Tag with the given capture file and waits for the screen the session ends in. */
   static <T> T tag(File capture, Class<T> end) throws Exception {
      // Set before the key press so that this session's capture reads the given file.
      System.setProperty("standin.capture.file", capture.getPath());
      AppHarness.press(AppHarness.RIGHT);                      // the progress screen is set at once
      // Returns the screen of the requested type, so callers can inspect the screen the session
      // ended on.
      return AppHarness.waitFor(end);
   }

   /**
    * The catalogue directory is also the one the server is started with, so these samples are the
    * ones it can match.
    */
   static File sample(String name) { return new File(AppHarness.catalogue(), name); }

   /**
    * Reads a value the current screen draws, such as {song-name} or {error-code}, from the canvas
    * attribute table.
    */
   static Object attr(String name) throws Exception { return AppHarness.canvas().getAttributes().get(name); }


   static int records(String store) throws Exception {
      // Opening with create set to true makes a store that does not exist yet count as zero
      // records instead of throwing.
      RecordStore rs = RecordStore.openRecordStore(store, true);
      // Closing in finally keeps opens and closes balanced even when the count fails.
      try { return rs.getNumRecords(); } finally { rs.closeRecordStore(); }
   }

   /** Asserts the prompt shown: its text resource and error code ("" for none); answers no (back to main). */
   static void prompt(int text, String code) throws Exception {
      AppHarness.waitFor(ConfirmScreen.class);
      // Only the start is compared, so text that follows the resource string does not fail the
      // check.
      assertTrue(((String) attr("{confirm-text}")).startsWith(app.getText((short) text)));
      assertEquals(code, attr("{error-code}"));
      // RIGHT answers no, which must lead back to the main screen.
      AppHarness.press(AppHarness.RIGHT);
      AppHarness.waitFor(MenuState.class);
   }

   /** What the next start does: a new RegistrationManager loading the stored registration. */
   static RegistrationManager restart() throws Exception {
      // initRegistrar is private, so it is reached by reflection; it must return true and leave a
      // fresh registrar on the app.
      Method m = MotoID.class.getDeclaredMethod("initRegistrar");
      m.setAccessible(true);
      assertTrue((Boolean) m.invoke(app));
      return app.getRegistrar();
   }

   @Test
   public void matchSavesTheTagAndShowsIt() throws Exception {
      // Baselines, because earlier tests have already added records to the same stores.
      int tags = records("library"), art = records("libraryca");
      tag(sample("2.amr"), TrackDetailView.class);             // art as base64
      assertEquals("Paper Kites Over Lisbon (Radio Edit)", attr("{song-name}"));
      // The base64 art is stored with the tag, so the art store has grown by one before the detail
      // view is checked.
      assertEquals(art + 1, records("libraryca"));
      tag(sample("1.amr"), TrackDetailView.class);             // art from a URL, fetched after the first paint
      assertEquals("Harbour Lights", attr("{song-name}"));
      assertEquals("The Tidewaters", attr("{artist-name}"));
      assertEquals(tags + 2, records("library"));
      // The art from a URL is saved only after it is fetched, so this polls for up to 50 × 100 ms,
      // or 5 s.
      for (int i = 0; i < 50 && records("libraryca") < art + 2; i++) Thread.sleep(100);
      assertEquals(art + 2, records("libraryca"));
   }

   @Test
   public void noMatchAsksToTagAgain() throws Exception {
      tag(noMatch, ConfirmScreen.class);
      assertTrue(((String) attr("{confirm-text}")).startsWith(app.getText((short) 16640)));
      // Yes starts a new session at once, so the progress screen is already current with no wait.
      AppHarness.press(AppHarness.LEFT);                       // yes: tags again
      assertTrue(AppHarness.screen() instanceof ProgressScreen);
      prompt(16640, "");                                       // no: main screen
   }

   @Test
   public void errorsGiveTheirPrompts() throws Exception {
      // The port is kept so that a new server can take the same address the app uses.
      int port = AppHarness.server.getPort();
      AppHarness.server.stop();
      tag(sample("1.amr"), ConfirmScreen.class);
      prompt(16642, "#1161");                                  // server unreachable
      // The reassigned server object is the one every later test talks to.
      AppHarness.server = RecognitionServer.start(port, AppHarness.catalogue());
      AppHarness.server.setFailure("upload", "500", 1);
      tag(sample("1.amr"), ConfirmScreen.class);
      prompt(16643, "#1303");                                  // 5xx
      // With -1 the failure applies to every result reply, including the one after the re-upload,
      // until it is reset with null and 0.
      AppHarness.server.setFailure("result", "2001", -1);
      // Baselines for config requests, uploads and the logged sample size, all taken before the
      // failing session.
      int a = AppHarness.count("] A config"), b = AppHarness.count("] B upload"), kept = AppHarness.count("sample=4806B sampleBytes=4806");
      tag(sample("1.amr"), ConfirmScreen.class);
      prompt(16653, "#2001");                                  // after one re-registration and re-upload
      AppHarness.server.setFailure("result", null, 0);
      // One config request and two uploads of the same 4806-byte sample show the retry re-sent the
      // kept recording.
      assertEquals(a + 1, AppHarness.count("] A config"));
      assertEquals(b + 2, AppHarness.count("] B upload"));
      assertEquals(kept + 2, AppHarness.count("sample=4806B sampleBytes=4806")); // the same sample twice
   }

   @Test
   public void upgradeOpensTheUrl() throws Exception {
      String url = "http://" + AppHarness.server.getHost() + "/upgrade";
      // The log line printed when the app asks the device to open the upgrade URL; counting it
      // shows how often the URL was opened.
      String request = "MIDlet requests that the device handle the following URL: " + url;
      AppHarness.server.setConfigValue("upgrade", url);
      AppHarness.server.setFailure("result", "1304", 1);      // <error code="1304">URL</error>
      tag(sample("1.amr"), ErrorScreen.class);
      // Set before LEFT dismisses the first warning, so that the next Tag gets the redirect.
      AppHarness.server.setFailure("result", "302", 1);       // HTTP 302, Location: URL
      AppHarness.press(AppHarness.LEFT);
      tag(sample("1.amr"), ErrorScreen.class);
      // Cleared so that later config replies carry no upgrade URL.
      AppHarness.server.setConfigValue("upgrade", null);
      for (int i = 0; i < 20 && AppHarness.count(request) < 1; i++) Thread.sleep(100);
      // the 1304 reply's URL is its detail and opens; the 302's URL is the message, so the warning shows alone
      assertEquals(1, AppHarness.count(request));
      AppHarness.press(AppHarness.LEFT);
      AppHarness.waitFor(MenuState.class);
   }

   @Test
   public void registrationIsKeptRenewedAndAnswered() throws Exception {
      assertTrue(restart().isConfigured());                    // stored registration reused
      // A different IMEI property no longer matches the stored registration.
      System.setProperty("IMEI", "356938035643809");
      assertFalse(restart().isConfigured());                   // another IMEI
      // Clearing the property restores the device identity that the stored registration was made
      // for.
      System.clearProperty("IMEI");
      RegistrationManager reg = restart();
      assertTrue(reg.isConfigured());
      Field lastUpdate = RegistrationManager.class.getDeclaredField("lastUpdate");
      lastUpdate.setAccessible(true);
      // 7 days is 604,800,000 ms; one more minute puts the last update at 604,860,000 ms ago, just
      // past the limit.
      lastUpdate.setLong(reg, System.currentTimeMillis() - 7 * 24 * 3600 * 1000L - 60000);
      Method save = RegistrationManager.class.getDeclaredMethod("saveRegistration");
      save.setAccessible(true);
      // The aged time is written to the store so that the next restart reads it.
      save.invoke(reg);
      assertFalse(restart().isConfigured());                   // older than 7 days

      int a = AppHarness.count("] A config"), b = AppHarness.count("] B upload");
      // A refusal message in the config reply ends the session on that text without any upload,
      // which is why the upload count stays at b.
      AppHarness.server.setConfigValue("messageko", "No service here");
      tag(sample("1.amr"), ErrorScreen.class);
      assertEquals("No service here", attr("{error-text}"));
      AppHarness.press(AppHarness.LEFT);
      AppHarness.waitFor(MenuState.class);
      // A refused registration leaves the registrar unconfigured.
      assertFalse(app.getRegistrar().isConfigured());
      assertEquals(a + 1, AppHarness.count("] A config"));
      assertEquals(b, AppHarness.count("] B upload"));

      AppHarness.server.setConfigValue("messageko", null);
      AppHarness.server.setConfigValue("messageok", "Welcome");
      // Registers again with a welcome notice, then fails to match, so the notice waits behind the
      // prompt.
      tag(noMatch, ConfirmScreen.class);
      // Cleared at once so that no later config reply carries it.
      AppHarness.server.setConfigValue("messageok", null);
      AppHarness.press(AppHarness.RIGHT);                      // no: main screen, with the notice first
      AppHarness.waitFor(ErrorScreen.class);
      assertEquals("Welcome", attr("{error-text}"));
      AppHarness.press(AppHarness.LEFT);
      AppHarness.waitFor(MenuState.class);                     // shown once
      assertTrue(app.getRegistrar().isConfigured());
      // The notice is cleared once shown, so it appears only once.
      assertNull(app.getRegistrar().getMessageOk());
      assertEquals(a + 2, AppHarness.count("] A config"));

      // The restart reads the registration just saved, so the next session needs no config
      // request.
      assertTrue(restart().isConfigured());
      tag(noMatch, ConfirmScreen.class);
      prompt(16640, "");
      assertEquals(a + 2, AppHarness.count("] A config"));                // no config request after the restart
   }

   @Test
   public void cancelAndPauseStopTheSession() throws Exception {
      // Neither a cancel nor a pause may upload anything, so uploads are counted before both.
      int b = AppHarness.count("] B upload");
      // Cancel must return to whatever screen was current before Tag.
      Class<?> before = AppHarness.screen().getClass();
      tag(sample("1.amr"), ProgressScreen.class);
      // Gives the recording time to run before it is interrupted.
      Thread.sleep(1000);
      AppHarness.press(AppHarness.RIGHT);                      // Cancel
      AppHarness.waitFor(before);                              // the previous screen
      // The recording stops on its own thread, so the flag is polled for up to 5 s.
      for (int i = 0; i < 50 && app.isRecording(); i++) Thread.sleep(100);
      assertFalse(app.isRecording());
      tag(sample("1.amr"), ProgressScreen.class);
      Thread.sleep(1000);
      // Pauses the app through the emulator bridge, as the platform would on an interruption.
      MIDletBridge.getMIDletAccess(app).pauseApp();
      for (int i = 0; i < 50 && app.isRecording(); i++) Thread.sleep(100);
      assertFalse(app.isRecording());
      // The canvas stays suspended while paused and is released by startApp.
      assertTrue((Boolean) field(AppHarness.canvas(), "suspended"));
      MIDletBridge.getMIDletAccess(app).startApp();
      assertFalse((Boolean) field(AppHarness.canvas(), "suspended"));
      assertEquals(b, AppHarness.count("] B upload"));
      prompt(16650, "");                                       // recording interrupted
   }

   @Test
   public void recordingFailureEndsInAPrompt() throws Exception {
      int b = AppHarness.count("] B upload");
      // Set only for this session and cleared in finally, so later tests record normally.
      System.setProperty("standin.capture.failAfter", "1000");
      try {
         tag(sample("1.amr"), ConfirmScreen.class);
      } finally {
         System.clearProperty("standin.capture.failAfter");
      }
      prompt(16650, "");
      // A failed recording sends no upload.
      assertEquals(b, AppHarness.count("] B upload"));
   }

   static Object field(Object owner, String name) throws Exception {
      // getDeclaredField looks only at the object's own runtime class, so the field must be
      // declared there.
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
   }
}
