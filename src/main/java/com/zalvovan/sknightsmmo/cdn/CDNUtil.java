/*
 * Static helpers for a chunked download and patch flow. They check SHA-1 hashes, decode
 * fixed-width digit blobs into numbers or hex strings, unpack downloaded chunks, and read, write,
 * list and move files. convertUChunk ties these together: it takes the expected hash from the
 * manifest and runs the raw bytes through validDownloadedChunkData, which checks the magic,
 * optionally inflates and optionally verifies SHA-1. It then writes the result with saveFile.
 * Hashes are compared as the uppercase hex that getSHA1FromBytes builds with toHexString.
 */
package com.zalvovan.sknightsmmo.cdn;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;

class CDNUtil {
    /**
     * The magic is compared with the first four bytes read little-endian, the store-method bits
     * are tested against byte 40 of a chunk, and the hash flag is tested against byte 61.
     */
    private static final int CHUNK_DEADER_MAGIC = 0xB1FE3AA2;
    private static final int CHUNK_STORE_AS_NONE = 0x00;
    private static final int CHUNK_STORE_AS_COMPRESSED = 1 << 0;
    private static final int CHUNK_STORE_AS_ENCRYPTED = 1 << 1;
    private static final int CHUNK_HASH_FLAG_NONE = 0x00;
    private static final int CHUNK_HASH_FLAG_SHA1 = 1 << 1;

    /**
     * Size of the single output buffer that each chunk is inflated or copied into; a stored
     * payload longer than this makes arraycopy throw, which validDownloadedChunkData turns into
     * null.
     */
    static final int UE4_DEFINE_DECOMPRESS_SIZE = 1024 * 1024;

    static final String APP_DIR = "/ProjectLM/";
    private static final String PATCH_BASE = "/PatchStaging/";
    private static final String PATCH_INSTALL = "Install/";

    /**
     * Each byte becomes two lowercase digits: the high nibble is shifted down by HEX_DIGIT_BITS,
     * and both nibbles are masked with HEX_DIGIT_MASK (15) to index this string.
     */
    private static final String HEX_DIGITS = "0123456789abcdef";
    private static final int HEX_DIGIT_BITS = 4;
    private static final int HEX_DIGIT_MASK = (1 << HEX_DIGIT_BITS) - 1;

    private static final int BYTE_MSK = 0xFF;

    /**
     * Compares against the uppercase hex SHA-1 of the first rSize bytes; any exception, including
     * a null hash1, yields false instead of propagating.
     */
    static boolean IsSHA1Equal(String hash1, byte[] rData, int rSize) {
        try {
            return hash1.equals(getSHA1FromBytes(rData, rSize));
        } catch (Exception e) {
        }
        return false;
    }

    static byte[] LoadFileData(String filePath) {
        return readDataFromFile(filePath);
    }

    /**
     * Reads a 24-character blob as eight 3-digit decimal groups, least significant first, and adds
     * group i shifted left by 8*i bits; "001002" followed by eighteen zeros gives 1 + (2 << 8) =
     * 513. Other lengths return -1, and a non-digit group throws NumberFormatException to the
     * caller.
     */
    static long blobToILongLittleEndian(String blob01) {

        int length01 = blob01.length();

        if( length01 % 3 != 0 ) {
            return -1;
        }

        if( length01 != 24 ) {
            return -1;
        }

        int length02 = length01 / 3;
        char[] strChars = blob01.toCharArray();
        StringBuilder integerStringBuilder01 = new StringBuilder();

        long val = 0;
        int bitMove = 0;
        for( int i = 0; i < length02; i++ ) {

            int position = i * 3;
            integerStringBuilder01.append( strChars[position] );
            integerStringBuilder01.append( strChars[position + 1] );
            integerStringBuilder01.append( strChars[position + 2] );

            // The cast to long comes before the shift, because an int shift count of 32 or more
            // wraps modulo 32 and would drop the upper groups.
            long a = (long) Integer.parseInt( integerStringBuilder01.toString() ) << bitMove ;
            val += a;
            integerStringBuilder01.setLength( 0 );
            integerStringBuilder01.trimToSize();
            bitMove += 8;
        }

        return val;
    }

    /**
     * Same decoding for a 12-character blob of four groups into an int: "255000000001" gives 255 +
     * (1 << 24) = 16777471. A last group of 128 or more sets the sign bit and makes the result
     * negative.
     */
    static int blobToIntegerLittleEndian(String blob01) {

        int length01 = blob01.length();

        if( length01 % 3 != 0 ) {
            return -1;
        }

        if( length01 != 12 ) {
            return -1;
        }

        int length02 = length01 / 3;
        char[] strChars = blob01.toCharArray();
        StringBuilder integerStringBuilder01 = new StringBuilder();

        int val = 0;
        int bitMove = 0;
        for( int i = 0; i < length02; i++ ) {

            int position = i * 3;
            integerStringBuilder01.append( strChars[position] );
            integerStringBuilder01.append( strChars[position + 1] );
            integerStringBuilder01.append( strChars[position + 2] );

            int a = Integer.parseInt( integerStringBuilder01.toString() ) << bitMove ;
            val += a;
            integerStringBuilder01.setLength( 0 );
            integerStringBuilder01.trimToSize();
            bitMove += 8;
        }

        return val;
    }

