package ch.lorleto.cr7_01.entitlement;

/**
 * This exception is thrown if there is a parsing error in
 * DirectEntitlementParser.
 */
public class DirectEntitlementParserException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * The message is taken from the cause's toString().
    */
   public DirectEntitlementParserException(Throwable wrappedException) {
      super(wrappedException);
   }
}
