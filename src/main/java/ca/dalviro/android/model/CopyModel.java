package ca.dalviro.android.model;

/**
 * The selection last copied from the page, as plain text and as HTML.
 */
public class CopyModel {

    private String plainText;
    private String htmlText;

    public CopyModel() {
    }

    public String getPlainText() {
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }
}