    /**
     * Turns eight 3-digit decimal groups into uppercase hex, two digits per group. Each group is
     * prepended, so the last group comes first: "001" followed by seven "000" groups gives
     * "0000000000000001". A length other than 24 returns an empty string.
     */
    static String blobToValue(String blob)  {

        int length01 = blob.length();

        if( length01 % 3 != 0 ) {
            return "";
        }

        if( length01 != 24 ) {
            return "";
        }

        char[] strChars = blob.toCharArray();
        StringBuilder guidStringBuilder01 = new StringBuilder();
        StringBuilder integerStringBuilder01 = new StringBuilder();
        for( int i = 0; i < length01; i++ ) {
            integerStringBuilder01.append( strChars[i] );

            if( ((i+1) % 3) == 0 ) {
                int a = Integer.parseInt( integerStringBuilder01.toString() );
                // %02x pads values below 16, so 10 becomes "0a" and then "0A", which keeps every
                // group two characters wide for values up to 255.
                String hex01 = String.format("%02x", a).toUpperCase();
                guidStringBuilder01.insert(0, hex01 );
                integerStringBuilder01.setLength( 0 );
                integerStringBuilder01.trimToSize();
            }

        }

        return guidStringBuilder01.toString();
    }

    /**
     * Looks up the manifest's SHA-1 for chunkGuid, validates the download against it and writes
     * the result as orgFilePath + pakFileName + "_" + chunkGuid + ".uchunk". A throwing lookup or
     * header read returns false, and failed validation yields null, which saveFile also reports as
     * false.
     */
    static boolean convertUChunk(byte[] downloadData, ManifestData iManifest, String orgFilePath, String pakFileName, String chunkGuid) {

        byte[] validUChunkData;

        try {
            validUChunkData = validDownloadedChunkData(downloadData, iManifest.chunkShaList.getString(chunkGuid));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // validUChunkData is the whole fixed-size buffer, so the written file is
        // UE4_DEFINE_DECOMPRESS_SIZE bytes whatever the payload length.
        return saveFile(validUChunkData, orgFilePath + pakFileName + "_" + chunkGuid + ".uchunk");
    }

    /**
     * Treats chunkGUID keys as running from 0 to size()-1; keys without a mapping read as null and
     * are skipped. Returns the first key at or after offset whose GUID equals guid, or -1 if there
     * is none.
     */
    static int findSameGUID(DownloadFileInfo fileInfo, int offset, String guid) {
        for (int i = offset; i < fileInfo.chunkGUID.size(); i++) {
            String chunkGuid = fileInfo.chunkGUID.get(i);

            if (chunkGuid != null && chunkGuid.equals(guid)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Free bytes on the data partition: available block count times block size.
     */
    static long getAvailableInternalStorageSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        return availableBlocks * blockSize;
    }

    /**
     * Digests only the first rSize bytes, so callers can hash part of a larger buffer; the 20-byte
     * digest becomes 40 uppercase hex characters.
     */
    @NotNull
    static String getSHA1FromBytes(byte[] rData, int rSize) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(rData, 0, rSize);

        byte[] digest = md.digest();
        String sha1 = toHexString(digest, digest.length).toUpperCase();
        return sha1;
    }

    /**
     * Total bytes on the data partition: block count times block size.
     */
    static long getTotalInternalStorageSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();

        return totalBlocks * blockSize;
    }

    /**
     * Collects every regular file under dir recursively (the pattern matches any name) and strips
     * dir from each absolute path. replaceFirst treats dir as a regular expression and removes
     * only its first match.
     */
    static ArrayList<String> makeInstallDirectoryFiles(String dir) {
        File installDirectory = new File(dir);

        ArrayList<String> installDirectoryFileArray = new ArrayList<>();
        search(".*\\.*", installDirectory, installDirectoryFileArray);
        for (int i = 0; i < installDirectoryFileArray.size(); i++) {
            String file = installDirectoryFileArray.get(i);
            file = file.replaceFirst(dir, "");
            installDirectoryFileArray.set(i, file);
        }

        return installDirectoryFileArray;
    }

    /**
     * Moves base + PATCH_BASE + PATCH_INSTALL + fileName to base + APP_DIR + fileName. Parent
     * directories are created and any existing target is deleted first, so the rename lands on a
     * free path. Returns false if the staged file is absent, the rename fails, or an exception is
     * thrown.
     */
    static boolean moveFileTempFolderToProjectFolder(String patchingBaseDir, String fileName) {
        try {
            boolean result = false;
            String tempFile = patchingBaseDir + PATCH_BASE + PATCH_INSTALL + fileName;
            String installedFile = patchingBaseDir + APP_DIR + fileName;

            File tempFileMove = new File(tempFile);
            File installedFileMove = new File(installedFile);

            installedFileMove.getParentFile().mkdirs();

            if (installedFileMove.exists()) {
                installedFileMove.delete();
            }

            if (tempFileMove.exists()) {
                result = tempFileMove.renameTo(installedFileMove);

                if (!result) {
                    Log.e("Download","Move To File to : " + installedFile);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads through a direct buffer sized from File.length(); the result holds as many bytes as
     * the single channel read returned. Any failure, such as a missing file, returns null.
     */
    static byte[] readDataFromFile(String path) {
        File f = new File(path);
        byte[] fileData;
        try (FileInputStream fis = new FileInputStream(path)) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect((int) f.length());
            FileChannel mChannel = fis.getChannel();
            int left = mChannel.read(byteBuffer);
            fileData = new byte[left];
            ((Buffer) byteBuffer).rewind();
            byteBuffer.get(fileData, 0, left);
            mChannel.close();
        } catch (Exception e) {
            return null;
        }
        return fileData;
    }

    /**
     * Creates parent directories, then replaces any existing content; force(false) pushes the file
     * content to storage before success is reported. Null data writes nothing and returns false,
     * and so does any exception during the write.
     */
    static boolean saveFile(byte[] rData, String filePath){
        boolean result = false;
        if( rData != null ) {

            File oFile = new File(filePath);
            oFile.getParentFile().mkdirs();

            try (FileOutputStream fos = new FileOutputStream(oFile)) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(rData);
                FileChannel mChannel = fos.getChannel();
                mChannel.write(byteBuffer);
                mChannel.force(false);
                mChannel.close();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Depth-first walk that collects matching regular files as absolute paths; listFiles returns
     * null for unreadable or non-directory paths, which ends that branch.
     */
    private static void search(String regex, File file, ArrayList<String> fileArray) {
        File[] files = file.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    search(regex, f, fileArray);
                }
                if (f.isFile() && f.getName().matches(regex)) {
                    fileArray.add(f.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Masking with BYTE_MSK maps negative bytes into 0-255 before splitting nibbles, so the byte
     * -85 (0xAB) becomes "ab".
     */
    @NotNull
    static String toHexString(byte[] bytes, int bytes_len) {
        StringBuilder sb = new StringBuilder(bytes_len * 2);
        for (int i = 0; i < bytes_len; i++) {
            int byte_val = (int) bytes[i] & BYTE_MSK;
            sb.append(HEX_DIGITS.charAt((byte_val >>> HEX_DIGIT_BITS)  & HEX_DIGIT_MASK));
            sb.append(HEX_DIGITS.charAt( byte_val & HEX_DIGIT_MASK));
        }
        String ret = sb.toString();
        return ret;
    }

    /**
     * Returns the payload that starts at offset 62, or null. The first four bytes must match the
     * magic, and the payload is inflated when the compressed bit of byte 40 is set and copied
     * otherwise. Unencrypted chunks whose byte 61 carries the SHA-1 flag must also hash to
     * orgHash.
     */
    private static byte[] validDownloadedChunkData(byte[] sData, String orgHash) {
        byte[] uncompressedBytes = null;
        if (sData == null) {
            return uncompressedBytes;
        }

        ByteBuffer magicByte = ByteBuffer.wrap(sData, 0, 4);
        magicByte.order(ByteOrder.LITTLE_ENDIAN);
        int magic = magicByte.getInt();
        // Chunk header magic
        if (magic != CHUNK_DEADER_MAGIC) {
            return uncompressedBytes;
        }
        // These reads sit outside the try, so input of 61 bytes or fewer throws to the caller
        // instead of yielding null.
        byte storeMethod = sData[40];
        // Hash flags of the chunk
        byte chunkFlag = sData[61];

        try {
            int chunkSize = 0;

            uncompressedBytes = new byte[UE4_DEFINE_DECOMPRESS_SIZE];
            if ((storeMethod & CHUNK_STORE_AS_COMPRESSED) != 0) {
                Inflater inFlater = new Inflater();
                inFlater.setInput(sData, 62, sData.length - 62);
                // The default Inflater expects zlib-wrapped input; inflate fills at most the
                // buffer length and returns the number of bytes it produced.
                chunkSize = inFlater.inflate(uncompressedBytes);
            } else {
                chunkSize = sData.length - 62;
                System.arraycopy(sData, 62, uncompressedBytes, 0, sData.length - 62);
            }

            // Check the SHA1 of unencrypted chunks that carry a SHA1 hash flag
            if ((storeMethod & CHUNK_STORE_AS_ENCRYPTED) == 0
                    && (chunkFlag & CHUNK_HASH_FLAG_SHA1) != CHUNK_HASH_FLAG_NONE) {
                // Only the first chunkSize bytes are hashed, so the unused tail of the buffer does
                // not change the digest; the comparison is case-sensitive against uppercase hex.
                String currentHash = getSHA1FromBytes(uncompressedBytes, (int) chunkSize);

                if (!currentHash.equals(orgHash)) {
                    uncompressedBytes = null;
                }
            }
        } catch (Exception e) {
            uncompressedBytes = null;
            e.printStackTrace();
            Log.e( "Verification" , e.toString());
        }

        return uncompressedBytes;
    }

}
