package com.meldavik.vms.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;

/**
 * {@link NioFileAccess} to a file the local file system can reach, through a {@link FileChannel}.
 */
public class FileAccessChannel implements NioFileAccess {

    private final Path path;
    private FileChannel channel;

    public FileAccessChannel(Path path) {
        this.path = path;
    }

    @Override
    public void open(OpenOption... options) throws IOException {
        channel = FileChannel.open(path, options);
    }

    @Override
    public boolean isOpen() {
        return channel != null && channel.isOpen();
    }

    @Override
    public int read(ByteBuffer dst, long position) throws IOException {
        return channel.read(dst, position);
    }

    /**
     * Loops until the whole buffer is written, since one channel write may write only part of it.
     */
    @Override
    public int write(ByteBuffer src, long position) throws IOException {
        int written = 0;
        while (src.hasRemaining()) {
            written += channel.write(src, position + written);
        }
        return written;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
