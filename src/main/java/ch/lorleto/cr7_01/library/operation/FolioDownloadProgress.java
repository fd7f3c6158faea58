/*
 * Snapshot of folio download progress that adds a state, starting at QUOTA_PENDING, and a
 * requested byte total to the base byte counters. cloneForUpdate builds a new snapshot in which
 * each field is copied from this one unless a non-null replacement is passed. Equality and hashing
 * cover both the base counters and these two fields.
 */
package ch.lorleto.cr7_01.library.operation;

/*
 * Tracks the progress of a folio download, including its state and total requested bytes.
 */
public class FolioDownloadProgress extends DownloadProgress {
  public enum State {
    QUOTA_PENDING, QUOTA, ENTITLEMENT, METADATA, DOWNLOADING, NONCE, COMPLETED
  }

  private State _state = State.QUOTA_PENDING;

  private long _totalRequestedBytes = 0;

  public FolioDownloadProgress(long totalBytes) {
    super(totalBytes);
  }

  public State getState() {
    return _state;
  }

  public long getTotalRequestedBytes() {
    return _totalRequestedBytes;
  }

  /**
   * Both setters return the value just stored.
   */
  protected State setState(State state) {
    _state = state;
    return _state;
  }

  protected long setTotalRequestedBytes(long totalRequestedBytes) {
    _totalRequestedBytes = totalRequestedBytes;
    return _totalRequestedBytes;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Folds the base hash in first, so progress objects that are equal by the base counters but
    // differ in state hash differently.
    int result = super.hashCode();
    result = (prime * result) + ((_state == null) ? 0 : _state.hashCode());
    result = (prime * result) + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    boolean retVal = true;
    if (this == obj) {
      retVal = true;
    } else if (!super.equals(obj)) {
      retVal = false;
    } else if (getClass() != obj.getClass()) {
      retVal = false;
    } else {
      FolioDownloadProgress other = (FolioDownloadProgress) obj;
      if (_state != other._state) {
        retVal = false;
      } else if (_totalRequestedBytes != other._totalRequestedBytes) {
        retVal = false;
      }
    }

    return retVal;
  }

  /**
   * For a progress with 1000 total bytes, cloneForUpdate(null, null, 500L, null, null,
   * DOWNLOADING) gives total 1000 and 500 downloaded, copies the other counters, and sets the
   * state to DOWNLOADING.
   */
  public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes,
      Long bytesDownloaded, Long bytesExtracted, Long bytesValidated, State state) {
    FolioDownloadProgress progress =
        new FolioDownloadProgress(totalBytes != null ? totalBytes.longValue() : getTotalBytes());
    super.override(progress, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
    override(progress, totalRequestedBytes, state);

    return progress;
  }

  /**
   * This three-argument overload is a separate method from the base override, so both must be
   * called to copy every field.
   */
  protected void override(FolioDownloadProgress progress, Long totalRequestedBytes, State state) {
    progress._totalRequestedBytes =
        totalRequestedBytes != null ? totalRequestedBytes.longValue() : _totalRequestedBytes;
    progress._state = state == null ? _state : state;
  }
}
