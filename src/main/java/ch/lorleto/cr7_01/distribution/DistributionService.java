package ch.lorleto.cr7_01.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import ch.lorleto.cr7_01.MainApplication;
import ch.lorleto.cr7_01.auth.AuthenticationProvider;
import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.entitlement.EntitlementService;
import ch.lorleto.cr7_01.entitlement.exceptions.EntitlementException;
import ch.lorleto.cr7_01.image.BitmapFactory;
import ch.lorleto.cr7_01.image.RefCountedBitmap;
import ch.lorleto.cr7_01.library.operation.exceptions.ManifestRetrievalFailedException;
import ch.lorleto.cr7_01.library.operation.exceptions.MetadataRetrievalFailedException;
import ch.lorleto.cr7_01.model.Folio;
import ch.lorleto.cr7_01.model.FolioPart;
import ch.lorleto.cr7_01.model.Orientation;
import ch.lorleto.cr7_01.model.vo.FolioDescriptor;
import ch.lorleto.cr7_01.signal.Signal;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.HttpUtils;
import ch.lorleto.cr7_01.utils.SharedPreferencesFactory;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Accesses and interacts with the Distribution Server HTTP API.
 */
@Singleton
public class DistributionService implements AuthenticationProvider{
    
    /**
     * Connect timeout for preview images, in milliseconds (5000 ms = 5 s). Only the connect phase
     * is bounded; reads use the connection's default.
     */
    private static final int GET_PREVIEW_TIMEOUT = 5000;
    /**
     * Read timeout for the issue list, in milliseconds (120000 ms = 2 minutes). The list can be
     * large, so this is far longer than the preview timeout.
     */
    private static final int GET_FOLIOS_READ_TIMEOUT = 120000;
    
    private static final String CLIENT_ID_PARAM = "clientId";
    private static final String CLIENT_VERSION_PARAM = "clientVersion";
    private static final String VIEWER_VERSION_PARAM = "viewerVersion";
    private static final String SESSION_ID_PARAM = "sessionId";
    private static final String CLIENT_OS_PARAM = "clientOs";

    private static final String ACCOUNT_ID_PARAM = "accountId";
    private static final String INCLUDE_DISABLED_PARAM = "includeDisabled";   
    private static final String INCLUDE_TEST_PARAM = "includeTest";   
    private static final String MAGAZINE_TITLE_PARAM = "magazineTitle";
    private static final String TARGET_DIMENSION_PARAM = "targetDimension";
    private static final String TARGET_DIMENSION_VALUE_ALL = "all";

    private static final String BROKER_VALUE_NO_CHARGE_STORE = "noChargeStore";
    
    protected static final String EMAIL_PARAM = "emailAddress";    
    protected static final String PASSWORD_PARAM = "password";    
    protected static final String NONCE_PARAM = "nonce";
        
    protected static final String ENTITLEMENT_TICKET_PARAM = "entitlementTicket";
    protected static final String TICKET_PARAM = "ticket";
    
    protected static final String DISTRIBUTION_PREFS = "DistributionPrefs";
    protected static final String DISTRIBUTION_TICKET = "distributionTicket";
    
    protected static final String BROKER_PARAM = "broker";
    
    /**
     * Built once by getDebugParams and shared by every request. Guarded by the getDebugParams
     * lock.
     */
    private List<NameValuePair> _debugParams = null;
    
    @Inject SettingsService _settingsService;
    @Inject BitmapFactory _bitmapFactory;
    @Inject DeviceUtils _deviceUtils;
    @Inject HttpUtils _httpUtils;
    @Inject EntitlementService _entitlementService;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    
    private String _ticket = null;
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    /**
     * Time of the last setTicket call. It starts at 0, so the first renewTicketIfNecessary check
     * after launch always sees the ticket as stale: currentTimeMillis minus 0 is far above 300000
     * ms.
     */
    private long ticketTimestamp = 0L;
    
    // renew ticket interval = 5 minutes
    private static final long TICKET_RENEW_INTERVAL = 5 * 60 * 1000; 
    
    /**
     * Composite class returned by {@link DistributionService#getFolios(String)}
     */
    public static class GetFoliosResponse {
        
        /**
         * Left at 0 when the response is built only to report an expired ticket.
         */
        public int responseCode;            
        public String lastModified;
        public List<FolioDescriptor> descriptors;
        // set when the current ticket has expired.
        public boolean ticketIsExpired = false;
    }
    
