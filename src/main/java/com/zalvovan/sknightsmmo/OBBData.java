package com.zalvovan.sknightsmmo;

public class OBBData {
    public static class XAPKFile {
        public final boolean mIsMain;
        public final String mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, String fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    public static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true, // true signifies a main file
                    "17401011", // the version with which the application ships
                    43117236L // the length of the file in bytes
            ),
    };
    public final static String AppType = "";
}
