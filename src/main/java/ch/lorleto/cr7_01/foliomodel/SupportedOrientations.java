package ch.lorleto.cr7_01.foliomodel;

public enum SupportedOrientations {
	NONE,
	PORTRAIT_ONLY,
	LANDSCAPE_ONLY,
	BOTH;

	/**
	 * The orientations both support. A null first argument (no value yet) gives the second.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations first, SupportedOrientations second) {
		if (first == null || first == second || first == BOTH) {
			return second;
		}
		return second == BOTH ? first : NONE;
	}
}
