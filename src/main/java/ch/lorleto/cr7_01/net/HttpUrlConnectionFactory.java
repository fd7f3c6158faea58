/*
 * Opens HttpURLConnection objects for URL strings and logs failures to the network category
 * instead of throwing.
 */
package ch.lorleto.cr7_01.net;

import ch.lorleto.cr7_01.debug.log.DpsLog;
import ch.lorleto.cr7_01.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory {
	@Inject
	public HttpUrlConnectionFactory() {
		// Do not create any instances directly, use Dagger injection
	}

	/**
	 * Returns null when the URL is malformed or opening fails, so callers must check the result.
	 * openConnection only creates the connection object and does not contact the server.
	 */
	public HttpURLConnection createConnection(String url) {
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
		} catch (MalformedURLException e) {
			DpsLog.e(DpsLogCategory.NETWORK, e);
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.NETWORK, e);
		}

		return connection;
	}

}
