package de.elbevia.base;

import java.util.ListResourceBundle;

/**
 * Base of the application's resource bundles: each subclass hands its key/value table through
 * getContents.
 */
public abstract class CcResourceBundle extends ListResourceBundle {

    @Override
    public abstract Object[][] getContents();
}
