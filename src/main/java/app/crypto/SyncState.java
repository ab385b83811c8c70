/*
 * Mutable holder for a sync version and the last server sync time, kept as a Date.
 */
package app.crypto;

import java.util.Date;

/**
 * Holds a sync version and the time of the last server sync.
 */
public class SyncState {

    private int syncVersion;
    private Date lastServerSyncTime;

    public void setSyncVersion (int syncVersion) {
        this.syncVersion = syncVersion;
    }

    public int getSyncVersion() {
        return this.syncVersion;
    }

    public void setLastServerSyncTime (long timestamp) {
        // A timestamp of -1 is skipped, so the earlier time stays.
        if (timestamp != -1) {
            this.lastServerSyncTime = new Date(timestamp);
        }
    }

    public Date getLastServerSyncDate() {
        // Returns a copy, so callers cannot change the stored time; null until a time is set.
        return this.lastServerSyncTime != null ? new Date(this.lastServerSyncTime.getTime()) : null;
    }

}
