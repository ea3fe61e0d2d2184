package com.calredor.meow.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip() that goes on until n bytes are skipped or the stream ends, where a plain network stream
 * may skip none without being at its end.
 */
public class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            long step = in.skip(n - skipped);
            // Skipping nothing does not mean the end, so one byte is read to tell; at the end of
            // the stream the loop stops.
            if (step == 0) {
                if (read() < 0) {
                    break;
                }
                step = 1;
            }
            skipped += step;
        }
        // Less than n only when the stream ended first.
        return skipped;
    }
}
