/*
 * Viewer build kind; toString yields "Development" or "Distribution".
 */
package ch.lorleto.cr7_01.analytics;

public enum ViewerType {

	DEVELOPMENT ("Development"),
	DISTRIBUTION ("Distribution");
	
	String _type;

	ViewerType(String type){
		this._type = type;
	}

	public String toString() {
		return this._type;
	}
	
}
