/*
 * Holds two string lists, file names and their URL names, passed around together. The
 * package-private constructor stores both lists as given, without copying them.
 */
package ca.dalviro.android;

import java.util.List;

public class FilePathWrapper {

    private final List<String> fileNames;
    private final List<String> fileURLNames;

    FilePathWrapper(List<String> fileNames, List<String> fileURLNames) {
        this.fileNames = fileNames;
        this.fileURLNames = fileURLNames;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    public List<String> getFileURLNames() {
        return fileURLNames;
    }
}
