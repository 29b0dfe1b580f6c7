/*
 * InputStream that keeps a count of bytes to metadata and declares a listener interface taking
 * ExoPlayer Metadata; the array-only read delegates to the ranged read over the whole array.
 */
package com.quavaren.media.exo;

import java.io.IOException;
import java.io.InputStream;

public class IcyInputStream extends InputStream {

    public interface IcyMetadataListener {
        void onMetadata(com.google.android.exoplayer2.metadata.Metadata metadata);
    }

    /**
     * Set to zero by readMetadata and shown by toString, which prints the MetaInt part as a fixed
     * 0.
     */
    public int _bytesToMetadata;

    @Override
    public final int read() throws IOException {
        throw null;
    }

    @Override
    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        throw null;
    }

    @Override
    public final void close() throws IOException {
    }

    public final void readMetadata() throws IOException {
        _bytesToMetadata = 0;
        throw null;
    }

    @Override
    public final String toString() {
        return " BytesToMeta[" + _bytesToMetadata + "] MetaInt[" + 0 + "]";
    }
}
