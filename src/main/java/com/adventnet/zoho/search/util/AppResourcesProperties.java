package com.adventnet.zoho.search.util;

import java.io.File;

public class AppResourcesProperties {

    /**
     * Reads conf/app_resources.properties under the server home; a missing file or key gives the
     * default.
     */
    public static String getProperty(String key, String defaultValue) {
        return SearchGridUtil.loadProperties(new File(ServerUtil.getServerHomeURL(), "conf" + File.separator + "app_resources.properties")).getProperty(key, defaultValue);
    }
}
