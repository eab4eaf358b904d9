package de.elbevia.picapport.db;

import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.directoryservices.RootFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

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
        boolean completed = true;
        try {
            for (RootFolder root : PicApportProperties.getInstance().getRoots()) {
                if (!crawlDirectory(root.getFolder(), reopener, worker)) {
                    completed = false;
                    break;
                }
            }
        } finally {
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
        if (worker.dbFunctionShouldStop()) {
            return false;
        }
        if (!dir.isDirectory() || PicApportUtil.shouldFotoFileRemoved(dir)) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return true;
        }
        List<File> photos = new ArrayList<File>();
        for (File f : children) {
            if (f.isDirectory()) {
                if (!crawlDirectory(f, reopener, worker)) {
                    return false;
                }
            } else if (isPhoto(f) && !PicApportUtil.shouldFotoFileRemoved(f)) {
                photos.add(f);
            }
        }
        if (reopener.getDbWrapper().directoryMustBeUpdated(dir)) {
            PicApportStatus status = PicApportStatus.getInstance();
            for (File photo : photos) {
                if (worker.dbFunctionShouldStop()) {
                    return false;
                }
                if (reopener.getDbWrapper().photoMustBeUpdated(photo)) {
                    reopener.getDbForUpdate().updatePhoto(photo);
                    status.addPhotosCrawled(1);
                    if (status.isInInitialDbBuild()) {
                        PicApportCmdQueue.crawlerMessage(status.getInitialBuildMessage());
                    }
                }
            }
            reopener.getDbForUpdate().updateDirectory(dir, photos.size());
        }
        return true;
    }

    private static boolean isPhoto(File f) {
        String name = f.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg");
    }
}
