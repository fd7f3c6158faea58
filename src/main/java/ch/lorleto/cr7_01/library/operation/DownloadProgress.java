package ch.lorleto.cr7_01.library.operation;

/*
 * This is the base class for download progress. It holds uncompressed total bytes, downloaded bytes,
 * and the like. For new download progress data, simply extend this class and call clone to create some
 * data to pass to the listening view. You'll likely want to override the protected override
 * method as well to allow for easier copying of properties from your derived class.
 */
public class DownloadProgress {
  private long _totalBytes = 0;

  private long _bytesDownloaded = 0;

  private long _bytesValidated = 0;

  private long _bytesExtracted = 0;

  public DownloadProgress(long totalBytes) {
    _totalBytes = totalBytes;
  }

  protected void setTotalBytes(long totalBytes) {
    _totalBytes = totalBytes;
  }

  protected void setBytesDownloaded(long bytesDownloaded) {
    _bytesDownloaded = bytesDownloaded;
  }

  protected void setBytesValidated(long bytesValidated) {
    _bytesValidated = bytesValidated;
  }

  protected void setBytesExtracted(long bytesExtracted) {
    _bytesExtracted = bytesExtracted;
  }

  public long getTotalBytes() {
    return _totalBytes;
  }

  public long getBytesDownloaded() {
    return _bytesDownloaded;
  }

  public long getBytesValidated() {
    return _bytesValidated;
  }

  public long getBytesExtracted() {
    return _bytesExtracted;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Each long folds its high 32 bits into the low ones before the int cast. Hashes the same four
    // fields that equals compares.
    result = (prime * result) + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
    result = (prime * result) + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
    result = (prime * result) + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
    result = (prime * result) + (int) (_totalBytes ^ (_totalBytes >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so a subclass instance never equals a base instance with the same counts.
    if (getClass() != obj.getClass()) {
      return false;
    }
    DownloadProgress other = (DownloadProgress) obj;
    if (_bytesDownloaded != other._bytesDownloaded) {
      return false;
    }
    if (_bytesExtracted != other._bytesExtracted) {
      return false;
    }
    if (_bytesValidated != other._bytesValidated) {
      return false;
    }
    if (_totalBytes != other._totalBytes) {
      return false;
    }
    return true;
  }

  /**
   * Returns a new object and leaves this one unchanged. A null argument keeps this instance's
   * value. For example, on total 1000 and downloaded 200, cloneForUpdate(null, 500L, null, null)
   * gives total 1000 and downloaded 500.
   */
  public DownloadProgress cloneForUpdate(Long totalBytes, Long bytesDownloaded,
      Long bytesExtracted, Long bytesValidated) {
    DownloadProgress progress =
        new DownloadProgress(totalBytes != null ? totalBytes.longValue() : _totalBytes);
    override(progress, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
    return progress;
  }

  /**
   * Copies values into progress, taking an argument where it is non-null and this instance's field
   * otherwise. Subclasses call it to fill the base fields. Extracted comes before validated, as in
   * cloneForUpdate.
   */
  protected void override(DownloadProgress progress, Long totalBytes, Long bytesDownloaded,
      Long bytesExtracted, Long bytesValidated) {
    progress._totalBytes = totalBytes != null ? totalBytes.longValue() : _totalBytes;
    progress._bytesDownloaded = bytesDownloaded != null ? bytesDownloaded.longValue() : _bytesDownloaded;
    progress._bytesValidated = bytesValidated != null ? bytesValidated.longValue() : _bytesValidated;
    progress._bytesExtracted = bytesExtracted != null ? bytesExtracted.longValue() : _bytesExtracted;
  }
}
