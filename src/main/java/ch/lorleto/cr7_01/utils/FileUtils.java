/*
 * Provides file-system helpers that are injected as a singleton and keep no state of their own.
 * They cover recursive deletion with an optional filter, temp-file and path construction, StatFs
 * creation, existence checks, a Unicode-normalizing path lookup and recursive size totals. Each
 * method works only on its own arguments. recursiveDelete and getDirectorySize walk a directory
 * tree depth-first.
 */
package ch.lorleto.cr7_01.utils;

import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileUtils {
   
    /**
     * Tried in this order by normalizeUnicodeInFilePath, so the decomposed form wins when both
     * variants exist on disk.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = { Normalizer.Form.NFD, Normalizer.Form.NFC };

    @Inject
	public FileUtils() {
		super();
	}

    /**
     * Deletes a file or directory and its contents.
     * @param file The root of the file hierarchy to delete or the file to delete
     * @param filter - Optional. Either null or a file filter that will decide whether a file is deleted.
     * Defaults to null (delete all files).
     * @return Flag indicating the success of the operation
     */
    public boolean recursiveDelete(File file, FileFilter filter) {
        if (file == null) {
            throw new NullPointerException();
        }
        
        // Stays true for a child that the filter rejects, so the parent's delete is still
        // attempted, and File.delete then fails on the non-empty directory.
        boolean success = true;
        
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            
            // listFiles returns null on an I/O error; the children are then skipped and only the
            // directory itself is tried.
            if (files != null) {
                for (File child : files) {
                    // The recursive call comes before the && so every child is attempted even
                    // after an earlier failure.
                    success = recursiveDelete(child, filter) && success;
                }
            }
        }
        
        // A directory is only deleted once all of its children were removed, because the walk is
        // children first.
        if (success && (filter == null || filter.accept(file))) {
            success = file.delete();
        }
        
        return success;
    }
    
    public File createTempFile(String prefix, String suffix, File directory) throws IOException {
        return File.createTempFile(prefix, suffix, directory);
    }
    
    public File createFile(String path) {
        return new File(path);
    }
    
    public File appendPathToFile(File directory, String path) {
        // For example, directory "/data" and path "a/b" give "/data/a/b"; a relative directory is
        // first resolved to its absolute path.
        return createFile(directory.getAbsolutePath() + File.separatorChar + path);
    }
    
    public StatFs createStatFs(String path) {
        return new StatFs(path);
    }
    
    public boolean pathExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }
    
    public String normalizeUnicodeInFilePath(String filePath) {
        // Paths that already exist come back unchanged. Otherwise the first normalized variant
        // found on disk is returned, and the input is returned when neither variant exists.
        if (!pathExists(filePath)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                if (!Normalizer.isNormalized(filePath, form)) {
                    String normalizedPath = Normalizer.normalize(filePath, form);

                    if (pathExists(normalizedPath)) {
                        filePath = normalizedPath;
                        break;
                    }
                }
            }
        }
        
        return filePath;
    }
    
    public long getDirectorySize(File targetFragmentDir) {

		long size = 0;
		// A missing directory, or a plain file whose listFiles is null, contributes 0.
		if (targetFragmentDir.exists()) {
			File[] contents = targetFragmentDir.listFiles();
			for (int i = 0; contents != null && i < contents.length; i++) {
				if (contents[i].isDirectory()) {
					size += getDirectorySize(contents[i]);
				} else {
					size += contents[i].length();
				}
			}

		}
		return size;
	}
}
