/*
 * Pairs a parsed BookHtmlPages object with an XHTML file name. The two are set independently
 * through setters, and nothing ties one to the other.
 */
package ca.dalviro.android.model;

public class FileName {

    private BookHtmlPages bookHtmlPage;
    private String xhtmlFileName;

    public BookHtmlPages getBookHtmlPage() {
        return bookHtmlPage;
    }

    public void setBookHtmlPage(BookHtmlPages bookHtmlPage) {
        this.bookHtmlPage = bookHtmlPage;
    }

    public String getXhtmlFileName() {
        return xhtmlFileName;
    }

    public void setXhtmlFileName(String xhtmlFileName) {
        this.xhtmlFileName = xhtmlFileName;
    }

}
