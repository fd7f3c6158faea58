/*
 * A singleton that opens output streams on files through one injectable method.
 */
package ch.lorleto.cr7_01.utils.factories;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens file streams for the persistent cache writers.
 */
@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    /**
     * Append true writes at the end of the file; false truncates it first.
     */
    public FileOutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
        return new FileOutputStream(file, append);
    }
}
