package motorola.motoid;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import standin.HeadlessLauncher;
import standin.RecognitionServer;
import unnamed.BaseScreen;

/**
 * Starts App headless in this JVM as the emulator does, against the recognition server stand-in on
 * the port written into the resource file (system property server.port), and drives its canvas.
 * One App per JVM: surefire forks a new JVM for each test class.
 */
public final class AppHarness {
   public static final int LEFT = -6, RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, CLEAR = -8;

   public static RecognitionServer server;
   /** What was printed since start: the server stand-in's request lines and the emulator's platform requests. */
   public static final StringBuffer out = new StringBuffer();

   /** Starts the server, then App with the given capture file (null: no microphone) and extra options. */
   public static MotoID start(String captureFile, String... options) throws Exception {
      final PrintStream console = System.out;
      System.setOut(new PrintStream(new OutputStream() {
         public void write(int b) { out.append((char) b); console.write(b); }
      }, true));
      server = RecognitionServer.start(Integer.getInteger("server.port", 18080).intValue(), catalogue());
      if (captureFile != null)
         System.setProperty("standin.capture.file", new File(catalogue(), captureFile).getPath());
      return launch(options);
   }

   /** Starts App (again, once the previous one is destroyed: a restart) in this JVM, against the same server. */
   public static MotoID launch(String... options) throws Exception {
      Object before = field(MainCanvas.class, "midlet");
      final ArrayList<String> params = new ArrayList<String>(Arrays.asList(options));
      params.addAll(Arrays.asList("--device", "org/microemu/device/default/app-device.xml",
            "--appclassloader", "system", MotoID.class.getName(), "--propertiesjad", "app.jad"));
      Thread t = new Thread() {
         public void run() {
            HeadlessLauncher.start(params);
         }
      };
      t.setDaemon(true);
      t.start();
      for (int i = 0; i < 300 && field(MainCanvas.class, "midlet") == before; i++)
         Thread.sleep(100);
      waitFor(unnamed.MenuState.class);
      return canvas().getMidlet();
   }

   /** How often the text was printed. */
   public static int count(String what) {
      int n = 0;
      for (int i = out.indexOf(what); i >= 0; i = out.indexOf(what, i + 1)) n++;
      return n;
   }

   public static File catalogue() {
      File dir = new File("../stubs/catalogue");
      return dir.isDirectory() ? dir : new File("stubs/catalogue");
   }

   public static MainCanvas canvas() throws Exception {
      return (MainCanvas) field(MotoID.class, "canvas");
   }

   public static BaseScreen screen() throws Exception {
      return (BaseScreen) field(MainCanvas.class, "engine");
   }

   /** Waits up to 30 s until the current screen is of the given class. */
   public static <T> T waitFor(Class<T> screenClass) throws Exception {
      for (int i = 0; i < 300; i++) {
         Object s = screen();
         if (screenClass.isInstance(s))
            return screenClass.cast(s);
         Thread.sleep(100);
      }
      throw new AssertionError("screen " + screenClass.getName() + " not reached; now " + screen());
   }

   public static void press(int... keyCodes) throws Exception {
      for (int i = 0; i < keyCodes.length; i++) {
         canvas().keyPressed(keyCodes[i]);
         Thread.sleep(200);
      }
   }

   /** Paints the current screen as the device does. */
   public static void paint() throws Exception {
      canvas().paint(Image.createImage(176, 220).getGraphics());
   }

   static Object field(Class owner, String name) throws Exception {
      Field f = owner.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }
}
