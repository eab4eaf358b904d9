package net.brarara.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * A calendar set to now, with the application's date formats.
 */
public class GenDate extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    private static final String[] FORMATS = {
        "yyyy-MM-dd",
        "HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "dd.MM.yyyy",
        "yyyy-MM-dd HH:mm"
    };

    public GenDate() {
        super();
    }

    /**
     * @param style index of the format: 0 date, 1 time, 2 date and time, 3 German date, 4 date and time without seconds
     */
    public static DateFormat getDateFormat(int style) {
        return new SimpleDateFormat(FORMATS[style]);
    }
}
