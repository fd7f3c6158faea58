/*
 * A magazine issue stored as one database row, plus the sections and parts that belong to it. A
 * Folio is either built in memory from a FolioDescriptor, or created through the no-argument
 * constructor by injection and the database layer; in the second case its sections, articles and
 * other parts are queried on first access. updateWith and updateInstallationWith merge fresh
 * descriptors into the existing object under the inherited write lock, record each altered field
 * as a PropertyChange, and dispatch the list on the change signal. download, update, archive and
 * purchase create operations from the library operation factory and run them on the background
 * executor, and signal handlers chain purchase into download and archive into a library refresh.
 * Any method that changes state requires a ModificationKey that either this object or the library
 * model accepts.
 */
package ch.lorleto.cr7_01.model;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.foliomodel.SupportedOrientations;
import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.library.model.LibraryModel;
import ch.lorleto.cr7_01.library.operation.BaseFolioDownload;
import ch.lorleto.cr7_01.library.operation.FolioArchive;
import ch.lorleto.cr7_01.library.operation.FolioDownload;
import ch.lorleto.cr7_01.library.operation.FolioPurchase;
import ch.lorleto.cr7_01.library.operation.FolioUpdate;
import ch.lorleto.cr7_01.library.operation.LibraryOperationFactory;
import ch.lorleto.cr7_01.model.vo.ArticleDescriptor;
import ch.lorleto.cr7_01.model.vo.ArticleInstallationDescriptor;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.model.vo.FolioInstallationDescriptor;
import ch.lorleto.cr7_01.model.vo.SectionDescriptor;
import ch.lorleto.cr7_01.model.vo.SectionInstallationDescriptor;
import ch.lorleto.cr7_01.persistence.PersistenceManager;
import ch.lorleto.cr7_01.purchasing.PurchasingActivity;
import ch.lorleto.cr7_01.signal.ChangeSignalMessage;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.signal.collection.SignalingArrayList;
import ch.lorleto.cr7_01.signal.collection.SignalingHashMap;
import ch.lorleto.cr7_01.signal.collection.SignalingMap;
import ch.lorleto.cr7_01.utils.FileUtils;
import ch.lorleto.cr7_01.utils.KeyValidator;
import ch.lorleto.cr7_01.utils.ModificationKey;
import ch.lorleto.cr7_01.utils.Version;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;
import ch.lorleto.cr7_01.utils.operation.Operation;
import ch.lorleto.cr7_01.utils.operation.OperationState;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Data model encapsulating a Folio, made up of Sections and parts (Articles and other parts).
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio>, KeyValidator {

	// Database related stuff
	private static final String HTML_RESOURCES = "htmlresources";
	public static final String ID = "id";
	public static final String FOLIO_FORMAT_VERSION = "folioFormatVersion";
	public static final String TARGET_VIEWER_VERSION = "targetViewerVersion";
	public static final String DATE = "date";
	public static final String LAST_UPDATED = "lastUpdated";
	public static final String MAGAZINE_TITLE = "magazineTitle";
	public static final String FOLIO_NUMBER = "folioNumber";
	public static final String DESCRIPTION = "description";
	public static final String ORIENTATION = "orientation";
	public static final String IS_RIGHT_BINDING = "isRightBinding";
	public static final String TARGET_DIMENSIONS = "targetDimensions";
	public static final String SUBPATH = "subpath";
	public static final String PRICE = "price";
	public static final String FILTER = "filter";
	public static final String COVER_DATE = "coverDate";
	public static final String ISSUE_ID = "issueId";
	public static final String PRODUCT_ID = "productId";
	public static final String IS_FREE = "isFree";
	public static final String ENTITLEMENT_TYPE = "entitlementType";
	public static final String SUBSCRIBER_ID = "subscriberId";
	public static final String SUBSCRIBER_TYPE = "subscriberType";
	public static final String SCROLL_POSITION = "folioScrollPosition";
	public static final String IS_VIEWABLE = "isViewable";
	public static final String LANDSCAPE_PREVIEW_VERSION = "landscapePreviewVersion";
	public static final String PORTRAIT_PREVIEW_VERSION = "portraitPreviewVersion";
	public static final String DOWNLOAD_SIZE = "downloadSize";
	public static final String CAN_PURCHASE = "canPurchase";
	public static final String HAS_SECTIONS = "hasSections";
	public static final String DEFAULT_MANIFEST = "Folio.xml";

	/**
	 * Fallback target viewer version, used by the descriptor constructor when the descriptor does
	 * not supply one.
	 */
	public static final Version MINIMUM_VIEWER_VERSION = new Version(20, 0, 0);

	/**
	 * Static so that getDao can work without an instance; it is filled in by static injection and
	 * must be set before the first getDao call.
	 */
	@Inject static PersistenceManager _persistenceManager;
	@Inject BackgroundExecutor _executor;
	@Inject FileUtils _fileUtils;
	@Inject LibraryOperationFactory _libraryOperationFactory;
	@Inject LibraryModel _libraryModel;

	/**
	 * Signals
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	/**
	 * Attached to the removed signal of each purchase operation; a download starts only when the
	 * operation ended COMPLETED, and any other final state is ignored.
	 */
	private Signal.Handler<Operation<Void>> _purchaseFinishedHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> message) {
			if (OperationState.COMPLETED.equals(message.getState())) {
				download();
			}
		}
	};

	/**
	 * Refreshes the library model whenever an archive operation is removed, whatever its final
	 * state.
	 */
	private Signal.Handler<Operation<Void>> _archiveFinishedHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> message) {
			_libraryModel.update();
		}
	};

	/**
	 * Doubles as the monitor for loading sections. It stays false on database-loaded instances
	 * until a query succeeds, and the descriptor constructor sets it true because those sections
	 * are already built in memory.
	 */
	private AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
	/**
	 * Sections keyed by name; the entry with the empty name is the default section, which update
	 * code never removes.
	 */
	private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<>();

	private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	/**
	 * Holds articles and other parts keyed by id, while _articles holds only the Article subset,
	 * ordered by index after each load or merge.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<>();
	private final SignalingArrayList<Article> _articles = new SignalingArrayList<>();

	/**
	 * Folio data for presentation
	 */
	@DatabaseField(columnName = FOLIO_FORMAT_VERSION, dataType = DataType.SERIALIZABLE)
	private Version _formatVersion = null;
	@DatabaseField(columnName = TARGET_VIEWER_VERSION, dataType = DataType.SERIALIZABLE)
	private Version _targetViewerVersion = null;
	@DatabaseField(columnName = DATE)
	private Date _date = null;
	@DatabaseField(columnName = LAST_UPDATED)
	private Date _lastUpdated = null;
	@DatabaseField(columnName = MAGAZINE_TITLE)
	private String _magazineTitle = null;
	@DatabaseField(columnName = FOLIO_NUMBER)
	private String _folioNumber = null;
	@DatabaseField(columnName = DESCRIPTION, dataType = DataType.LONG_STRING)
	private String _description = null;
	@DatabaseField(columnName = ORIENTATION)
	private SupportedOrientations _supportedOrientations = null;
	@DatabaseField(columnName = IS_RIGHT_BINDING)
	private boolean _isRightBinding = false;
	@DatabaseField(columnName = SUBPATH)
	private String _subpath = null;
	@DatabaseField(columnName = PRICE)
	private String _price = null;
	@DatabaseField(columnName = FILTER)
	private String _filter = null;
	@DatabaseField(columnName = COVER_DATE)
	private Date _coverDate = null;
	@DatabaseField(columnName = ISSUE_ID)
	private String _issueId = null;
	@DatabaseField(columnName = PRODUCT_ID)
	private String _productId = null;
	@DatabaseField(columnName = IS_FREE)
	private boolean _isFree = false;
	/**
	 * Starts as "" rather than null; Strings.isNullOrEmpty treats the two alike, so canPurchase
	 * and canDownload behave the same for either.
	 */
	@DatabaseField(columnName = ENTITLEMENT_TYPE)
	private String _entitlementType = "";
	@DatabaseField(columnName = SUBSCRIBER_ID)
	private String _subscriberId = null;
	@DatabaseField(columnName = SUBSCRIBER_TYPE)
	private String _subscriberType = null;
	/**
	 * reset puts this back to BEGINNING without recording a change.
	 */
	@DatabaseField(columnName = SCROLL_POSITION, dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
	@DatabaseField(columnName = IS_VIEWABLE)
	private boolean _isViewable = false;
	@DatabaseField(columnName = LANDSCAPE_PREVIEW_VERSION)
	private int _landscapePreviewVersion = -1;
	@DatabaseField(columnName = PORTRAIT_PREVIEW_VERSION)
	private int _portraitPreviewVersion = -1;
	@DatabaseField(columnName = HAS_SECTIONS)
	private boolean _hasSections = false;

	/**
	 * Injected for database-loaded instances and set explicitly by the descriptor constructor;
	 * addDefaultSection and the merge methods create sections and parts through it.
	 */
	@Inject FolioFactory _folioFactory;

	/**
	 * Unique and used as the DAO's String key; updateWith refuses a descriptor whose id differs
	 * from this one.
	 */
	@DatabaseField(columnName = ID, unique = true)
	private String _id;
	@DatabaseField(columnName = TARGET_DIMENSIONS, dataType = DataType.SERIALIZABLE)
	private TargetDimension _targetDimensions;
	@DatabaseField(columnName = DOWNLOAD_SIZE)
	private long _downloadSize;

	/**
	 * Constructor used by the injector and the database layer.
	 */
	@SuppressWarnings({"unused", "UnusedDeclaration"})
	Folio() {
		// Leaves both load flags false, so the first access to sections or parts queries the
		// database.
		super();
	}

	/**
	 * Constructor from a FolioDescriptor
	 *
	 * @param descriptor
	 */
	public Folio(FolioDescriptor descriptor, FolioFactory factory) {
		// Sets the factory before anything else, because the section and article creation below
		// and addDefaultSection all use it. A missing id throws before any other field is copied.
		super(NEW_INSTANCE);

		// Factories
		_folioFactory = factory;

		// Essential Folio data to continue into being a real Folio
		if (descriptor.id != null) {
			_id = descriptor.id;
		} else {
			throw new IllegalArgumentException("A Folio cannot be created without an ID");
		}
		_formatVersion = descriptor.formatVersion;
		// Example: a descriptor without targetViewerVersion gives a Folio whose target is 20.0.0.
		_targetViewerVersion = (descriptor.targetViewerVersion != null) ? descriptor.targetViewerVersion : MINIMUM_VIEWER_VERSION;
		_date = descriptor.date;
		_lastUpdated = descriptor.lastUpdated;
		_magazineTitle = descriptor.magazineTitle;
		_folioNumber = descriptor.folioNumber;
		_description = descriptor.description;
		_supportedOrientations = descriptor.orientation;
		_isRightBinding = safeAssign(descriptor.isRightBinding);
		_targetDimensions = descriptor.targetDimensions;
		_subpath = descriptor.subpath;
		_filter = descriptor.filter;
		_coverDate = descriptor.coverDate;
		_issueId = descriptor.issueId;
		_productId = descriptor.productId;
		_isFree = safeAssign(descriptor.isFree);
		_currentServerVersion = safeAssign(descriptor.serverVersion);
		_hasSections = safeAssign(descriptor.hasSections);
		_price = descriptor.price;
		_entitlementType = descriptor.entitlementType;
		_subscriberId = descriptor.subscriberId;
		_subscriberType = descriptor.subscriberType;

		_landscapePreviewVersion = safeAssign(descriptor.landscapePreviewVersion);
		_portraitPreviewVersion = safeAssign(descriptor.portraitPreviewVersion);
		_downloadSize = safeAssign(descriptor.downloadSize);

		// The collections are filled from the descriptor right below; marking them loaded keeps
		// the lazy getters from later merging database rows into them.
		_haveLoadedParts.set(true);
		_haveLoadedSections.set(true);

		// Sections with the same name overwrite each other in the map, so the last descriptor
		// wins.
		for (SectionDescriptor sd : descriptor.sectionDescriptors) {
			Section section = factory.createSection(sd, this);
			_sections.put(section.getName(), section);
		}
		// Runs after the descriptor's sections, so a descriptor that already supplies an
		// empty-named section keeps it and no second one is made.
		addDefaultSection();

		for (ArticleDescriptor ad : descriptor.articleDescriptors) {
			// The id is compared in lower case with Locale.US, so "HTMLResources" in any casing
			// becomes an OtherFolioPart that goes into the parts map but not the article list.
			if (!ad.id.toLowerCase(Locale.US).equals(HTML_RESOURCES)) {
				Article article = factory.createArticle(ad, this);
				_articles.add(article);
				_partsMap.put(article.getId(), article);
			} else {
				OtherFolioPart otherPart = factory.createOtherFolioPart(ad, this);
				_partsMap.put(otherPart.getId(), otherPart);
			}
		}

		// Only a non-null descriptor root replaces whatever _root ContentImpl already holds.
		if (descriptor.root != null) {
			_root = descriptor.root;
		}
	}

	/**
	 * One DAO shared by all Folios and created lazily by getDao.
	 */
	static Dao<Folio, String> _dao = null;
	/**
	 * Returns the DAO associated with this class
	 *
	 * @return
	 */
	public static Dao<Folio, String> getDao() throws SQLException {
		// The DAO is created from the static persistence manager on the first call, and later
		// calls return the same instance.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Folio.class);
		}

		return _dao;
	}

	/**
	 * Post-construction hook that registers the Folio in the cache and creates its transient Signal objects
	 */
	@Override
	public void postConstruct() {
		// Registers the instance in the cache for Folio.class before the parent post-construction
		// step runs.
		addToCache(Folio.class);

		super.postConstruct();

		// The scroll signal exists only after this runs, so getScrollPositionChangedSignal returns
		// null before postConstruct.
		_scrollPositionChangedSignal = _signalFactory.createSignal();
	}

	/**
	 * Start downloading the entire folio
	 */
	public void download() {
		// The whole body runs on the executor, including creating the operation and looking up
		// sections, which may query the database. Unlike archive and purchase, it does not check
		// for a running state-changing operation first.
		_executor.execute(new FutureTask<>(new Runnable() {
			@Override
			public void run() {
				FolioDownload op = _libraryOperationFactory.createFolioDownload(Folio.this);
				// Only the default section is queued, so the download covers the content that is
				// not grouped into any named section.
				op.addSection(_getSections().get(""));
				try {
					op.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
				}
			}
		}, null));
	}

	/**
	 * Update/download the entire folio
	 */
	public void update() {
		// Same flow as download, but with a FolioUpdate operation; a double start is logged, not
		// rethrown.
		_executor.execute(new FutureTask<>(new Runnable() {
			@Override
			public void run() {
				FolioUpdate op = _libraryOperationFactory.createFolioUpdate(Folio.this);
				op.addSection(_getSections().get(""));
				try {
					op.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
				}
			}
		}, null));
	}

	public void archive() {
		// Does nothing when another state-changing operation is running, so a second call while
		// archiving is quietly dropped.
		if (_getCurrentStateChangingOperation() == null) {
			FolioArchive op = _libraryOperationFactory.createFolioArchive(this);
			// The handler is attached before start so that the operation's removal cannot happen
			// before anyone listens for it.
			op.getRemovedSignal().add(_archiveFinishedHandler);

			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
	}

	public void purchase(PurchasingActivity activity) {
		// Same guard as archive; when the purchase completes, _purchaseFinishedHandler calls
		// download.
		if (_getCurrentStateChangingOperation() == null) {
			FolioPurchase op = _libraryOperationFactory.createFolioPurchase(this, activity);
			// Registered before start so that a purchase finishing quickly still triggers the
			// download.
			op.getRemovedSignal().add(_purchaseFinishedHandler);

			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
	}


	// Mutable methods
	/**
	 * Updates the values in the current instance of the Folio to the given values. If the IDs do not match,
	 * an exception is thrown.
	 *
	 * @param key
	 * @param fd
	 * @return True if one or more values were updated, false otherwise
	 */
	public boolean updateWith(ModificationKey key, FolioDescriptor fd) {
		// The key is checked before the lock is taken. Every scalar field is copied only when the
		// descriptor value is non-null, so a null means "keep the current value" and no field can
		// be cleared this way. Each copied value that differs adds a PropertyChange holding the
		// old and new values.
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		_writeLock.lock();

		List<PropertyChange<Folio>> changes = new ArrayList<>();
		// Takes a snapshot of the calculated properties, such as canPurchase, before any field
		// changes, so getCalculatedChanges can compare later values with it.
		Queue<Object> originalCalculatedValues = getCalculatedPropertyValues();

		try {
			// Thrown inside the try block, so finally still releases the write lock.
			if (!_id.equals(fd.id)) {
				throw new IllegalArgumentException("A Folio cannot be updated with a" +
					" FolioDescriptor that has a different ID");
			}

			// Example: the current format is 1.0, the descriptor has 2.0, so the change records
			// 1.0 to 2.0; if the descriptor has null, the field stays 1.0 and nothing is recorded.
			if (fd.formatVersion != null) {
				if (_formatVersion == null || !_formatVersion.equals(fd.formatVersion)) {
					changes.add(new PropertyChange<>(this, FOLIO_FORMAT_VERSION, _formatVersion, fd.formatVersion));
					_formatVersion = fd.formatVersion;
				}
			}

			if (fd.targetViewerVersion != null) {
				if (_targetViewerVersion == null || !_targetViewerVersion.equals(fd.targetViewerVersion)) {
					changes.add(new PropertyChange<>(this, TARGET_VIEWER_VERSION, _targetViewerVersion, fd.targetViewerVersion));
					_targetViewerVersion = fd.targetViewerVersion;
				}
			}

			if (fd.date != null) {
				if (_date == null || !_date.equals(fd.date)) {
					changes.add(new PropertyChange<>(this, DATE, _date, fd.date));
					_date = fd.date;
				}
			}

			if (fd.lastUpdated != null) {
				if (_lastUpdated == null || !_lastUpdated.equals(fd.lastUpdated)) {
					changes.add(new PropertyChange<>(this, LAST_UPDATED, _lastUpdated, fd.lastUpdated));
					_lastUpdated = fd.lastUpdated;
				}
			}

			if (fd.magazineTitle != null) {
				if (_magazineTitle == null || !_magazineTitle.equals(fd.magazineTitle)) {
					changes.add(new PropertyChange<>(this, MAGAZINE_TITLE, _magazineTitle, fd.magazineTitle));
					_magazineTitle = fd.magazineTitle;
				}
			}

			if (fd.folioNumber != null) {
				if (_folioNumber == null || !_folioNumber.equals(fd.folioNumber)) {
					changes.add(new PropertyChange<>(this, FOLIO_NUMBER, _folioNumber, fd.folioNumber));
					_folioNumber = fd.folioNumber;
				}
			}

			if (fd.description != null) {
				if (_description == null || !_description.equals(fd.description)) {
					changes.add(new PropertyChange<>(this, DESCRIPTION, _description, fd.description));
					_description = fd.description;
				}
			}

			// The boxed descriptor value is unboxed for the comparison and the assignment; the
			// null check above keeps that from throwing.
			if (fd.isRightBinding != null) {
				if (_isRightBinding != fd.isRightBinding) {
					changes.add(new PropertyChange<>(this, IS_RIGHT_BINDING, _isRightBinding, fd.isRightBinding));
					_isRightBinding = fd.isRightBinding;
				}
			}

			if (fd.targetDimensions != null) {
				if (_targetDimensions == null || !_targetDimensions.equals(fd.targetDimensions)) {
					changes.add(new PropertyChange<>(this, TARGET_DIMENSIONS, _targetDimensions, fd.targetDimensions));
					_targetDimensions = fd.targetDimensions;
				}
			}

			if (fd.subpath != null) {
				if (_subpath == null || !_subpath.equals(fd.subpath)) {
					changes.add(new PropertyChange<>(this, SUBPATH, _subpath, fd.subpath));
					_subpath = fd.subpath;
				}
			}

			if (fd.filter != null) {
				if (_filter == null || !_filter.equals(fd.filter)) {
					changes.add(new PropertyChange<>(this, FILTER, _filter, fd.filter));
					_filter = fd.filter;
				}
			}

			if (fd.coverDate != null) {
				if (_coverDate == null || !_coverDate.equals(fd.coverDate)) {
					changes.add(new PropertyChange<>(this, COVER_DATE, _coverDate, fd.coverDate));
					_coverDate = fd.coverDate;
				}
			}

			if (fd.issueId != null) {
				if (_issueId == null || !_issueId.equals(fd.issueId)) {
					changes.add(new PropertyChange<>(this, ISSUE_ID, _issueId, fd.issueId));
					_issueId = fd.issueId;
				}
			}

			if (fd.productId != null) {
				if (_productId == null || !_productId.equals(fd.productId)) {
					changes.add(new PropertyChange<>(this, PRODUCT_ID, _productId, fd.productId));
					_productId = fd.productId;
				}
			}

			if (fd.isFree != null) {
				if (_isFree != fd.isFree) {
					changes.add(new PropertyChange<>(this, IS_FREE, _isFree, fd.isFree));
					_isFree = fd.isFree;
				}
			}

			// This property has no name constant, so listeners must match the literal
			// "currentServerVersion".
			if (fd.serverVersion != null) {
				if (_currentServerVersion != fd.serverVersion) {
					changes.add(new PropertyChange<>(this, "currentServerVersion",
						_currentServerVersion, fd.serverVersion));
					_currentServerVersion = fd.serverVersion;
				}
			}

			if (fd.hasSections != null) {
				if (_hasSections != fd.hasSections) {
					changes.add(new PropertyChange<>(this, HAS_SECTIONS,
						_hasSections, fd.hasSections));
					_hasSections = fd.hasSections;
				}
			}

			if (fd.price != null) {
				if (_price == null || !_price.equals(fd.price)) {
					changes.add(new PropertyChange<>(this, PRICE, _price, fd.price));
					_price = fd.price;
				}
			}

			if (fd.landscapePreviewVersion != null) {
				if (_landscapePreviewVersion != fd.landscapePreviewVersion) {
					changes.add(new PropertyChange<>(this, LANDSCAPE_PREVIEW_VERSION,
						_landscapePreviewVersion, fd.landscapePreviewVersion));
					_landscapePreviewVersion = fd.landscapePreviewVersion;
				}
			}

			if (fd.portraitPreviewVersion != null) {
				if (_portraitPreviewVersion != fd.portraitPreviewVersion) {
					changes.add(new PropertyChange<>(this, PORTRAIT_PREVIEW_VERSION,
						_portraitPreviewVersion, fd.portraitPreviewVersion));
					_portraitPreviewVersion = fd.portraitPreviewVersion;
				}
			}

			if (fd.downloadSize != null) {
				if (_downloadSize != fd.downloadSize) {
					changes.add(new PropertyChange<>(this, DOWNLOAD_SIZE,
						_downloadSize, fd.downloadSize));
					_downloadSize = fd.downloadSize;
				}
			}

			if (fd.entitlementType != null) {
				if (_entitlementType == null || !_entitlementType.equals(fd.entitlementType)) {
					changes.add(new PropertyChange<>(this, ENTITLEMENT_TYPE,
						_entitlementType, fd.entitlementType));
					_entitlementType = fd.entitlementType;
				}
			}

			if (fd.subscriberId != null) {
				if (_subscriberId == null || !_subscriberId.equals(fd.subscriberId)) {
					changes.add(new PropertyChange<>(this, SUBSCRIBER_ID,
						_subscriberId, fd.subscriberId));
					_subscriberId = fd.subscriberId;
				}
			}

			if (fd.subscriberType != null) {
				if (_subscriberType == null || !_subscriberType.equals(fd.subscriberType)) {
					changes.add(new PropertyChange<>(this, SUBSCRIBER_TYPE,
						_subscriberType, fd.subscriberType));
					_subscriberType = fd.subscriberType;
				}
			}

			if (!fd.articleDescriptors.isEmpty()) {
				// Starts from the first article's orientations and folds in every non-null article
				// orientation with lowestCommonSupportedOrientation.
				SupportedOrientations allowedOrientations = fd.articleDescriptors.get(0).orientations;

				for (ArticleDescriptor partDescriptor : fd.articleDescriptors) {
					if (partDescriptor.orientations != null) {
						allowedOrientations = SupportedOrientations.lowestCommonSupportedOrientation(
							allowedOrientations, partDescriptor.orientations);
						// Once the combined value is NONE, the remaining descriptors are skipped.
						if (allowedOrientations == SupportedOrientations.NONE) {
							break;
						}
					}
				}

				// A null result, for example when no article declares orientations, leaves
				// _supportedOrientations unchanged.
				if (allowedOrientations != null) {
					if (_supportedOrientations == null || !_supportedOrientations.equals(allowedOrientations)) {
						changes.add(new PropertyChange<>(this, ORIENTATION, _supportedOrientations, allowedOrientations));
						_supportedOrientations = allowedOrientations;
					}
				}
			}
		} finally {
			// Released before the section and article merges, each of which takes the write lock
			// on its own.
			_writeLock.unlock();
		}

		// Sections and articles are merged even when no scalar field changed, and those merges add
		// nothing to changes, so the return value reflects only scalar and calculated properties.
		if (!fd.sectionDescriptors.isEmpty()) {
			updateSections(fd.sectionDescriptors);
		}

		if (!fd.articleDescriptors.isEmpty()) {
			updateArticles(fd.articleDescriptors,
				fd.updateOnly);
		}

		// Calculated changes are only checked when a scalar field changed; a false return
		// dispatches nothing.
		if (changes.isEmpty()) {
			return false;
		} else {
			// Add calculated changes
			changes.addAll(getCalculatedChanges(originalCalculatedValues));

			// Marks the row as stale; nothing is written to the database until persist is called.
			_persisted.set(false);

			// Only execute if there is a change
			_changedSignal.dispatch(changes);
			return true;
		}
	}

	/**
	 * updateWith runs first and dispatches its own change list. The installation fields below only
	 * set changed and mark the object unpersisted, without any signal, so the return value is true
	 * if either step changed something.
	 */
	public boolean updateInstallationWith(ModificationKey key, FolioInstallationDescriptor description) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		if (description == null) {
			throw new IllegalArgumentException("Input parameter can not be null");
		}

		// Called without the lock held, because updateWith takes and releases the write lock
		// itself.
		boolean changed = updateWith(key, description);

		_writeLock.lock();

		try {
			// Each installation field is applied only when the descriptor supplies it and it
			// differs from the current value.
			if (description.installedVersion != null && _installedVersion != description.installedVersion) {
				_installedVersion = description.installedVersion;
				_persisted.set(false);
				changed = true;
			}

			if (description.localStorageId != null && _localStorageId != description.localStorageId) {
				_localStorageId = description.localStorageId;
				_persisted.set(false);
				changed = true;
			}

			if (description.isInstalled != null && _isInstalled != description.isInstalled) {
				_isInstalled = description.isInstalled;
				_persisted.set(false);
				changed = true;
			}

			// Section and article installation state are merged while this write lock is held.
			if (!description.sectionInstallationDescriptors.isEmpty()) {
				updateSectionsInstallation(description.sectionInstallationDescriptors);
			}

			if (!description.articleInstallationDescriptors.isEmpty()) {
				updateArticlesInstallation(description.articleInstallationDescriptors);
			}
		} finally {
			_writeLock.unlock();
		}

		return changed;
	}

	/**
	 * Builds a full snapshot under the read lock: every scalar field, the installation state, one
	 * descriptor per section, and one descriptor per part, each part created with true as its
	 * argument.
	 */
	public FolioInstallationDescriptor createFolioInstallationDescriptor() {
		FolioInstallationDescriptor description;

		_readLock.lock();

		try {
			// A Folio without an id cannot be described, so the method throws instead of returning
			// a partial descriptor.
			if (_id != null) {
				description = new FolioInstallationDescriptor();
				description.id = _id;
				description.formatVersion = _formatVersion;
				description.targetViewerVersion = _targetViewerVersion;
				description.date = _date;
				description.lastUpdated = _lastUpdated;
				description.magazineTitle = _magazineTitle;
				description.folioNumber = _folioNumber;
				description.description = _description;
				description.orientation = _supportedOrientations;
				description.isRightBinding = _isRightBinding;
				description.targetDimensions = _targetDimensions;
				description.subpath = _subpath;
				description.filter = _filter;
				description.coverDate = _coverDate;
				description.issueId = _issueId;
				description.productId = _productId;
				description.isFree = _isFree;
				description.serverVersion = _currentServerVersion;
				description.hasSections = _hasSections;
				description.price = _price;
				description.landscapePreviewVersion = _landscapePreviewVersion;
				description.portraitPreviewVersion = _portraitPreviewVersion;
				description.downloadSize = _downloadSize;
				description.subscriberId = _subscriberId;
				description.subscriberType = _subscriberType;
				description.entitlementType = _entitlementType;

				description.root = _root;

				description.installedVersion = _installedVersion;
				description.isInstalled = _isInstalled;
				description.localStorageId = _localStorageId;

				for (Section section: _getSections().values()) {
					SectionInstallationDescriptor sectionDescription = section.createSectionInstallationDescriptor();
					description.sectionInstallationDescriptors.add(sectionDescription);
				}

				// This loop walks the parts map rather than the article list, so the snapshot also
				// includes the HTML resources part.
				for (FolioPart<?> part : _getPartsMap().values()) {
					description.articleInstallationDescriptors.add(part.createArticleInstallationDescriptor(true));
				}
			}
			else {
				throw new IllegalArgumentException("Invalid folio becasue it's ID is null");
			}
		} finally {
			_readLock.unlock();
		}

		return description;
	}

	@Override
	protected Queue<Object> getCalculatedPropertyValues() {
		// The parent's values are queued first and canPurchase last; getCalculatedChanges must
		// remove them in the same order.
		Queue<Object> values = super.getCalculatedPropertyValues();

		// Add any additional calculated properties here
		values.add(canPurchase());

		return values;
	}

	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
		// The parent consumes its own entries from the head of the queue first, which leaves this
		// class's canPurchase value next in line.
		List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);

		// An empty queue, or a null at its head, means the values did not come from
		// getCalculatedPropertyValues, so this throws instead of unboxing null.
		if (oldValues.peek() == null)
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");

		// Example: priced "1.99", not free, no entitlement and no operation gives canPurchase
		// true; once an update sets an entitlement type it is false, and a canPurchase change from
		// true to false is recorded.
		boolean oldValue = (Boolean) oldValues.remove();
		if (oldValue != canPurchase()) {
			changes.add(new PropertyChange<>(this, CAN_PURCHASE, oldValue, canPurchase()));
		}

		return changes;
	}

	/**
	 * Merges section descriptors into the map. Example: with sections {"", A, B} and descriptors
	 * [B, C], B is updated, C is created, and A is left over. A is only marked for deletion if it
	 * is installed; otherwise it is removed and unpersisted. The default section is always kept.
	 */
	private void updateSections(List<SectionDescriptor> sectionDescriptors) {
		_writeLock.lock();

		try {
			// The shallow clone is the list of leftover candidates, so removing matched names from
			// it leaves the real map unchanged.
			HashMap<String, Section> staleSections = (HashMap<String, Section>) _getSections().clone();

			Map<String, Section> newSections = new HashMap<>();
			for (SectionDescriptor sectionDescriptor : sectionDescriptors) {
				Section section = _getSections().get(sectionDescriptor.name);

				if (section != null) {
					// This was a refresh that has the same Section.
					staleSections.remove(section.getName());

					// Update anything that may have changed in the section
					section.updateWith(modificationKey, sectionDescriptor);
					continue;
				}

				// This was a new Section
				Section newSection = _folioFactory.createSection(sectionDescriptor, this);
				newSections.put(newSection.getName(), newSection);
			}

			// New sections are added only after the loop, so lookups inside the loop see only the
			// sections that existed before.
			_getSections().putAll(newSections);

			List<String> removedSectionNames = new ArrayList<>();
			List<Section> removedSections = new ArrayList<>();

			// Iterate over the remaining old ones, skipping the default Section
			for (String key : staleSections.keySet()) {
				// The default section is never a descriptor entry, so it must be skipped or every
				// merge would drop it.
				if (key.equals("")) continue;

				Section section = _getSections().get(key);
				if (section != null) {
					// Installed sections are only marked for deletion
					if (section.isInstalled()) {
						// Installed sections stay in the map and are only marked, presumably so
						// that installed content is not removed from under the reader.
						section.markForDeletion(modificationKey);
					} else {
						removedSectionNames.add(key);
						removedSections.add(section);
					}
				}
			}

			// Removed from memory first; a failed unpersist below is logged, and the section stays
			// out of the map anyway.
			_getSections().removeAll(removedSectionNames);

			// Remove the dropped sections from the database
			for (Section section : removedSections) {
				try {
					section.unpersist();
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Section: " + section.getName(), e);
				}
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * The installation counterpart of updateSections: new sections receive their installation
	 * state right away, and leftover non-default sections are removed and unpersisted even when
	 * installed, because nothing is marked for deletion here.
	 */
	private void updateSectionsInstallation(List<SectionInstallationDescriptor> descriptors) {
		_writeLock.lock();

		try {
			HashMap<String, Section> staleSections = (HashMap<String, Section>) _getSections().clone();

			Map<String, Section> newSections = new HashMap<>();
			for (SectionInstallationDescriptor sectionDescriptor : descriptors) {
				Section section = _getSections().get(sectionDescriptor.name);

				if (section != null) {
					// This was a refresh that has the same Section.
					staleSections.remove(section.getName());

					// Update anything that may have changed in the section
					section.updateInstallationWith(modificationKey, sectionDescriptor);
				} else {
					// This was a new Section
					Section newSection = _folioFactory.createSection(sectionDescriptor, this);
					// A newly created section receives the installation state from the same
					// descriptor it was built from.
					newSection.updateInstallationWith(modificationKey, sectionDescriptor);
					newSections.put(newSection.getName(), newSection);
				}
			}

			_getSections().putAll(newSections);

			List<String> removedSectionNames = new ArrayList<>();
			List<Section> removedSections = new ArrayList<>();

			// Iterate over the remaining old ones, skipping the default Section
			for (String key : staleSections.keySet()) {
				if (key.equals("")) continue;

				Section section = _getSections().get(key);
				if (section != null) {
					// There is no isInstalled check here, unlike updateSections.
					removedSectionNames.add(key);
					removedSections.add(section);
				}
			}

			_getSections().removeAll(removedSectionNames);

			// Remove the dropped sections from the database
			for (Section section : removedSections) {
				try {
					section.unpersist();
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Section: " + section.getName(), e);
				}
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Merges article descriptors into the parts map and the article list. With updateOnly set,
	 * existing parts are updated, while unknown ids are ignored and leftover parts are kept;
	 * without it, new parts are created and leftovers are removed or marked, as in updateSections.
	 */
	private void updateArticles(List<ArticleDescriptor> articleDescriptors, boolean updateOnly) {
		_writeLock.lock();

		try {
			HashMap<String, FolioPart<?>> staleArticles = (HashMap<String, FolioPart<?>>) _getPartsMap().clone();

			Map<String, FolioPart<?>> newArticles = new HashMap<>();
			List<Article> newArticlesList = new ArrayList<>();
			FolioPart<?> article;
			for (ArticleDescriptor articleDescriptor : articleDescriptors) {
				article = _getPartsMap().get(articleDescriptor.id);

				if (article != null) {
					// This was a refresh that has the same Article.
					staleArticles.remove(article.getId());

					// Update anything that may have changed in the Article
					article.updateWith(modificationKey, articleDescriptor);
				} else if (!updateOnly) {
					// Uses the same case-insensitive HTML resources split as the descriptor
					// constructor, so only real articles enter the ordered list.
					if (!articleDescriptor.id.toLowerCase(Locale.US).equals(HTML_RESOURCES)) {
						Article newArticle = _folioFactory.createArticle(articleDescriptor, this);
						newArticlesList.add(newArticle);
						newArticles.put(newArticle.getId(), newArticle);
					} else {
						OtherFolioPart otherPart = _folioFactory.createOtherFolioPart(articleDescriptor, this);
						newArticles.put(otherPart.getId(), otherPart);
					}
				}
			}

			// Adding, removing and unpersisting happen only in a full refresh, which is why
			// updateOnly never shrinks the collections.
			if (!updateOnly) {
				_getArticles().addAll(newArticlesList);
				_getPartsMap().putAll(newArticles);

				List<Article> removedArticles = new ArrayList<>();
				List<String> removedArticleIds = new ArrayList<>();
				List<FolioPart<?>> removedParts = new ArrayList<>();

				// Iterate over the remaining old ones
				for (String key : staleArticles.keySet()) {
					article = _getPartsMap().get(key);
					if (article != null) {
						// Installed parts are only marked for deletion and stay in both
						// collections.
						if (article.isInstalled()) {
							article.markForDeletion(modificationKey);
						} else {
							if (article instanceof Article) {
								removedArticles.add((Article) article);
							}
							removedArticleIds.add(key);
							removedParts.add(article);
						}
					}
				}

				// Only Article instances were collected for the list, and the map drops every
				// leftover id.
				_getArticles().removeAll(removedArticles);
				_getPartsMap().removeAll(removedArticleIds);

				for (FolioPart<?> part : removedParts) {
					try {
						part.unpersist();
					} catch (SQLException e) {
						DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Part: " + part.getId(), e);
					}
				}
			}

			// Sorting runs in both modes, because updated articles may have changed their index.
			Collections.sort(_getArticles(), new ArticleComparatorByIndex());
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * The installation counterpart of updateArticles, with no updateOnly mode: unknown ids are
	 * always created with their installation state, and leftover parts are removed and unpersisted
	 * even when installed.
	 */
	private void updateArticlesInstallation(List<ArticleInstallationDescriptor> descriptors) {
		_writeLock.lock();

		try {
			HashMap<String, FolioPart<?>> staleArticles = (HashMap<String, FolioPart<?>>) _getPartsMap().clone();

			Map<String, FolioPart<?>> newArticles = new HashMap<>();
			List<Article> newArticlesList = new ArrayList<>();
			FolioPart<?> article;
			for (ArticleInstallationDescriptor articleDescriptor : descriptors) {
				article = _getPartsMap().get(articleDescriptor.id);

				if (article != null) {
					// This was a refresh that has the same Article.
					staleArticles.remove(article.getId());

					// Update anything that may have changed in the Article
					article.updateInstallationWith(modificationKey, articleDescriptor);
				} else {
					if (!articleDescriptor.id.toLowerCase(Locale.US).equals(HTML_RESOURCES)) {
						Article newArticle = _folioFactory.createArticle(articleDescriptor, this);
						newArticle.updateInstallationWith(modificationKey, articleDescriptor);
						newArticlesList.add(newArticle);
						newArticles.put(newArticle.getId(), newArticle);
					} else {
						OtherFolioPart otherPart = _folioFactory.createOtherFolioPart(articleDescriptor, this);
						otherPart.updateInstallationWith(modificationKey, articleDescriptor);
						newArticles.put(otherPart.getId(), otherPart);
					}
				}
			}

			_getArticles().addAll(newArticlesList);
			_getPartsMap().putAll(newArticles);

			List<Article> removedArticles = new ArrayList<>();
			List<String> removedArticleIds = new ArrayList<>();
			List<FolioPart<?>> removedParts = new ArrayList<>();

			// Iterate over the remaining old ones
			for (String key : staleArticles.keySet()) {
				// Leftover parts are removed here whatever their installed state.
				article = _getPartsMap().get(key);
				if (article != null) {
					if (article instanceof Article) {
						removedArticles.add((Article) article);
					}
					removedArticleIds.add(key);
					removedParts.add(article);
				}
			}

			_getArticles().removeAll(removedArticles);
			_getPartsMap().removeAll(removedArticleIds);

			for (FolioPart<?> part : removedParts) {
				try {
					part.unpersist();
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Part: " + part.getId(), e);
				}
			}

			Collections.sort(_getArticles(), new ArticleComparatorByIndex());
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Resets a Folio to pre-installation state.
	 */
	public void reset(ModificationKey key) {
		// Clears the installed, installedVersion and viewable flags at once and reports them as
		// changes. The deletion of parts, sections and files is left to a background task, which
		// takes the write lock itself. The change list is dispatched in finally after the unlock,
		// so listeners can take the read lock.
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		final List<PropertyChange<Folio>> changes = new ArrayList<>();

		_writeLock.lock();

		try {
			// The snapshot is taken under the write lock, before any flag is cleared.
			Queue<Object> originalCalculatedValues = getCalculatedPropertyValues();

			if (_isInstalled) {
				changes.add(new PropertyChange<>(this, "isInstalled",
					_isInstalled, false));
				_isInstalled = false;
			}
			if (_installedVersion != -1) {
				changes.add(new PropertyChange<>(this, "installedVersion", _installedVersion, -1));
				_installedVersion = -1;
			}
			if (_isViewable) {
				changes.add(new PropertyChange<>(this, IS_VIEWABLE, _isViewable, false));
				_isViewable = false;
			}
			// The scroll position goes back to BEGINNING without a change entry and without a
			// scroll signal.
			_scrollPosition = ScrollPosition.BEGINNING;

			// The task deletes every part, clears both part collections, unpersists all sections,
			// and recreates only the default section. It then saves the Folio and deletes the root
			// directory recursively if it exists. Each failure is logged, and the remaining steps
			// still run.
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					_writeLock.lock();

					try {
						for (FolioPart<?> part : _getPartsMap().values()) {
							try {
								part.delete();
							} catch (Exception e) {
								DpsLog.e(DpsLogCategory.DATABASE, e);
							}
						}

						_partsMap.clear();
						_articles.clear();

						for (Section section : _getSections().values()) {
							try {
								section.unpersist();
							} catch (SQLException e) {
								DpsLog.e(DpsLogCategory.DATABASE, e, "Section [%s] could not be removed from the database", section);
							}
						}

						_sections.clear();
						// The default section is recreated right after the clear, so the rule that
						// "" always exists holds again once the task finishes.
						addDefaultSection();

						_persisted.set(false);

						try {
							persist();
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist [%s] after a reset", Folio.this);
						}

						// File deletion comes after the database update, so a failed delete still
						// leaves the row saved with its reset state.
						if (_root != null && _root.exists()) {
							_fileUtils.recursiveDelete(_root, null);
						}
					} finally {
						_writeLock.unlock();
					}
				}
			});

			// Compares canPurchase and the parent's calculated values against the snapshot after
			// the synchronous flag changes.
			changes.addAll(getCalculatedChanges(originalCalculatedValues));
		} finally {
			_writeLock.unlock();

			// Nothing is dispatched when the Folio was already uninstalled, not viewable and at
			// version -1.
			if (changes.size() > 0) {
				_changedSignal.dispatch(changes);
			}
		}
	}

	private void addDefaultSection() {
		// Does nothing when an empty-named section already exists; otherwise it creates one at
		// server version 1 and marks the Folio unpersisted.
		if (!_getSections().containsKey("")) {
			// The default Section (empty name) is not part of the descriptor, so create it here
			// and add it to the Folio's collection of Sections.
			SectionDescriptor sectionDescriptor = new SectionDescriptor();
			sectionDescriptor.name = "";
			sectionDescriptor.serverVersion = 1;
			Section section = _folioFactory.createSection(sectionDescriptor, this);
			_getSections().put(section.getName(), section);
			_persisted.set(false);
		}
	}

	/**
	 * Internal method to add a Part to a Folio managed list
	 *
	 * @param part
	 */
	void addPart(FolioPart<?> part) {
		// Adds to the map and, for articles, appends to the list without sorting, so the new
		// article sits at the end until the next merge or load sorts it.
		_writeLock.lock();

		try {
			_getPartsMap().put(part.getId(), part);

			if (part instanceof Article) {
				_getArticles().add((Article)part);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Internal method to remove a Part from a Folio managed list
	 *
	 * @param part
	 */
	boolean removePart(FolioPart<?> part) {
		boolean removed = true;

		_writeLock.lock();

		try {
			// When the id was not in the map, the && short-circuits, so an Article is not looked
			// up in the list and the result is false.
			boolean removedFromMap = (_getPartsMap().remove(part.getId()) != null);
			if (part instanceof Article) {
				removed = removedFromMap && _getArticles().remove((Article) part);
			} else {
				removed = removedFromMap;
			}
		} finally {
			_writeLock.unlock();
		}

		return removed;
	}


	// Immuteable methods
	/**
	 * Returns the ID for this Folio.
	 *
	 * @return
	 */
	public String getId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Version of the Folio format itself. This is separate from the server and installed versions of the Folio.
	 *
	 * @return
	 */
	public Version getFormatVersion() {
		_readLock.lock();
		try {
			return _formatVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubpath() {
		_readLock.lock();
		try {
			return _subpath;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPrice() {
		_readLock.lock();
		try {
			return _price;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFilter() {
		_readLock.lock();
		try {
			return _filter;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getCoverDate() {
		_readLock.lock();
		try {
			return _coverDate;
		} finally {
			_readLock.unlock();
		}
	}

	public String getIssueId() {
		_readLock.lock();
		try {
			return _issueId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getProductId() {
		_readLock.lock();
		try {
			return _productId;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean canPurchase() {
		_readLock.lock();

		try {
			// True only when no state-changing operation is running, the Folio is not free, it has
			// no entitlement type, and it has a non-empty price.
			return ((_currentStateChangingOperation == null) &&
					!_isFree &&
					Strings.isNullOrEmpty(_entitlementType) &&
					!Strings.isNullOrEmpty(_price));
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isDownloading() {
		// The current operation is read before the read lock is taken; the result is true for any
		// BaseFolioDownload subtype, FolioUpdate included if it is one.
		Operation<?> op = _getCurrentStateChangingOperation();

		_readLock.lock();
		try {
			return op instanceof BaseFolioDownload;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public boolean canDownload() {
		_readLock.lock();

		try {
			// Requires the parent's download check and, in addition, either a free Folio or a
			// non-empty entitlement type.
			if (super.canDownload()) {
				if (isFree() || !Strings.isNullOrEmpty(_entitlementType)) {
					return true;
				}
			}

			return false;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean hasSections() {
		_readLock.lock();

		try {
			return _hasSections;
		} finally {
			_readLock.unlock();
		}
	}

	public SignalingMap<String, Section> getSections() {
		return _getSections();
	}

	/**
	 * Returns Sections dictionary for the Folio, loading it from the database on first access.
	 *
	 * @return Section dictionary with the name as key
	 */
	private SignalingHashMap<String, Section> _getSections() {
		// The flag is set once the query succeeded, so a failed load is logged and retried. A
		// second caller waits for a load in progress.
		synchronized (_haveLoadedSections) {
			if (!_haveLoadedSections.get()) {
				try {
					// Selects the Section rows whose folioId refers to this Folio; they are added
					// to whatever the map already holds.
					List<Section> sections = Section.getDao().queryBuilder().where().eq("folioId", this)
						.query();
					for (Section section : sections) {
						_sections.put(section.getName(), section);
					}
					_haveLoadedSections.set(true);
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing Articles");
				}
			}
		}

		_readLock.lock();

		try {
			// Returns the live map rather than a copy, so the merge methods change it in place;
			// the read lock covers only the read of the reference.
			return _sections;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns the FolioParts dictionary for the Folio, loading it from the database on first access.
	 *
	 * @return
	 */
	@Override
	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		return _getPartsMap();
	}

	/**
	 * Returns the FolioParts dictionary for the Folio. On first access the parts and the article list are
	 * loaded from the database.
	 *
	 * @return
	 */
	private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
		// Loaded like the Sections. Articles go into both collections and are sorted by index.
		// Other parts go into the map only. Both queries run before anything is added, so a failed
		// load adds nothing and is retried.
		synchronized (_haveLoadedParts) {
			if (!_haveLoadedParts.get()) {
				try {
					List<Article> articles = Article.getDao().queryBuilder().where().eq("folioId", this).query();
					List<OtherFolioPart> otherParts = OtherFolioPart.getDao().queryBuilder().where()
						.eq("folioId", this).query();
					for (Article article : articles) {
						_partsMap.put(article.getId(), article);
						_articles.add(article);
					}
					// Keep the articles ordered by index
					Collections.sort(_articles, new ArticleComparatorByIndex());

					for (OtherFolioPart otherPart : otherParts) {
						_partsMap.put(otherPart.getId(), otherPart);
					}
					_haveLoadedParts.set(true);
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, "Folio#_getPartsMap(): There was a problem accessing the Database", e);
				}
			}
		}

		_readLock.lock();

		try {
			// Like _getSections, this returns the live map, which callers mutate directly.
			return _partsMap;
		} finally {
			_readLock.unlock();
		}
	}

	public SignalingArrayList<Article> getArticles() {
		return _getArticles();
	}

	private SignalingArrayList<Article> _getArticles(){
		// The get will trigger a query
		_getPartsMap();

		// Returned without the read lock; the _getPartsMap call above only ensures that the list
		// is loaded.
		return _articles;
	}

	/**
	 * Returns the target viewer version associated with the Folio
	 *
	 * @return
	 */
	public Version getTargetViewerVersion() {
		_readLock.lock();
		
		try {
			return _targetViewerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getDate() {
		_readLock.lock();
		try {
			return _date;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getLastUpdated() {
		_readLock.lock();
		try {
			return _lastUpdated;
		} finally {
			_readLock.unlock();
		}
	}

	public String getMagazineTitle() {
		_readLock.lock();
		try {
			return _magazineTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFolioNumber() {
		_readLock.lock();
		try {
			return _folioNumber;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDescription() {
		_readLock.lock();
		try {
			return _description;
		} finally {
			_readLock.unlock();
		}
	}

	public SupportedOrientations getSupportedOrientations() {
		_readLock.lock();
		try {
			return _supportedOrientations;
		} finally {
			_readLock.unlock();
		}
	}

	public String getEntitlementType() {
		_readLock.lock();
		try {
			return _entitlementType;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberId() {
		_readLock.lock();
		try {
			return _subscriberId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberType() {
		_readLock.lock();
		try {
			return _subscriberType;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isRightBinding() {
		_readLock.lock();
		try {
			return _isRightBinding;
		} finally {
			_readLock.unlock();
		}
	}

	public TargetDimension getTargetDimensions() {
		_readLock.lock();
		try {
			return _targetDimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isFree() {
		_readLock.lock();
		try {
			return _isFree;
		} finally {
			_readLock.unlock();
		}
	}

	public SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		// Null until postConstruct has run.
		return _scrollPositionChangedSignal;
	}

	public void setScrollPosition(ScrollPosition newScrollPosition, Object source, boolean forceDispatch) {
		// A forced call dispatches even when the new position equals the old one.
		boolean willDispatch = forceDispatch;
		// The old position is read before the lock is taken, and it is the value reported as
		// oldValue in the message.
		ScrollPosition oldScrollPosition = _scrollPosition;

		_writeLock.lock();

		try {
			if (!_scrollPosition.equals(newScrollPosition)) {
				// Without force, a changed position is announced only when its interval index
				// window differs. Example: a move inside the same window is stored and marked
				// unpersisted, but no signal is sent.
				if (!forceDispatch)
					willDispatch = !_scrollPosition.equalsIntervalIndexWindow(newScrollPosition);

				_scrollPosition = newScrollPosition;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		// Dispatched after the unlock, so handlers can read the Folio again.
		if (willDispatch) {
			_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<>(oldScrollPosition,
				newScrollPosition, source));
		}
	}

	public ScrollPosition getScrollPosition() {
		_readLock.lock();
		try {
			return _scrollPosition;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isViewable() {
		_readLock.lock();
		try {
			return _isViewable;
		} finally {
			_readLock.unlock();
		}
	}

	public void setViewable(ModificationKey key, boolean isViewable) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		// The current value is compared before locking, and setting the same value does nothing,
		// not even marking the Folio unpersisted.
		if (_isViewable != isViewable) {
			List<PropertyChange<Folio>> changes = null;

			_writeLock.lock();

			try {
				_isViewable = isViewable;
				_persisted.set(false);
				// The old value is derived as !isViewable, which holds because the check above
				// guarantees that the value flipped.
				changes = PropertyChange.createList(this, IS_VIEWABLE, !isViewable, isViewable);
			} finally {
				_writeLock.unlock();

				if (changes != null) {
					_changedSignal.dispatch(changes);
				}
			}
		}
	}

	public int getLandscapePreviewVersion() {
		_readLock.lock();
		try {
			return _landscapePreviewVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public int getPortraitPreviewVersion() {
		_readLock.lock();
		try {
			return _portraitPreviewVersion;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public long getDownloadSize() {
		_readLock.lock();
		try {
			return _downloadSize;
		} finally {
			_readLock.unlock();
		}
	}

	public long calculateUncompressedSize() {
		_readLock.lock();

		try {
			long size = 0;
			// Sums the known uncompressed sizes of every part, articles and HTML resources alike.
			for (FolioPart<?> part : _getPartsMap().values()) {
				// Unknown sizes, zero or negative, count as 0. Example: parts sized 200, -1 and
				// 300 give 500.
				size += part.getUncompressedSize() > 0 ? part.getUncompressedSize() : 0;
			}

			// When no part size is known, this estimates 1.5 times the download size, with the
			// fraction cut off. Example: a download of 1001 bytes gives 1501.
			if (size <= 0) {
				// No part sizes known, estimate from the download size
				size = (long) (_downloadSize * 1.5);
			}

			return size;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		_readLock.lock();

		try {
			// A key is accepted when either this object or the library model accepts it, so the
			// library model's key can change any Folio.
			return super.validateKey(key) || _libraryModel.validateKey(key);
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException {
		return getDao();
	}

	/**
	 * Overridden to also persist the Folio's Sections
	 *
	 * @throws java.sql.SQLException
	 */
	@Override
	public void persist() throws SQLException {
		_readLock.lock();
		try {
			// Only the Folio row is written under the read lock; sections are saved afterwards
			// without it.
			super.persist();
		} finally {
			_readLock.unlock();
		}

		// The first section that fails stops the loop with an SQLException, after the Folio row
		// has already been saved.
		for (Section section : _getSections().values()) {
			section.persist();
		}
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isStage() {
		// A Folio counts as a stage Folio when it has a non-empty subpath.
		return !Strings.isNullOrEmpty(getSubpath());
	}


	// Completely internal classes
	public static final class ArticleComparatorByIndex implements Comparator<Article> {
		@Override
		public int compare(Article lhs, Article rhs) {
			// Sorts ascending by index; comparing boxed Integers instead of subtracting avoids an
			// overflow when the indices lie far apart.
			return Integer.valueOf(lhs.getIndex()).compareTo(rhs.getIndex());
		}
	}

}
