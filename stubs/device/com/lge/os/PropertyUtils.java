/*
 * Stand-in for the device's property store. Nothing is set on this host, so a property has a
 * value only where a run set one, as a Java system property named by its number; otherwise the
 * default is returned.
 */
package com.lge.os;

public class PropertyUtils {
    private static final PropertyUtils sInstance = new PropertyUtils();

    public static PropertyUtils getInstance() {
        return sInstance;
    }

    public String get(int key, String defaultValue) {
        return System.getProperty(Integer.toString(key), defaultValue);
    }
}
