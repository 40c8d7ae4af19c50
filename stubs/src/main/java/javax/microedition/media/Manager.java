/*
 * Shadow of MicroEmulator 2.0.4's Manager (null for every locator, nothing for audio/amr): serves
 * capture://audio from the file named by system property standin.capture.file, and a silent player for streams.
 */
package javax.microedition.media;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {

   public static final String TONE_DEVICE_LOCATOR = "device://tone";

   static final String CAPTURE_LOCATOR = "capture://audio";

   /** Types the silent player is meant for (it accepts any). */
   private static final String[] PLAYBACK_TYPES = { "audio/amr", "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi" };

   private static PCTone tone;

   private Manager() {
   }

   public static String[] getSupportedContentTypes(String protocol) {
      Vector<String> types = new Vector<String>();
      if ((protocol == null || "capture".equals(protocol)) && captureFile() != null) {
         types.addElement(captureType());
      }
      for (int i = 0; protocol == null && i < PLAYBACK_TYPES.length; i++) {
         if (!types.contains(PLAYBACK_TYPES[i])) {
            types.addElement(PLAYBACK_TYPES[i]);
         }
      }
      String[] result = new String[types.size()];
      types.copyInto(result);
      return result;
   }

   public static String[] getSupportedProtocols(String contentType) {
      if (captureFile() != null && (contentType == null || contentType.equals(captureType()))) {
         return new String[] { "capture" };
      }
      return new String[0];
   }

   public static Player createPlayer(String locator) throws java.io.IOException, MediaException {
      if (locator == null) {
         throw new IllegalArgumentException("Locator is null");
      }
      if (!locator.equals(CAPTURE_LOCATOR) && !locator.startsWith(CAPTURE_LOCATOR + "?")) {
         throw new MediaException("Cannot create a Player for " + locator);
      }
      File file = captureFile();
      if (file == null) {
         throw new MediaException("No audio capture device");
      }
      String type = captureType();
      String query = locator.substring(CAPTURE_LOCATOR.length());
      int at = query.indexOf("encoding=");
      if (at >= 0) {
         type = query.substring(at + "encoding=".length());
         if (type.indexOf('&') >= 0) {
            type = type.substring(0, type.indexOf('&'));
         }
      }
      // Capture speed and the failure point come from system properties, not from the locator.
      return new CapturePlayer(file, type, Integer.parseInt(System.getProperty("standin.capture.rate", "0")),
            Integer.parseInt(System.getProperty("standin.capture.failAfter", "-1")));
   }

   public static Player createPlayer(InputStream stream, String type) throws java.io.IOException, MediaException {
      if (stream == null) {
         throw new IllegalArgumentException("Stream is null");
      }
      // Any content type gets a player here, whereas JSR-135 throws MediaException for a type the
      // device cannot play.
      return new SilentPlayer(stream, type);
   }

   public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
      if (note < 0 || note > 127 || duration <= 0) {
         throw new IllegalArgumentException("Tone out of range: note " + note + ", duration " + duration);
      }
      try {
         if (tone == null) {
            tone = new PCTone();
         }
         tone.play(note, duration, volume);
      } catch (Throwable t) {
         throw new MediaException("Tone device unavailable: " + t);
      }
   }

   /** The readable capture source file, or null: then the phone has no microphone. */
   private static File captureFile() {
      String name = System.getProperty("standin.capture.file");
      File file = name == null ? null : new File(name);
      // With no readable capture file, capture is reported as unsupported.
      return file != null && file.isFile() && file.canRead() ? file : null;
   }

   private static String captureType() {
      return System.getProperty("standin.capture.type", "audio/amr");
   }
}
