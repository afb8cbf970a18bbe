package com.meldavik.vms.util.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.OpenOption;
import java.nio.file.Path;

/**
 * Positional read and write access to one file, local or on a network share, in the manner of
 * {@link java.nio.channels.FileChannel}. Nothing is opened until {@link #open}.
 *
 * @see FileAccessFactory
 */
public interface NioFileAccess extends Closeable {

    /**
     * Opens the file with the given {@link java.nio.file.StandardOpenOption}s.
     */
    void open(OpenOption... options) throws IOException;

    boolean isOpen();

    /**
     * Reads into dst from the given file position; returns the number of bytes read, or -1 at the
     * end of the file.
     */
    int read(ByteBuffer dst, long position) throws IOException;

    /**
     * Writes the remaining bytes of src at the given file position; returns the number written.
     */
    int write(ByteBuffer src, long position) throws IOException;

    /**
     * The path this access was created for.
     */
    Path getPath();
}
