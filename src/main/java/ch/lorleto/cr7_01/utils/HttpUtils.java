/*
 * Builds HttpURLConnection objects for GET and POST style requests and classifies HTTP status
 * codes. The list-based createConnection overloads all end in the String-body overload. It
 * URL-encodes the query, gets the connection from the injected factory and sets timeouts, method
 * and a Range header. It then writes any url-encoded body. _httpFactory must be injected before
 * any createConnection call.
 */
package ch.lorleto.cr7_01.utils;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.net.HttpUrlConnectionFactory;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils {
    public static final String CONTENT_TYPE_URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    /**
     * Milliseconds, as setConnectTimeout expects, so 10 s to connect and 60 s to read.
     */
    protected static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    protected static final int DEFAULT_READ_TIMEOUT = 60000;
    public static final String GET_METHOD = "GET";
    public static final String POST_METHOD = "POST";
    public static final String QUERY_DELIMITER = "?";

    @Inject
    HttpUrlConnectionFactory _httpFactory;
       
    @Inject
	public HttpUtils() {
		super();
	}

    public static boolean isHttpSuccessful (int responseCode) {
        // True for the 2xx range, for example 204 is true and 304 is false.
        return responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }
    
    public static boolean isHttpError(int responseCode) {
        // Covers 4xx and 5xx; 600 and above is not counted as an error.
        return responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && responseCode < 600;
    }
    
    public static boolean canSupportRange (int responseCode) {
        // Only 206 Partial Content shows that the server honoured the Range header sent by
        // createConnection.
        return responseCode == HttpURLConnection.HTTP_PARTIAL;
    }

    /* 
     * Create a HTTP connection using the GET method
     * @param serverUrl The URL to the target server
     * @param params Contains the query parameters and/or the HTTP Body parameters
     */
    public HttpURLConnection createConnection(String serverUrl, List<NameValuePair> params) {
        // With method GET and a non-empty list, these parameters end up in the URL, not in a body.
        return createConnection(serverUrl, null, params, GET_METHOD);
    }
    
    public HttpURLConnection createConnection(String serverUrl, List<NameValuePair> queryParams, List<NameValuePair> bodyParams, String method) {
       // A start byte of 0 produces "Range: bytes=0-", which asks for the whole resource.
       return createConnection(serverUrl, queryParams, bodyParams, method, 0);
    }
    
    public HttpURLConnection createConnection(String serverUrl, List<NameValuePair> queryParams, List<NameValuePair> bodyParams, String method, long byteToStart) {
        HttpURLConnection htmlConnection = null;
        
        // POST requests (or requests without body parameters) send the encoded body separately from the query
        if (method.equals(POST_METHOD) || bodyParams == null || bodyParams.isEmpty()) {
            // encodeUrlParameters returns a String, so this call resolves to the String-body
            // overload rather than back to this method.
            htmlConnection = createConnection(serverUrl, queryParams, encodeUrlParameters(bodyParams), method, byteToStart);

        } else {
            // Other methods carry the body parameters in the URL, together with the query parameters
            List<NameValuePair> combinedParameters = new ArrayList<NameValuePair>();
            combinedParameters.addAll(bodyParams);
            
            if (queryParams != null) {
                combinedParameters.addAll(queryParams);
            }
            
            // Example: method PUT, body [a=b] and query [q=1] give the URL "...?a=b&q=1" with no
            // body, since the empty body string is skipped later.
            htmlConnection = createConnection(serverUrl, combinedParameters, "", method, byteToStart);
        }
        
        return htmlConnection;
    }

    public HttpURLConnection createConnection(String serverUrl, List<NameValuePair> queryParams, String bodyParam, String method, long byteToStart) {
        String urlParameters = null;
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", serverUrl);
        
        // A null list encodes to "", so no "?" is appended and the URL is used as given.
        urlParameters = encodeUrlParameters(queryParams);
        //append query (if any)
        String endpoint = serverUrl + (urlParameters != null && !urlParameters.isEmpty() ? QUERY_DELIMITER + urlParameters : "");
        
        HttpURLConnection connection = _httpFactory.createConnection(endpoint);
        
        if(connection != null) {
            OutputStream outputStream = null;
            try {
                connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
                connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
                connection.setRequestMethod(method);
                // Always sent; a non-zero byteToStart resumes a download from that offset, e.g.
                // 500 gives "bytes=500-".
                connection.addRequestProperty("Range", "bytes=" + byteToStart + "-");
                
                // Only a non-empty body turns on output, so GET requests never open an output
                // stream.
                if(!Strings.isNullOrEmpty(bodyParam)) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty(HEADER_CONTENT_TYPE, CONTENT_TYPE_URL_ENCODED);
                    // The length is the byte count of the same encoding that is written below, not
                    // the character count.
                    connection.setRequestProperty(HEADER_CONTENT_LENGTH, "" + Integer.toString(bodyParam.getBytes().length));
    
                    outputStream = connection.getOutputStream();
                    outputStream.write(bodyParam.getBytes());
                    outputStream.flush();
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                // the stream is only closed when writing failed
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException closeException) {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    }
                }
                // On a failed write the connection is dropped and the caller receives null instead
                // of a half-prepared request.
                connection.disconnect();
                connection = null;
            }
        }
        
        // Null when the factory gave no connection or when an IOException occurred while
        // preparing the request.
        return connection;
    }
    
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        // Joins pairs as name=value with "&" and percent-encodes them in UTF-8; for example [a=1,
        // b=x y] becomes "a=1&b=x+y".
        return parameters != null ? URLEncodedUtils.format(parameters, "utf-8")
                : "";
    }

}
