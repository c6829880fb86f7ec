package ca.dalviro.android.model;

/**
 * What a popup page opens with: its file, the searched word and the user's reading settings.
 */
public class PopupViewModel {

    private String fileName;
    private String searchWord;
    private PopUpUserSettings settings;

    public PopupViewModel() {
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public void setSettings(PopUpUserSettings settings) {
        this.settings = settings;
    }
}
