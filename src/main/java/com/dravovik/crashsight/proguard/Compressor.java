package com.dravovik.crashsight.proguard;

import java.io.IOException;

public interface Compressor {
    /**
     * return the result of compressed data
     *
     * @param src data to compress
     * @return compressed data
     * @throws IOException
     */
    byte[] compress(byte[] src) throws IOException;

    /**
     * return the result of decompressed data
     *
     * @param src data to decompress
     * @return decompressed data
     * @throws IOException
     */
    byte[] decompress(byte[] src) throws IOException;
}
