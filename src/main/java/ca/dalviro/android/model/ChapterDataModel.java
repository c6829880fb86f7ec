/*
 * Mutable holder for one chapter's file path, stylesheet and HTML text, output file name, script
 * marker, user URL and active chapter index, with only plain getters and setters.
 */
package ca.dalviro.android.model;

public class ChapterDataModel {

    private String filePath;
    private String cssContent;
    private String newFileName;
    /**
     * Defaults to 0 when never set; the setter accepts any int, negatives included.
     */
    private int activeChapterIndex;
    /**
     * A String rather than a boolean, kept exactly as set.
     */
    private String hasScripts;
    private String htmlContent;
    private String userUrl;

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getCssContent() {
        return cssContent;
    }

    public void setCssContent(String cssContent) {
        this.cssContent = cssContent;
    }

    public String getNewFileName() {
        return newFileName;
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }

    public int getActiveChapterIndex() {
        return activeChapterIndex;
    }

    public void setActiveChapterIndex(int activeChapterIndex) {
        this.activeChapterIndex = activeChapterIndex;
    }

    public String getHasScripts() {
        return hasScripts;
    }

    public void setHasScripts(String hasScripts) {
        this.hasScripts = hasScripts;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }
}
