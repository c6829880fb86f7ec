package ca.dalviro.android.model;

/**
 * EventBus event with the progress of a book download: the book and the percent done.
 */
public class Download {

    private int bookId;
    private int progress;

    public Download() {
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
