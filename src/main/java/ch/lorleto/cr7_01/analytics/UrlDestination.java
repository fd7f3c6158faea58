/*
 * Where a clicked URL is opened; toString yields a label such as "InAppViewer".
 */
package ch.lorleto.cr7_01.analytics;

public enum UrlDestination {
	
	IN_APP_VIEWER ("InAppViewer"),
	IN_DEVICE_BROWSER ("InDeviceBrowser"),
	IN_WEB_VIEWER ("InWebViewer");

	private String _destination;
	UrlDestination(String destination){
		this._destination = destination;
	}

	@Override
	public String toString() {
		return this._destination;
	}
}
