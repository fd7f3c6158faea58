package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.entitlement.Entitlement;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.entitlement.exceptions.EntitlementException;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.utils.ModificationKey;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.operation.Operation;

import com.google.common.base.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Logs out first. Then it either removes uninstalled folios, or resets entitlement fields on paid
 * folios that have a product id.
 */
public class SignOut extends Operation<Void> {
	@Inject LibraryModel _libraryModel;
	@Inject PersistenceManager _persistenceManager;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject EntitlementService _entitlementService;
	@Inject NetworkUtils _networkUtils;
	@Inject SettingsService _settingsService;

	
	protected SignOut() {
		super(true);
	}

	@Override
	public void postConstruct() {		
		super.postConstruct();
		
		this.setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.logout();		
		
		if (_settingsService.isAdobeContentViewer()) {
			doWorkForAdobeContentViewer();
		}
		else {
			boolean changed = false;
			//create a map so that we can iterate the list of folios and at the same time remove ones that we have handled.
			// so what will remain will be the folios that are not listed in the entitlements.
			Map<String, Folio> folios = new HashMap<String, Folio>();
			
			for (Folio folio : _libraryModel.getFolios().values()) {
				//skip free folios and folios without product ids.
				if (!folio.isFree()) {
					if (!Strings.isNullOrEmpty(folio.getProductId())) {
						folios.put(folio.getProductId(), folio);
						
						//if the folio is currently downloading cancel it.
						if (folio.isDownloading() && folio.getEntitlementType() != null) {
							Operation op = folio.getCurrentStateChangingOperation();
							if (op != null && op instanceof BaseFolioDownload) {
								op.cancel();
							}
						}
					} 
				}						
			}	
			
			changed = applyEntitlements(_key, folios, _entitlementService, _networkUtils, _libraryModel) || changed;
				
			if (changed) {
				_libraryModel.persist();
			}
		}
	}
	
	/**
	 * Applies the entitlement server's answer to the given paid folios (by product id), as on a sign-out and on each
	 * library update; a subscription entitlement marks the library subscribed. Returns true if a folio changed.
	 */
	static boolean applyEntitlements(ModificationKey key, Map<String, Folio> folios, EntitlementService entitlementService,
			NetworkUtils networkUtils, LibraryModel libraryModel) throws SQLException {
		boolean changed = false;
		if (networkUtils.isOnline()) {
			try {
				List<Entitlement> entitlements = entitlementService.getEntitlements();
				// A null list updates no folio.
				if (entitlements != null) {
					for (Entitlement e : entitlements) {
						if ("subscription".equals(e.type)) {
							libraryModel.setCurrentlySubscribed(key, true);
						}
						// Matched folios take the entitlement's values and leave the map.
						// Folios still in the map afterwards get all three fields cleared.
						Folio folio = folios.get(e.productId);
						if (folio != null) {
							FolioDescriptor descriptor = new FolioDescriptor();
							descriptor.id = folio.getId();

							// Missing entitlement values are stored as empty strings.
							descriptor.subscriberId = Strings.nullToEmpty(e.subscriberId);
							descriptor.entitlementType = Strings.nullToEmpty(e.type);
							descriptor.subscriberType = Strings.nullToEmpty(e.subscriberType);
							
							// The call comes before "|| changed", so updateWith runs for every
							// folio even after changed is true.
							changed = folio.updateWith(key, descriptor) || changed;
														
							folios.remove(e.productId);
						}
						else {
							DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s" +
									"could not complete because the folio could not be found.", e.productId);
						}
					}

					for (Folio folio : folios.values()) {
						FolioDescriptor desciptor = new FolioDescriptor();
						desciptor.id = folio.getId();
						desciptor.entitlementType = "";
						desciptor.subscriberId = "";
						desciptor.subscriberType = "";
						
						changed = folio.updateWith(key, desciptor) || changed;
					}
					
					if (changed) {
						libraryModel.persist();
					}
				}
			}
			catch (EntitlementException e) {
				//if there is an exception getting entitlements, 
				//  then just remove integrator entitlements.
				DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
				// When the fetch fails or the device is offline, only folios of type
				// "integrator" are cleared. Other folios keep their values.
				changed = clearIntegratorEntitlements(key, folios) || changed;
			}
		}
		else  {
			changed = clearIntegratorEntitlements(key, folios) || changed;
		}
		return changed;
	}

	/**
	 * Cancels every folio download, then removes and deletes folios that are not installed.
	 * Installed folios stay.
	 */
	private void doWorkForAdobeContentViewer() throws Throwable {

		List<Folio> folios = new ArrayList<Folio>();

		// walk through list of folios removing any FolioDownloads
		// and keep track of which ones are not yet installed.
		for (Folio folio : _libraryModel.getFolios().values()) {
			Operation op = folio.getCurrentStateChangingOperation();
			if (op instanceof BaseFolioDownload) {
				op.cancel();
			}

			if (!folio.isInstalled()) {
				folios.add(folio);
			}
		}

		// check to see if there were any uninstalled folios
		if (folios.size() > 0) {
			// and remove them from the library
			_libraryModel.removeFolios(_key, folios);
			// The library is persisted after the removal and before the folio data is deleted from
			// disk.
			_libraryModel.persist();
			// now delete the data from disk
			for (Folio folio : folios) {
				folio.unpersist();
			}
		}
	}

	
	/**
	 * Returns true if any updateWith call reported a change.
	 */
	private static boolean clearIntegratorEntitlements(ModificationKey key, Map<String, Folio> folios) {
		boolean changed = false;
		
		for (Folio folio : folios.values()) {
			if ("integrator".equals(folio.getEntitlementType())) {
				FolioDescriptor desciptor = new FolioDescriptor();
				desciptor.id = folio.getId();
				desciptor.entitlementType = "";
				desciptor.subscriberId = "";
				desciptor.subscriberType = "";
				
				changed = folio.updateWith(key, desciptor) || changed;
			}
			
		}
		
		return changed;
	}
}
