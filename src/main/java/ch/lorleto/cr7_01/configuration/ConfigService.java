package ch.lorleto.cr7_01.configuration;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;
import ch.lorleto.cr7_01.utils.HttpUtils;
import ch.lorleto.cr7_01.utils.PullParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Asks the configuration service which endpoint serves each viewer role of the account:
 * GET {origin}/viewerRoleEndpoints?accountId=..&integratorId=.., answered with
 * <endpoints><endpoint role=".." url=".."/>..</endpoints>.
 */
@Singleton
public class ConfigService {

	public static class ViewerRoleResponse {
		/** Role name to endpoint URL. */
		public Map<String, String> endpoints = new HashMap<String, String>();
	}

	private final HttpUtils _httpUtils;
	private volatile boolean _hasRetrievedEndpoints = false;

	@Inject
	public ConfigService(HttpUtils httpUtils) {
		_httpUtils = httpUtils;
	}

	/** True once one request has been answered and read. */
	public boolean hasRetrievedEndpoints() {
		return _hasRetrievedEndpoints;
	}

	/**
	 * One request to the service for all roles; null when it cannot be reached or answers with an error.
	 */
	public ViewerRoleResponse getViewerRoleEndpoints(String configOrigin, String accountId, String integratorId, String role) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("accountId", accountId));
		params.add(new BasicNameValuePair("integratorId", integratorId));

		HttpURLConnection connection = _httpUtils.createConnection(configOrigin + "/viewerRoleEndpoints", params);
		if (connection == null) {
			return null;
		}
		try {
			if (!HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
				DpsLog.w(DpsLogCategory.CONFIG, "Configuration service answered %d", connection.getResponseCode());
				return null;
			}
			ViewerRoleResponse response = new ViewerRoleResponse();
			XmlPullParser parser = PullParserFactory.getInstance().buildParser();
			parser.setInput(connection.getInputStream(), null);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "endpoint".equals(parser.getName())) {
					response.endpoints.put(parser.getAttributeValue(null, "role"), parser.getAttributeValue(null, "url"));
				}
			}
			_hasRetrievedEndpoints = true;
			return response;
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Could not read the viewer role endpoints");
			return null;
		} finally {
			connection.disconnect();
		}
	}
}
