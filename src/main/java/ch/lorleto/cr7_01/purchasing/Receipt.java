package ch.lorleto.cr7_01.purchasing;

/**
 * A store's proof that the user bought a product.
 */
public class Receipt {
	public String productId;

	public Receipt(String productId) {
		this.productId = productId;
	}
}
