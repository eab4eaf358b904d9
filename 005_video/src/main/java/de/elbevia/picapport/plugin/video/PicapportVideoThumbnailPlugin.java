package de.elbevia.picapport.plugin.video;

import com.adobe.xmp.XMPException;

import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.plugins.IPicApportPlugInLogger;
import de.elbevia.picapport.plugins.otherformats.IOtherFileFormat;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * 
 * Simple PICAPPORT Plugin which creates Jpeg Thumbnails from Video
 * files such as mp4,mpeg (more Formats can be added).
 * See supportedFormats see the formats variable;
 * 
 * Jpeg Thumbnail is created as overlay image from the according video
 * sequence.
 * Metadata is taken from the Video Header and written to the xmp metadata.
 * 
 * There is 2 optional ImageGUI Parameters
 * 
 *    - video.preview_frame_delay_in_percent to set the Frame displayed aka 
 *      poster frame in percent from the beginning (Default: 2%)
 *      
 *    - video.preview_resize to set a size for the output image
 *      and two other settings for width and height
 *
 */
public class PicapportVideoThumbnailPlugin implements IOtherFileFormat {


	/** Pluginname */
	private static final  String pluginName     = "PicapportVideoThumbnail";

	/** Plugin copyrights */
	private static final  String copyrights     = "(c) 2021 Sample Vendor";

	/** Plugin version */
	private static final  String version        = "1.7";

	/** PICAPPORT plugin logger used for log messages */
	private IPicApportPlugInLogger logger = null;

	/** default Overlay Image as resource*/
	private String  overlay_filename     = "video-film-thumb-preview-overlay.png";
	
	/** Overlay Image as resource for images narrower than 1300 pixels */
	private String  overlay_filename_m     = "video-film-thumb-preview-overlay_m.png";
	
	/** should image be resized*/
	private boolean resize_img = true; 
	private int resize_width  = 1024;
    private int resize_height =  768;

	/**
	 * How much the thumbnail frame exacly should be delayed from the start
	 * 2 gives  2% delay from the start: 1000 frames / 2% delay : 20th frame 
	 */
	private long delayTillThumbnailInPercent = 2;

	/**
	 * Default supported input Formts from this Plugin
	 */
	private static final  HashMap<String, String> supportedFormats = new HashMap<String, String>()
	 {{
	     // Keys are lowercase and keep the leading dot, matching the lookup in resolveContainer;
	     // several extensions share one MIME type.
	     put(".mp4", "video/mp4");
	     put(".m4v", "video/mp4");
	     put(".ts",  "video/MP2T");
	     put(".mts", "video/MP2T");
	     put(".3gp", "video/3gpp");
	     put(".3g2", "video/3gpp2");
	     put(".flv", "video/x-flv");
	     put(".ogv", "video/ogg");
	     put(".ogg", "video/ogg");
	     put(".avi", "video/x-msvideo");
	     put(".webm",  "video/webm");
	     put(".mpg", "video/mpeg");
	     put(".mpeg", "video/mpeg");
	     put(".m2v", "video/mpeg");
	     put(".wmv", "video/x-ms-wmv");
	     put(".mov", "video/quicktime");
	     put(".qt", "video/quicktime");
	     put(".divx", "video/divx");
	     put(".mkv", "video/x-matroska");
  } };  
    
    /** Liste von unterstützten Formaten */
    private ArrayList<OtherFormatsDescriptor> supportedFormatsList = new ArrayList<OtherFormatsDescriptor>();

	@Override
	public CcXMPMetaData createJpegFile(File videoFile, File jpegFile, CcXMPMetaData xmpMetaData) {

		if (logger != null)
			logger.logInfoMessage("Video : "+videoFile.getAbsolutePath());			

		// A missing input file returns null before any grabber is created.
		if (!videoFile.exists())
			return null;

		/**
		 * Use JavaCV Grabber for read the Video data from the input video file
		 */
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoFile);

