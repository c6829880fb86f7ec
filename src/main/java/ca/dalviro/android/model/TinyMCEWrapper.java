/*
 * Pairs an account object with a FilePathWrapper in one immutable holder; both are set once in the
 * constructor and returned by reference.
 */
package ca.dalviro.android.model;

import ca.dalviro.android.FilePathWrapper;

public class TinyMCEWrapper {
    private final Accounts userCredentials;
    private final FilePathWrapper filePathWrapper;

    public TinyMCEWrapper(Accounts userCredentials, FilePathWrapper filePathWrapper) {
        this.userCredentials = userCredentials;
        this.filePathWrapper = filePathWrapper;
    }

    public Accounts getUserCredentials() {
        return userCredentials;
    }

    public FilePathWrapper getFilePathWrapper() {
        return filePathWrapper;
    }
}
