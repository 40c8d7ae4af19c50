/*
 * Holds an artist id, name and artwork string and copies them to and from a data stream. read
 * fills the fields through the setters in the same order that write emits them. The id is a plain
 * long, while name and artwork go through Track's optional-string helpers, so either may be null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serialized with format 1: id, name, then artwork.
 */
public class ArtistBean {
   private long id;
   private String name;
   private String artwork;

   public ArtistBean() {
   }

   public ArtistBean(long id, String name) {
      this.id = id;
      this.name = name;
   }

   public void setId(long id) {
      this.id = id;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setArtwork(String artwork) {
      this.artwork = artwork;
   }

   public void write(DataOutputStream stream) throws IOException {
      stream.writeShort(1);
      stream.writeLong(this.id);
      Track.writeOptionalString(this.name, stream);
      Track.writeOptionalString(this.artwork, stream);
   }

   public void read(DataInputStream stream) throws IOException {
      short format = stream.readShort();
      // A mismatched format throws before any setter runs, so the bean's earlier values stay in
      // place.
      if(format != 1) {
         throw new IOException("Unsupported artist bean format (" + format + ")");
      } else {
         this.setId(stream.readLong());
         this.setName(Track.readOptionalString(stream));
         this.setArtwork(Track.readOptionalString(stream));
      }
   }
}
