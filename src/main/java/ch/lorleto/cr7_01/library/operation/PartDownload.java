/*
 * Runs one part through three passes over its temp file: download appends from the file's current
 * length, validate hashes the whole file with MD5 against the part's installation descriptor, and
 * extract unpacks it, writing each entry to a temporary file renamed into place. Progress is a
 * cloned snapshot replaced after each buffer, with every count set to the total once extraction
 * ends. The part is marked installed and the temp file deleted only after all three passes
 * succeed; cleanUp removes the temp file on a cancel.
 */
package ch.lorleto.cr7_01.library.operation;

import ch.lorleto.cr7_01.distribution.DistributionService;
import ch.lorleto.cr7_01.library.operation.exceptions.DistributionException;
import ch.lorleto.cr7_01.library.operation.exceptions.PartDownloadException;
import ch.lorleto.cr7_01.model.Content;
import ch.lorleto.cr7_01.model.FolioPart;
import ch.lorleto.cr7_01.utils.HttpUtils;
import ch.lorleto.cr7_01.utils.operation.Operation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads one folio part: its archive goes into the part's temp file (a partial file is resumed
 * with Range), is checked against the manifest's MD5 and is unpacked. Entries under the archive's
 * top folder go into the part's root, top-level entries (the folio's Folio.xml) into the folio's
 * root. A failure keeps the temp file so the next attempt resumes; a cancel deletes it.
 */
public class PartDownload extends Operation<PartDownload.Progress> {

  /**
   * Byte counts of one part, in archive bytes: downloaded, then validated, then extracted.
   */
  public static class Progress {
    /**
     * Archive size taken from the part's download size; doWork treats zero or less as unknown.
     */
    protected long _totalBytes;
    protected long _bytesDownloaded = 0;
    protected long _bytesValidated = 0;
    protected long _bytesExtracted = 0;
    /**
     * The part these counts belong to.
     */
    private final Content<?> _content;

    public Progress(long totalBytes, Content<?> content) {
      _totalBytes = totalBytes;
      _content = content;
    }

    public Progress(FolioPart<?> part) {
      this(part.getDownloadSize(), part);
    }

    public Content<?> getContent() {
      return _content;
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
    public Progress clone() {
      Progress result = new Progress(_totalBytes, _content);
      result._bytesDownloaded = _bytesDownloaded;
      result._bytesValidated = _bytesValidated;
      result._bytesExtracted = _bytesExtracted;
      return result;
    }
  }

  /**
   * Buffer size used by all three passes.
   */
  private static final int BUFFER_SIZE = 8192;

  @Inject
  DistributionService _distributionService;

  /**
   * Part being installed, and the owner of this operation.
   */
  private final FolioPart<?> _part;

  PartDownload(FolioPart<?> part) {
    super(true);
    _part = part;
    _isCancelable = true;
    _isPausable = true;
    _isDeterminate = true;
  }

  @Override
  public void postConstruct() {
    super.postConstruct();
    setOwner(_part);
  }

  public FolioPart<?> getPart() {
    return _part;
  }

  @Override
  protected void doWork() throws Throwable {
    // The temp file's length counts as already downloaded, so a resumed part starts with its
    // earlier bytes.
    File tempFile = _part.getTempFile(_key);
    Progress progress = new Progress(_part);
    progress._bytesDownloaded = tempFile.length();
    updateProgress(progress);

    // Downloads when the size is unknown or the file is short; e.g. 10000 of 10000 bytes already
    // present goes straight to validation.
    if (progress._totalBytes <= 0 || progress._bytesDownloaded < progress._totalBytes) {
      download(tempFile);
    }
    checkForInterruption();
    validate(tempFile);
    extract(tempFile);

    // Marked installed at the server's current version only after validation and extraction
    // succeed.
    _part.setInstalledVersion(_key, _part.getCurrentServerVersion());
    _part.setInstalled(_key, true);
    _part.persist();
    tempFile.delete();
  }

  @Override
  protected void cleanUp() {
    // Only a cancel deletes the temp file; after a failure it stays for the next attempt.
    if (isCancelled()) {
      _part.getTempFile(_key).delete();
    }
  }

