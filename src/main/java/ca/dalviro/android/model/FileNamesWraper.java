/*
 * Holds two strings, the file names and the file URL names, both fixed at construction and read
 * only through getters.
 */
package ca.dalviro.android.model;

public class FileNamesWraper {

    private String fileNames;
    private String fileURLNames;

    public FileNamesWraper(String fileNames, String fileURLNames) {
        this.fileNames = fileNames;
        this.fileURLNames = fileURLNames;
    }

    public String getFileNames() {
        return fileNames;
    }

    public String getFileURLNames() {
        return fileURLNames;
    }
}
