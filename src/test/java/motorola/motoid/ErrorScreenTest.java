package motorola.motoid;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.ConfirmScreen;
import unnamed.ErrorScreen;
import unnamed.ListScreen;
import unnamed.MainMidlet;
import unnamed.MenuScreen;
import unnamed.Track;

/** Warnings and prompts route as App says; the upgrade answer and a fatal error end the app (so a JVM of its own). */
public class ErrorScreenTest {

   static boolean destroyed(MotoID app) throws Exception {
      Field f = MainMidlet.class.getDeclaredField("destroyed");
      f.setAccessible(true);
      return f.getBoolean(app);
   }

   @Test
   public void warningsAndPromptsRouteByTheirCodesAndTheUpgradeAndFatalErrorsExit() throws Exception {
      MotoID app = AppHarness.start("2.amr");
      app.showWarning("Careful", 0, 3);                        // resume code 3: help
      AppHarness.waitFor(ErrorScreen.class);
      AppHarness.press(AppHarness.LEFT);
      AppHarness.waitFor(MenuScreen.class);

      String url = "http://" + AppHarness.server.getHost() + "/newversion";
      AppHarness.server.setConfigValue("upgrade", url);
      AppHarness.server.setConfigValue("messageok", "A new version is out");
      assertTrue(app.getRegistrar().requestConfig());          // registered, with a notice
      Track track = new Track();
      track.setTitle("Song");
      assertTrue(app.getLibrary().saveTag(app.getLibrary().createTag(track), true));
      app.resumePending();                                     // the notice first, as a prompt with code 2
      AppHarness.waitFor(ConfirmScreen.class);
      AppHarness.press(AppHarness.RIGHT);                      // no: my tags
      AppHarness.waitFor(ListScreen.class);
      app.getRegistrar().setMessageOk("A new version is out");
      app.showList();                                          // code 1
      AppHarness.waitFor(ConfirmScreen.class);
      AppHarness.press(AppHarness.LEFT);                       // yes: the upgrade URL, then the app ends
      assertTrue(destroyed(app));
      for (int i = 0; i < 50 && AppHarness.out.indexOf("device handle the following URL: " + url) < 0; i++) Thread.sleep(100);
      assertTrue(AppHarness.out.indexOf("device handle the following URL: " + url) >= 0);

      app = AppHarness.launch();
      app.showMessage("Broken");                               // fatal
      AppHarness.waitFor(ErrorScreen.class);
      AppHarness.press(AppHarness.LEFT);
      assertTrue(destroyed(app));
   }
}
