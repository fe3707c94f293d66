/*
 * Reads search-grid settings, layering values set in this JVM over a properties file under the
 * server home, and finds the local address once when the class loads. getConfValue checks the
 * in-memory overrides first and reads the file again on every call, so an edit to the file shows
 * up on the next call, while a key set through updateSGConfValue hides the file's value for the
 * rest of the JVM's life. loadProperties gives empty properties when the file is absent or
 * unreadable, so the caller's default applies.
 */
package com.adventnet.zoho.search.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchGridUtil {

    private static final Logger LOGGER = Logger.getLogger(SearchGridUtil.class.getName());
    /**
     * ConcurrentHashMap rejects null keys and values, so updateSGConfValue with either one null
     * throws NullPointerException.
     */
    private static final Map<String, String> UPDATED_VALUES = new ConcurrentHashMap<>();

    /**
     * Computed once at class initialisation, not on each use.
     */
    public static String localIP = findLocalIP();

    /**
     * A value updated in this JVM wins; else conf/searchgrid.properties under the server home;
     * else the default.
     */
    public static String getConfValue(String key, String defaultValue) {
        String value = UPDATED_VALUES.get(key);
        if (value != null) {
            return value;
        }
        // No caching: each call opens and parses the whole file again.
        return loadProperties(new File(ServerUtil.getServerHomeURL(), "conf" + File.separator + "searchgrid.properties")).getProperty(key, defaultValue);
    }

    /**
     * Holds for the whole JVM; the file is left as it is.
     */
    public static void updateSGConfValue(String key, String value) {
        UPDATED_VALUES.put(key, value);
    }

    static Properties loadProperties(File file) {
        Properties properties = new Properties();
        // A missing path or a directory gives empty properties with no warning.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        return properties;
    }

    private static String findLocalIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception ex) {
            // Falls back to the loopback address when the local host name cannot be resolved.
            return "127.0.0.1";
        }
    }
}
