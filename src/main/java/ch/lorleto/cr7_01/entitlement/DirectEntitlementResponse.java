package ch.lorleto.cr7_01.entitlement;

/**
 * <p>
 * This class encapsulates the response from the direct entitlement server.
 * </p>
 */
public class DirectEntitlementResponse {
   /** The httpResponseCode from an entitlement response */
   public int httpResponseCode = -1;

   /** The token */
   public String token = null;

   /** The error code */
   public String errorCode = null;
}
