package store;

import ch.lorleto.cr7_01.purchasing.PurchasingActivity;
import ch.lorleto.cr7_01.purchasing.PurchasingService;
import ch.lorleto.cr7_01.purchasing.Receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the in-app billing service of the app stores (Google Play, Amazon), which cannot
 * be had here. It answers unpaid: every purchase is answered BILLING_UNAVAILABLE and it holds no
 * receipts. Only a test's own call to setPaid(true) makes it sell: a purchase is then answered OK
 * with a receipt (ITEM_ALREADY_OWNED when bought before) and getReceipts lists what was bought.
 */
public class StandInStore implements PurchasingService {

	private static volatile boolean _paid = false;

	private final List<Receipt> _receipts = new ArrayList<Receipt>();

	/**
	 * For tests only; nothing in the program calls it.
	 */
	public static void setPaid(boolean paid) {
		_paid = paid;
	}

	@Override
	public synchronized PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) {
		if (!_paid) {
			return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
		}
		for (Receipt receipt : _receipts) {
			if (receipt.productId.equals(productId)) {
				return new PurchaseResponse(Response.ITEM_ALREADY_OWNED, null);
			}
		}
		Receipt receipt = new Receipt(productId);
		_receipts.add(receipt);
		return new PurchaseResponse(Response.OK, receipt);
	}

	@Override
	public synchronized List<Receipt> getReceipts() {
		return new ArrayList<Receipt>(_receipts);
	}
}
