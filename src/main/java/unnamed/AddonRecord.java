package unnamed;

/**
 * Holds an id and name with an addon. The fields are set only through the constructor.
 */
public class AddonRecord {
   private long id;
   private String name;
   private AddonBean addon;

   public AddonRecord() {
   }

   public AddonRecord(long id, String name, AddonBean addon) {
      this.id = id;
      this.name = name;
      this.addon = addon;
   }
}
