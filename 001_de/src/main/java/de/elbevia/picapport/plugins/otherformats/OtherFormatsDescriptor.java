package de.elbevia.picapport.plugins.otherformats;

import de.elbevia.picapport.plugins.PluginDescriptor;

import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import net.brarara.util.GenLog;

public class OtherFormatsDescriptor extends PluginDescriptor {

	/** Resourcen-Bundle. */
	private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	// Extension for this file.
	private String fileExtension;

	// Mime-Type for this file.
	private String mimeType;

	// is original file downladable?
	private boolean originalFileIsDownloadable;

	// is this a generic plugin?
	private boolean isGeneric = false;

	// Plugin Name
	private String name;
	// Copyright String
	private String copyRightString;
	// Plugin version
	private String version;
	// Plugin properties
	private Properties props = null;

	/**
	 * Shorthand for a non-generic plugin: passes isGeneric as false to the full constructor.
	 */
	public OtherFormatsDescriptor(String fileExtension, String mimeType,
			boolean originalFileIsDownloadable,
			String name, String copyRightString, String version, Properties props) {
		this(fileExtension, mimeType, originalFileIsDownloadable, false, name, copyRightString, version, props);
	}

	public OtherFormatsDescriptor(String fileExtension, String mimeType,
			boolean originalFileIsDownloadable, boolean isGeneric,
			String name, String copyRightString, String version, Properties props) {
		super();

		// Every string argument is required; only props may be null, and getDownloadText allows
		// for that.
		if (null == fileExtension) {
			throw new NullPointerException("fileExtension");
		}
		if (null == mimeType) {
			throw new NullPointerException("mimeType");
		}
		if (null == name) {
			throw new NullPointerException("name");
		}
		if (null == copyRightString) {
			throw new NullPointerException("copyRightString");
		}
		if (null == version) {
			throw new NullPointerException("version");
		}
		// Checks the form of the extension: ".jpg" passes, "." fails the length test and "jpg"
		// fails the dot test.
		if (fileExtension.length() < 2) {
			throw new IllegalArgumentException("fileExtension must start with . followed by at least one character");
		}
		if (fileExtension.charAt(0) != '.') {
			throw new IllegalArgumentException("fileExtension must start with .");
		}

		// Stored lower-cased, so ".JPG" and ".jpg" give the same stored extension.
		this.fileExtension = fileExtension.toLowerCase();
		this.mimeType = mimeType;
		this.originalFileIsDownloadable = originalFileIsDownloadable;
		this.isGeneric = isGeneric;
		this.name = name;
		this.copyRightString = copyRightString;
		this.version = version;
		this.props = props;
	}


	public String getFileExtension() {
		return fileExtension;
	}

	public String getMimeType() {
		return mimeType;
	}

	public boolean isOriginalFileDownloadable() {
		return originalFileIsDownloadable;
	}


	public boolean isGeneric() {
		return this.isGeneric;
	}


	public String getName() {
		return name;
	}


	public String getCopyRightString() {
		return this.copyRightString;
	}


	public String getVersion() {
		return this.version;
	}

	public Properties getProps() {
		return this.props;
	}

	// Message, that should be used to describe downloading the original file.
	public String getDownloadText(Locale locale) {
		// The text is resolved in three steps, each falling back to the one before: the bundle
		// entry, then menudownload.text, then menudownload.text.<language>. With
		// menudownload.text=Get RAW and menudownload.text.de=RAW laden, a German locale gets RAW
		// laden, a French locale gets Get RAW, and a null locale skips the language step.
		String opDownload = res.getString("DownloadOriginal");
		// A plug-in without a properties file has no props
		if (this.props == null) {
			return opDownload;
		}
		String result = this.props.getProperty("menudownload.text", opDownload).toString();
		if (locale != null) {
			result = this.props.getProperty("menudownload.text." + locale.getLanguage(), result).toString();
		}
		return result;
	}

	/**
	 * Write name of plugin to logfile.
	 */
	public void dump() {
		GenLog.dumpFormattedMessage(
			  "Plugin loaded: " + getName() + " " + getVersion()
			+ " " + getCopyRightString()
			+ " " + getFileExtension() + " " + getMimeType()
			+ " (generic=" + isGeneric + " download=" + isOriginalFileDownloadable() + ")"
			);
	}

	public boolean isOtherFileFormatPlugin() {
		return super.getPluginImpl() instanceof IOtherFileFormat;
	}

	public IOtherFileFormat getFileFormatPlugin() {
		// Callers should test isOtherFileFormatPlugin first, because any other implementation type
		// ends in a RuntimeException.
		if (isOtherFileFormatPlugin()) {
			return (IOtherFileFormat) super.getPluginImpl();
		} else {
			throw new RuntimeException("Invalid Plugin Type IOtherFileFormat");
		}
	}

	public boolean isOtherImageFormatPlugin() {
		return super.getPluginImpl() instanceof IOtherImageFormat;
	}

	public IOtherImageFormat getImageFormatPlugin() {
		if (isOtherImageFormatPlugin()) {
			return (IOtherImageFormat) super.getPluginImpl();
		} else
			throw new RuntimeException("Invalid Plugin Type IOtherImageFormat");
	}



}
