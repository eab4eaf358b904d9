/*
 * Crawls the configured root folders depth first as a DbWorker function. In each directory it
 * first descends into the subdirectories and lets plug-ins create JPEG previews. It then collects
 * the JPEG files and, only when the database says the directory needs it, updates each photo that
 * needs it and then the directory record. The worker's stop flag is checked on entering each
 * directory and before each photo; a stop makes the walk return false, which skips marking the
 * first scan complete and starting the database service. A DbReopener supplies the database
 * wrappers for reads and writes and is closed in every case.
 */
package de.elbevia.picapport.db;

import de.elbevia.imageutils.CcJpegFile;
import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import net.brarara.util.GenLog;

/**
 * Walks all root folders and brings changed directories and photos into the database. When it
 * is done it starts the database service, which removes what has vanished and loads thumbnails.
 */
public class PhotoCrawler implements DbWorker.IdbFunction {

    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    @Override
    public String getID() {
        return "crawler";
    }

    @Override
    public void doFunction(DbWrapper dbWrapper, DbWorker worker) throws Exception {
        PicApportStatus status = PicApportStatus.getInstance();
        status.setCrawlerStarted();
        PicApportCmdQueue.statusMessage(res.getString("Status.CrawlerStarted"));
        DbReopener reopener = new DbReopener();
        // Stays true only if every root was walked without a stop request.
        boolean completed = true;
        try {
            for (RootFolder root : PicApportProperties.getInstance().getRoots()) {
                if (!crawlDirectory(root.getFolder(), reopener, worker)) {
                    completed = false;
                    break;
                }
            }
        } finally {
            // The finally block closes the reopener and reports the stop even on an exception. An
            // exception then skips the completion step below, since it only runs after a normal
            // return.
            reopener.close();
            status.setCrawlerStopped();
            PicApportCmdQueue.statusMessage(res.getString("Status.CrawlerStopped"));
        }
        if (completed) {
            PicApportDBService.getInstance().setFirstDirScanCompleted();
            PicApportCmdQueue.startDbService();
        }
    }

    /**
     * @return false when the worker was asked to stop
     */
    private boolean crawlDirectory(File dir, DbReopener reopener, DbWorker worker) throws Exception {
        // Checked on entry to each directory, so a stop request ends the recursion at the next
        // directory visited.
        if (worker.dbFunctionShouldStop()) {
            return false;
        }
        // A root that is missing or a file, and an excluded directory, count as done rather than
        // as a stop.
        if (!dir.isDirectory() || PicApportUtil.shouldFotoFileRemoved(dir)) {
            return true;
        }
        File[] children = dir.listFiles();
        // listFiles gives null on an I/O error or missing permission; such a directory is skipped.
        if (children == null) {
            return true;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                if (!crawlDirectory(f, reopener, worker)) {
                    return false;
                }
            } else if (!PicApportUtil.shouldFotoFileRemoved(f)) {
                // Previews are created before the photo list below is built, so a new preview is
                // picked up in the same pass.
                convertByPlugin(f);
            }
        }
        List<File> photos = new ArrayList<File>();
        // A second listing, so that previews written by convertByPlugin above are included.
        for (File f : dir.listFiles()) {
            if (f.isFile() && isPhoto(f) && !PicApportUtil.shouldFotoFileRemoved(f)) {
                photos.add(f);
            }
        }
        // The whole directory is skipped unless the database reports it must be updated; inside,
        // each photo is checked again on its own.
        if (reopener.getDbWrapper().directoryMustBeUpdated(dir)) {
            PicApportStatus status = PicApportStatus.getInstance();
            for (File photo : photos) {
                if (worker.dbFunctionShouldStop()) {
                    return false;
                }
                if (reopener.getDbWrapper().photoMustBeUpdated(photo)) {
                    // Checks read through getDbWrapper, while writes go through getDbForUpdate.
                    reopener.getDbForUpdate().updatePhoto(photo);
                    status.addPhotosCrawled(1);
                    // Only during the initial build does each updated photo send a progress
                    // message.
                    if (status.isInInitialDbBuild()) {
                        PicApportCmdQueue.crawlerMessage(status.getInitialBuildMessage());
                    }
                }
            }
            // Records the count of all photos found, not only the updated ones. A stop returns
            // before this line, so the directory record is not written then.
            reopener.getDbForUpdate().updateDirectory(dir, photos.size());
        }
        return true;
    }

    /**
     * A file whose extension has a plug-in gets a JPEG preview beside it, "&lt;name&gt;.jpg", when that
     * is missing or older; the plug-in's metadata is written into the preview.
     */
    private static void convertByPlugin(File f) {
        PluginManager plugins = PluginManager.getInstance();
        int dot = f.getName().lastIndexOf('.');
        // The extension includes the dot, e.g. "scan.tif" gives ".tif". A name without a dot, or
        // no plug-in manager, gives no descriptor.
        OtherFormatsDescriptor d = plugins == null || dot < 0 ? null : plugins.getDescriptor(f.getName().substring(dot));
        // The preview name appends to the full file name: "scan.tif" gives "scan.tif.jpg".
        File jpeg = new File(f.getPath() + ".jpg");
        // Converts only when the preview is missing or older than its source, so unchanged files
        // are not converted again.
        if (d != null && d.isOtherFileFormatPlugin() && (!jpeg.exists() || jpeg.lastModified() < f.lastModified())) {
            try {
                CcXMPMetaData meta = d.getFileFormatPlugin().createJpegFile(f, jpeg, new CcXMPMetaData());
                // Metadata is written only when the plug-in returned some and the preview exists.
                // An error is logged for that file and the crawl goes on.
                if (meta != null && jpeg.exists()) {
                    CcJpegFile jpegFile = new CcJpegFile(jpeg);
                    jpegFile.readSegments();
                    jpegFile.setCcXmpMeta(meta);
                    jpegFile.writeSegments();
                }
            } catch (Exception e) {
                GenLog.dumpExceptionError("PhotoCrawler.convertByPlugin: " + f, e);
            }
        }
    }

    private static boolean isPhoto(File f) {
        String name = f.getName().toLowerCase();
        // Case-insensitive, so "IMG.JPG" counts; other formats reach the database only through
        // their ".jpg" previews.
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }
}