    @Inject
    public DistributionService(SignalFactory signalFactory) {
        _authenticationChangedSignal = signalFactory.<Boolean>createSignal();
    }
    
    /**
     * Obtain information about magazines that have been deployed and are available for the specified account.  Returns all
     * issues regardless of "enabled" or orientation.
     * 
     * @param ifModifiedSinceHeader value to set on the 'if-modified-since' http header (for Distribution Server efficiency)
     * @return A composite of magazine information - if the response was successful (200 or 304), the descriptors
     *         FolioCollection will be populated, otherwise it will be null.  To determine whether or not the response from
     *         Distribution Server was an error, look at the responseCode.
     */
    public GetFoliosResponse getFolios(String ifModifiedSinceHeader) {
        return this.getFolios(ifModifiedSinceHeader, null, null, false, false);
    }
    
    /**
     * Obtain information about magazines that have been deployed and are available for the specified account.
     * 
     * @param ifModifiedSinceHeader value to set on the 'if-modified-since' http header (for Distribution Server efficiency)
     * @param targetDimension only issues corresponding to this orientation will be returned
     * @return A composite of magazine information - if the response was successful (200 or 304), the descriptors
     *         FolioCollection will be populated, otherwise it will be null.  To determine whether or not the response from
     *         Distribution Server was an error, look at the responseCode.
     */
    public GetFoliosResponse getFolios(String ifModifiedSinceHeader, String targetDimension) {
        return this.getFolios(ifModifiedSinceHeader, null, targetDimension, false, false);
    }
    
    /**
     * Obtain information about magazines that have been deployed and are available for the specified account.
     * 
     * @param ifModifiedSinceHeader not used; no 'if-modified-since' header is sent by this overload
     * @param magazineTitle only issues with this value for magazineTitle will be returned. Any folios with an empty or null
     *            magazine title will always be pulled back.
     * @param targetDimension only issues corresponding to this orientation will be returned
     * @return A composite of magazine information - if the response was successful (200 or 304), the descriptors
     *         FolioCollection will be populated, otherwise it will be null.  To determine whether or not the response from
     *         Distribution Server was an error, look at the responseCode.
     */
    public GetFoliosResponse getFolios(String ifModifiedSinceHeader, String magazineTitle, String targetDimension) {
        // ifModifiedSinceHeader is not forwarded; null is passed in its place.
        return this.getFolios(null, magazineTitle, targetDimension, false, false);
    }

