package com.adventnet.zoho.search.util;

public class ServerUtil {

    /**
     * The server home folder: the system property server.home, else the working directory. All
     * that the search service keeps on disk lives under it.
     */
    public static String getServerHomeURL() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }
}
