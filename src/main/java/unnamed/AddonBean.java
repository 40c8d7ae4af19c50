/*
 * Holds an addon's name, href, MIME type and content reference, and copies them to and from a data
 * stream. write emits a format marker of 1, then the three optional strings and the reference in a
 * fixed order, and read expects exactly that marker and order, so the two methods must change
 * together. isUrl decides by MIME type alone.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AddonBean {
   private String name;
   private String href;
   private String mimeType;
   private ContentRef payload;

   public void write(DataOutputStream stream) throws IOException {
      stream.writeShort(1);
      Track.writeOptionalString(this.name, stream);
      Track.writeOptionalString(this.href, stream);
      Track.writeOptionalString(this.mimeType, stream);
      ContentRef.writeRef(this.payload, stream);
   }

   public void read(DataInputStream stream) throws IOException {
      short format = stream.readShort();
      if(format != 1) {
         // Any other marker throws before a setter runs, so the bean keeps whatever values it held
         // before the call.
         throw new IOException("Unsupported addon bean format (" + format + ")");
      } else {
         this.setName(Track.readOptionalString(stream));
         this.setHref(Track.readOptionalString(stream));
         this.setMimeType(Track.readOptionalString(stream));
         this.setPayload(ContentRef.readRef(stream));
      }
   }

   public boolean isUrl() {
      // A null MIME type counts as not a URL instead of failing, and the comparison ignores case,
      // so "Application/X-URL" also matches.
      return this.mimeType == null?false:this.mimeType.equalsIgnoreCase("application/x-url");
   }

   public void setName(String name) {
      this.name = name;
   }

   public ContentRef getPayload() {
      return this.payload;
   }

   public void setPayload(ContentRef payload) {
      this.payload = payload;
   }

   public String getHref() {
      return this.href;
   }

   public void setHref(String href) {
      this.href = href;
   }

   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }
}
