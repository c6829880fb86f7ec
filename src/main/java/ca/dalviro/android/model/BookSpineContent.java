package ca.dalviro.android.model;

/**
 * One itemref of the content.opf spine: the manifest id it names and its linear attribute
 * ("no" for a page outside the reading order).
 */
public class BookSpineContent {

    private String idref;
    private String linear;

    public BookSpineContent() {
    }

    public String getIdref() {
        return idref;
    }

    public void setIdref(String idref) {
        this.idref = idref;
    }

    public String getLinear() {
        return linear;
    }

    public void setLinear(String linear) {
        this.linear = linear;
    }
}
