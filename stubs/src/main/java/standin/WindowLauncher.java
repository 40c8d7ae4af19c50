/*
 * Stand-in hook for org.microemu.app.Main (the Swing window), which takes its record store manager only from
 * ${user.home}/.microemulator/config2.xml: names SharedRecordStoreManager there, then starts Main.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import nanoxml.XMLElement;

import org.microemu.app.Main;

public class WindowLauncher {

   public static void main(String[] args) throws IOException {
      installConfig();
      Main.main(args);
   }

   /** Names the manager in config2.xml (read and written with microemu's own XML classes, as Config does). */
   public static File installConfig() throws IOException {
      File file = new File(System.getProperty("user.home"), ".microemulator/config2.xml");
      XMLElement config = new XMLElement();
      if (file.exists()) {
         InputStream in = new FileInputStream(file);
         try {
            byte[] bytes = new byte[(int) file.length()];
            int n = 0;
            for (int r; n < bytes.length && (r = in.read(bytes, n, bytes.length - n)) > 0;) {
               n += r;
            }
            config.parseString(new String(bytes, 0, n));
         } finally {
            in.close();
         }
      } else {
         config.setName("config");
      }
      String name = SharedRecordStoreManager.class.getName();
      XMLElement manager = config.getChild("recordStoreManager");
      if (manager == null || !name.equals(manager.getStringAttribute("class"))) {
         config.getChildOrNew("recordStoreManager").setAttribute("class", name);
         file.getParentFile().mkdirs();
         Writer out = new FileWriter(file);
         try {
            config.write(out);
         } finally {
            out.close();
         }
      }
      return file;
   }
}
