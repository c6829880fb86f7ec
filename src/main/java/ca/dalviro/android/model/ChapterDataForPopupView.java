/*
 * Mutable bundle of data for one chapter view: stylesheet text and style nodes, search terms and
 * an index, user name, settings and URLs, a book id, and file names and text for rewritten HTML.
 * It is a plain holder with no logic. Every member is a getter or a setter that stores or returns
 * the value unchanged, so nothing is validated, copied or given a default beyond Java's own null
 * and 0.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;

public class ChapterDataForPopupView {

    private String cssContent;
    private String firstElementText;
    private String   activeTocLink;
    private String searchWord;
    private String searchData;
    /**
     * Held as text; nothing here parses it as a number.
     */
    private String indexOnPage;
    private String userName;
    /**
     * The field name is capitalised, so the setter assigns it directly; its parameter differs in
     * case and does not shadow the field.
     */
    private int CurrentLanguage;

    /**
     * The setter keeps the caller's list itself, so later edits to that list are visible through
     * getStyleNodes.
     */
    private ArrayList<String> styleNodes;

    public String getActiveTocLink() {
        return activeTocLink;
    }

    public void setActiveTocLink(String activeTocLink) {
        this.activeTocLink = activeTocLink;
    }

    public int getCurrentLanguage() {
        return CurrentLanguage;
    }

    public void setCurrentLanguage(int currentLanguage) {
        CurrentLanguage = currentLanguage;
    }

    public PopUpUserSettings getUserStyleSettings() {
        return userStyleSettings;
    }

    public void setUserStyleSettings(PopUpUserSettings userStyleSettings) {
        this.userStyleSettings = userStyleSettings;
    }

    /**
     * Declared after its accessors; it is null until setUserStyleSettings is called.
     */
    private PopUpUserSettings userStyleSettings;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCssContent() {
        return cssContent;
    }

    public void setCssContent(String cssContent) {
        this.cssContent = cssContent;
    }

    public String getFirstElementText() {
        return firstElementText;
    }

    public void setFirstElementText(String firstElementText) {
        this.firstElementText = firstElementText;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public String getSearchData() {
        return searchData;
    }

    public void setSearchData(String searchData) {
        this.searchData = searchData;
    }

    public String getIndexOnPage() {
        return indexOnPage;
    }

    public void setIndexOnPage(String indexOnPage) {
        this.indexOnPage = indexOnPage;
    }

    public ArrayList<String> getStyleNodes() {
        return styleNodes;
    }

    public void setStyleNodes(ArrayList<String> styleNodes) {
        this.styleNodes = styleNodes;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getUserUrlForScripts() {
        return userUrlForScripts;
    }

    public void setUserUrlForScripts(String userUrlForScripts) {
        this.userUrlForScripts = userUrlForScripts;
    }

    private String userUrl;

    private String userUrlForScripts;

    /**
     * Defaults to 0 until setBookId is called.
     */
    private int bookId;

    private String newHtml;
    private String nameOfFile;
    private String newFileName;
    /**
     * hasScripts and hidetinyMceView are Strings, not booleans; they hold whatever text is set,
     * with no conversion.
     */
    private String hasScripts;

    private String hidetinyMceView;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getNewHtml() {
        return newHtml;
    }

    public void setNewHtml(String newHtml) {
        this.newHtml = newHtml;
    }

    public String getNameOfFile() {
        return nameOfFile;
    }

    public void setNameOfFile(String nameOfFile) {
        this.nameOfFile = nameOfFile;
    }

    public String getNewFileName() {
        return newFileName;
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }

    public String getHasScripts() {
        return hasScripts;
    }

    public void setHasScripts(String hasScripts) {
        this.hasScripts = hasScripts;
    }

    public String getHidetinyMceView() {
        return hidetinyMceView;
    }

    public void setHidetinyMceView(String hidetinyMceView) {
        this.hidetinyMceView = hidetinyMceView;
    }
}
