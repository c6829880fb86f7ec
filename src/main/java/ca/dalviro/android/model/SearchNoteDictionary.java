/*
 * Holds one note entry for search as three plain strings: its text, its sync GUID and its chapter
 * name.
 */
package ca.dalviro.android.model;

public class SearchNoteDictionary {
    private String stringText;
    /**
     * No format is checked; any string, or null, is stored as given.
     */
    private String syncGuid ;
    private String chapterName;
    public String getStringText() {
        return stringText;
    }
    public void setStringText(String stringText) {
        this.stringText = stringText;
    }
    public String getSyncGuid() {
        return syncGuid;
    }
    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

}
