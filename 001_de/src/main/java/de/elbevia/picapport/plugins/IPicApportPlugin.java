package de.elbevia.picapport.plugins;

import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Must be implemented in each PicApport plugin
 */
public interface IPicApportPlugin {

  /**
   * Called once after the plugin class is loaded. The returned descriptors are registered by their
   * file extension. The logger writes to the PicApport log.
   */
  List<OtherFormatsDescriptor> init( File pluginDir, Properties props, IPicApportPlugInLogger logger );

}
