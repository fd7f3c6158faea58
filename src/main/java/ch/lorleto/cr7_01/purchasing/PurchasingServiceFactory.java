package ch.lorleto.cr7_01.purchasing;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.library.model.Marketplace;

import javax.inject.Inject;
import javax.inject.Singleton;

import store.StandInStore;

/**
 * Gives the store named by the Marketplace setting, or null when no store is set.
 */
@Singleton
public class PurchasingServiceFactory {

	private final SettingsService _settingsService;
	private PurchasingService _purchasingService = null;

	@Inject
	public PurchasingServiceFactory(SettingsService settingsService) {
		_settingsService = settingsService;
	}

	public synchronized PurchasingService getPurchasingService() {
		if (_purchasingService == null && _settingsService.getMarketplace() != Marketplace.NONE) {
			// One store stands in for the billing of both marketplaces.
			_purchasingService = new StandInStore();
		}
		return _purchasingService;
	}
}
