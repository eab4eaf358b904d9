/*
 * Turns one fetched e-mail into JPEG files in a temporary directory, plus the metadata parsed from
 * it. receiveMessage must run before the other accessors, since it creates the file map and the
 * MailMetaData. It walks the MIME tree, saving JPEG parts to free file names through extractJpg
 * and savefile, and it passes text bodies to the metadata as description. The saved files are kept
 * in a map sorted by absolute path, so getFiles returns them in that order.
 */
package de.elbevia.picapport.mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import net.brarara.util.GenLog;

public class ReceivedMailData {

  private String accountName=null;
  private File tempDir=null;
  private Map<String, File> receivedJpegs = null;
  private MailMetaData mailMetaData=null;


  /**
   * Only the directory is stored; account name, file map and metadata stay null until
   * receiveMessage runs.
   */
  public ReceivedMailData( File tempDir, Message message ) {
    this.tempDir = tempDir;
  }


  /**
   * Reads from message
   * @param mad
   * @param message
   * @throws IOException
   * @throws MessagingException
   */
  public void receiveMessage( MailAccountDefinition mad, Message message ) throws IOException, MessagingException {
    if( message == null ) {
      throw new NullPointerException( "message" );
    }
    if( mad == null ) {
      throw new NullPointerException( "mad" );
    }
    this.accountName=mad.getName();
    // A fresh map on each call, so files from an earlier message are not kept.
    this.receivedJpegs = new TreeMap<>();
    this.mailMetaData = new MailMetaData(message);
    Object msgContent = message.getContent();
    // Only multipart content is searched for images; a single-part mail is logged and yields no
    // files.
    if( msgContent instanceof Multipart ) {
      receiveMessage( (Multipart)msgContent );
      if( this.receivedJpegs.isEmpty() && GenLog.isTracelevel( 2 ) ) {
        GenLog.dumpWarningMessage(
            "ReceivedMailData.receiveMessage: No jpg attachments found in e-mail from " + mailMetaData.getFrom() );
      }
    } else {
      if( GenLog.isTracelevel( 2 ) ) {
        GenLog.dumpWarningMessage(
            "ReceivedMailData.receiveMessage: E-mail not processed. Content type=" + message.getContentType() );
      }
    }
  }
  
  
  /**
   * Parts marked as attachment are only checked for JPEG; other parts are handled by MIME type,
   * and nested multiparts are walked recursively with the same rules.
   */
  private void receiveMessage( Multipart mp ) throws MessagingException, IOException {
    int n = mp.getCount();
    for( int i = 0; i<n; i++ ) {
      BodyPart bodyPart = mp.getBodyPart(i);

      String disposition = bodyPart.getDisposition();
      if( Part.ATTACHMENT.equalsIgnoreCase( disposition ) ) {
        if( bodyPart.isMimeType( "image/jpeg" ) || bodyPart.isMimeType( "image/jpg" ) ) {
          this.extractJpg( bodyPart );
        }
      } else {
        if( bodyPart.isMimeType( "text/plain" ) ) {
          // Text

          // save to meta-data
          String description=bodyPart.getContent().toString();
          this.mailMetaData.parseDescription(description);
        } else if( bodyPart.isMimeType( "text/html" ) ) {
          // html

          // save to meta-data
          if( !this.mailMetaData.hasDescription() ) {
            // We prefer "text/plain"
            String description=bodyPart.getContent().toString();
            // An HTML body is used only while no description exists; a text/plain part that comes
            // later and holds a marker still replaces it.
            this.mailMetaData.parseDescription(description);
          }
        } else if( bodyPart.isMimeType( "image/jpeg" ) || bodyPart.isMimeType( "image/jpg" ) ) {
          // JPG inline attachment
          this.extractJpg( bodyPart );
        } else if( bodyPart.isMimeType( "multipart/*" ) ) {
          this.receiveMessage( (Multipart)bodyPart.getContent() );
        } else {
          // Other
          if( GenLog.isTracelevel( 4 ) ) {
            GenLog.dumpDebugMessage(
                "ReceivedMailData.receiveMessage: Mime type ignored: " + bodyPart.getContentType() + " (" +
                    bodyPart.getClass().getName() + ")" );
          }
        }
      }
    }
  }


  public void extractJpg( BodyPart bodyPart ) throws MessagingException {
    String fileName = bodyPart.getFileName();
    if( fileName==null ) {
      fileName=""+System.currentTimeMillis()+".jpg";
    }
    // Only the last name component, so the file stays inside tempDir; a second part of the same
    // name gets a free name, so it does not replace the first
    File file = MailFetcher.freeFile( tempDir, new File( fileName.trim() ).getName() );

    GenLog.dumpInfoMessage(
        "Receiving jpg from " + this.accountName + ":" + this.mailMetaData.getFromString() + " to file " +
            file.getAbsolutePath() );

    try {
      try( InputStream is = bodyPart.getInputStream() ) {
        savefile( file, is );
      }
      // A file is listed only after it was written in full; an exception while saving is logged
      // and the part is skipped, so the other parts are still processed.
      this.receivedJpegs.put( file.getAbsolutePath(), file );
    } catch (Exception ex) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(ex);        
      } else {
        GenLog.dumpExceptionError("ReceivedMailData.receiveMessage", ex);
      }
    }
  }


  /**
   * Copies in 4096-byte blocks until read returns -1; the output file is closed here, while the
   * input stream stays the caller's to close.
   */
  public static void savefile( File file, InputStream is ) throws IOException {
    try( FileOutputStream fos = new FileOutputStream( file )) {
      byte[] buf = new byte[4096];
      int bytesRead;
      while( (bytesRead = is.read( buf ))!=-1 ) {
        fos.write( buf,0,bytesRead );
      }
    }
  }


  /**
   * Needs receiveMessage first, as the map is null before it.
   */
  public boolean hasJpegs() {
    return this.receivedJpegs.size()>0;
  }
  
  public Collection<File> getFiles() {
    return this.receivedJpegs.values();
  }
  
  public String getFrom() {
    return this.mailMetaData.getFromString();
  }


  public MailMetaData getMailMetaData() {
    return mailMetaData;
  }


  public String getAccountName() {
    return accountName;
  }
  
  
}
