package motorola.motoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

import unnamed.TrackDetailView;

/** The library and the registration are kept in file record stores across a restart (a JVM of its own). */
public class RestartTest {

   @Test
   public void libraryAndRegistrationSurviveARestart() throws Exception {
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
      AppHarness.start("1.amr", "--rms", "file");
      AppHarness.press(AppHarness.RIGHT);                      // Tag: registers, then keeps the tag
      AppHarness.waitFor(TrackDetailView.class);
      AppHarness.press(AppHarness.LEFT, AppHarness.DOWN, AppHarness.DOWN, AppHarness.DOWN, AppHarness.LEFT,
            AppHarness.LEFT);                                  // Options, Exit, Quit
      MotoID app = AppHarness.launch("--rms", "file");
      assertEquals(1, app.getLibrary().getTagCount());
      assertEquals("Harbour Lights", app.getLibrary().getTag(0).getPayload().getTitle());
      assertTrue(app.getRegistrar().isConfigured());           // the next tag sends no config request
   }
}
