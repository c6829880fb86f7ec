package ca.dalviro.android.model;

/**
 * One search hit: the page it is in and its index in the page text.
 */
public class SearchResult {

    private BookHtmlPages bhp;
    private int index;

    public SearchResult() {
    }

    public BookHtmlPages getBhp() {
        return bhp;
    }

    public void setBhp(BookHtmlPages bhp) {
        this.bhp = bhp;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
