package unnamed;

/**
 * Price of one addOn, keyed by its id. The amount is kept as the server sent it and may be null.
 */
public class AddOnPrice {
   private String id;
   private String amount;

   public AddOnPrice(String id, String amount) {
      this.id = id;
      this.amount = amount;
   }

   public String getId() {
      return id;
   }
}
