/*
 * Contract for handing a folio download over to be monitored.
 */
package ch.lorleto.cr7_01.library.operation;

public interface DownloadManager {
  void monitor(BaseFolioDownload<?> folioDownload);
}
