/*
 * Stand-in for the host framework's bean registry (com.adventnet.mfw.bean.BeanUtil), which is not
 * available outside the product. Here a bean is a single instance per name, created with the public
 * no-arg constructor of the class that the project resource beans.properties names for it.
 */
package com.adventnet.mfw.bean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BeanUtil {

    private static final Map<String, Object> BEANS = new HashMap<>();

    /**
     * Returns the one instance of the bean registered under beanName, creating it on first use.
     * The data source is accepted for the caller's sake and not used: there is one instance per name.
     */
    public static synchronized Object lookup(String beanName, String dataSource) throws Exception {
        Object bean = BEANS.get(beanName);
        if (bean == null) {
            Properties mapping = new Properties();
            try (InputStream in = BeanUtil.class.getClassLoader().getResourceAsStream("beans.properties")) {
                mapping.load(in);
            }
            bean = Class.forName(mapping.getProperty(beanName)).getConstructor().newInstance();
            BEANS.put(beanName, bean);
        }
        return bean;
    }
}
