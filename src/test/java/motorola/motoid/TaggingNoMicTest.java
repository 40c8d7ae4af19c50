package motorola.motoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.ConfirmScreen;

/** Tagging on a phone without a microphone (no capture file): a fresh App, since the format is probed once. */
public class TaggingNoMicTest {

   /** The probe finds no format (1200); the one automatic re-registration finds no kept sample to send. */
   @Test
   public void noMicrophoneEndsInAPrompt() throws Exception {
      MotoID app = AppHarness.start(null);
      AppHarness.press(AppHarness.RIGHT);
      AppHarness.waitFor(ConfirmScreen.class);
      assertEquals("#1161", AppHarness.canvas().getAttributes().get("{error-code}"));
      assertFalse(app.isRecording());
   }
}
