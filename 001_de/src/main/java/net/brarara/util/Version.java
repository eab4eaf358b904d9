package net.brarara.util;

import java.util.Calendar;

/**
 * Version texts of the base library.
 */
public final class Version {

    private Version() {
    }

    public static String getCopyrightString() {
        return "Copyright (c) 2012-" + Calendar.getInstance().get(Calendar.YEAR) + " elbevia";
    }
}
