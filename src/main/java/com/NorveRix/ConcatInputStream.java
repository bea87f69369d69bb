/*
 * Blocking input stream that hands out the bytes of queued streams in order, closing each one as
 * it runs dry, and waits for more streams until lastInputStreamAdded marks the list complete.
 */
package com.NorveRix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;

/**
 * Reads the added streams one after another. It ends once lastInputStreamAdded() has said that the
 * list is complete and the last stream is read.
 */
class ConcatInputStream extends InputStream {
    private final ArrayList<InputStream> streams = new ArrayList<>();
    private boolean complete = false;

    synchronized void addInputStream(InputStream is) {
        streams.add(is);
        notifyAll();
    }

    synchronized void lastInputStreamAdded() {
        complete = true;
        notifyAll();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // The byte is masked to 0..255 so that a byte of 0xFF reads as 255 and not as -1, the
        // end-of-stream value.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        while (true) {
            if (streams.isEmpty()) {
                if (complete) return -1;
                try {
                    // wait releases the lock, letting addInputStream or lastInputStreamAdded run
                    // and wake this reader.
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                continue;
            }
            int n = streams.get(0).read(b, off, len);
            if (n != -1) return n;
            streams.remove(0).close();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        for (InputStream is : streams) is.close();
        streams.clear();
        complete = true;
    }
}
