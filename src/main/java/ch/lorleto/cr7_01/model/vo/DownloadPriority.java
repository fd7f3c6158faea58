/*
 * Download priority levels, each carrying the lowercase text used both by toString and by parsing.
 */
package ch.lorleto.cr7_01.model.vo;

public enum DownloadPriority {
	LOW("low"), MEDIUM("medium"), HIGH("high");

	/**
	 * Matches case-insensitively against each constant's text, so "High" gives HIGH; null or
	 * unmatched text gives null.
	 */
	public static DownloadPriority fromString(String priority) {
		if (priority != null) {
			for (DownloadPriority downloadPriority : DownloadPriority.values()) {
				if (priority.equalsIgnoreCase(downloadPriority.toString())) { return downloadPriority; }
			}
		}

		return null;
	}

	private final String _priority;

	private DownloadPriority(String priority) {
		_priority = priority;
	}

	@Override
	public String toString() {
		return _priority;
	}
};
