package com.orientechnologies.common.util;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Replaces the class of the same name in orient-commons 1.6.2, which finds OrientDB's index and
 * function factories through javax.imageio.spi.ServiceRegistry. Java 9 and later refuse that for
 * classes that are no ImageIO SPI ("is not an ImageIO SPI class"), so OrientDB could not open a
 * database. ServiceLoader reads the same META-INF/services files. This class must come before
 * orient-commons on the class path.
 */
public class OClassLoaderHelper {

    public static synchronized <T> Iterator<T> lookupProviderWithOrientClassLoader(Class<T> clazz) {
        return lookupProviderWithOrientClassLoader(clazz, OClassLoaderHelper.class.getClassLoader());
    }

    public static synchronized <T> Iterator<T> lookupProviderWithOrientClassLoader(Class<T> clazz, ClassLoader orientClassLoader) {
        return ServiceLoader.load(clazz, orientClassLoader).iterator();
    }
}
