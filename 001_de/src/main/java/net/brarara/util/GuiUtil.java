package net.brarara.util;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

/**
 * Static GUI helpers.
 */
public final class GuiUtil {

    private GuiUtil() {
    }

    /**
     * @return true when a display is there to show windows and images
     */
    public static boolean genImageIsEnabled() {
        return !GraphicsEnvironment.isHeadless();
    }

    public static void showHourGlass() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void hideHourGlass() {
        setCursor(Cursor.getDefaultCursor());
    }

    private static void setCursor(Cursor cursor) {
        for (Frame f : Frame.getFrames()) {
            f.setCursor(cursor);
        }
    }
}
