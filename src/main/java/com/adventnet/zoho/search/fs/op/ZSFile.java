package com.adventnet.zoho.search.fs.op;

import java.io.File;

/**
 * A file or folder of the search service's local file system.
 */
public class ZSFile extends File {

    public ZSFile(String pathname) {
        super(pathname);
    }
}