		try {

			// Opens the file and reads the stream headers; frame rate, length, codec and metadata
			// queried below depend on it.
			grabber.start();

			/**
			 * Debugging informations
			 */
			logger.logDebugMessage("format:"+grabber.getFormat());

			double frameRate  = grabber.getFrameRate();
			long   lenghtInTime = grabber.getLengthInTime();
			long   timestamp  = grabber.getTimestamp();

			long   frameCount = grabber.getLengthInFrames();

			// Label such as H.264/mp4: the codec name from its id, then the MIME subtype looked up
			// by file extension. An unknown extension leaves it ending in a slash.
			String format     = resolveCodec( grabber.getVideoCodec() )+"/"+ resolveContainer( videoFile.getName() );

			String title      = videoFile.getName();

			int rotation=0;
			
			logger.logDebugMessage("frameRate: "+frameRate);
			logger.logDebugMessage("lenghtInTime: "+lenghtInTime);

			// The tag is read as a UTC instant;
			// text that does not parse is ignored and timestamp keeps its previous value.
			if(grabber.getMetadata("date")!=null){
				logger.logMessage("date: "+grabber.getMetadata("date") );

				try{
					timestamp = Instant.parse(grabber.getMetadata("date")).toEpochMilli();
				}catch (Exception e){ } 
			}         
			
			// Logs every container and video stream tag for diagnosis.
			for (String s : grabber.getMetadata().keySet()) {
				String val = grabber.getMetadata(s);
				logger.logMessage("MetaData: "+s+" / "+val );
			}
			
			for (String s : grabber.getVideoMetadata().keySet()) {
				String val = grabber.getVideoMetadata(s);
				logger.logMessage("VideoMetaData: "+s+" / "+val );
			}
			
			// Checked after date, so a parseable creation_time overrides it.
			if(grabber.getMetadata("creation_time")!=null){
				logger.logMessage("creation_time: "+grabber.getMetadata("creation_time") );
				// 2016-09-21T21:28:22.000000Z

				try{
					timestamp = Instant.parse(grabber.getMetadata("creation_time")).toEpochMilli();
				}catch (Exception e){ } 
			}         
			
			logger.logMessage("timestamp: "+timestamp);
			
			logger.logDebugMessage("Format: "+format);
			

			// Poster frame index: 1000 frames at 2 percent gives 20; a 30 frame clip gives 0.6,
			// truncated to 0, which the next line raises to 1.
			int preferedFrame = (int) (frameCount/(100d)*delayTillThumbnailInPercent);
			preferedFrame = (preferedFrame<1) ? 1:preferedFrame;
	
			logger.logDebugMessage("preferedFrame: "+preferedFrame);

			String description = "Frame rate: "+frameRate+"\n"+
					"Format: "+format;
			
			// The description and title tags replace the defaults built above.
			if(grabber.getMetadata("description")!=null)
			    description = new String(grabber.getMetadata("description").getBytes("UTF-8"),"UTF-8");

			if(grabber.getMetadata("title")!=null)
				title = new String(grabber.getMetadata("title").getBytes("UTF-8"),"UTF-8");	        

			if(grabber.getVideoMetadata("rotate")!=null){
				String r = new String(grabber.getVideoMetadata("rotate").getBytes("UTF-8"),"UTF-8");
				logger.logMessage("rotation(1) : "+r);
				// A non-numeric rotate tag throws here, the outer handler catches it, and
				// createJpegFile returns null.
				rotation = Integer.parseInt(r);
				logger.logMessage("rotation: "+rotation);
			}
			
			logger.logDebugMessage("description: "+description);

			// Every video gets the subject video plus its codec/container label.
			xmpMetaData.addSubject("video");
			xmpMetaData.addSubject(format);

			// Fields already present in xmpMetaData are kept; video values fill only empty ones.
			if (null == xmpMetaData.getDescription()) {
				xmpMetaData.setDescription(description);
			}

			if (null == xmpMetaData.getTitle()) {
				xmpMetaData.setTitle(title);
			}

			// At least use file Date
			if (timestamp==0 ){
				// Reached only when neither tag parsed and the grabber reported a timestamp of 0.
				Path   p  = videoFile.toPath();
				BasicFileAttributes attr = null;
				try {
					attr = Files.readAttributes(p, BasicFileAttributes.class);
				} catch (IOException ignore) {}
				timestamp = attr.creationTime().to(TimeUnit.MILLISECONDS) ;
			}

			Date date = new Date(timestamp);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			if (null == xmpMetaData.getCreationDate()) {
				xmpMetaData.setCreationDate(calendar);
			}

			Frame frame = null;
			Java2DFrameConverter converter = new Java2DFrameConverter();

			/**
			 * Read from the input Video to the preskript 
			 * The frame get exaclty from the beginning 
			 */
			try{
				// Frames are grabbed in order and the last one is kept. The loop stops at the
				// first frame with image data after preferedFrame, so with 20 the earliest stop is
				// grab 21. It gives up after preferedFrame+10 grabs, or at the end of the stream,
				// leaving frame as the last frame grabbed.
				for (int a = 0;a<preferedFrame+10; a++) {
					Frame grabbed = grabber.grabImage(); 
					if (grabbed == null)
						break;
					frame = grabbed;
					if(a>preferedFrame && frame != null && frame.image != null)
						break;
				}
			}catch(Exception e1){
				if (logger != null)
				{
					logger.logMessage("PicapportVideoThumbnailPlugin: Unecpected Exception in createJpegFile (001): " +
							e1.getLocalizedMessage());

					logger.logErrorMessage("PicapportVideoThumbnailPlugin: Unecpected Exception in createJpegFile (001): " +  
							e1.getLocalizedMessage());
				}	
			}

			// Create BufferedImage
			BufferedImage bufferedImage  = converter.convert(frame);
			
			// Scales to resize_height and keeps the aspect ratio by multiplying before dividing: a
			// 1920x1080 frame at height 768 becomes 1365x768. Scaling precedes rotation, so for a
			// 90 degree video the height limit applies to the unrotated frame.
			if (resize_img)
			   bufferedImage = resizeBufferedImage(bufferedImage, (resize_height * bufferedImage.getWidth() / bufferedImage.getHeight()),resize_height);
			
			if(rotation>0) bufferedImage = rotateImage(bufferedImage,rotation);
			
			// The overlay is added after rotation, so it is drawn upright on the final
			// orientation.
			BufferedImage bufferedImageWithOverlay = createImageOverlay(bufferedImage);
			
			// Write the BufferedImage to an File
			try {
				// An IOException here is only logged, so the metadata is still returned below.
				ImageIO.write(bufferedImageWithOverlay, "jpg", jpegFile);

			} catch (IOException e) {
				if (logger != null)
				{
					logger.logMessage("PicapportVideoThumbnailPlugin: Unecpected IOException in createJpegFile (002): " +
							e.getLocalizedMessage());

					logger.logErrorMessage("PicapportVideoThumbnailPlugin: Unecpected IOException in createJpegFile (002): " + 
							e.getLocalizedMessage());			   
				}								
			}

			// Cleanging up
			grabber.release(); 
			grabber.close(); 

			if (logger != null)
				logger.logDebugMessage("Video thumbnail created: "+videoFile.getName());

			// Returns the same metadata object it was given, now filled; every caught exception
			// leads to null instead.
			return xmpMetaData;


		} catch (XMPException e) {
			if (logger != null)
			{
				logger.logMessage("PicapportVideoThumbnailPlugin: Unecpected XMPException in createJpegFile (004): " +
						e.getLocalizedMessage());

				logger.logErrorMessage("PicapportVideoThumbnailPlugin: Unecpected XMPException in createJpegFile (004): " +  
						e.getLocalizedMessage());
			}	
		} catch (Exception e2) {
			if (logger != null)
			{
				logger.logMessage("PicapportVideoThumbnailPlugin: Unecpected Exception in createJpegFile (005): " +
						e2.getLocalizedMessage());

				logger.logErrorMessage("PicapportVideoThumbnailPlugin: Unecpected Exception in createJpegFile (005): " +  
						e2.getLocalizedMessage());
			}	
		} finally {
			// Frees the decoder also when a step above failed; after the clean-up above it does nothing
			try { grabber.close(); } catch (Exception e3) { }
		}

