/*
 * Starts the app with a capture sample and checks it reaches the main menu with a registrar and an
 * empty library.
 */
package motorola.motoid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MenuState;

public class AppStartTest {

   @Test
   public void startsHeadlessToTheMainScreen() throws Exception {
      MotoID app = AppHarness.start("2.amr");
      assertTrue(AppHarness.screen() instanceof MenuState);
      assertTrue(app.getRegistrar() != null && app.getLibrary().getTagCount() == 0);
      AppHarness.paint();
   }
}
