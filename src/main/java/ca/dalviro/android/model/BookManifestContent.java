package ca.dalviro.android.model;

/**
 * One item of the content.opf manifest: its id, the file it points to and its media type.
 */
public class BookManifestContent {

    private String id;
    private String href;
    private String mediaType;

    public BookManifestContent() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
