package com.meldavik.vms.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to another stream until a limit is reached; a write that would go past the
 * limit throws {@link LimitExceededException} and writes nothing of itself, so no more than limit
 * bytes ever reach the stream beneath.
 */
public class LimitedOutputStream extends FilterOutputStream {

    private final long limit;
    private long written;

    public LimitedOutputStream(OutputStream out, long limit) {
        super(out);
        this.limit = limit;
    }

    @Override
    public void write(int b) throws IOException {
        checkLimit(1);
        out.write(b);
        written++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        checkLimit(len);
        out.write(b, off, len);
        written += len;
    }

    private void checkLimit(int len) throws LimitExceededException {
        if (written + len > limit) {
            throw new LimitExceededException(limit);
        }
    }

    /**
     * Thrown when more bytes are written than the limit allows.
     */
    public static class LimitExceededException extends IOException {

        private static final long serialVersionUID = 1L;

        public LimitExceededException(long limit) {
            super("Output limit of " + limit + " bytes exceeded");
        }
    }
}
