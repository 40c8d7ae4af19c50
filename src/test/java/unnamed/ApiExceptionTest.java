/*
 * Checks that ApiException's connection, server and upgrade groups each claim only their own
 * sample code, that another code falls in no group, and that an upgrade error keeps its URL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApiExceptionTest {

   @Test
   public void connectionCodeIsOnlyConnectionError() {
      assertTrue(ApiException.isConnectionError(1161));
      assertFalse(ApiException.isServerError(1161));
      assertFalse(ApiException.isUpgradeRequired(1161));
   }

   @Test
   public void serverCodeIsOnlyServerError() {
      assertTrue(ApiException.isServerError(1303));
      assertFalse(ApiException.isConnectionError(1303));
      assertFalse(ApiException.isUpgradeRequired(1303));
   }

   @Test
   public void upgradeCodeCarriesTheUrl() {
      // The URL given with the upgrade code comes back as the exception's message.
      ApiException e = new ApiException(1304, "http://example.com/upgrade");
      assertTrue(ApiException.isUpgradeRequired(e.getErrorCode()));
      assertFalse(ApiException.isConnectionError(1304));
      assertFalse(ApiException.isServerError(1304));
      assertEquals("http://example.com/upgrade", e.getMessage());
   }

   @Test
   public void otherCodeIsInNoGroup() {
      assertFalse(ApiException.isConnectionError(2001));
      assertFalse(ApiException.isServerError(2001));
      assertFalse(ApiException.isUpgradeRequired(2001));
   }
}
