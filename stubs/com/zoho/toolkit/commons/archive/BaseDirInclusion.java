/*
 * Stand-in for the archive toolkit (com.zoho.toolkit.commons.archive), which is not available
 * outside the product. It hands on to the 7z program (Debian's p7zip-full).
 */
package com.zoho.toolkit.commons.archive;

/**
 * How the base directory goes into an archive.
 */
public enum BaseDirInclusion {
    /** The base directory itself is archived, so entries read e.g. LuceneIndex/... */
    ENTIRE
}
