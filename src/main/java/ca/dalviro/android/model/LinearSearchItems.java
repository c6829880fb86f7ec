/*
 * Holds one search result entry made of a number, a text string and a chapter name, all stored as
 * Strings, so the number is never parsed.
 */
package ca.dalviro.android.model;

public class LinearSearchItems {

    private String number;
    private String stringText;
    private String chapterName;

    public LinearSearchItems(String number, String stringText, String chapterName) {
        this.number = number;
        this.stringText = stringText;
        this.chapterName = chapterName;
    }

    /**
     * The no-argument constructor leaves all three fields null until their setters are called. The
     * three-argument constructor sets them in the order number, text, chapter name.
     */
    public LinearSearchItems() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStringText() {
        return stringText;
    }

    public void setStringText(String stringText) {
        this.stringText = stringText;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }
}
