/*
 * Keeps one JsonObject in a single process-wide instance so download code in this package can pass
 * a result between steps: setDownloadContentFinished stores it, getResult reads it, and
 * clearResult resets it to null.
 */
package ca.dalviro.android.download;

import com.google.gson.JsonObject;

class DownloadBookSyncManager {

    private static DownloadBookSyncManager instance;

    /**
     * Created lazily; the inner null check keeps two threads that both pass the outer check from
     * each building one.
     */
    public static DownloadBookSyncManager getInstance() {
        if (instance == null) {
            synchronized (DownloadBookSyncManager.class) {
                if (instance == null)
                    instance = new DownloadBookSyncManager();
            }
        }
        return instance;
    }

    private DownloadBookSyncManager() {
    }

    //Shared data -> not thread safe
    private JsonObject result = null;

    void setDownloadContentFinished(JsonObject result) {
        this.result = result;
    }

    JsonObject getResult() {
        return result;
    }

    void clearResult() {
        this.result = null;
    }
}
