/*
 * Holds the full state for showing one book page as mutable fields. It covers pane widths, display
 * settings (page view, font size, colors), book and product IDs, several chapter position markers,
 * HTML and CSS content, chapter order lists, a section map and two activity-history objects.
 * Nothing is derived or checked here: each setter only stores its value, and each getter returns
 * the stored value or reference.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowBookWithHtmlPage {

    /**
     * The three widths are plain ints with no unit or range enforced.
     */
    private int referenceMapWidth;
    private int tableOfContentWidth;
    private int searchResultWidth;
    /**
     * PageView and FontSize are ints that start at 0 until set.
     */
    private int PageView;
    private int FontSize;
    private int bookId;
    private int productId;
    /**
     * activeChapterIndex, activeChapterId and currentChapterId are independent; none of the
     * setters keeps the others in step.
     */
    private int activeChapterIndex;
    private int activeChapterId;
    /**
     * Colors are stored as raw strings and are not parsed or validated.
     */
    private String BackgroundColor;
    private String FontColor;
    private String cssContent;
    private String currentChapterId;
    private String opfPath;
    private String userUrl;
    private String tableOfContent;
    private String htmlContent;
    private String contentOpfFile;
    private String title;
    /**
     * A string-to-string map, despite the singular-looking name; the reference is shared with the
     * caller.
     */
    private HashMap<String, String> userName;
    /**
     * orderedChapters, orderedChaptersAll and nonLinearLinks are separate lists, and no relation
     * between them is enforced.
     */
    private List<String> orderedChapters;
    private List<String> nonLinearLinks;
    private List<String> orderedChaptersAll;
    /**
     * A second history field, positionData, is declared further down and set on its own, so the
     * two may hold different objects.
     */
    private EPubActivityHistories latestActivityHistory;

    public String getCurrentChapterId() {
        return currentChapterId;
    }

    public void setCurrentChapterId(String currentChapterId) {
        this.currentChapterId = currentChapterId;
    }

    public String getOpfPath() {
        return opfPath;
    }

    public void setOpfPath(String opfPath) {
        this.opfPath = opfPath;
    }

    public EPubActivityHistories getLatestActivityHistory() {
        return latestActivityHistory;
    }

    public void setLatestActivityHistory(EPubActivityHistories latestActivityHistory) {
        this.latestActivityHistory = latestActivityHistory;
    }

    public int getActiveChapterId() {
        return activeChapterId;
    }

    public void setActiveChapterId(int activeChapterId) {
        this.activeChapterId = activeChapterId;
    }

    /**
     * Declared mid-class; it maps a key to a list of strings, and changes made through the
     * returned map affect this object.
     */
    private HashMap<String, ArrayList<String>> sections;

    public HashMap<String, ArrayList<String>> getSections() {
        return sections;
    }

    public void setSections(HashMap<String, ArrayList<String>> sections) {
        this.sections = sections;
    }

    public int getPageView() {
        return PageView;
    }

    /**
     * The capitalized field differs from the lowercase parameter, so no "this." is needed.
     */
    public void setPageView(int pageView) {
        PageView = pageView;
    }

    public int getFontSize() {
        return FontSize;
    }

    public void setFontSize(int fontSize) {
        FontSize = fontSize;
    }

    public String getBackgroundColor() {
        return BackgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        BackgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return FontColor;
    }

    public void setFontColor(String fontColor) {
        FontColor = fontColor;
    }

    public int getReferenceMapWidth() {
        return referenceMapWidth;
    }

    public void setReferenceMapWidth(int referenceMapWidth) {
        this.referenceMapWidth = referenceMapWidth;
    }

    public int getTableOfContentWidth() {
        return tableOfContentWidth;
    }

    public void setTableOfContentWidth(int tableOfContentWidth) {
        this.tableOfContentWidth = tableOfContentWidth;
    }

    public int getSearchResultWidth() {
        return searchResultWidth;
    }

    public void setSearchResultWidth(int searchResultWidth) {
        this.searchResultWidth = searchResultWidth;
    }

    public String getCssContent() {
        return cssContent;
    }

    public void setCssContent(String cssContent) {
        this.cssContent = cssContent;
    }

    /**
     * A boolean here, starting false until set.
     */
    private boolean hasScripts;

    public boolean isHasScripts() {
        return hasScripts;
    }

    public void setHasScripts(boolean hasScripts) {
        this.hasScripts = hasScripts;
    }

    public List<String> getOrderedChapters() {
        return orderedChapters;
    }

    public void setOrderedChapters(List<String> orderedChapters) {
        this.orderedChapters = orderedChapters;
    }

    public List<String> getNonLinearLinks() {
        return nonLinearLinks;
    }

    public void setNonLinearLinks(List<String> nonLinearLinks) {
        this.nonLinearLinks = nonLinearLinks;
    }

    public List<String> getOrderedChaptersAll() {
        return orderedChaptersAll;
    }

    public void setOrderedChaptersAll(List<String> orderedChaptersAll) {
        this.orderedChaptersAll = orderedChaptersAll;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getContentOpfFile() {
        return contentOpfFile;
    }

    public void setContentOpfFile(String contentOpfFile) {
        this.contentOpfFile = contentOpfFile;
    }

    public String getHtmlContent() {
        return htmlContent;
    }
    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    /**
     * Same type as latestActivityHistory but stored on its own; setting one leaves the other
     * unchanged.
     */
    private EPubActivityHistories positionData;

    public EPubActivityHistories getPositionData() {
        return positionData;
    }

    public void setPositionData(EPubActivityHistories positionData) {
        this.positionData = positionData;
    }

    public String getTableOfContent() {
        return tableOfContent;
    }
    public void setTableOfContent(String tableOfContent) {
        this.tableOfContent = tableOfContent;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public int getActiveChapterIndex() {
        return activeChapterIndex;
    }
    public void setActiveChapterIndex(int activeChapterIndex) {
        this.activeChapterIndex = activeChapterIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public HashMap<String, String> getUserName() {
        return userName;
    }

    public void setUserName(HashMap<String, String> userName) {
        this.userName = userName;
    }
}
