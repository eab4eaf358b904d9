/*
 * Prints either plain text or a caller-supplied Printable on a print service chosen by name, with
 * media size and printable area taken from width and height in inches. For text, print returns at
 * once: the job is queued on the Swing event thread, and a PauseThread then waits
 * timeToWaitPerCopy times copies milliseconds before reading QueuedJobCount. If jobs are still
 * queued, state becomes 4. A supplied Printable is printed in the caller's thread with the same
 * wait, and leftover queued jobs throw an exception instead. getState reads the shared state,
 * re-querying the queue only when no PauseThread is pending.
 */
package de.elbevia.extdevice.printer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Vector;

import javax.print.CancelablePrintJob;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.QueuedJobCount;
import javax.swing.SwingUtilities;

import net.brarara.util.GenLog;

public class Java2DPrinter
{
   private String        name                = null;

   private PrintService  printService        = null;

   private float         width               = 0.0f;

   private float         height              = 0.0f;

   private int           copies              = 1;

   /**
    * Milliseconds to wait per copy before the queue is checked; with the default 2000 and 3 copies
    * the wait is 6000 ms.
    */
   private int           timeToWaitPerCopy   = 2000;

   private boolean       shouldPrintLines    = true;

   /**
    * Non-null while a text print's wait is pending; set from the event thread and cleared by the
    * thread itself, hence volatile.
    */
   private volatile PauseThread pauseThread  = null;

   /**
    * Starts at 1 and is set to 4 on a print error or a still non-empty queue; written from several
    * threads.
    */
   private volatile int  state               = 1;


   public Java2DPrinter(String name)
   {
      this.name = name;

      if (this.name == null)
         throw new RuntimeException("printer name is not configured");
      // Scans every installed service for an exact name match; if names repeat, the last match
      // wins. No match throws, so a constructed instance always has a service.
      PrintService[] printService = PrinterJob.lookupPrintServices();
      for(int i=0;i<printService.length;i++)
         if (printService[i].getName().compareTo(this.name) == 0)
            this.printService = printService[i];
      if (this.printService == null)
         throw new RuntimeException("printer "+this.name+" does not exist");

   }


   /**
    * Width and height are in inches and both start at 0; set them before print, which uses them
    * for the media lookup and the printable area.
    */
   public void setWidth(float width)
   {
      this.width = width;
   }

   public void setHeight(float height)
   {
      this.height = height;
   }


   public void setShouldPrintLines(boolean yes)
   {
      this.shouldPrintLines = yes;
   }

   public void setCopies(int copies)
   {
      this.copies = copies;
   }


   public void setTimeToWaitPerCopy(int time)
   {
      this.timeToWaitPerCopy = time;
   }

