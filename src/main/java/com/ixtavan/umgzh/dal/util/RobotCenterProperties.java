package com.ixtavan.umgzh.dal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Settings from application.properties on the classpath; a system property of the same name wins.
 */
public class RobotCenterProperties {
    private static final Properties properties = new Properties();

    static {
        try (InputStream in = RobotCenterProperties.class.getResourceAsStream("/application.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getProperty(String key) {
        return System.getProperty(key, properties.getProperty(key));
    }
}
