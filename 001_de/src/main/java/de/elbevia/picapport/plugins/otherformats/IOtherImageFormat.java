package de.elbevia.picapport.plugins.otherformats;

import de.elbevia.picapport.plugins.IPicApportPlugin;

/**
 * Marks a plug-in for another image format.
 */
public interface IOtherImageFormat extends IPicApportPlugin {
}
