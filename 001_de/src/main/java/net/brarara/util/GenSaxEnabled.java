package net.brarara.util;

/**
 * A bean that GenSaxObjectFactory writes to and reads from XML.
 */
public interface GenSaxEnabled {

    GenSaxDescriptor getGenSaxDescriptor() throws SecurityException, NoSuchMethodException;
}
