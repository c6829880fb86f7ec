package ca.dalviro.android.model;

/**
 * EventBus event with the progress of a book download: the book, the percent done and the bytes
 * received out of the total.
 */
public class Download {

    private int bookId;
    private int progress;
    private long currentFileSize;
    private long totalFileSize;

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

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(long totalFileSize) {
        this.totalFileSize = totalFileSize;
    }
}