   public void print(final String text2Print, Printable printable) throws Exception
   {
      if (printable == null)
      {
         // The text path runs later on the event thread, so errors there never reach the caller
         // and are seen only through getState.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               DocPrintJob job = printService.createPrintJob();

               Printable p = new MyPrintable(text2Print,copies);

               SimpleDoc doc = new SimpleDoc(p,DocFlavor.SERVICE_FORMATTED.PRINTABLE,null);

               PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
               // The copy count goes to the print service as a request attribute.
               aset.add(new Copies(copies));

               // MediaSize.findMedia picks the standard media name closest to width by height.
               MediaSizeName mediaSizeName = MediaSize.findMedia(width,height, MediaSize.INCH);

               aset.add(mediaSizeName);
               aset.add(new MediaPrintableArea(0,0,width,height,MediaSize.INCH));

               try
               {
                  job.print(doc,aset);
               }
               catch (PrintException pe)
               {
                  state = 4;
               }
               // Started even after a PrintException; it can only set state to 4, never back to 1.
               pauseThread = new PauseThread();
               pauseThread.start();
            }
         });
      }
      else
      {
         DocPrintJob job = printService.createPrintJob();

         if (printable == null)
            printable = new MyPrintable(text2Print,copies);

         SimpleDoc doc = new SimpleDoc(printable,DocFlavor.SERVICE_FORMATTED.PRINTABLE,null);

         PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
         aset.add(new Copies(copies));

         MediaSizeName mediaSizeName = MediaSize.findMedia(width,height, MediaSize.INCH);

         aset.add(mediaSizeName);
         aset.add(new MediaPrintableArea(0,0,width,height,MediaSize.INCH));

         // Here a PrintException propagates to the caller.
         job.print(doc,aset);

         if (!(printable instanceof MyPrintable))
         {
            /* warten,  bis sicher ist, dass alle Kopien gedruckt sind */
            try {Thread.sleep(timeToWaitPerCopy*copies);} catch (InterruptedException ie) {}
            // A service that does not report QueuedJobCount yields null, and the check is skipped.
            QueuedJobCount qc = (QueuedJobCount)printService.getAttributes().get(QueuedJobCount.class);
            if (qc != null)
            {
               if (qc.getValue() > 0)
               {
                  if (job instanceof CancelablePrintJob)
                  {
                  }
                  throw new Exception("printing failed");
               }
            }
         }
         else
         {
            /* warten,  bis sicher ist, dass alle Kopien gedruckt sind */
            try {Thread.sleep(timeToWaitPerCopy*copies);} catch (InterruptedException ie) {}
            QueuedJobCount qc = (QueuedJobCount)printService.getAttributes().get(QueuedJobCount.class);
            if (qc != null)
            {
               if (qc.getValue() > 0)
               {
                  state = 4;
               }
            }

         }
      }

   }




   /**
    * While a PauseThread is pending, the stored value is returned unchanged. Otherwise, a non-1
    * state is recomputed from the queue: still-queued jobs keep it at 4, and an empty queue resets
    * it to 1.
    */
   public int getState()
   {
      if (pauseThread == null)
      {
         if (state != 1)
         {
            QueuedJobCount qc = (QueuedJobCount)printService.getAttributes().get(QueuedJobCount.class);
            if (qc != null && qc.getValue() > 0)
            {
               state = 4;
            }
            else
            {
               state = 1;
            }
         }
         if ((GenLog.isTracelevel(4)))
            GenLog.dumpDebugMessage("Java2DPrinter.getState: "+state);
      }
      return state;
   }


   /**
    * Delays the queue check by timeToWaitPerCopy times copies; if interrupted during the sleep, it
    * returns without checking.
    */
   class PauseThread extends Thread
   {
      public PauseThread()
      {
         super("Java2DPrinter.PauseThread");
      }

      public void run()
      {
         try {Thread.sleep(timeToWaitPerCopy*copies);} catch (InterruptedException ie) {return;}
         QueuedJobCount qc = (QueuedJobCount)printService.getAttributes().get(QueuedJobCount.class);
         if (qc != null)
         {
            if (qc.getValue() > 0)
            {
               state = 4;
            }
         }
         if ((GenLog.isTracelevel(4)))
            GenLog.dumpDebugMessage("java2DPrinter.PauseThread.run : "+qc+
                                    "state = "+state);
         // A second print may have started its own wait meanwhile
         if (pauseThread == this)
            pauseThread = null;
      }
   }


   /**
    * Turns the text into lines with three banner rows in front and lays them out in pages on the
    * first print call.
    */
   class MyPrintable implements Printable
   {
      private String           source      = null;
      private int[]            pageBreaks  = null;
      private String[]         textLines   = null;

      public MyPrintable(String s,int copies)
      {
         source = s;
         Vector v = new Vector();

          // draw banner
          v.add("-----------------------------------------------------------------------------------------------------------------------------------------------------");
          v.add("-----------------------------------------------------------------------------------------------------------------------------------------------------");
          v.add("-----------------------------------------------------------------------------------------------------------------------------------------------------");

         // Each stored line keeps its '\n'. Text after the last newline is not added.
         for(int idx=0;source.indexOf('\n',idx) >= 0;)
         {
            // Example: "ab\ncd\n" gives "ab\n" (idx 0 to 3), then "cd\n" (idx 3 to 6), and the
            // loop ends because no newline remains after 6.
            int eof = source.indexOf('\n',idx);
            v.add(source.substring(idx,eof+1));
            idx = eof+1;
         }

         textLines = new String[v.size()];
         // toArray fills the presized array, so the banner rows stay at indexes 0 to 2.
         textLines = (String[])v.toArray(textLines);
      }



      public int print(Graphics g,PageFormat pf,int pageIndex) throws PrinterException
      {
         FontMetrics   fm = g.getFontMetrics(new Font("Serif", Font.PLAIN, 10));
         int           hf = fm.getHeight();
         // The lines are drawn in the font whose height spaces them
         g.setFont(fm.getFont());

         if (pageBreaks == null)
         {
            // Lines per page is the imageable height over the line height, truncated; 720 / 12
            // gives 60. For 130 lines, (130-1)/60 = 2 breaks at 60 and 120, so there are three
            // pages; for 60 lines, 59/60 = 0 breaks and one page.
            int linesPerPage = (int)(pf.getImageableHeight()/hf);
            int numBreaks = (textLines.length-1)/linesPerPage;
            pageBreaks = new int[numBreaks];
            for (int b=0; b<numBreaks; b++)
            {
               pageBreaks[b] = (b+1)*linesPerPage;
            }
         }

         // Valid pages run from 0 to pageBreaks.length; a higher index returns NO_SUCH_PAGE, which
         // ends the job.
         if (pageIndex > pageBreaks.length)
         {
            return Printable.NO_SUCH_PAGE;
         }

         /* User (0,0) is typically outside the
         *  imageable area, so we must translate
         *  by the X and Y values in the PageFormat
         *  to avoid clipping
         */
         Graphics2D g2d = (Graphics2D)g;
         g2d.translate(pf.getImageableX(), pf.getImageableY());

         /* Now we perform our rendering */

         int y = 0;
         int start = (pageIndex == 0) ? 0 : pageBreaks[pageIndex-1];
         int end   = (pageIndex == pageBreaks.length)
                         ? textLines.length : pageBreaks[pageIndex];
         for (int line=start; line<end; line++)
         {
            // y is advanced before drawing because drawString places text on its baseline, so the
            // first line sits one line height below the top.
            y += hf;
            // Only page 0 sets colours: cyan, magenta and yellow for the three banner rows and
            // black for its remaining lines; later pages set no colour.
            if (pageIndex == 0)
            {
               // draw banner
               if (line == 0)
                  g.setColor(Color.cyan);
               else if (line == 1)
                  g.setColor(Color.magenta);
               else if (line == 2)
                  g.setColor(Color.yellow);
               else
                  g.setColor(Color.black);
            }

            g.drawString(textLines[line],0, y);
         }

         /* Tell the caller that this page is part
         *  of the printed document
         */
         return Printable.PAGE_EXISTS;
      }
   }

}
