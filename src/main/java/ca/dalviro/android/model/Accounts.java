/*
 * A plain mutable bean: a no-argument constructor and a getter and setter for every field except
 * accountApplicationId, which has only a setter. Gson reads and writes the fields directly by
 * their Java names, so those names are the keys of the JSON kept in the session. Renaming a field
 * changes its key, and JSON saved under the old key would no longer fill it.
 */
package ca.dalviro.android.model;

/**
 * The signed-in user's account row with the reading settings the book view starts with. Also
 * kept in the session as Gson JSON ("account").
 */
public class Accounts {

    /**
     * The ids are plain ints. When the session JSON lacks a key, Gson leaves the field at the Java
     * default of 0, so a missing id reads back as 0 rather than failing.
     */
    private int userId;
    private int accountId;
    /**
     * This field is written only through its setter. It still goes into the session JSON, because
     * Gson serializes fields and not accessors.
     */
    private int accountApplicationId;
    private String email;
    private String firstName;
    private String lastName;
    /**
     * The page view, the font size and the three panel widths are stored as given, with no range
     * check here. Whatever a setter receives is what the book view starts with.
     */
    private int pageView;
    private int fontSize;
    private int referenceMapWidth;
    private int tableOfContentWidth;
    private int searchResultWidth;
    /**
     * Both colours stay the strings they were set to. Nothing parses or checks them here, and each
     * is null until it is set.
     */
    private String backgroundColor;
    private String fontColor;

    public Accounts() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setAccountApplicationId(int accountApplicationId) {
        this.accountApplicationId = accountApplicationId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getPageView() {
        return pageView;
    }

    public void setPageView(int pageView) {
        this.pageView = pageView;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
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

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }
}
