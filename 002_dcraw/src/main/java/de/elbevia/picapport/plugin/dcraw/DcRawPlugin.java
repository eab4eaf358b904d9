/*
 * Turns camera RAW files into a JPEG plus metadata by running the external dcraw and cjpeg
 * programs through DcRawProcessWrapper. init builds the command lists once, each with a
 * placeholder argument at a fixed slot. It also turns the configuration properties into format
 * descriptors. For each file, createJpegFile writes the RAW path into those slots and runs dcraw's
 * info mode. It then either uses an embedded thumbnail or renders the whole RAW to a PPM that
 * cjpeg turns into the target JPEG, and parses the info text into the metadata. On failure a
 * bundled placeholder image is written, and the file's modification time stands in for the
 * creation date.
 */
package de.elbevia.picapport.plugin.dcraw;

import com.adobe.xmp.XMPException;

import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.plugins.IPicApportPlugInLogger;
import de.elbevia.picapport.plugins.otherformats.IOtherFileFormat;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Plugin to display and index RAW images with help of the external converter
 * "dcraw".
 * 
 */
public class DcRawPlugin implements IOtherFileFormat
{
	private static final DateFormat EXIF_DATE_FORMAT = new SimpleDateFormat( "yyyy:MM:dd HH:mm:ss" );
	/**
	 * Parses the ctime-style text after "Timestamp: " in dcraw's verbose info; Locale.US keeps
	 * English day and month names parseable whatever the default locale is.
	 */
	private static final DateFormat CTIME_DATE_FORMAT = new SimpleDateFormat( "EEE MMM dd HH:mm:ss yyyy", Locale.US );

	private IPicApportPlugInLogger logger;

	private File pluginDirectory;
	private boolean preferThumbnails = false;
	/**
	 * Used when dcraw.convert.params is absent; the value is split on whitespace runs and placed
	 * between the executable and the file slot.
	 */
	private String defaultConvertParams = "-c -w -h"; // stdout, camera wb,
														// half size
	private boolean isWindows = false;

	/**
	 * Command templates built by init and shared by every call; the literal rawfilename or
	 * ppmfilename sits at a fixed index (info 3, thumbnail 2, cjpeg 1, convert at
	 * dcRawConvertCmdFilePos) and is overwritten before each run.
	 */
	private List<String> dcRawInfoCmd = null;
	private List<String> dcRawConvertCmd = null;
	private List<String> cjpegCmd = null;
	private List<String> dcRawThumbCmd = null;
	private int dcRawConvertCmdFilePos = 0;

