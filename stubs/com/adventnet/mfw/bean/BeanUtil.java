/*
 * Stand-in for the host framework's bean registry (com.adventnet.mfw.bean.BeanUtil), which is not
 * available outside the product. Here a bean is a single instance per name, created with the public
 * no-arg constructor of the class that the project resource beans.properties names for it.
 */
package com.adventnet.mfw.bean;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BeanUtil {

    private static final Logger LOGGER = Logger.getLogger(BeanUtil.class.getName());
    private static final String MAPPING_RESOURCE = "beans.properties";
    private static final Map<String, Object> BEANS = new HashMap<>();

    private BeanUtil() {
    }

    /**
     * Returns the one instance of the bean registered under beanName, creating it on first use.
     * The data source is accepted for the caller's sake and not used: there is one instance per name.
     */
    public static Object lookup(String beanName, String dataSource) throws Exception {
        if (beanName == null) {
            throw new IllegalArgumentException("Bean name must not be null");
        }
        synchronized (BEANS) {
            Object bean = BEANS.get(beanName);
            if (bean == null) {
                bean = create(beanName);
                BEANS.put(beanName, bean);
            }
            return bean;
        }
    }

    private static Object create(String beanName) throws Exception {
        String className = loadMapping().getProperty(beanName);
        if (className == null || className.isBlank()) {
            throw new Exception("Unknown bean '" + beanName + "': not listed in " + MAPPING_RESOURCE);
        }
        className = className.trim();
        try {
            Class<?> beanClass = Class.forName(className, true, BeanUtil.class.getClassLoader());
            Object bean = beanClass.getConstructor().newInstance();
            LOGGER.log(Level.FINE, "Created bean {0} of class {1}", new Object[]{beanName, className});
            return bean;
        } catch (InvocationTargetException e) {
            throw new Exception("Could not create bean '" + beanName + "' (" + className + ")", e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new Exception("Could not create bean '" + beanName + "' (" + className + ")", e);
        }
    }

    private static Properties loadMapping() throws IOException {
        try (InputStream in = BeanUtil.class.getClassLoader().getResourceAsStream(MAPPING_RESOURCE)) {
            if (in == null) {
                throw new IOException("Bean mapping resource " + MAPPING_RESOURCE + " not found on the classpath");
            }
            Properties mapping = new Properties();
            mapping.load(in);
            return mapping;
        }
    }
}
