package net.brarara.util;

import javax.swing.ImageIcon;

/**
 * Loads the application's images by name from the resource folder net/brarara/util/images.
 */
public final class GenImage {

    private GenImage() {
    }

    public static ImageIcon iconFactory(String imageName) {
        return new ImageIcon(GenImage.class.getResource("images/" + imageName));
    }
}
