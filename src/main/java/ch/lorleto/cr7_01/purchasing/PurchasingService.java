package ch.lorleto.cr7_01.purchasing;

import java.util.List;

/**
 * An in-app store. Both calls block until the store answers, so they must not run on the UI
 * thread.
 */
public interface PurchasingService {

	/**
	 * The store's answer to a purchase. A purchase the user cancels is answered ERROR.
	 */
	enum Response {
		OK,
		ERROR,
		ITEM_ALREADY_OWNED,
		BILLING_UNAVAILABLE
	}

	class PurchaseResponse {
		public Response response;
		/**
		 * The receipt of the purchase; null unless the response is OK.
		 */
		public Receipt receipt;

		public PurchaseResponse(Response response, Receipt receipt) {
			this.response = response;
			this.receipt = receipt;
		}
	}

	/**
	 * Buys the product for the user of the given activity.
	 */
	PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload);

	/**
	 * Returns the receipts of everything the user owns in the store.
	 */
	List<Receipt> getReceipts() throws InterruptedException;
}
