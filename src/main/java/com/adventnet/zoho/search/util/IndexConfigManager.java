package com.adventnet.zoho.search.util;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class IndexConfigManager {

    private static final Map<String, Properties> CONFIGS = new ConcurrentHashMap<>();

    /**
     * The index helper settings of a service, from indexhelper/<service>.properties on the class
     * path; a missing file or key gives null.
     */
    public static String getIndexHelperConfig(String serviceName, String key) throws Exception {
        Properties properties = CONFIGS.get(serviceName);
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = IndexConfigManager.class.getResourceAsStream("/indexhelper/" + serviceName + ".properties")) {
                if (in != null) {
                    properties.load(in);
                }
            }
            CONFIGS.put(serviceName, properties);
        }
        return properties.getProperty(key);
    }
}
