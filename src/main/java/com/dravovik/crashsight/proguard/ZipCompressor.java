/*
 * Compresses bytes into an in-memory zip archive holding one entry named "zip". Decompress reads
 * every entry but returns only the bytes of the last one, or null if the archive has no entries.
 */
package com.dravovik.crashsight.proguard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipCompressor implements Compressor {
    @Override
    public byte[] compress(byte[] src) throws IOException {
        byte[] ret;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ZipOutputStream writer = new ZipOutputStream(outputStream);
        // The entry name is fixed, and setSize records the uncompressed length in the entry
        // header.
        ZipEntry ze = new ZipEntry("zip");
        ze.setSize(src.length);
        writer.putNextEntry(ze);
        writer.write(src);
        writer.closeEntry();
        // Closing writes the archive's central directory, so it must come before toByteArray or
        // the bytes would be an incomplete archive.
        writer.close();
        ret = outputStream.toByteArray();
        outputStream.close();
        return ret;
    }

    @Override
    public byte[] decompress(byte[] zipBytes) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(zipBytes);
        ZipInputStream zis = new ZipInputStream(bis);
        ByteArrayOutputStream bos;
        byte[] buff = null;
        // buff is replaced for each entry, so earlier entries are discarded and only the last
        // one's content is returned.
        while (zis.getNextEntry() != null) {
            // Reads in 1024-byte chunks until read returns -1 at the end of the current entry.
            buff = new byte[1024];
            bos = new ByteArrayOutputStream();
            int r;
            while ((r = zis.read(buff, 0, buff.length)) != -1) {
                bos.write(buff, 0, r);
            }
            buff = bos.toByteArray();
            bos.flush();
            bos.close();
        }
        zis.close();
        bis.close();
        return buff;
    }
}
