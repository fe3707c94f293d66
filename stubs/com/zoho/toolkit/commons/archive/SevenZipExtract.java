/*
 * Stand-in for the archive toolkit (com.zoho.toolkit.commons.archive), which is not available
 * outside the product. It hands on to the 7z program (Debian's p7zip-full).
 */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

/**
 * Which 7z archive to extract and where.
 */
public final class SevenZipExtract {

    private final Path archiveFile;
    private final Path destination;
    private final String password;
    private final boolean halfOfAvailableThreads;

    private SevenZipExtract(Builder builder) {
        this.archiveFile = builder.archiveFile;
        this.destination = builder.destination;
        this.password = builder.password == null ? "" : builder.password;
        this.halfOfAvailableThreads = builder.halfOfAvailableThreads;
    }

    Path archiveFile() {
        return archiveFile;
    }

    Path destination() {
        return destination;
    }

    String password() {
        return password;
    }

    boolean halfOfAvailableThreads() {
        return halfOfAvailableThreads;
    }

    public static final class Builder {
        private Path archiveFile;
        private Path destination;
        private String password;
        private boolean halfOfAvailableThreads;

        Builder() {
        }

        public Builder archiveFile(Path archiveFile) {
            this.archiveFile = archiveFile;
            return this;
        }

        /** Folder to extract into; 7z creates it when missing. */
        public Builder destination(Path destination) {
            this.destination = destination;
            return this;
        }

        /** Null or empty means the archive is not encrypted. */
        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /** Let 7z use half of the available processors (at least one). */
        public Builder useHalfOfAvailableThreads() {
            this.halfOfAvailableThreads = true;
            return this;
        }

        public SevenZipExtract build() {
            return new SevenZipExtract(this);
        }
    }
}
