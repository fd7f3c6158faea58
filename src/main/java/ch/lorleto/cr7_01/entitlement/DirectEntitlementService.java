package ch.lorleto.cr7_01.entitlement;

import ch.lorleto.cr7_01.configuration.SettingsService;
import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.signal.SignalFactory;
import ch.lorleto.cr7_01.utils.DeviceUtils;
import ch.lorleto.cr7_01.utils.HttpUtils;

import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * This service provides direct entitlement functionality with the service provider.
 * It's intended to be used by the framework lib and typically is called via dagger injection:
 * <code><br/> 
 * <br/>
 * &#064;Inject<br/> 
 * DirectEntitlementService _directEntitlementService<br/> 
 * <br/>
 * _directEntitlementService.getToken(username, encryptedPassword)<br/> 
 * </code>
 * </p>
 *
 */
@Singleton
public class DirectEntitlementService {

   /** The app id param */
   protected static final String APP_ID_PARAM = "appId";

   /** The app version param */
   protected static final String APP_VERSION_PARAM = "appVersion";

   /** The uuid param. */
   protected static final String UUID_PARAM = "uuid";

   private HttpUtils _httpUtils;
   private SettingsService _settingsService;
   private DeviceUtils _deviceUtils;
   private DirectEntitlementParser _xmlParser;

   /**
    * Instantiates a DirectEntitlementService. This constructor is called by the provider and should not be called
    * directly by the developer.
    */
   @Inject
   public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils,
         SettingsService settingsService, DeviceUtils deviceUtils, DirectEntitlementParser xmlParser) {
      _httpUtils = httpUtils;
      _settingsService = settingsService;
      _deviceUtils = deviceUtils;
      _xmlParser = xmlParser;
   }

   /**
    * Posts login/password information to the direct entitlement server and returns a token indicating the result.
    * If the token is null or an error code has been set, the request was unsuccessful.
    * 
    * Catching/handling of exceptions is left to the calling method.
    * 
    * @param usernameMail
    *           The user's username.
    * @param encryptedPassword
    *           The user's encrypted password.
    * @return A non-null DirectEntitlementResponse indicating the result of the token request.
    * @throws Exception
    */
   public DirectEntitlementResponse getToken(String usernameMail, String encryptedPassword) throws Exception {

      // This default is returned on every early exit, with httpResponseCode -1 and both token and
      // errorCode null.
      DirectEntitlementResponse response = new DirectEntitlementResponse();

      // Empty credentials return without any network call.
      if (Strings.isNullOrEmpty(usernameMail) || Strings.isNullOrEmpty(encryptedPassword)) {
         DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
         return response;
      }
      List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
      String payload = _xmlParser.createCredentialsPayload(usernameMail, encryptedPassword);
      // Credentials travel only in the POST body. The query string carries the app id, version and
      // device id.
      queryParams.add(new BasicNameValuePair(APP_ID_PARAM, _deviceUtils.getApplicationId()));
      queryParams.add(new BasicNameValuePair(APP_VERSION_PARAM, _deviceUtils.getMarketingVersion()));
      queryParams.add(new BasicNameValuePair(UUID_PARAM, _deviceUtils.getDeviceId()));

      HttpURLConnection connection = null;
      try {
         // The setting is read on each call rather than once in the constructor.
         String directEntEndpoint = _settingsService.getString("Endpoints/DirectEntitlement");

         // an empty endpoint setting means no direct entitlement is attempted
         if (Strings.isNullOrEmpty(directEntEndpoint)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT,
                  "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
         } else {
            // The path is appended directly, so an endpoint ending in a slash yields a double
            // slash.
            connection = _httpUtils.createConnection(directEntEndpoint + "/SignInWithCredentials", queryParams, payload,
                  "POST", 0l);

            if (connection != null) {
               // IOExceptions from connecting or reading the status propagate to the caller once
               // the finally block has disconnected.
               connection.connect();
               int httpResponseCode = connection.getResponseCode();

               // On success, httpResponseCode comes from the result tag in the body, not from the
               // HTTP status. It stays -1 if the body has no result tag.
               if (HttpUtils.isHttpSuccessful(httpResponseCode)) {
                  response = _xmlParser.parseSignInResponse(connection.getInputStream());
               } else {
                  // Only the status is recorded, and the body is not read.
                  response.httpResponseCode = httpResponseCode;
                  DpsLog.e(DpsLogCategory.ENTITLEMENT,
                        "Unsuccessful response code [%d] received from direct entitlement server.", httpResponseCode);
               }
            } else {
               DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", directEntEndpoint);
            }

         }
      } finally {
         // Runs on every path, including when parsing throws.
         if (connection != null) {
            connection.disconnect();
         }
      } // finally

      // ensure return value never null.
      if (response == null) {
         response = new DirectEntitlementResponse();
      }

      return response;
   }

}
