/*
 * Loads plug-in JARs from one directory and maps file extensions to the format descriptors they
 * return. init lists each .jar file and loads the class named by its PicApport-Plugin manifest
 * attribute in its own class loader. It hands that plug-in its optional properties file and the
 * GenLog-backed logger, then registers each returned descriptor together with the plug-in object.
 * Lookups then go through getDescriptor, typically on the shared instance set with
 * setGlobalInstance; a failure in one JAR is logged and the others still load.
 */
package de.elbevia.picapport.plugins;

import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import net.brarara.util.GenLog;
import net.brarara.util.GenProperties;

import org.apache.commons.io.FilenameUtils;

public class PluginManager {
  
  public static String DIRECTORY_PLUGINS = "plugins";
  /**
   * Stays null until setGlobalInstance is called; getInstance does not create one.
   */
  private static PluginManager instance;
  private File pluginDirectory;
  /**
   * Keyed by the extension each descriptor reports; a later descriptor with the same extension
   * replaces the earlier one.
   */
  private Map<String, OtherFormatsDescriptor> descriptorMap = new HashMap<String, OtherFormatsDescriptor>();

  /**
   * The log handed to the plug-ins: their messages go to GenLog.
   */
  private static final IPicApportPlugInLogger LOGGER = new IPicApportPlugInLogger() {
    @Override
    public void logMessage( String msg ) {
      GenLog.dumpMessage( msg );
    }
    @Override
    public void logDebugMessage( String msg ) {
      GenLog.dumpDebugMessage( msg );
    }
    @Override
    public void logInfoMessage( String msg ) {
      GenLog.dumpInfoMessage( msg );
    }
    @Override
    public void logErrorMessage( String msg ) {
      GenLog.dumpErrorMessage( msg );
    }
  };
  
  
  public static PluginManager getInstance() {
    return instance;
  }
  
  public static void setGlobalInstance(PluginManager p) {
    instance=p;
  }

  
  /**
   * @param pluginDirectory - main plug-in directory, e.g. &lt;PICAPPORT_HOME&gt;/plugins
   */
  public void init(File pluginDirectory) {
    this.pluginDirectory=pluginDirectory;
    GenLog.dumpInfoMessage("Search for plugins in " + getPluginDirectory().getAbsolutePath());
    try    {
      
      // The glob matches only names ending in .jar; a missing directory throws NoSuchFileException
      // and is logged as having no plugin path.
      try( DirectoryStream<Path> directoryStream = Files.newDirectoryStream( Paths.get(pluginDirectory.getAbsolutePath() ), "*.{jar}") ) {
        for (Path path : directoryStream) {
          GenLog.dumpInfoMessage("Load plugin "+path);
          try {
            // Each JAR gets its own class loader. The steps run in order: instantiate, read
            // properties, call init, then register the descriptors. An exception at any step skips
            // the rest of that JAR only, and descriptors already registered from it stay.
            IPicApportPlugin instance = instanciatePlugin( new URLClassLoader( new URL[] { path.toUri().toURL() } ), path.toFile() );
            Properties props = getPropsForPlugin( path );
            List<OtherFormatsDescriptor> descs = instance.init( getPluginDirectory(), props, LOGGER );
            for( OtherFormatsDescriptor d : descs ) {
              addDescriptor( d, instance );
              d.dump();
            }
          } catch (Exception ex) {
            if( GenLog.isTracelevel( 4 ) ) {
              GenLog.dumpException(ex);
            } else {
              GenLog.dumpExceptionError( "PluginManager.init.load plugin", ex );
            }
          }
        }
      }
    } catch ( NoSuchFileException ex ) {
      GenLog.dumpFormattedMessage( "PluginManager.init no plugin path: "+pluginDirectory.getAbsolutePath() );
    } catch (Exception ex) {
      if( GenLog.isTracelevel( 4 ) ) {
        GenLog.dumpException(ex);
      } else {
        GenLog.dumpExceptionError( "PluginManager.init", ex );
      }
    }
  }
  

  /**
   * Store entry in list and setup access to plug-in implementation.
   */
  private void addDescriptor( OtherFormatsDescriptor d, IPicApportPlugin pluginImpl  ) {
    d.setPluginImpl(pluginImpl);
    this.descriptorMap.put( d.getFileExtension(), d );
  }


  /**
   * Returns null when no such file exists, and that null is what the plug-in's init receives. At
   * trace level 3 every loaded key and the outcome are logged.
   */
  private Properties getPropsForPlugin( Path path ) throws Exception {
    Properties specificProperties = null;
    String jarFile = path.toFile().getAbsolutePath();
    // Load specific properties file, if available
    // Must be named equal to jar beside the jar file with suffix properties.
    // Example: plugins/jpg-exif-plugin.properties
    String specificPropsFile=FilenameUtils.removeExtension( jarFile )+".properties";
    File propsFile = new File( specificPropsFile );
    if( propsFile.exists() ) {
      GenProperties gp = new GenProperties();
      gp.loadFromFile( propsFile );
      specificProperties=gp;
    }
    if( GenLog.isTracelevel( 3 ) && specificProperties!=null ) {
      Enumeration keys = specificProperties.keys();
      while( keys.hasMoreElements() ) {
        String key = (String)keys.nextElement();
        GenLog.dumpInfoMessage( "Plugin property: " + key + "=" + specificProperties.getProperty( key, "@NA" ) );
      }
    }
    if( GenLog.isTracelevel( 3 ) ) {
      GenLog.dumpInfoMessage( "Load plugin properties from "+specificPropsFile+(specificProperties!=null?": OK":": File does not exist.") );
    }
    return specificProperties;
  }
  

  private IPicApportPlugin instanciatePlugin( URLClassLoader classLoader, File jarFile ) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
    try( JarFile jar = new JarFile(jarFile) ) {
      // The PicApport-Plugin attribute holds the fully qualified class name. The class needs an
      // accessible no-argument constructor and must implement IPicApportPlugin; otherwise
      // newInstance or the cast throws and init skips the JAR.
      String mainClassName = jar.getManifest().getMainAttributes().getValue("PicApport-Plugin");
      GenLog.dumpInfoMessage( "Load plugin class: "+mainClassName );
      return (IPicApportPlugin)classLoader.loadClass(mainClassName).newInstance();
    }
  }
  
  private File getPluginDirectory() {
    return this.pluginDirectory;
  }
  
  
  /**
   * @param fileExtension extension with its dot, e.g. ".pdf", in any case
   * @return the descriptor of the plug-in for that extension, null when none is loaded
   */
  public OtherFormatsDescriptor getDescriptor( String fileExtension ) {
    // Only the argument is lowercased while stored keys are kept as the descriptors report them,
    // so a lookup matches only descriptors that use lowercase extensions.
    return this.descriptorMap.get( fileExtension.toLowerCase() );
  }

  /**
   * Checks if a plugin has been loaded.
   *
   * @return true if at least one plugin has been loaded.
   */
  public boolean hasPlugins() {
    return !this.descriptorMap.isEmpty();
  }
  
  
  
}
