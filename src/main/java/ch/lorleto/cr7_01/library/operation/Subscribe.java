package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.entitlement.exceptions.EntitlementException;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.operation.exceptions.PurchasingException;
import ch.lorleto.cr7_01.purchasing.PurchasingService;
import ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory;
import ch.lorleto.cr7_01.purchasing.Receipt;
import ch.lorleto.cr7_01.utils.operation.Operation;

import javax.inject.Inject;

/**
 * Records a subscription the store has answered: registers its receipt with the entitlement
 * server, then marks the library subscribed. A failure carrying an alert message fails with a
 * PurchasingException.
 */
public class Subscribe extends Operation<Void> {
	@Inject LibraryModel _libraryModel;
	@Inject EntitlementService _entitlementService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;

	private String _subscriptionId;
	private PurchasingService.PurchaseResponse _response;

	protected Subscribe(String subscriptionId, PurchasingService.PurchaseResponse response) {
		super(true);

		_subscriptionId = subscriptionId;
		_response = response;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		this.setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		if (_response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
			throw new PurchasingException(R.string.alert_billing_unavailable);
		}

		// An item already owned comes without a receipt: take the store's receipt of the earlier purchase.
		Receipt receipt = _response.receipt;
		if (receipt == null) {
			for (Receipt storeReceipt : _purchasingServiceFactory.getPurchasingService().getReceipts()) {
				if (_subscriptionId.equals(storeReceipt.productId)) {
					receipt = storeReceipt;
				}
			}
			if (receipt == null) {
				throw new PurchasingException(R.string.alert_no_receipt);
			}
		}

		try {
			_entitlementService.registerReceipt(null, receipt);
		} catch (EntitlementException e) {
			int errorCode = e.getErrorCode();
			if (errorCode == 100) {
				throw new PurchasingException(R.string.alert_invalid_purchase);
			} else if (errorCode == 103) {
				throw new PurchasingException(R.string.alert_missing_shared_secret);
			} else if (errorCode == 25) {
				throw new PurchasingException(R.string.alert_purchase_not_found);
			}
			// As for a folio purchase, any other failure leaves the store's purchase standing.
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Subscription recorded anyway.");
		}

		_libraryModel.setCurrentlySubscribed(_key, true);
	}
}
