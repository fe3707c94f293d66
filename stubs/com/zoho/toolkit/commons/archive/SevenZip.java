/*
 * Stand-in for the archive toolkit (com.zoho.toolkit.commons.archive), which is not available
 * outside the product. It hands on to the 7z program (Debian's p7zip-full).
 */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZip {

    /**
     * An archiver that runs the 7z executable in baseDir, else 7z from the PATH.
     */
    public static SevenZipArchiver archiverBaseDir(Path baseDir) {
        return new SevenZipArchiver(baseDir);
    }

    public static SevenZipCompress.Builder compressBuilder() {
        return new SevenZipCompress.Builder();
    }

    public static SevenZipExtract.Builder extractBuilder() {
        return new SevenZipExtract.Builder();
    }
}