	public List<OtherFormatsDescriptor> init( File pluginDirectory, Properties props,
			IPicApportPlugInLogger logger )
	{
		this.pluginDirectory = pluginDirectory;
		this.logger = logger;

		// On Windows, dcraw.exe and cjpeg.exe are run by absolute path from the plugin directory;
		// elsewhere the bare names are left for the operating system to find.
		this.isWindows = System.getProperty( "os.name" ).startsWith( "Windows" );
		// Only the value true, in any case and with surrounding spaces, enables thumbnails;
		// anything else keeps full rendering.
		String preferThumbs = props.getProperty( "dcraw.prefer.thumbs", "false" ).toLowerCase().trim();
		if ( preferThumbs.equals( "true" ) )
		{
			this.preferThumbnails = true;
		}

		String convertParams = props.getProperty( "dcraw.convert.params", this.defaultConvertParams );
		String[] cparams = convertParams.split( "\\s+" );
		if ( this.isWindows )
		{
			// Windows:
			this.dcRawInfoCmd = Arrays.asList( new String[] { pluginDirectory.getAbsolutePath() + File.separator + "dcraw.exe",
					"-i",
					"-v", "rawfilename" } );
			this.dcRawThumbCmd = Arrays.asList( new String[] { pluginDirectory.getAbsolutePath() + File.separator
					+ "dcraw.exe", "-e", "rawfilename" } );
			this.cjpegCmd = Arrays.asList( new String[] { pluginDirectory.getAbsolutePath() + File.separator + "cjpeg.exe",
					"ppmfilename" } );
			// Config conversion command
			this.dcRawConvertCmd = new ArrayList<String>();
			this.dcRawConvertCmd.add( pluginDirectory.getAbsolutePath() + File.separator + "dcraw.exe" );
			for ( String currentParam : cparams )
			{
				this.dcRawConvertCmd.add( currentParam );
			}
			this.dcRawConvertCmd.add( "rawfilename" );
		} else
		{
			// UNIX, Linux:
			this.dcRawInfoCmd = Arrays.asList( new String[] { "dcraw", "-i", "-v", "rawfilename" } );
			this.dcRawThumbCmd = Arrays.asList( new String[] { "dcraw", "-e", "rawfilename" } );
			this.cjpegCmd = Arrays.asList( new String[] { "cjpeg", "ppmfilename" } );
			// Config conversion command
			this.dcRawConvertCmd = new ArrayList<String>();
			this.dcRawConvertCmd.add( "dcraw" );
			for ( String currentParam : cparams )
			{
				this.dcRawConvertCmd.add( currentParam );
			}
			this.dcRawConvertCmd.add( "rawfilename" );
		}
		// With the default params the list is dcraw, -c, -w, -h, rawfilename, so the slot is 5 - 1
		// = 4; this must be computed after the last add.
		this.dcRawConvertCmdFilePos = this.dcRawConvertCmd.size() - 1;

		ArrayList<OtherFormatsDescriptor> retVal = new ArrayList<OtherFormatsDescriptor>();

		// Collect supported formats:
		this.scanProps( props, retVal );

		return retVal;
	}

	/**
	 * Each key of the form .<ext>.name becomes one descriptor, but only when .<ext>.mime also has
	 * a non-empty value; the .name value only feeds the descriptor text.
	 */
	private void scanProps( Properties props, ArrayList<OtherFormatsDescriptor> retVal )
	{
		for ( Map.Entry<Object, Object> currentProp : props.entrySet() )
		{
			String currentKey = ( String ) currentProp.getKey();

			// Skip invalid properties
			if ( !currentKey.startsWith( "." ) || !currentKey.endsWith( ".name" ) || currentKey.length() <= 6 )
			{
				continue;
			}
			String cameratype = ( String ) currentProp.getValue();
			// Drops the 5 characters of .name and keeps the leading dot, e.g. .nef.name gives
			// .nef.
			String currentKeyPrefix = currentKey.substring( 0, currentKey.length() - 5 );
			String mimeType = props.getProperty( currentKeyPrefix + ".mime", "" );
			if ( mimeType.length() <= 0 )
			{
				continue;
			}
			OtherFormatsDescriptor currentDescriptor = new OtherFormatsDescriptor( currentKeyPrefix, mimeType, true,
					"PicApport " + cameratype + " plugin", "(c) 2015 Example Vendor", "1.0", props );
			retVal.add( currentDescriptor );
		}
	}

