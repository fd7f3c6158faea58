package ch.lorleto.cr7_01.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * <p>
 * This class wraps a single entitlement value.
 * </p>
 *
 */
public class Entitlement {

   /** The product id. */
   public String productId = null;

   /** The type. */
   public String type = null;

   /** The subscriber id. */
   public String subscriberId = null;

   /** The subscriber type. */
   public String subscriberType = null;

   /**
    * Instantiates a new entitlement.
    */
   public Entitlement() {
   }

   /**
    * Instantiates a new entitlement.
    *
    * @param productId
    *           the product id
    * @param type
    *           the type
    * @param subscriberId
    *           the subscriber id
    * @param subscriberType
    *           the subscriber type
    */
   public Entitlement(String productId, String type, String subscriberId, String subscriberType) {
      this.productId = productId;
      this.type = type;
      this.subscriberId = subscriberId;
      this.subscriberType = subscriberType;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return MoreObjects.toStringHelper(this).add("productId", productId).add("type", type)
            .add("subscriberId", subscriberId).add("subscriberType", subscriberType).toString();
   }

   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Hashes the same four fields that equals compares. The fields are public and mutable, so
      // changing one while the object is in a hash set or map key makes it unreachable there.
      return Objects.hashCode(this.productId, this.type, this.subscriberId, this.subscriberType);
   }

   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object object) {
      boolean result = false;
      // instanceof rejects null and accepts subclasses.
      if (object instanceof Entitlement) {
         Entitlement that = (Entitlement) object;
         // Null fields equal null, so two default-constructed entitlements are equal.
         result = Objects.equal(this.productId, that.productId) && Objects.equal(this.type, that.type)
               && Objects.equal(this.subscriberId, that.subscriberId)
               && Objects.equal(this.subscriberType, that.subscriberType);
      }
      return result;
   }

}
