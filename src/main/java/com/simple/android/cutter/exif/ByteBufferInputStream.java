/*
 * Exposes a ByteBuffer as an InputStream by consuming bytes from the buffer's current position.
 * Reading through the stream therefore advances the caller's buffer too.
 */
package com.simple.android.cutter.exif;

import java.io.InputStream;
import java.nio.ByteBuffer;

class ByteBufferInputStream extends InputStream {

    private ByteBuffer mBuf;

    public ByteBufferInputStream(final ByteBuffer buf) {
        mBuf = buf;
    }

    @Override
    public int read() {
        if (!mBuf.hasRemaining()) {
            return -1;
        }
        // The mask returns 0–255, so a stored byte of -1 is not taken for end of stream.
        return mBuf.get() & 0xFF;
    }

    @Override
    public int read(final byte[] bytes, int off, int len) {
        int count;
        if (!mBuf.hasRemaining()) {
            count = -1;
        } else {
            // Copies at most the remaining bytes. A len of 0 with data left returns 0, not -1.
            count = Math.min(len, mBuf.remaining());
            mBuf.get(bytes, off, count);
        }
        return count;
    }
}
