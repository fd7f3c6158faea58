package ch.lorleto.cr7_01.library.operation;

import android.content.Context;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.distribution.DistributionService;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.operation.exceptions.DistributionException;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioFactory;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.operation.Operation;

import com.google.common.base.Strings;

import java.io.File;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Fetches the issue list for the supported renditions and brings the library in line with it:
 * listed folios are added or updated, folios no longer listed are removed unless installed or busy,
 * and the library is persisted. A 304 answer (nothing changed since the last list) changes nothing.
 */
public class LibraryUpdate extends Operation<Void> {
	@Inject LibraryModel _libraryModel;
	@Inject DistributionService _distributionService;
	@Inject SettingsService _settingsService;
	@Inject FolioFactory _folioFactory;
	@Inject Context _context;
	@Inject EntitlementService _entitlementService;
	@Inject NetworkUtils _networkUtils;

	protected LibraryUpdate() {
		super(true);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		DistributionService.GetFoliosResponse response = _distributionService.getFolios(_libraryModel.getLastModified(),
				_settingsService.getSupportedRenditionsAsServerString());

		if (response == null) {
			throw new DistributionException(DistributionException.UNKNOWN_ERROR, "The issue list could not be read. ", null, null, 0);
		}
		if (response.ticketIsExpired) {
			throw new DistributionException(DistributionException.INVALID_TICKET, "The ticket has expired. ", null, null, 0);
		}
		if (response.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
			if (applyEntitlements()) {
				_libraryModel.persist();
			}
			return;
		}
		if (response.descriptors == null) {
			throw new DistributionException(DistributionException.BAD_RESPONSE, "The issue list was refused. ", null, null,
					response.responseCode);
		}

		List<Folio> added = new ArrayList<Folio>();
		Set<String> listed = new HashSet<String>();
		for (FolioDescriptor descriptor : response.descriptors) {
			listed.add(descriptor.id);
			Folio folio = _libraryModel.getFolios().get(descriptor.id);
			if (folio != null) {
				folio.updateWith(_key, descriptor);
			} else {
				// A library folio keeps its content under the app's files dir.
				descriptor.root = new File(_context.getFilesDir(), "folios/" + descriptor.id);
				added.add(_folioFactory.createFolio(descriptor));
			}
		}

		List<Folio> removed = new ArrayList<Folio>();
		for (Folio folio : _libraryModel.getFolios().values()) {
			if (!listed.contains(folio.getId()) && !folio.isInstalled() && folio.getCurrentStateChangingOperation() == null) {
				removed.add(folio);
			}
		}

		_libraryModel.addFolios(_key, added);
		_libraryModel.removeFolios(_key, removed);
		applyEntitlements();
		_libraryModel.persist();
		for (Folio folio : removed) {
			folio.unpersist();
		}
		_libraryModel.setLastModified(_key, response.lastModified);
	}

	/**
	 * In the shipped mode (not the content viewer), the entitlement server's answer for the account and the device
	 * decides which paid folios may be downloaded, as on a sign-out. Returns true if a folio changed.
	 */
	private boolean applyEntitlements() throws SQLException {
		if (_settingsService.isAdobeContentViewer()) {
			return false;
		}
		Map<String, Folio> folios = new HashMap<String, Folio>();
		for (Folio folio : _libraryModel.getFolios().values()) {
			if (!folio.isFree() && !Strings.isNullOrEmpty(folio.getProductId())) {
				folios.put(folio.getProductId(), folio);
			}
		}
		return SignOut.applyEntitlements(_key, folios, _entitlementService, _networkUtils, _libraryModel);
	}
}
