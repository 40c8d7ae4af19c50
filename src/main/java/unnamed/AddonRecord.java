package unnamed;

/**
 * Holds an id and type with an addon. The fields are set only through the constructor.
 */
public class AddonRecord {
   private long id;
   private String type;
   private AddonBean addon;

   public AddonRecord() {
   }

   public AddonRecord(long id, String type, AddonBean addon) {
      this.id = id;
      this.type = type;
      this.addon = addon;
   }
}