        return null;
	}

	@Override
	public List<OtherFormatsDescriptor> init(File directory, Properties props, IPicApportPlugInLogger logger) 
	{
		// Stored first because the property setters below log through it.
		this.logger = logger;

		if(props!=null){
			setFrameDelayFromProperty(props.getProperty("video.preview_frame_delay_in_percent"));
			setImageSizeFromProperty(props.getProperty("video.preview_resize"), 
					props.getProperty("video.preview_resize_width"),
					props.getProperty("video.preview_resize_height")
			); 
		}

		/**
		 * Get supported file formats 
		 */
		for( Map.Entry<String, String> e: supportedFormats.entrySet()){
			supportedFormatsList.add(
					new OtherFormatsDescriptor(
							e.getKey(),e.getValue(),
							true, pluginName, copyrights, version,props)
					);
		}

		return supportedFormatsList;
	}

	private void setFrameDelayFromProperty(String value) {
		if(value != null){
			try{
				// A non-numeric value is ignored and the 2 percent default stays.
				delayTillThumbnailInPercent = Long.parseLong(value);
				logger.logMessage("Frame delay set to "+value);
			}catch(Exception e){}
		}		
	}


	private void setImageSizeFromProperty(String resize, String width, String height) {
		if(resize !=null){
			// Only true, in any case, keeps resizing on; any other text turns it off.
			resize_img    = Boolean.parseBoolean(resize);
			// A size that is not given keeps its default
			if (width != null) resize_width  = Integer.parseInt(width);
			if (height != null) resize_height = Integer.parseInt(height);
			logger.logMessage("Resize width set to "+resize_width);
			logger.logMessage("Resize height set to "+resize_height);
		}		
	}

	/**
	 * Creates an final image of a the buffered image containing 
	 * the first video image overlayed by the overlay_filename image 
	 * 
	 * @param bufferedImage
	 * @return final BufferedImage with overlay error return orig image as fallback
	 */
	private BufferedImage createImageOverlay(BufferedImage bufferedImage) {


		try {

			int w = bufferedImage.getWidth();
			int h = bufferedImage.getHeight();

			BufferedImage overlayImg =   null;
			
			// Frames narrower than 1300 pixels get the _m overlay. With default resizing a 4:3
			// frame is 1024 wide and gets it, while a 16:9 frame is 1365 wide and gets the default
			// overlay.
			if (w < 1300){
				overlayImg = ImageIO.read(
						PicapportVideoThumbnailPlugin.class.getClassLoader().getResource("de/elbevia/picapport/plugin/video/images/"+overlay_filename_m));
			}else{
				overlayImg = ImageIO.read(
						PicapportVideoThumbnailPlugin.class.getClassLoader().getResource("de/elbevia/picapport/plugin/video/images/"+overlay_filename));
			}
		
			// The overlay is stretched to exactly the frame size, ignoring its own aspect ratio.
			overlayImg = resizeBufferedImage(overlayImg, w ,h);
			// TYPE_INT_RGB has no alpha, so the JPEG writer receives an opaque image; the
			// overlay's transparency takes effect while drawing.
			BufferedImage finalImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

			// paint the frame, then the overlay on top of it
			Graphics g = finalImage.getGraphics();
			g.drawImage(bufferedImage, 0, 0, null);
			g.drawImage(overlayImg, 0, 0, null);

			return finalImage;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return  bufferedImage;
	}
	
	/**
	 * Always returns TYPE_INT_ARGB at exactly width by height, stretching when the ratios differ.
	 */
	private BufferedImage resizeBufferedImage(BufferedImage bufferedImage,int width, int height) {
	    Image tmp = bufferedImage.getScaledInstance(
	    		width, height, 
	        Image.SCALE_SMOOTH);
	    BufferedImage resizedImage = new BufferedImage(
	    		width, height, 
	    		BufferedImage.TYPE_INT_ARGB);

	    Graphics2D g2d = resizedImage.createGraphics();
	    g2d.drawImage(tmp, 0, 0, null);
	    g2d.dispose();

	    return resizedImage;
	}
	
	/**
	 * Rotates the image by 90, 180 or 270 degrees.
	 * 0 and 360 return the source image, other angles return null.
	 * @param src
	 * @param degrees
	 * @return
	 */
	private BufferedImage rotateImage(BufferedImage src, int degrees) {
	      
		 if (src == null)  return null;
		 
		 if (degrees == 0 || degrees == 360) return src;
		 
		 if (degrees != 90 && degrees != 180 && degrees != 270) return null;
		
		 double theta = Math.toRadians(degrees);
		 
		 // Absolute sine and cosine give the bounding box of the turned image: at 90 degrees
		 // 1365x768 becomes 768x1365, and at 180 the size is unchanged.
		 double s = Math.abs(Math.sin(theta));
		 double c = Math.abs(Math.cos(theta));
		 
	     int width = src.getWidth(null);
	     int height = src.getHeight(null);
	     
	     int newWidth = (int) Math.floor(width * c + height * s);
	     int newHeight = (int) Math.floor(height * c + width * s);

	     BufferedImage rotated = 
	           new BufferedImage(newWidth, newHeight, src.getType());

	     Graphics2D g2d = rotated.createGraphics();
	     // Centres the source in the new canvas, then turns it about its own centre. For 1365x768
	     // at 90 degrees the shift is (-298, 298), since integer division truncates toward zero.
	     g2d.translate((newWidth - width) / 2, (newHeight - height) / 2);
	     g2d.rotate(theta, width / 2, height / 2);
	     g2d.drawRenderedImage(src, null);
	     g2d.dispose();
	     return rotated;
	  }
	

	/**
	 * Resolve the codec name 
	 * not all codecs are supported but Video Formats like mp4,mpeg are
	 * uses the H.263 / H.264 Code, that is supported
	 * 
	 * @param codecId
	 * @return
	 */
	private String resolveCodec(int codecId) {

		switch(codecId){
		case avcodec.AV_CODEC_ID_H263:   return   "H.263";
		case avcodec.AV_CODEC_ID_FLV1:   return   "FLV1";
		case avcodec.AV_CODEC_ID_SVQ1:   return   "SVQ1";
		case avcodec.AV_CODEC_ID_SVQ3:   return   "SVQ3";
		case avcodec.AV_CODEC_ID_H264:   return   "H.264";
		case avcodec.AV_CODEC_ID_VP3:    return   "VP3";
		case avcodec.AV_CODEC_ID_THEORA: return   "Theora";
		case avcodec.AV_CODEC_ID_VP5:    return   "VP5";
		case avcodec.AV_CODEC_ID_VP6:    return   "VP6";
		case avcodec.AV_CODEC_ID_VP6F:   return   "VP6F";
		case avcodec.AV_CODEC_ID_VP6A:   return   "VP6A";
		case avcodec.AV_CODEC_ID_VP8:    return   "VP8";
		case avcodec.AV_CODEC_ID_HEVC:   return   "HEVC";
		case avcodec.AV_CODEC_ID_VP7:    return   "VP7";
		}

		// Ids not listed fall back to their number as text.
		return codecId+"";
	}   


	/**
	 * Resolve container through ending
	 * not perfect but sufficient for start
	 * 
	 * @param filename
	 * @return
	 */

	private String resolveContainer(String filename) {
	
		// A name without a dot makes substring(-1) throw, and createJpegFile then returns null.
		String end = filename.substring( filename.lastIndexOf('.') ).toLowerCase();
		String format = supportedFormats.get(end);
		if(format==null) return "";
		
	    // Keeps only the MIME subtype: video/x-matroska gives x-matroska.
	    return format.substring(format.indexOf('/')+1);
	}}
