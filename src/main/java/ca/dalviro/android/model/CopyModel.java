package ca.dalviro.android.model;

/**
 * The selection last copied from the page, as plain text and as HTML.
 */
public class CopyModel {

    private String plainText;
    private String htmlText;

    public CopyModel() {
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }
}
