/*
 * Collects photo metadata from a received e-mail and writes it into the XMP block of a JPEG. The
 * message constructor reads title, rating, tags and persons from markers in the subject, then the
 * received date and the sender. The description comes later through parseDescription, which is fed
 * with text body parts. A field stays null when its source is absent, the String getters turn null
 * into display text, and applyToFile copies only the non-null fields into the image.
 */
package de.elbevia.picapport.mail;

import com.adobe.xmp.XMPException;

import de.elbevia.imageutils.CcJpegFile;
import de.elbevia.imageutils.CcXMPMetaData;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;

public class MailMetaData {

  private String title=null;
  private Integer rating=null;
  private String description=null;
  private String tags=null;
  private String persons=null;
  private String from=null;
  private String mailDate=null;


  /**
   * Constructor
   * @param message
   * @throws MessagingException
   */
  public MailMetaData(Message message) throws MessagingException {
    this.parseMetaFromSubject(message.getSubject());
    this.parseMailDate(message);
    this.parseFrom(message);
  }


  protected MailMetaData() {

  }
  
  
  protected void parseMailDate(Message message) {
    try {
      Date date=message.getReceivedDate();
      // Some stores give no received date; the current time is used instead, so mailDate is set
      // whenever the call does not throw.
      if ( date==null ) {
        date=new Date();
      }
      this.mailDate = GenDate.getDateFormat(4).format(date);
    } catch (MessagingException ex) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(ex);        
      } else {
        GenLog.dumpExceptionError("MailMetaData.parseMailDate", ex);
      }
    }
  }


  protected void parseFrom( Message message )  {
    try {
      Address[] a = message.getFrom();
      if ( a != null && a.length > 0 ) {
        this.from=a[0].toString().trim();
      }
      // A display form such as Name <mailbox> is reduced to the text between the first '<' and the
      // first '>'; a bare mailbox is kept as it is.
      int from=this.from.indexOf('<');
      int to=this.from.indexOf('>');
      if ( from>=0 && to>from ) {
        this.from = this.from.substring(from+1, to).trim();
      }
    } catch (Exception ex) {
      if (GenLog.isTracelevel(4)) {
        GenLog.dumpException(ex);        
      } else {
        GenLog.dumpExceptionError("MailMetaData.parseSender", ex);
      }
    }
  } 


  /**
   * Example: "Holiday r:4 [t:beach] [p:family]" gives title "Holiday", rating 4, tags "beach" and
   * persons "family".
   */
  protected void parseMetaFromSubject(String subject) {
    if (null==subject ) {
      return;
    }
    subject=subject.trim();
    if (subject.isEmpty()) {
      return;
    }
    // Markers are searched without regard to case in a lowercase copy, while values are cut from
    // the original subject so they keep their case.
    String s = subject.toLowerCase();
    final int r = s.indexOf( "r:" );
    final int t = s.indexOf( "[t:" );
    final int p = s.indexOf( "[p:" );
    // m becomes the position of the earliest marker of any kind. The title is the text before it,
    // or the whole subject when there is no marker, and an empty title becomes null.
    int m=Integer.MAX_VALUE;
    if (r>-1) {
      m=Math.min(m,r);
    }
    if (t>-1) {
      m=Math.min(m,t);
    }
    if (p>-1) {
      m=Math.min(m,p);
    }
    if ( m!=Integer.MAX_VALUE ) {
      this.title = subject.substring(0,m).trim();
    } else {
      this.title = subject.trim();
    }
    if ( this.title.isEmpty() ) {
      this.title=null;
    }

    // Rating
    if ( r>=0 ) {
      if ( subject.length()>r+2 ) {
        // Subtracting 48, the code of '0', turns the character after "r:" into its digit value;
        // only 0 to 5 are taken, so "r:9" or "r:x" leaves the rating null.
        int r_ = (subject.charAt(r+2) - 48);
        if ( r_>=0 && r_<=5) {
          this.rating=r_;
        }
      }
    }
    // tags
    if( t>=0 ) {
      this.tags=parseArray(subject.substring(t));
    }
    // persons
    if( p>=0 ) {
      this.persons=parseArray(subject.substring(p));
    }
  }
  
  
  protected void parseDescription( String description ) {
    if ( null==description ) {
      return;
    }
    description=description.trim();        
    // Only a body containing a "[d:" marker sets the description, and a later call that finds one
    // replaces the earlier value.
    if ( description.isEmpty() || description.length()<=3 ) {
      return;
    }
    int d = description.toLowerCase().indexOf("[d:");
    if( d>-1 ) {
      this.description=parseArray(description.substring(d));
    }
  }
  
  
  /**
   * Parse a string in the form [x:...]
   * The value ends at the next '[', ']' or "r:"
   * @param x string starting with the 3 char prefix, e.g. "[t:"
   * @return the trimmed value or null if empty
   */
  private String parseArray( String x ) {
    // Trace for "[t:beach] [p:family]": the next ']' is at 8 and the next '[' at 10, and no "r:"
    // follows. The end is 8, so the value is "beach"; with no delimiter the value runs to the end.
    String ret=null;
    if( x.length()>3 ) {
      int from = x.indexOf('[',3);
      int to = x.indexOf( ']',3 );
      int r = x.toLowerCase().indexOf( "r:" );
      if( r>-1 ) {
        if( to>-1 ) {
          to = Math.min( to,r );
        } else {
          to = r;
        }
      }
      if( to>-1 ) {
        if( from<0 ) {
          from=to;
        } else {
          from = Math.min( from,to );
        }
      }
      if( from>=0 ) {
        ret = x.substring( 3,from ).trim();
      } else {
        ret = x.substring( 3 ).trim();
      }
    }
    if( ret!=null && ret.length()==0 ) {
      ret=null;
    }
    return ret;    
  }


  public String getTitle() {
    return title;
  }

  public String getTitleString() {
    return (title!=null?title:"");
  }

  public String getFrom() {
    return from;
  }

  
  public String getFromString() {
    return (from!=null?from:"@NA");
  }


  public String getMailDate() {
    return mailDate;
  }

  public String getMailDateString() {
    return (mailDate!=null?mailDate:"");
  }


  public Integer getRating() {
    return rating;
  }

  public String getRatingString() {
    return (rating!=null?rating.toString():"");
  }

  public String getDescription() {
    return description;
  }


  public String getDescriptionString() {
    return (description!=null?description:"");
  }


  public boolean hasDescription() {
    return( description!=null );
  }
  
  
  public String getTags() {
    return tags;
  }

  public String getTagsString() {
    return (tags!=null?tags:"");
  }

  public String getPersons() {
    return persons;
  }

  public String getPersonsString() {
    return (persons!=null?persons:"");
  }
  
  /**
   * Sender and mail date are left out, so a mail without subject markers or description gives
   * false even when those two are set.
   */
  public boolean hasMetaData() {
    return (title!=null || 
            rating!=null || 
            description!=null || 
            tags!=null || 
            persons!=null );
  }
    
  
  /**
   * Nothing is read or written when hasMetaData is false; otherwise the JPEG segments are read,
   * the non-null fields go into its XMP metadata, and the segments are written back to the same
   * file.
   */
  public void applyToFile( File file ) throws IOException, XMPException {
    if( hasMetaData() ) {
      CcJpegFile jF = new CcJpegFile(file);
      jF.readSegments();
      CcXMPMetaData meta = jF.getCcXmpMeta();
      if( title!=null ) {
        meta.setTitle(title);
      }
      if( rating!=null ) {
        meta.setRating(rating.intValue());
      }
      if( description!=null ) {
        meta.setDescription(description);
      }
      if( tags!=null ) {
        meta.addSubject(tags);
      }
      if( persons!=null ) {
        meta.addPerson(persons);
      }
      jF.setCcXmpMeta(meta);
      jF.writeSegments();
    }
  }

  
}
