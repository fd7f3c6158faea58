/*
 * Serves app settings by key from a map read once from LocalSettingsReader, with typed getters
 * that parse the string values and give null when a value is missing or unparseable. Endpoint
 * settings listed in _endpointMap are filled in later from ConfigService. When online, the
 * constructor schedules the refresher on the background executor; otherwise it registers a
 * network-change handler that schedules the refresher once the device is online. The refresher
 * writes fetched endpoints into the shared _settings map and unregisters the handler after a
 * successful fetch. getString also runs the refresher synchronously when an endpoint key is read
 * before endpoints have been retrieved.
 */
package ch.lorleto.cr7_01.configuration;

import android.net.NetworkInfo;

import ch.lorleto.cr7_01.foliomodel.TargetDimension;
import ch.lorleto.cr7_01.library.model.Marketplace;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.utils.NetworkUtils;
import ch.lorleto.cr7_01.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingsService
{
    public static final String AMAZON_DEFAULTSUB = "Marketplace/Amazon/DefaultSubscription";
    public static final String FULFILLMENT_ORIGIN = "Endpoints/FulfillmentOrigin";
    public static final String ENTITLEMENT_ORIGIN = "Endpoints/EntitlementOrigin";
    public static final String CONFIG_ORIGIN = "Endpoints/ConfigurationServiceOrigin";
    public static final String DIRECT_ENTITLEMENT_ENDPOINT = "Endpoints/DirectEntitlement";
    public static final String MARKETPLACE = "Marketplace";
    public static final String AUTO_OPEN_FOLIO_AFTER_DOWNLOAD = "AutoOpenFolioAfterDownload";

    public static final String TITLE_DISPLAY_PROPERTY = "TitleDisplayProperty";
    public static final String TITLE_PUBLICATION_NAME = "PublicationName";
    public static final String TITLE_FOLIO_NUMBER = "FolioNumber";

    public static final String PROMPT_ON_UPDATED_FOLIOS = "PromptOnUpdatedFolios";

    public static final String ENTITLEMENT_BANNER_AUTO_HIDE = "AutoHideEntitlementBanner";

    public static final String INTEGRATOR_ID = "IntegratorId";
    public static final String FULFILLMENT_EDGE = "Endpoints/FulfillmentEdge";
    public static final String ACCOUNT_ID = "AccountId";

    public static final String CREATE_ACCOUNT_URL = "SignInUi/CreateAccountUrl";
    public static final String FORGOT_PASSWORD_URL = "SignInUi/ForgotPasswordUrl";
    public static final String PRIVACY_POLICY_URL = "PrivacyPolicyUrl";

    public static final String ANALYTICS_ACCOUNT_ID = "Analytics/AccountId";
    public static final String ANALYTICS_PUBLICATION_ID = "Analytics/PublicationId";
    public static final String ANALYTICS_SEGMENT_ID = "Analytics/SegmentId";
    
    public static final String ANALYTICS_SHOW_OPTIN_DIALOG = "Analytics/ShowOptInDialog";

    public static final String SCALE_UP_FOLIOS_MAXIMUM = "ScaleUpFoliosMaximum";

    // Maps settings keys to endpoint roles.
    static Map<String, String> _endpointMap;

    static final String GOOGLEPLAY_TAG = "GooglePlay";
    static final String AMAZON_TAG = "Amazon";
    /**
     * The local settings hold a collection of TargetDimension under this key rather than a string,
     * so it is read only through getSupportedRenditions.
     */
    static final String SUPPORTED_RENDITIONS_TAG = "SupportedRenditions";

    static
    {
        // It's easy to miss that this action happens when the class is initialized.
        _endpointMap = new HashMap<String, String>();
        // Only one entry: the DirectEntitlement setting is filled from the response endpoint whose
        // role is external_signin.
        _endpointMap.put(DIRECT_ENTITLEMENT_ENDPOINT, "external_signin");
    }

    private ConfigService _configService;
    /**
     * Holds the map returned by LocalSettingsReader; the refresher puts endpoint values into this
     * same map, possibly from a background thread.
     */
    private Map<String, Object> _settings;
    private LocalSettingsReader _localSettingsReader;
    private BackgroundExecutor _backgroundExecutor;

    private NetworkUtils _networkUtils;

    @Inject
    public SettingsService(ConfigService configService, LocalSettingsReader localSettingsReader,
                           BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils)
    {
        this._configService = configService;
        this._localSettingsReader = localSettingsReader;
        this._backgroundExecutor = backgroundExecutor;
        this._networkUtils = networkUtils;

        // Settings must be loaded before the refresher can run, since the refresher reads
        // CONFIG_ORIGIN, ACCOUNT_ID and INTEGRATOR_ID through getString.
        this._settings = this._localSettingsReader.getSettings();

        // The refresher and handler fields are declared below, but instance initializers run
        // before this constructor body, so both are non-null here.
        if (this._networkUtils.isOnline())
        {
            // kick off endpoint refresh run.
            this._backgroundExecutor.execute(this._endpointSettingsRefresher);
        }
        else
        {
            // Offline at construction, so retry from the network-change handler, which stays
            // registered until a refresh succeeds.
            this._networkUtils.getNetworkChangedSignal().add(this._networkChangeHandler);
        }
    }

    public String getString(String key)
    {
        // If we aren't initialized yet, try again to get endpoint settings.
        if (!this._configService.hasRetrievedEndpoints())
        {
            // Only endpoint keys trigger this synchronous retry, so such a call can block on the
            // config request. The refresher's own getString calls use keys outside _endpointMap,
            // so they never re-enter this branch.
            if (_endpointMap.containsKey(key) && this._networkUtils.isOnline())
            {
                this._endpointSettingsRefresher.run();
            }
        }

        // Returns null for an absent key; a non-string value stored under the key throws
        // ClassCastException.
        return (String) this._settings.get(key);
    }

    public Integer getInteger(String key)
    {
        String value = this.getString(key);

        if (value != null)
        {
            // Ints.tryParse returns null for text that is not a base-10 int: "12" gives 12, but
            // "12.5" or "abc" give null.
            return Ints.tryParse(value);
        }
        else
        {
            return null;
        }
    }

    public Float getFloat(String key)
    {
        String value = this.getString(key);

        if (value != null)
        {
            // Floats.tryParse returns null for text that is not a valid float, e.g. "1.5" gives
            // 1.5f and "x" gives null.
            return Floats.tryParse(value);
        }
        else
        {
            return null;
        }
    }

    public Boolean getBoolean(String key)
    {
        String value = this.getString(key);
        Boolean result = null;

        // Comparison ignores case, so "TRUE" gives true; any other text, such as "yes" or "1",
        // leaves null, the same as a missing key.
        if (value != null)
        {
            if ("true".equalsIgnoreCase(value))
            {
                result = true;
            }
            else if ("false".equalsIgnoreCase(value))
            {
                result = false;
            }
        }

        return result;
    }

    public Marketplace getMarketplace()
    {
        Marketplace retval;

        // Tags must match exactly, case included, so "googleplay" maps to NONE. The catch also
        // turns any other exception from getString into NONE.
        try
        {
            // catches NullPointerException when the setting is missing

            if (this.getString(SettingsService.MARKETPLACE).equals(GOOGLEPLAY_TAG))
            {
                retval = Marketplace.GOOGLE;
            }
            else if (this.getString(SettingsService.MARKETPLACE).equals(AMAZON_TAG))
            {
                retval = Marketplace.AMAZON;
            }
            else
            {
                retval = Marketplace.NONE;
            }
        }
        catch (Throwable e)
        {
            retval = Marketplace.NONE;
        }

        return retval;
    }

    public Collection<TargetDimension> getSupportedRenditions()
    {
        // Reads the map directly, bypassing getString and its endpoint retry; the cast is
        // unchecked, and an absent key returns null.
        return (Collection<TargetDimension>) this._settings.get(SUPPORTED_RENDITIONS_TAG);
    }

    public String getSupportedRenditionsAsServerString()
    {
        String retval = null;

        Collection<TargetDimension> renditions = this.getSupportedRenditions();

        // An empty collection also yields null rather than an empty string.
        if (renditions != null && renditions.size() > 0)
        {
            Joiner joiner = Joiner.on(",");
            // Joins the elements' toString values with commas and no spaces; Joiner throws
            // NullPointerException on a null element.
            retval = joiner.join(renditions);
        }

        return retval;
    }

    public boolean isAdobeContentViewer()
    {
        // True when ACCOUNT_ID is either absent or empty.
        return Strings.isNullOrEmpty(this.getString(ACCOUNT_ID));
    }

    /**
     * One Runnable is shared by the constructor, the network handler and getString. run is
     * synchronized on it, so two callers never fetch at once, and the later caller re-checks
     * hasRetrievedEndpoints and returns without a request.
     */
    private Runnable _endpointSettingsRefresher = new Runnable()
    {
        @Override
        public synchronized void run()
        {

            if (!_configService.hasRetrievedEndpoints())
            {
                // The response is used only if hasRetrievedEndpoints becomes true afterwards;
                // otherwise the handler stays registered, so a later network change retries.
                ConfigService.ViewerRoleResponse response = _configService.getViewerRoleEndpoints(getString(SettingsService.CONFIG_ORIGIN),
                        getString(SettingsService.ACCOUNT_ID), getString(SettingsService.INTEGRATOR_ID), null);

                if (_configService.hasRetrievedEndpoints())
                {
                    // loop through _endpointMap
                    for (Map.Entry<String, String> entry : _endpointMap.entrySet())
                    {
                        // Overwrites any locally read value for the setting key with the endpoint
                        // fetched for its role.
                        _settings.put(entry.getKey(), response.endpoints.get(entry.getValue()));
                    }

                    // Stops further network changes from scheduling refreshes. This step also runs
                    // when the constructor found the device online and never added the handler.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                }
            }
        }
    };

    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
    {
        @Override
        public void onDispatch(NetworkInfo arg)
        {
            // Retry endpoints only.
            if (_networkUtils.isOnline())
            {
                // Runs on the executor so the dispatching thread is not held by the config
                // request.
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
        }
    };
}
