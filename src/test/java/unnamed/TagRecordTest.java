/*
 * Writes a LogEntry holding a fully populated Track to a byte stream and reads it back with the
 * LogEntry stream constructor. Every field the library screens show must come back unchanged: id,
 * date, cover-art key, names, source type and the add-on link.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** A library record (LogEntry with its Track) reads back as TagCache wrote it. */
public class TagRecordTest {

   @Test
   public void tagRecordReadsBackAsWritten() throws Exception {
      Track track = new Track();
      track.setTitle("Song");
      track.setSubtitle("Live");
      track.addArtist(new ArtistBean(1, "A"));
      track.addArtist(new ArtistBean(2, "B"));
      track.setUrl("http://host/art/1.png");
      AddonBean link = new AddonBean();
      link.setHref("http://host/buy/1");
      link.setMimeType("application/x-url");
      link.setPayload(new ContentRef());
      link.getPayload().setName("Buy");
      track.addAddOn(link);
      // The entry's date is not set here, yet it must survive the round trip; comparing with
      // tag.getDate() avoids depending on when the test runs.
      LogEntry tag = new LogEntry(7, track);
      tag.setCoverArtKey(3);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      tag.write(new DataOutputStream(bytes));

      LogEntry read = new LogEntry(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
      assertEquals(7, read.getId());
      assertEquals(tag.getDate(), read.getDate());
      assertEquals(3, read.getCoverArtKey());
      assertEquals("Song (Live)", read.getPayload().getDisplayName());
      assertEquals("A / B", read.getPayload().getArtistNames());
      // A cover art set with setUrl reads back with source type "url".
      assertEquals("url", read.getPayload().getSourceType());
      AddonBean readLink = read.getPayload().getAddOn(0);
      // isUrl holds because the mime type was set to application/x-url before writing.
      assertTrue(readLink.isUrl());
      assertEquals("http://host/buy/1", readLink.getHref());
      assertEquals("Buy", readLink.getPayload().getName());
   }
}
