/*
 * Buys one folio through the app store and grants it: doWork tracks the start, calls the
 * purchasing service's purchase, accepts only OK or ITEM_ALREADY_OWNED, looks up a matching store
 * receipt when the item was already owned, then registers the receipt with the entitlement service
 * and marks the folio entitled. Every failure path throws PurchasingException, and some first show
 * a dialog through alert on the activity's UI thread. The four service fields are set by member
 * injection after construction, so doWork depends on that injection having run.
 */
package ch.lorleto.cr7_01.library.operation;

import static ch.lorleto.cr7_01.debug.log.DpsLogCategory.ENTITLEMENT;
import static ch.lorleto.cr7_01.debug.log.DpsLogCategory.PURCHASING;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ch.lorleto.cr7_01.R;
import ch.lorleto.cr7_01.ViewerException;
import ch.lorleto.cr7_01.analytics.PurchaseType;
import ch.lorleto.cr7_01.analytics.TrackEventType;
import ch.lorleto.cr7_01.analytics.TrackerService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.library.operation.exceptions.PurchasingException;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.purchasing.PurchasingActivity;
import ch.lorleto.cr7_01.purchasing.PurchasingService;
import ch.lorleto.cr7_01.purchasing.PurchasingServiceFactory;
import ch.lorleto.cr7_01.purchasing.Receipt;
import ch.lorleto.cr7_01.utils.operation.Operation;

import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void> {
	/**
	 * Folio being bought; also the operation's owner and the target of setEntitled.
	 */
	private Folio _folio;
	/**
	 * Activity handed to the store purchase call and used to host alert dialogs.
	 */
	private PurchasingActivity _activity;

	/**
	 * Filled by member injection, not by the constructor; null until injection runs.
	 */
	@Inject EntitlementService _entitlementService;
	@Inject TrackerService _trackerService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject PersistenceManager _persistenceManager;

	protected FolioPurchase(Folio folio, PurchasingActivity activity) {
		super(true);
		this._folio = folio;
		this._activity = activity;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Makes the folio the owner of this operation once the superclass setup has finished.
		setOwner(this._folio);
	}

	@Override
	protected void doWork() throws Throwable {
		String productId = this._folio.getProductId();
		this._trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId,
				this._folio.getId(), this._folio.getFolioNumber(), this._folio.getPrice());
		// Fails before any store call if no purchasing service is available.
		if (this._purchasingServiceFactory.getPurchasingService() == null) {
			throw new PurchasingException(null);
		}
		String payload = "";
		PurchasingService.PurchaseResponse response = this._purchasingServiceFactory.getPurchasingService().purchase(this._activity,
				productId, payload);
		// A null response is treated as a failed purchase.
		if (response == null) {
			throw new PurchasingException(null);
		}
		// Only OK and ITEM_ALREADY_OWNED go on; any other response throws, and BILLING_UNAVAILABLE
		// also shows a dialog first.
		if (response.response != ch.lorleto.cr7_01.purchasing.PurchasingService.Response.ITEM_ALREADY_OWNED
				&& response.response != ch.lorleto.cr7_01.purchasing.PurchasingService.Response.OK) {
			if (response.response == ch.lorleto.cr7_01.purchasing.PurchasingService.Response.BILLING_UNAVAILABLE) {
				alert(R.string.alert_billing_unavailable);
			}
			throw new PurchasingException("Response: " + response.response);
		}
		// On OK the receipt is expected on the response from purchase(); only ITEM_ALREADY_OWNED
		// has to look for one.
		if (response.response == ch.lorleto.cr7_01.purchasing.PurchasingService.Response.OK) {
			this._trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE,
					productId, this._folio.getId(), this._folio.getFolioNumber(), this._folio.getPrice());
		} else if (response.response == ch.lorleto.cr7_01.purchasing.PurchasingService.Response.ITEM_ALREADY_OWNED) {
			// Check for a receipt
			DpsLog.w(PURCHASING,
					"Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
			// Stays null if the lookup is interrupted, which then ends in the no-receipt failure
			// below.
			List<Receipt> receipts = null;
			try {
				receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
			} catch (InterruptedException e) {
				DpsLog.e(PURCHASING, e,
						"Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
			}
			if (receipts != null) {
				for (Receipt receipt : receipts) {
					// The first receipt whose productId matches is attached to the response; later
					// matches are ignored.
					if (productId.equals(receipt.productId)) {
						response.receipt = receipt;
						DpsLog.d(PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
						break;
					}
				}
			}

			// Without a receipt nothing is registered and the folio is not marked entitled.
			if (response.receipt == null) {
				DpsLog.e(ENTITLEMENT, "No receipt found for %s", productId);
				alert(R.string.alert_no_receipt);
				throw new PurchasingException("Response: " + response.response);
			}
		}

		// Check with server
		try {
			// setEntitled runs only after registerReceipt returns without throwing.
			this._entitlementService.registerReceipt(this._folio.getId(), response.receipt);
			setEntitled();
		} catch (Exception e) {
			// Error codes 100, 103 and 25 each show their own dialog and fail the purchase; any
			// other exception, ViewerException or not, drops through to the entitlement below.
			if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == 100) {
				DpsLog.e(ENTITLEMENT, e, "Receipt validation reported INVALID_PURCHASE. Folio not entitled.");
				alert(R.string.alert_invalid_purchase);
				throw new PurchasingException(null);
			} else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == 103) {
				DpsLog.e(ENTITLEMENT, e,
						"Receipt validation reported PUBLICATION_CONFIGURATION. Folio not entitled.");
				alert(R.string.alert_missing_shared_secret);
				throw new PurchasingException(null);
			} else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == 25) {
				DpsLog.e(ENTITLEMENT, e, "Receipt validation reported NOT_FOUND. Folio not entitled.");
				alert(R.string.alert_purchase_not_found);
				throw new PurchasingException(null);
			}
			setEntitled(); // else mark entitled even though validation failed
			DpsLog.e(ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
		}
	}

	/**
	 * Applies a descriptor that carries only the folio id and entitlementType "receipt" through
	 * updateWith, using the operation's inherited _key.
	 */
	private void setEntitled() {
		FolioDescriptor _folioDescr = new FolioDescriptor();
		_folioDescr.id = this._folio.getId();
		_folioDescr.entitlementType = "receipt";
		this._folio.updateWith(this._key, _folioDescr);
	}

	/**
	 * Posts the dialog to the UI thread so it can be called from doWork; the call returns at once,
	 * so the following throw does not wait for the user, and the OK listener does nothing beyond
	 * the button's own dismissal.
	 */
	private void alert(final int messageId) {
		this._activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(FolioPurchase.this._activity).setMessage(messageId)
						.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).show();
			}
		});
	}
}
