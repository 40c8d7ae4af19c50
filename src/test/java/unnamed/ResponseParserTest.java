/*
 * Checks that ResponseParser turns each kind of server reply (upload acknowledgement, recognition
 * result, empty result, error, configuration) into the values the application reads. Each test
 * builds an XML string and parses it from a UTF-8 byte stream wrapped in a WatchdogInputStream.
 * The parser has read everything by the time its constructor returns, so the stream is closed
 * before the getters are called. One helper re-reads a Track's own serialised form to reach the
 * cover-art URL, which has no getter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import standin.RecognitionServer;

/**
 * Server replies of each kind, parsed with kXML as RomeClient does, checked for what
 * MainMidlet, RegistrationManager and the screens read.
 */
public class ResponseParserTest {

   /** Wraps body in the root element that the stand-in server also writes. */
   private static ResponseParser parse(String body) throws Exception {
      // Every reply body is enclosed in the same root element, so tests give only the inner
      // element.
      return read("<" + RecognitionServer.ROOT + ">" + body + "</" + RecognitionServer.ROOT + ">");
   }

   /** As RomeClient.readResponseFor: a WatchdogInputStream, the charset, no item listener. */
   private static ResponseParser read(String xml) throws Exception {
      // The watchdog is given a fresh RomeClient, which is used only here and not configured.
      WatchdogInputStream in = new WatchdogInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), new RomeClient());
      try {
         return new ResponseParser(in, "UTF-8", (ItemListener) null);
      } finally {
         in.close();
      }
   }

   /** The cover-art URL as Track stores it (write order: title, subtitle, base64 art, URL). */
   private static String coverArtUrl(Track track) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      track.write(new DataOutputStream(bytes));
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      // Skips a short and a long, then three optional strings, so the fourth optional string read
      // is the URL; this depends on Track.write keeping that field order.
      in.readShort();
      in.readLong();
      for (int i = 0; i < 3; i++) {
         Track.readOptionalString(in);
      }
      return Track.readOptionalString(in);
   }

   @Test
   public void uploadReplyGivesRequestId() throws Exception {
      ResponseParser r = parse("<doRecognition1 a=\"1\" b=\"2\"><requestId id=\"1001\"/></doRecognition1>");
      assertFalse(r.hasError());
      assertEquals(1001L, r.getRequestId());
   }

   @Test
   public void resultReplyGivesTrack() throws Exception {
      ResponseParser r = parse("<requestResults1 a=\"1\" b=\"2\"><request requestId=\"1001\"><track id=\"7\">\n"
            + "  <ttitle>Song</ttitle><tsubtitle>Live</tsubtitle><tartists><tartist id=\"1\">Artist</tartist>"
            + "<tartist id=\"2\">Guest</tartist></tartists>\n"
            + "  <tcoverart>http://127.0.0.1:8080/art/7.png</tcoverart><addOns><addOn addOnId=\"a0\" typeId=\"100\" typeName=\"Buy MP3\">\n"
            + "  <content type=\"application/x-url\">http://127.0.0.1:8080/buy/7</content></addOn></addOns></track></request>"
            + "</requestResults1>");
      assertFalse(r.hasError());
      assertEquals(1001L, r.getRequestId());
      Track track = r.getTrack();
      // The title and subtitle are joined as "title (subtitle)", and the artists in document order
      // with " / ".
      assertEquals("Song (Live)", track.getDisplayName());
      assertEquals("Artist / Guest", track.getArtistNames());
      // A tcoverart element holding a URL gives source type "url"; the catalogue reply in
      // RomeClientTest gives "base64".
      assertEquals("url", track.getSourceType());
      assertEquals("http://127.0.0.1:8080/art/7.png", coverArtUrl(track));
      assertEquals(1, track.getAddOnCount());
      AddonBean addOn = track.getAddOn(0);
      // The add-on counts as a URL because its content type is application/x-url; the typeName
      // attribute becomes the payload name.
      assertTrue(addOn.isUrl());
      assertEquals("Buy MP3", addOn.getPayload().getName());
      assertEquals("http://127.0.0.1:8080/buy/7", addOn.getHref());
   }

   @Test
   public void emptyTrackIsNoMatch() throws Exception {
      ResponseParser r = parse("<requestResults1 a=\"1\" b=\"2\"><request requestId=\"1001\"><track/></request></requestResults1>");
      assertFalse(r.hasError());
      assertEquals(1001L, r.getRequestId());
      // An empty track element is a successful reply with no match: no error and the request id is
      // kept, but getTrack gives null.
      assertNull(r.getTrack());
   }

   @Test
   public void errorReplyGivesCodeMessageAndDetail() throws Exception {
      ResponseParser r = parse("<error code=\"2001\" message=\"Unknown device\">optional detail</error>");
      assertTrue(r.hasError());
      assertEquals(2001, r.getErrorCode());
      // The message attribute and the element text are joined with ": " to form the message, and
      // the text alone is the detail.
      assertEquals("Unknown device: optional detail", r.getErrorMessage());
      assertEquals("optional detail", r.getErrorDetail());
   }

   @Test
   public void configReplyGivesValues() throws Exception {
      ResponseParser r = parse("<requestConfig1 a=\"1\" b=\"2\"><elements>\n"
            + "  <config key=\"service\" value=\"svc1\"/><config key=\"guid\" value=\"5f1c2a7e-0b6d-4c1e-9a7f-2d3b4c5d6e7f\"/>\n"
            + "  <config key=\"sampleseconds\" value=\"8\"/></elements></requestConfig1>");
      assertFalse(r.hasError());
      assertEquals("svc1", r.getConfig("service"));
      assertEquals("5f1c2a7e-0b6d-4c1e-9a7f-2d3b4c5d6e7f", r.getConfig("guid"));
      assertEquals(8, r.getConfigInt("sampleseconds"));
      // A key the reply does not contain gives -1 from getConfigInt.
      assertEquals(-1, r.getConfigInt("proxyhost"));
   }
}
