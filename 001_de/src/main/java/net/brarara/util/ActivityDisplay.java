package net.brarara.util;

/**
 * Shows that something is running, e.g. while a remote call waits.
 */
public interface ActivityDisplay {

    void setActivityStarted();

    void setActivityDone();
}
