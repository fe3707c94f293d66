/*
 * Stand-in for the archive toolkit (com.zoho.toolkit.commons.archive), which is not available
 * outside the product. It hands on to the 7z program (Debian's p7zip-full).
 */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

/**
 * What to put in a 7z archive and how.
 */
public final class SevenZipCompress {

    public enum Level {
        Fast("-mx=1");

        private final String option;

        Level(String option) {
            this.option = option;
        }

        String option() {
            return option;
        }
    }

    private final Path archiveFile;
    private final Path baseDirectory;
    private final Level level;
    private final boolean encryptHeader;
    private final String password;

    private SevenZipCompress(Builder builder) {
        this.archiveFile = builder.archiveFile;
        this.baseDirectory = builder.baseDirectory;
        this.level = builder.level;
        this.encryptHeader = builder.encryptHeader;
        this.password = builder.password == null ? "" : builder.password;
    }

    Path archiveFile() {
        return archiveFile;
    }

    Path baseDirectory() {
        return baseDirectory;
    }

    Level level() {
        return level;
    }

    boolean encryptHeader() {
        return encryptHeader;
    }

    String password() {
        return password;
    }

    public static final class Builder {
        private Path archiveFile;
        private Path baseDirectory;
        private Level level;
        private boolean encryptHeader;
        private String password;

        Builder() {
        }

        public Builder archiveFile(Path archiveFile) {
            this.archiveFile = archiveFile;
            return this;
        }

        public Builder baseDirectory(Path baseDirectory) {
            this.baseDirectory = baseDirectory;
            return this;
        }

        /** The base directory itself is archived: ENTIRE is the one inclusion there is. */
        public Builder baseDirInclusion(BaseDirInclusion baseDirInclusion) {
            return this;
        }

        public Builder level(Level level) {
            this.level = level;
            return this;
        }

        /** Also encrypt the file names (7z -mhe=on); has no effect without a password. */
        public Builder encryptHeader(boolean encryptHeader) {
            this.encryptHeader = encryptHeader;
            return this;
        }

        /** The archive file name is taken as given. */
        public Builder validateExtension(boolean validateExtension) {
            return this;
        }

        /** Null or empty means the archive is not encrypted at all. */
        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public SevenZipCompress build() {
            return new SevenZipCompress(this);
        }
    }
}
