/*
 * Runs RomeClient end to end against a RecognitionServer started once for the class and stopped
 * after it. The client is set up with the URLs of the running server. Each test then makes a real
 * HTTP exchange: a configuration query, or an upload followed by a result request that uses the
 * upload's request id. Samples come from the catalogue folder the server also uses, so a file
 * either matches its catalogue entry or, once altered, matches nothing. The last test checks the
 * size of the enciphered upload by reading what the client prints to System.out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.RecognitionServer;

/**
 * Drives RomeClient the way RegistrationManager and MainMidlet do (config query, sample upload,
 * result request) against the recognition-server stand-in on an ephemeral port. Connector.open
 * needs no emulator set-up: microemu's ImplFactory finds its default ConnectorImpl by itself.
 */
public class RomeClientTest {

   private static RecognitionServer server;
   private static File catalogue;

   @BeforeClass
   public static void startServer() throws IOException {
      // The catalogue folder comes from the catalogue.dir property when set, with a fallback for
      // runs started one level down.
      catalogue = new File(System.getProperty("catalogue.dir", "stubs/catalogue"));
      if (!catalogue.isDirectory()) catalogue = new File("../stubs/catalogue"); // surefire runs in app/
      // Port 0 lets the system pick a free port; base() later asks the server which port it got.
      server = RecognitionServer.start(0, catalogue);
   }

   @AfterClass
   public static void stopServer() {
      server.stop();
   }

   private String base() {
      return "http://127.0.0.1:" + server.getPort();
   }

   /** Set up as submitRegistration and MainMidlet.startApp leave the shared client. */
   private RomeClient client() throws ApiException {
      RomeClient rc = new RomeClient();
      rc.setLocale("en_GB");
      rc.setApplicationIdentifier("TestApp__1.0");
      rc.setDeviceModel("TestPhone");
      rc.setService("svc-test");
      rc.setDeviceId("356000000000001");
      rc.setPrimaryUrl(base() + "/recog");
      rc.setSecondaryUrl(base() + "/result");
      rc.setSampleFormat(AudioFormat.AMR);
      rc.setCoverartSize(64);
      // URLs are checked only after both have been set; a bad URL surfaces as ApiException from
      // client().
      rc.validateUrls();
      return rc;
   }

   private static byte[] read(File f) throws IOException {
      byte[] b = new byte[(int) f.length()];
      FileInputStream in = new FileInputStream(f);
      try {
         int n = 0;
         while (n < b.length) n += in.read(b, n, b.length - n);
      } finally {
         in.close();
      }
      return b;
   }

   @Test
   public void configReplyGivesServiceGuidAndSampleSeconds() throws Exception {
      Hashtable extra = new Hashtable();
      extra.put("modelName", "TestPhone");
      ResponseParser r = client().sendQuery(base() + "/config", extra, true);
      assertFalse(r.getErrorMessage(), r.hasError());
      assertEquals("svc-test", r.getConfig("service"));
      // The guid is generated by the server, so only its 8-4-4-4-12 lowercase hex form is checked.
      assertTrue(r.getConfig("guid"), r.getConfig("guid").matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
      assertEquals(8, r.getConfigInt("sampleseconds"));
   }

   @Test
   public void catalogueSampleIsRecognised() throws Exception {
      RomeClient rc = client();
      ResponseParser up = rc.uploadSample(new ByteArrayInputStream(read(new File(catalogue, "2.amr"))));
      assertFalse(up.getErrorMessage(), up.hasError());
      // Recognition takes two calls: the upload returns a request id, and requestCoverArt fetches
      // the result for it.
      ResponseParser res = rc.requestCoverArt(up.getRequestId());
      assertFalse(res.getErrorMessage(), res.hasError());
      Track t = res.getTrack();
      assertEquals("Paper Kites Over Lisbon (Radio Edit)", t.getDisplayName());
      assertEquals("Mara Quell / Ode Fenn", t.getArtistNames());
      assertEquals("base64", t.getSourceType());
      assertEquals(2, t.getAddOnCount());
   }

   @Test
   public void unknownSampleGivesNoMatch() throws Exception {
      RomeClient rc = client();
      byte[] sample = read(new File(catalogue, "1.amr"));
      // Every byte after the first six is overwritten, which leaves the start of the file intact
      // but removes any match with the catalogue.
      Arrays.fill(sample, 6, sample.length, (byte) 0x3C);
      ResponseParser up = rc.uploadSample(new ByteArrayInputStream(sample));
      ResponseParser res = rc.requestCoverArt(up.getRequestId());
      assertFalse(res.getErrorMessage(), res.hasError());
      assertNull(res.getTrack());
   }

   /** The enciphered upload: a key of 16 hex digits, and only the last 256-byte slice padded when the stream reads short. */
   @Test
   public void encipheredSampleIsPaddedOnlyAtItsEnd() throws Exception {
      try {
         // Only an 8-byte key is accepted: 8 hex digits give 4 bytes and must throw.
         ByteEncodings.toBytes("#0x01234567");
         fail("4 bytes are no 8-byte key");
      } catch (RuntimeException expected) {
      }
      RomeClient rc = client();
      rc.setCryptKey(ByteEncodings.toBytes("#0x0123456789abcdef"));
      rc.setCryptToken("token");
      byte[] sample = read(new File(catalogue, "2.amr"));      // 6406 bytes: 25 slices and 6 bytes padded to 8
      PrintStream console = System.out;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // The upload size is visible only in the client's log, so stdout is captured, with
      // auto-flush so each line reaches the buffer.
      System.setOut(new PrintStream(log, true));
      try {
         // Reads of at most 100 bytes mean a 256-byte slice is filled by several reads. If each
         // short read were padded, the 6406 bytes (64 reads of 100 plus one of 6) would grow by
         // far more than 2.
         rc.uploadSample(new ByteArrayInputStream(sample) {
            public synchronized int read(byte[] b, int off, int len) {
               return super.read(b, off, Math.min(len, 100));
            }
         });
         // Polls for at most 50 × 100 ms = 5 s for the upload line, allowing for the line being
         // printed after uploadSample returns.
         for (int i = 0; i < 50 && log.toString().indexOf("] B upload") < 0; i++) Thread.sleep(100);
      } finally {
         // The console is restored in finally so that a failure here does not leave stdout
         // redirected for later tests.
         System.setOut(console);
      }
      // 6406 rounded up to a multiple of 8 gives 6408, which shows padding only at the end.
      assertTrue(log.toString(), log.toString().contains(" sample=6408B"));
   }
}