    /**
     * Obtain information about magazines that have been deployed and are available for the specified account.
     * 
     * @param ifModifiedSinceHeader value to set on the 'if-modified-since' http header (for Distribution Server efficiency)
     * @param magazineTitle only issues with this value for magazineTitle will be returned. Any folios with an empty or null
     *            magazine title will always be pulled back.
     * @param targetDimension only issues corresponding to this orientation will be returned
     * @param includeDisabled should non-enabled folios be returned
     * @param includeTest should folios marked as 'test' be returned
     * @return A composite of magazine information - if the response was successful (200 or 304), the descriptors
     *         FolioCollection will be populated, otherwise it will be null.  To determine whether or not the response from
     *         Distribution Server was an error, look at the responseCode.
     */
    public GetFoliosResponse getFolios(
            String ifModifiedSinceHeader,
            String magazineTitle,
            String targetDimension,
            boolean includeDisabled,
            boolean includeTest) {
                
        // Returns null if no connection could be created or an IOException or parser error
        // occurred. Callers must handle null as well as a non-success responseCode.
        HttpURLConnection connection = null;
        GetFoliosResponse response = null;

        try {
        	List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        	// Regular apps identify themselves by account ID. The content viewer instead sends the
        	// user's ticket, and may have to renew it first.
        	if (!_settingsService.isAdobeContentViewer()) {
        		queryParams.add(new BasicNameValuePair(ACCOUNT_ID_PARAM, _settingsService.getString("AccountId")));
			} else {
			    if (!renewTicketIfNecessary()) {
			        // ticket expired and could not be renewed, report it so the user can log in again.
			        response = new GetFoliosResponse();
		            response.ticketIsExpired = true;
		            return response;
                }
				// add ticket parameter
				addTicketParameter(queryParams);
			}

            // Both flags are always sent, as the strings "true" or "false".
            queryParams.add(new BasicNameValuePair(INCLUDE_DISABLED_PARAM, String.valueOf(includeDisabled)));
            queryParams.add(new BasicNameValuePair(INCLUDE_TEST_PARAM, String.valueOf(includeTest)));

            if (magazineTitle != null) {
                queryParams.add(new BasicNameValuePair(MAGAZINE_TITLE_PARAM, magazineTitle));
            }
            
            // A missing dimension is sent explicitly as "all" rather than left out.
            if (targetDimension != null) {
                queryParams.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, targetDimension));
            } else {
                queryParams.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, TARGET_DIMENSION_VALUE_ALL));
            }

            connection = _httpUtils.createConnection(this.getDomainPath(false) + "/issues", createQueryParams(queryParams));

            if (connection != null) {
                connection.setReadTimeout(GET_FOLIOS_READ_TIMEOUT);
                
                // With this header the server may answer 304. Whether descriptors get parsed then
                // depends on HttpUtils.isHttpSuccessful.
                if (ifModifiedSinceHeader != null) {
                    connection.setRequestProperty("If-Modified-Since", ifModifiedSinceHeader);
                }
                connection.connect();

                response = new GetFoliosResponse();
                response.responseCode = connection.getResponseCode();
                response.lastModified = connection.getHeaderField("Last-Modified");

                if (HttpUtils.isHttpSuccessful(response.responseCode)) {
                    response.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());
                }
            }

        } catch (IOException ex) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "Error while fetching issues list.");

        } catch (DistributionParserException dpex) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, dpex);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }
    
    /**
     * Synchronously retrieve the preview image for the given folio and orientation
     * 
     * @param folio the Folio in question.
     * @param orientation the Orientation required for this library preview image.
     * @return a Bitmap for the requested library preview, or null if something went wrong (bandwidth disconnect, file missing,
     *         etc.)
     * 
     * @throws InterruptedException 
     *             If the current thread is interrupted and {@link Thread#interrupted()} 
     *             is true.
     */
    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException {

        String previewVersion = "";
        // A preview version of 0 or less leaves the last path segment empty. For example,
        // landscape with version 3 gives ".../libraryPreview/<orientation>/3", and version 0 gives
        // ".../libraryPreview/<orientation>/".
        if (orientation == Orientation.LANDSCAPE && folio.getLandscapePreviewVersion() > 0) {
            previewVersion = Integer.toString(folio.getLandscapePreviewVersion());
        } else if (orientation == Orientation.PORTRAIT && folio.getPortraitPreviewVersion() > 0) {
            previewVersion = Integer.toString(folio.getPortraitPreviewVersion());
        }

        String uriString = this.getDomainPath(false) + this.getFolioPathPart(folio) + "/libraryPreview/" + orientation.toString()
                + "/" + previewVersion;

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        // add ticket parameter
    	addTicketParameter(queryParams);
    	
        HttpURLConnection connection = null;
        
        try {
            connection = _httpUtils.createConnection(uriString, createQueryParams(queryParams));

            if (connection == null) {
                return null;
            }
            connection.setConnectTimeout(GET_PREVIEW_TIMEOUT);
            connection.connect();

            if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                // The buffer is filled in 8 KB chunks, and the interrupt flag is checked after
                // each chunk. A cancelled preview load stops mid-download and does not go on to
                // decode.
                byte[] buffer = new byte[8192];
                // content length is -1 when the server does not send it
                ByteArrayOutputStream buffOStream = new ByteArrayOutputStream(Math.max(connection.getContentLength(), 0));
                InputStream stream = null;
                try {
                    stream = connection.getInputStream();

                    while (true) {
                        int bytesEachRead = stream.read(buffer);
                        if (bytesEachRead != -1) {
                            buffOStream.write(buffer, 0, bytesEachRead);
                            // Thread.interrupted() clears the flag, and it is turned into
                            // InterruptedException for the caller.
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }
                        } else {
                            break;
                        }
                    }
                    
                    buffOStream.flush();
                    // A body that is not a decodable image is left to BitmapFactory. The outcome
                    // is whatever decodeByteArray returns.
                    return _bitmapFactory.decodeByteArray(buffOStream.toByteArray(), 0, buffOStream.size());

                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            //do nothing
                        }
                    }
                }
            }
        } catch (IOException ex) {
            DpsLog.v(DpsLogCategory.DISTRIBUTION, ex, "Error while fetching library preview image.");

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached on a non-success status or an IOException. Both give null, with no distinction
        // between them.
        return null;
    }
    
    /**
     * Contacts the Distribution Server to inform it that the client is attempting to purchase a magazine. The
     * Distribution Server will return a boolean, indicating whether or not the download can be allowed to proceed.
     * The Adobe Content Viewer is always allowed.
     * 
     * @return boolean value indicating whether or not download can be allowed to proceed. Defaults to 'false'.
     */
    @SuppressWarnings("deprecation")
	public boolean verifyDownloadAllowed() {
    	// there should be no entitlement for Adobe Viewer 
    	if (_settingsService.isAdobeContentViewer()) {
			return true;
		}
    	
        HttpURLConnection connection = null;
        boolean isPurchaseAllowed = false;

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new BasicNameValuePair(ACCOUNT_ID_PARAM, _settingsService.getString("AccountId")));
        
		String uriString = this.getDomainPath(true) + "/verifyPurchaseAllowed";

        try {
            // createQueryParams appends the debug params to this same list, so the log lines below
            // show them too.
            connection = _httpUtils.createConnection(uriString, createQueryParams(queryParams));

            if (connection != null) {
                connection.connect();

                int httpResponseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(httpResponseCode)) {
                    isPurchaseAllowed = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
                } else {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s",
                            uriString, queryParams, httpResponseCode, this.getStreamAsString(connection.getErrorStream()));
                    isPurchaseAllowed = false;
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", uriString, queryParams);
            isPurchaseAllowed = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return isPurchaseAllowed;
    }
    
    /**
     * Verifies the entitlement for the given folio with the Distribution Server via a POST. Free folios are sent with the
     * no-charge broker, all others with the entitlement ticket.
     * 
     * @param folio The folio that we're verifying the entitlement for.
     * @return An EntitlementVerificationResponse object that encapsulates the information returned by the server for this verify
     *         entitlement request, or null if the request failed.
     * @throws IllegalArgumentException if invalid arguments are passed in (nulls/empty strings).
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
        
        folioValidationEntitlement(folio);
        
        HttpURLConnection connection = null;
        List<NameValuePair> postData = new ArrayList<NameValuePair>();
        List<NameValuePair> queryParams = null;
        
		if (!_settingsService.isAdobeContentViewer()) {
			// Use account ID
			queryParams = createQueryParams(new BasicNameValuePair(ACCOUNT_ID_PARAM,
                    _settingsService.getString("AccountId")));
        } else {
			queryParams = createQueryParams(new ArrayList<NameValuePair>());
		}
        
        // Free folios are verified with the no-charge broker plus the user ticket when there is
        // one. Paid folios send the entitlement service's ticket instead.
        if (folio.isFree()) {            
	        // for free folios, add broker=noChargeStore
	        postData.add(new BasicNameValuePair(BROKER_PARAM, BROKER_VALUE_NO_CHARGE_STORE));
	        // add ticket parameter
	        addTicketParameter(postData);
        } else {
            postData.add(new BasicNameValuePair(ENTITLEMENT_TICKET_PARAM, _entitlementService.getTicket()));
        }
        
        // Example: subpath null, id "X", server version 4 gives "<origin>/issues/X/catalog/v2/4".
        String path = getDomainPath(true) + getFolioPathPart(folio) + "/catalog/v2/" + folio.getCurrentServerVersion();
        
        try {
            // The trailing 0 is the start offset, so the request always covers the whole body.
            connection = _httpUtils.createConnection(path, queryParams, postData, "POST", 0);

            if (connection != null) {
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    return DistributionXmlParser.parseEntitlementVerificationResponse(connection.getInputStream());
                } else {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, response code: %d, response body: %s",
                            path, responseCode, this.getStreamAsString(connection.getErrorStream()));
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s", path);
        } catch (DistributionParserException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s", path);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Null covers a non-success status, an IOException and a parser error alike.
        return null;
    }

    /**
     * Returns the connection object for the specified part, starting at the beginning of the download.
     * 
     * @param part the FolioPart from which to download data from.
     * @return an HttpURLConnection for the full download.
     */
    public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part) {
        return getConnectionForPartDownload(part, 0);
    }

    /**
     * Returns the connection object for the specified part, with an option to start at any place in the download (pass 0 to fly
     * through the option).
     * 
     * @param part the FolioPart from which to download data from.
     * @param startOffset the byte on the part file to start body retrieval from.
     * @return an HttpURLConnection that is ready to start getting the correct data.
     */
    public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long startOffset) {

        // Throws IllegalArgumentException for a null part, a missing server id or a version below
        // 1.
        this.partValidationGeneral(part);

        DpsLog.d(DpsLogCategory.DOWNLOAD, "about to get connection for part ['%s'] starting with byte %d of %d", part.getId(),
                startOffset, part.getDownloadSize());

        // Example: subpath "/a", folio id "X", part server id "S", version 3 gives
        // "<edge>/a/issues/X/articles/S/3".
        String path = getDomainPath(false) + getPartPathPart(part) + "/" + part.getCurrentServerVersion();

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        // add ticket parameter
    	addTicketParameter(queryParams);
    	
        // A non-zero startOffset is handed to HttpUtils so a partial download can resume from that
        // byte. This method does not connect; the caller owns the connection and must disconnect
        // it.
        return _httpUtils.createConnection(path, createQueryParams(queryParams), "", "GET", startOffset);
    }

    /**
     * Retrieves the article metadata for the given Folio. This occurs via the following url format:
     * 
     * /issues/{issueId}/{folioVersion}/articles/metadata
     * 
     * @param folio the Folio we're retrieving metadata for
     * @return a FolioDescriptor object with the read metadata contents
     * @throws MetadataRetrievalFailedException if there is a problem retrieving the metadata.
     */
    public FolioDescriptor retrieveMetadata(Folio folio) throws MetadataRetrievalFailedException {

        // Throws IllegalArgumentException before any network access if the id is empty or the
        // version is below 1.
        this.folioValidationGeneral(folio);

        HttpURLConnection connection = null;
        FolioDescriptor descriptor = null;
        String path = getDomainPath(false) + getFolioPathPart(folio) + "/" + folio.getCurrentServerVersion() + "/articles/metadata";

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        // add ticket parameter
    	addTicketParameter(queryParams);
    	
        // Every catch branch below throws, so responseCode is always assigned by the time it is
        // read after the try.
        int responseCode;
        try {
            connection = _httpUtils.createConnection(path, createQueryParams(queryParams));
            connection.connect();

            responseCode = connection.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode)) {
                descriptor = DistributionXmlParser.parseMetadataResponse(connection.getInputStream());
                descriptor.id = folio.getId();
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new MetadataRetrievalFailedException(MetadataRetrievalFailedException.NETWORK_ERROR);
        } catch (DistributionParserException dpex) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, dpex);
            throw new MetadataRetrievalFailedException(MetadataRetrievalFailedException.PARSE_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Failure mapping: an IOException or a 4xx gives 12, a 5xx gives 22, and a parser failure
        // gives 32. A response that is neither successful nor an error returns null without
        // throwing.
        if (descriptor == null && HttpUtils.isHttpError(responseCode)) {
            if (responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new MetadataRetrievalFailedException(MetadataRetrievalFailedException.NETWORK_ERROR);
            } else {
                throw new MetadataRetrievalFailedException(MetadataRetrievalFailedException.INTERNAL_SERVER_ERROR);
            }
        }
        return descriptor;
    }
    
    /**
     * Notifies Distribution that the issue download has completed successfully.<br>
     * 
     * /issues/{issueId}/issueDownloadComplete
     * 
     * @param folio the Folio in question.
     * @param adobeNonce the generated nonce that was used to download the issue.
     * @return whether the Distribution Server confirmed the notification.
     * @throws IllegalArgumentException if invalid arguments are passed in (nulls/empty strings).
     */
    public boolean sendDownloadComplete(Folio folio, String adobeNonce) {

        boolean confirmationSuccessful = false;
        this.folioValidationGeneral(folio);
        // The nonce is checked after the folio, so an invalid folio is reported first.
        if (adobeNonce == null || adobeNonce.length() < 1) {
            throw new IllegalArgumentException("nonce [" + adobeNonce + "] is required and must be non-empty.");
        }

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new BasicNameValuePair(NONCE_PARAM, adobeNonce));
        // add ticket parameter
    	addTicketParameter(queryParams);
    	
        HttpURLConnection connection = null;

        try {
            // Completion is reported to the origin endpoint; downloads themselves go to the edge
            // endpoint.
            String path = getDomainPath(true) + getFolioPathPart(folio) + "/issueDownloadComplete";

            connection = _httpUtils.createConnection(path, createQueryParams(queryParams));
            if (connection != null) {
                connection.connect();

                int httpResponseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(httpResponseCode)) {
                    confirmationSuccessful = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
                } else {
                    DpsLog.i(DpsLogCategory.DISTRIBUTION,
                            "Received unsuccessful response from Distribution Server. HTTP Status = %d", httpResponseCode);
                }
            }
        } catch (MalformedURLException ex) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
        } catch (IOException ex) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return confirmationSuccessful;
    }
    
    /**
     * 
     * Retrieves a manifest for the specified folio.
     * 
     * @param folio The folio we need to get a manifest for
     * @return {@link FolioDescriptor} with the manifest correctly populated.
     * @throws IllegalArgumentException If the folio passed into it does not have an id or a valid version.
     * @throws ManifestRetrievalFailedException if there is a problem retrieving the manifest.
     */
    public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException {
        
        FolioDescriptor descriptor = null;
        
        folioValidationGeneral(folio);
        
        HttpURLConnection connection = null;
        String path = getDomainPath(false) + getFolioPathPart(folio) + "/manifest/" + folio.getCurrentServerVersion();

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        // add ticket parameter
    	addTicketParameter(queryParams);
    	
        final int responseCode;
        try {
            connection = _httpUtils.createConnection(path, createQueryParams(queryParams));

            connection.connect();
            responseCode = connection.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode)) {
                descriptor = DistributionXmlParser.parseManifestResponse(connection.getInputStream());
                // set the id so we can identify the folio this manifest belongs to
                descriptor.id = folio.getId();
            }
        }
        catch (IOException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
            throw new ManifestRetrievalFailedException(ManifestRetrievalFailedException.NETWORK_ERROR);
        }
        catch (DistributionParserException dpex) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, dpex);
            throw new ManifestRetrievalFailedException(ManifestRetrievalFailedException.PARSE_ERROR);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Uses the same code mapping as retrieveMetadata: 4xx gives 12, 5xx gives 22, and a
        // response that is neither success nor error returns null.
        if (descriptor == null && HttpUtils.isHttpError(responseCode)) {
            if (responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new ManifestRetrievalFailedException(ManifestRetrievalFailedException.NETWORK_ERROR);
            }
            else {
                throw new ManifestRetrievalFailedException(ManifestRetrievalFailedException.INTERNAL_SERVER_ERROR);
            }
        }
        return descriptor;
    }

    /**
     * Returns true and stores a new ticket on success. Returns false when the server sends an
     * empty ticket or answers 401. Throws EntitlementException (26) for other failures.
     */
    protected boolean renewTicket() throws EntitlementException, DistributionParserException {
    	HttpURLConnection connection = null;
    	List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    	
    	String ticket = getTicket();
    	queryParams.add(new BasicNameValuePair(TICKET_PARAM, ticket));
        
        try {
			connection = _httpUtils.createConnection(this.getDomainPath(true) + "/renewTicket", createQueryParams(queryParams));
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new EntitlementException(26, e.getMessage(), e, true);
		}
        
        try {
			// Get response code
			if (connection != null) {
				try {
					connection.connect();
				} catch (Exception e) {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
					throw new EntitlementException(26, e.getMessage(), e, true);
				}
			}
        	
			// anything other than success or unauthorized is an error
			if (!HttpUtils.isHttpSuccessful(connection.getResponseCode())
					&& connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new EntitlementException(26,
						"HTTP response code is NOT OK:" + connection.getResponseCode(), true);
			}

			// parse ticket from response
			String newTicket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());

			if (Strings.isNullOrEmpty(newTicket)) {
				// ticket is expired
				return false;
			}
			setTicket(newTicket);
			
			return true;
		} catch (IOException e) {
			// an unauthorized response means the ticket is expired
			try {
				// Only a 401 is quiet here; any other status becomes an EntitlementException. If
				// even the status cannot be read, the method falls through and returns false.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new EntitlementException(26,
							"HTTP response code is NOT OK:" + connection.getResponseCode(), true);
				}
			} catch (IOException ioe) {
				// response code unavailable, treated as expired
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
    }
    
    /**
     * Returns a list of NameValuePairs for debug purposes, should be useful for every single call. Includes Session ID, Client
     * ID and OS.
     * 
     * @return a list of debug-related parameters to add to the request.
     */
    private synchronized List<NameValuePair> getDebugParams() {
        // Computed once per service instance. Device, version and OS values are cached and never
        // refreshed.
        if (_debugParams == null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // sessionId
            params.add(new BasicNameValuePair(SESSION_ID_PARAM, _deviceUtils.getDeviceId()));

            // clientVersion
            String clientVersion = "android-";
            String version = _deviceUtils.getClientVersion();
            // An empty client version is sent as "android-dev-build". Version "1.2" becomes
            // "android-1.2".
            version = (version.isEmpty() ? "dev-build" : version);
            clientVersion += version;
            params.add(new BasicNameValuePair(CLIENT_VERSION_PARAM, clientVersion));
            
            // Viewer Version
            params.add(new BasicNameValuePair(VIEWER_VERSION_PARAM, MainApplication.VIEWER_VERSION.toString()));           
            
            // clientID
            String clientID = Build.MANUFACTURER + " " + Build.MODEL;
            // The trim check is needed because the joining space stays even when both manufacturer
            // and model are empty.
            clientID = clientID.trim().isEmpty() ? "Unknown Android Device" : clientID;
            params.add(new BasicNameValuePair(CLIENT_ID_PARAM, clientID));

            // clientOS
            params.add(new BasicNameValuePair(CLIENT_OS_PARAM, Build.VERSION.RELEASE));

            _debugParams = params;
        }
        return _debugParams;
    }
    
    /**
     * This mutates and returns the caller's list rather than a copy. Passing the same list twice
     * would add the debug params twice.
     */
    private List<NameValuePair> createQueryParams(List<NameValuePair> params) {
        List<NameValuePair> mutableList = (params == null) ? new ArrayList<NameValuePair>() : params;

        mutableList.addAll(getDebugParams());
        return mutableList;
    }

    /**
     * A null param yields a list with just the debug params.
     */
    private List<NameValuePair> createQueryParams(NameValuePair param) {
        List<NameValuePair> mutableList = new ArrayList<NameValuePair>();
        if (param != null) {
            mutableList.add(param);
        }

        mutableList.addAll(getDebugParams());
        return mutableList;
    }
    
    /**
     * Validate the folio has a valid id and folioVersion - most calls will use this at a minimum.
     * 
     * @param folio the folio in question.
     * @throws IllegalArgumentException if invalid arguments are passed in (nulls/empty strings).
     */
    private void folioValidationGeneral(Folio folio) {
        if (folio == null) {
            throw new IllegalArgumentException("a non-null Folio is required.");
        }

        // not having a valid id or folioVersion is fail at a deep level
        if (Strings.isNullOrEmpty(folio.getId()) || folio.getCurrentServerVersion() < 1) {
            throw new IllegalArgumentException("both id [" + folio.getId() + "] and currentServerVersion ["
                    + folio.getCurrentServerVersion() + "] are required and must be valid.");
        }
    }

    
    private void partValidationGeneral(FolioPart<?> part) {
        if (part == null) {
            throw new IllegalArgumentException("a non-null FolioPart is required");
        }
        if (Strings.isNullOrEmpty(part.getServerId()) || part.getCurrentServerVersion() < 1) {
            throw new IllegalArgumentException("both serverId [" + part.getServerId() + "] and currentServerVersion ["
                    + part.getCurrentServerVersion() + "] are required and must be valid.");
        }
    }

    /**
     * Validate the folio has a valid id and folioVersion, and that it is either entitled or free.
     * 
     * @param folio the folio in question.
     * @throws IllegalArgumentException if invalid arguments are passed in (nulls/empty strings).
     */
    private void folioValidationEntitlement(Folio folio) {

        folioValidationGeneral(folio);

        // a folio without an entitlement type must be free
        if (Strings.isNullOrEmpty(folio.getEntitlementType()) &&
        		!folio.isFree()) {
        	
        	throw new IllegalArgumentException("an entitled folio is required");
        }
    }
    
    private String getFolioPathPart(Folio folio) {
        // A null subpath is treated as empty. Subpath "/a" with id "X" gives "/a/issues/X"; with
        // no subpath it gives "/issues/X".
        return (folio.getSubpath() != null ? folio.getSubpath() : "") + "/issues/" + folio.getId();
    }

    private String getPartPathPart(FolioPart<?> part) {
        return getFolioPathPart(part.getFolio()) + "/articles/" + part.getServerId();
    }

    private String getDomainPath(boolean isOrigin) {
        // true selects the origin endpoint, which is used for purchase, entitlement, completion
        // and auth calls. false selects the edge endpoint, used for issue lists, previews,
        // metadata, manifests and part downloads.
        return isOrigin ? _settingsService.getString("Endpoints/FulfillmentOrigin") : _settingsService.getString("Endpoints/FulfillmentEdge");
    }
    
    private String getStreamAsString(InputStream is) {
        // an error response may come without a body
        if (is == null) {
            return "";
        }
        Scanner s = new Scanner(is, "UTF-8");
        // The "\\A" delimiter matches only at input start, so the whole stream is read as one
        // token. An empty stream yields "".
        s.useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        s.close();
        return result;
    }

	@Override
	public boolean isAuthenticated() {
		// Authentication here means only that a non-empty ticket exists, in memory or in
		// preferences. Its expiry is not checked.
		return !Strings.isNullOrEmpty(getTicket());
	}

	@Override
	public void logout() {
		// Clearing the ticket also resets the renewal timestamp and overwrites the stored
		// preference.
		setTicket(null);
		_authenticationChangedSignal.dispatch(false);
	}

	@Override
	public boolean authenticate(String username, String password) throws Exception {
		HttpURLConnection connection = null;
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair(EMAIL_PARAM, username));
    	params.add(new BasicNameValuePair(PASSWORD_PARAM, password));
        
        try {
			// Credentials go in the POST body, not in the query string. The query string carries
			// only the debug params.
			connection = _httpUtils.createConnection(this.getDomainPath(true) + "/signInWithCredentials",
					createQueryParams(new ArrayList<NameValuePair>()), params, "POST", 0);
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new EntitlementException(26, e.getMessage(), e, true);
		}
        
        try {
			// Get response code
			if (connection != null) {
				try {
					connection.connect();
				} catch (Exception e) {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
					throw new EntitlementException(26, e.getMessage(), e, true);
				}
			}
        	
			// parse ticket from response
			if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
				String newTicket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());

				// A successful status with an empty ticket means rejected credentials and returns
				// false. A non-success status throws instead.
				if (!Strings.isNullOrEmpty(newTicket)) {
					setTicket(newTicket);
					// Listeners are notified only after the new ticket has been stored.
					_authenticationChangedSignal.dispatch(true);
				} else {
					// Authentication failure
					return false;
				}
			} else {
				throw new EntitlementException(26,
						"HTTP response code is NOT OK:" + connection.getResponseCode(), true);
			}
			
			return true;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}
	
	/**
	 * The in-memory ticket, its timestamp and the preference are updated together under this lock.
	 * apply() writes the preference asynchronously.
	 */
	protected synchronized void setTicket(String ticket) {
		_ticket = ticket;
		ticketTimestamp = System.currentTimeMillis();
		// store ticket to preference
		SharedPreferences preference = _sharedPreferencesFactory.getSharedPreferences(DISTRIBUTION_PREFS, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(DISTRIBUTION_TICKET, _ticket);
		editor.apply();
	}
	
	protected synchronized String getTicket() {
		// Lazily restored from preferences after a restart. ticketTimestamp is not restored, so a
		// restored ticket is treated as stale.
		if (_ticket == null) {
			SharedPreferences preference = _sharedPreferencesFactory.getSharedPreferences(DISTRIBUTION_PREFS, Context.MODE_PRIVATE);
			_ticket = preference.getString(DISTRIBUTION_TICKET, null);
		}
		return _ticket;
	}
	
	private void addTicketParameter(List<NameValuePair> queryParams) {
		if (_settingsService.isAdobeContentViewer() && isAuthenticated()) {
			queryParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
		}
	}
	
	/**
	 * Returns false only when renewal reports an expired ticket or the renewal response cannot be
	 * parsed. An EntitlementException is logged and still returns true. Apps that are not the
	 * content viewer, and users without a ticket, always get true.
	 */
	protected boolean renewTicketIfNecessary() {
		boolean result = true;
		if (_settingsService.isAdobeContentViewer() && isAuthenticated()) {
			// TICKET_RENEW_INTERVAL is 300000 ms. A ticket set 301 s ago is renewed; one set 299 s
			// ago is not.
			if ((System.currentTimeMillis() - ticketTimestamp) > TICKET_RENEW_INTERVAL) {
				try {
					result = renewTicket();
				}catch (EntitlementException ee) {
					DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, %s", ee.getMessage());
				}catch (DistributionParserException dpe) {
					DpsLog.i(DpsLogCategory.DISTRIBUTION, "failed to renew ticket, ticket is expired");
					result = false;
				}
			}
		}
		
		return result;
	}
}