	/**
	 * Fills and returns the metaData object it was given. Failure arrives either as a thrown
	 * exception or as a message from renderRaw, and both meet in the check after the try.
	 */
	public CcXMPMetaData createJpegFile( File rawFile, File targetJpegFile, CcXMPMetaData metaData ) throws Exception
	{
		String unexpectedException = null;
		File thumbJpeg = null;

		try
		{
			thumbJpeg = this.getThumbFile( rawFile, ".jpg" );
			File thumbPpm = this.getThumbFile( rawFile, ".ppm" );
			// Set full RAW-File path in all commands.
			this.dcRawInfoCmd.set( 3, rawFile.getAbsolutePath() );
			this.dcRawThumbCmd.set( 2, rawFile.getAbsolutePath() );

			DcRawProcessWrapper rawInfoWrapper = new DcRawProcessWrapper( this.logger, this.pluginDirectory, this.dcRawInfoCmd );
			// The info text is captured before conversion but is parsed only if the image step
			// does not throw.
			String rawInfoOut = rawInfoWrapper.getSwStdOut();

			if ( this.preferThumbnails )
			{
				// Try to extract stored thumb
				new DcRawProcessWrapper( this.logger, this.pluginDirectory, this.dcRawThumbCmd );
				if ( thumbJpeg.exists() )
				{
					// Use extracted thumbnail
					targetJpegFile.delete();
					// Moves across volumes too, and throws when it fails, so the placeholder is written
					Files.move( thumbJpeg.toPath(), targetJpegFile.toPath() );
				} else if ( thumbPpm.exists() )
				{
					// Convert PPM to Jpeg
					this.cjpegCmd.set( 1, thumbPpm.getAbsolutePath() );
					// cjpeg writes the JPEG to stdout, which the wrapper streams into
					// targetJpegFile.
					new DcRawProcessWrapper( this.logger, this.pluginDirectory, this.cjpegCmd, targetJpegFile );
					thumbPpm.delete();
				} else
				{
					// Use full sized RAW instead.
					// Try but ignore Runtime-Exceptions when processing
					// corrupted or invalid files.
					unexpectedException = this.renderRaw( rawFile, targetJpegFile, thumbPpm );
				}
			} else
			{
				// Always convert the full resolution RAW-File
				unexpectedException = this.renderRaw( rawFile, targetJpegFile, thumbPpm );
			}

			// Also runs when renderRaw reported failure; the creation date parsed here is then
			// replaced by the modification time below.
			this.scanMetaData( rawFile, rawInfoOut, metaData );
		} catch ( Exception ex )
		{
			// Probably corrupted or not a RAW-File at all
			unexpectedException = ex.getLocalizedMessage();
		}
		if ( unexpectedException != null )
		{
			// Store placeholder image instead, try to detect date/time
			this.logger.logErrorMessage( "Unecpected Exception in createJpegFile: " + unexpectedException );
			// Store placeholder image
			this.copyDummySubstitute( targetJpegFile, "RAW-Corrupted.jpg" );
			// Try last modified as substitute for EXIF Date/time
			Calendar tmpDate = Calendar.getInstance();
			// File.lastModified returns 0 when the time cannot be read, which yields the epoch
			// start.
			tmpDate.setTime( new Date( rawFile.lastModified() ) );
			metaData.setCreationDate( tmpDate );
		}
		return metaData;
	}

	/**
	 * Returns null on success or an error message otherwise. The message is set up front and
	 * cleared only when the final JPEG exists and is non-empty; dcraw's stdout goes into thumbPpm,
	 * which cjpeg then converts.
	 */
	public String renderRaw( File rawFile, File targetJpegFile, File thumbPpm )
			throws Exception
	{
		String unExpectedException = "Invalid RAW file: " + rawFile.getAbsolutePath();
		// Convert RAW file
		this.dcRawConvertCmd.set( this.dcRawConvertCmdFilePos, rawFile.getAbsolutePath() );
		this.getThumbFile( rawFile, ".ppm" );
		new DcRawProcessWrapper( this.logger, this.pluginDirectory, this.dcRawConvertCmd, thumbPpm );
		// Verify result:
		if ( thumbPpm.exists() )
		{
			// Convert stdout image to Jpeg
			this.cjpegCmd.set( 1, thumbPpm.getAbsolutePath() );
			new DcRawProcessWrapper( this.logger, this.pluginDirectory, this.cjpegCmd, targetJpegFile );
			// The intermediate PPM is removed whether or not cjpeg produced output.
			thumbPpm.delete();
			if ( targetJpegFile.exists() && targetJpegFile.length() > 0 )
			{
				unExpectedException = null;
			}
		}

		return unExpectedException;
	}

