/*
 * A mutable bean with a getter and setter for each of its five fields. The colours stay strings,
 * and the numbers are ints that are not range-checked and read 0 until set. Apart from lockScreen,
 * these fields also appear in Accounts.
 */
package ca.dalviro.android.model;

/**
 * The user's stored reading settings.
 */
public class Settings {

    private String backgroundColor;
    private String fontColor;
    private int fontSize;
    private int pageView;
    /**
     * lockScreen is an int rather than a boolean, and Accounts has no field for it.
     */
    private int lockScreen;

    public Settings() {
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

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getPageView() {
        return pageView;
    }

    public void setPageView(int pageView) {
        this.pageView = pageView;
    }

    public int getLockScreen() {
        return lockScreen;
    }

    public void setLockScreen(int lockScreen) {
        this.lockScreen = lockScreen;
    }
}
