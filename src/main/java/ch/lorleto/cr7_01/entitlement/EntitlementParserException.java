package ch.lorleto.cr7_01.entitlement;

/**
 * This exception is thrown if there is an error while parsing entitlements.
 */
public class EntitlementParserException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * The message is taken from the cause's toString().
    */
   public EntitlementParserException(Throwable wrappedException) {
      super(wrappedException);
   }
}