  private void download(File tempFile) throws Throwable {
    // Requests the bytes from the current file length on.
    long offset = tempFile.length();
    HttpURLConnection connection = _distributionService.getConnectionForPartDownload(_part, offset);
    if (connection == null) {
      throw new PartDownloadException(PartDownloadException.NETWORK_EXCEPTION, "No connection for " + _part);
    }

    InputStream in = null;
    OutputStream out = null;
    try {
      int responseCode = connection.getResponseCode();
      // Both an error status and a text content type fail the part, so such a response is never
      // written into the archive.
      if (!HttpUtils.isHttpSuccessful(responseCode)) {
        throw new DistributionException(DistributionException.BAD_RESPONSE, "Part download refused. ", null,
            connection.getURL(), responseCode);
      }
      String contentType = connection.getContentType();
      if (contentType != null && contentType.startsWith("text/")) {
        throw new DistributionException(DistributionException.UNEXPECTED_CONTENT_TYPE,
            "Part download got " + contentType + ". ", null, connection.getURL(), responseCode);
      }
      // Without 206 the server sends the whole archive, so the temp file starts over.
      if (!HttpUtils.canSupportRange(responseCode)) {
        // E.g. 4000 bytes on disk and a 200 answer: offset becomes 0 and the file is overwritten
        // instead of appended to.
        offset = 0;
      }
      in = connection.getInputStream();
      try {
        tempFile.getParentFile().mkdirs();
        // Appends only when continuing from a non-zero offset.
        out = new FileOutputStream(tempFile, offset > 0);
      } catch (IOException e) {
        throw new PartDownloadException(PartDownloadException.SD_FILESYSTEM_ERROR, "Cannot write " + tempFile, e);
      }

      byte[] buffer = new byte[BUFFER_SIZE];
      int read;
      while ((read = in.read(buffer)) != -1) {
        try {
          out.write(buffer, 0, read);
        } catch (IOException e) {
          throw new PartDownloadException(PartDownloadException.SD_FILESYSTEM_ERROR, "Cannot write " + tempFile, e);
        }
        // offset tracks the file length, so the reported download count includes bytes from
        // earlier attempts.
        offset += read;
        Progress progress = getProgress().clone();
        progress._bytesDownloaded = offset;
        updateProgress(progress);
        // Checked after each buffer, so a pause or cancel stops the transfer with the bytes
        // written so far kept on disk.
        checkForInterruption();
      }
    } catch (IOException e) {
      throw new PartDownloadException(PartDownloadException.NETWORK_EXCEPTION, "Download of " + _part + " failed", e);
    } finally {
      closeQuietly(in);
      closeQuietly(out);
      connection.disconnect();
    }
  }

  /**
   * Hashes the whole file, bytes from earlier attempts included, adding each buffer to the
   * validated count.
   */
  private void validate(File tempFile) throws Throwable {
    MessageDigest digest = MessageDigest.getInstance("MD5");
    InputStream in = null;
    try {
      in = new FileInputStream(tempFile);
      byte[] buffer = new byte[BUFFER_SIZE];
      int read;
      while ((read = in.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
        Progress progress = getProgress().clone();
        progress._bytesValidated += read;
        updateProgress(progress);
      }
    } catch (IOException e) {
      throw new PartDownloadException(PartDownloadException.SD_FILESYSTEM_ERROR, "Cannot read " + tempFile, e);
    } finally {
      closeQuietly(in);
    }

    String expected = _part.createArticleInstallationDescriptor(false).md5;
    // Formats the 16-byte digest as 32 hex digits with leading zeros kept, then compares ignoring
    // case.
    String actual = String.format("%032x", new BigInteger(1, digest.digest()));
    // With no expected MD5 the check is skipped.
    if (expected != null && !expected.equalsIgnoreCase(actual)) {
      // A corrupt archive cannot be resumed, the next attempt starts from scratch.
      tempFile.delete();
      throw new PartDownloadException(PartDownloadException.INVALID_MD5,
          "MD5 of " + _part + " is " + actual + ", expected " + expected);
    }
  }

  private void extract(File tempFile) throws Throwable {
    File partRoot = _part.getRoot();
    File folioRoot = _part.getFolio().getRoot();
    ZipInputStream zip = null;
    try {
      zip = new ZipInputStream(new FileInputStream(tempFile));
      byte[] buffer = new byte[BUFFER_SIZE];
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        String name = entry.getName();
        // Any entry name containing ".." is refused before a path is built from it.
        if (name.contains("..")) {
          throw new PartDownloadException(PartDownloadException.EXTRACTION_EXCEPTION, "Bad archive entry " + name);
        }
        int slash = name.indexOf('/');
        // E.g. "sect1/page/a.jpg" goes to the part's root as page/a.jpg, while "Folio.xml" goes to
        // the folio's root.
        File target = slash < 0 ? new File(folioRoot, name) : new File(partRoot, name.substring(slash + 1));
        if (entry.isDirectory()) {
          target.mkdirs();
          continue;
        }
        target.getParentFile().mkdirs();
        // Written beside the target and renamed, so parts unpacking the same top-level file at
        // once never leave it half written.
        File partial = File.createTempFile(target.getName(), null, target.getParentFile());
        OutputStream out = new FileOutputStream(partial);
        try {
          int read;
          while ((read = zip.read(buffer)) != -1) {
            out.write(buffer, 0, read);
          }
        } finally {
          out.close();
        }
        // A failed rename becomes an extraction error through the IOException handler below.
        if (!partial.renameTo(target)) {
          throw new IOException("Cannot move " + partial + " to " + target);
        }
      }
    } catch (IOException e) {
      throw new PartDownloadException(PartDownloadException.EXTRACTION_EXCEPTION, "Extraction of " + _part + " failed", e);
    } finally {
      closeQuietly(zip);
    }

    // Extraction counts no bytes per entry; all three counts jump to the total once every entry is
    // written.
    Progress progress = getProgress().clone();
    progress._bytesDownloaded = progress._totalBytes;
    progress._bytesValidated = progress._totalBytes;
    progress._bytesExtracted = progress._totalBytes;
    updateProgress(progress);
  }

  /**
   * Close errors are swallowed so they cannot replace an exception already on its way out of a
   * finally block.
   */
  private static void closeQuietly(java.io.Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // nothing left to do with it
      }
    }
  }
}