	/**
	 * Sets the file name as title, then feeds each line of the info text to scanMetaLine; an
	 * XMPException on one line is logged and the remaining lines are still read.
	 */
	private void scanMetaData( File rawFile, String rawInfoOut, CcXMPMetaData metaData ) throws IOException
	{
		// Store filename as title
		try
		{
			metaData.setTitle( rawFile.getName() );
		} catch ( XMPException e1 )
		{
			this.logger.logErrorMessage( e1.getLocalizedMessage() );
		}

		if ( rawInfoOut == null )
		{
			return;
		}

		// Read exif tags line by line.
		String line = "";
		try ( BufferedReader br = new BufferedReader( new StringReader( rawInfoOut ) ); )
		{
			line = br.readLine();
			while ( line != null )
			{
				try
				{
					this.scanMetaLine( line, metaData );
				} catch ( XMPException e )
				{
					this.logger.logErrorMessage( e.getLocalizedMessage() );
				}
				line = br.readLine();
			}
		}
	}

	/**
	 * Matches one label per line by prefix and stores the rest of the line as text; other lines
	 * are ignored. An unparsable timestamp is logged and leaves the creation date unchanged.
	 */
	private void scanMetaLine( String line, CcXMPMetaData metaData ) throws XMPException
	{
		if ( line.startsWith( "Timestamp: " ) )
		{
			String timestampText = "";
			try
			{
				timestampText = line.substring( "Timestamp: ".length() );
				Date timeStamp = CTIME_DATE_FORMAT.parse( timestampText );
				Calendar cal = Calendar.getInstance();
				cal.setTime( timeStamp );
				metaData.setCreationDate( cal );
			} catch ( ParseException ex )
			{
				this.logger.logErrorMessage( "DcRawPlugin invalid date: " + timestampText );
			}
			return;
		}

		if ( line.startsWith( "Camera: " ) )
		{
			metaData.setModel( line.substring( "Camera: ".length() ) );
			return;
		}

		if ( line.startsWith( "ISO speed: " ) )
		{
			metaData.setIsoSpeed( line.substring( "ISO speed: ".length() ) );
			return;
		}

		if ( line.startsWith( "Shutter: " ) )
		{
			metaData.setExposoreTime( line.substring( "Shutter: ".length() ) );
			return;
		}

		if ( line.startsWith( "Aperture: " ) )
		{
			metaData.setExifApertureValue( line.substring( "Aperture: ".length() ) );
			return;
		}

		if ( line.startsWith( "Focal length: " ) )
		{
			metaData.setFocalLength( line.substring( "Focal length: ".length() ) );
			return;
		}
	}

	/**
	 * Replaces the last extension with .thumb plus the given one, e.g. /photos/img.nef with .jpg
	 * gives /photos/img.thumb.jpg; a path with no dot gets .thumb.jpg appended.
	 */
	private File getThumbFile( File rawFile, String extension )
	{
		File retFile = null;
		String rawFileName = rawFile.getAbsolutePath();
		int lastDotPos = rawFileName.lastIndexOf( "." );
		if ( lastDotPos < 0 )
		{
			retFile = new File( rawFileName + ".thumb" + extension );
		} else
		{
			rawFileName = rawFileName.substring( 0, lastDotPos );
			rawFileName += ".thumb" + extension;
			retFile = new File( rawFileName );
		}
		return retFile;
	}

	/**
	 * Copies the named placeholder from the classpath over any existing target.
	 */
	private void copyDummySubstitute( File targetJpegFile, String substituteFilename )
			throws Exception
	{
		ClassLoader classLoader = DcRawPlugin.class.getClassLoader();
		try ( InputStream dummy = classLoader.getResourceAsStream( "de/elbevia/picapport/plugin/dcraw/images/"
				+ substituteFilename ); )
		{
			Files.copy( dummy, targetJpegFile.toPath(), StandardCopyOption.REPLACE_EXISTING );
		}
	}

}
