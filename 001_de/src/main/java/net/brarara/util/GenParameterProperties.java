package net.brarara.util;

import java.util.Properties;

/**
 * Properties described by a parameter definition.
 */
public class GenParameterProperties extends Properties {

    private static final long serialVersionUID = 1L;
}
