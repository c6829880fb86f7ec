/*
 * Builds a PopupWindowModel from a JSON string sent by the page. It reads the file name, the user
 * style settings, an optional search word and an optional active TOC link. It then resolves where
 * the chapter file lies on disk and attaches the book, its matching HTML page and the chapter's
 * script flag. BookViewOperations.getFileName maps the file name to the chapter's xhtml name and
 * page record using the "orderedChapters" list from the table-of-contents map. No state is kept
 * between calls.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.ChapterDataModel;
import ca.dalviro.android.model.FileName;
import ca.dalviro.android.model.PopUpUserSettings;
import ca.dalviro.android.model.PopupViewModel;
import ca.dalviro.android.model.PopupWindowModel;
import ca.dalviro.android.utils.BookViewOperations;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ChapterDataForPopupView {

    /**
     * data must be a JSON object with "fileName" and "userStyleSettings", and the latter must hold
     * BackgroundColor, FontColor and FontSize. If any is missing, get returns null and the next
     * getAs call throws a NullPointerException. chapterData may be null.
     */
    public static PopupWindowModel getObject(Books book,
                                             HashMap<String, ArrayList<String>> tableOfContentMap,
                                             ChapterDataModel chapterData, String data,
                                             String path, String bookID) {

        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(data).getAsJsonObject();

        final String fileName = json.get("fileName").getAsString();
        PopUpUserSettings popupUserSettings = new PopUpUserSettings();

        final JsonObject userSettings = json.get("userStyleSettings").getAsJsonObject();
        String userBgColor = userSettings.get("BackgroundColor").getAsString();
        String userFontColor = userSettings.get("FontColor").getAsString();
        int userFontSize = userSettings.get("FontSize").getAsInt();
        popupUserSettings.setBackgroundColor(userBgColor);
        popupUserSettings.setFontColor(userFontColor);
        popupUserSettings.setFontSize(userFontSize);
        // First guess at the file's location: bookID and fileName are joined with no separator
        // between them, so path "/b", bookID "12" and fileName "c.xhtml" give "/b/12c.xhtml".
        String filePath = path + "/" + bookID + fileName;
        String xhtmlFileName = "";
        BookHtmlPages bookHtmlPages = null;
        ArrayList <String>orderedChapters = tableOfContentMap.get("orderedChapters");

        FileName files =
                BookViewOperations.getFileName(orderedChapters, book, fileName);
        xhtmlFileName = files.getXhtmlFileName();
        bookHtmlPages = files.getBookHtmlPage();
        File f = new File(filePath);

        // If the first guess does not exist, every "../" is stripped from path. When the page has
        // a relative OPF path, bookID and that path are added, and fileName is appended after a
        // "/". So "../b", "12", "OEBPS" and "c.xhtml" give "b/12OEBPS/c.xhtml", while an empty
        // relative path gives "b/c.xhtml". bookHtmlPages must be non-null here.
        if (!f.exists()) {
            String pathWithoutParents = path.replace("../", "");
            if (bookHtmlPages.getRelativePathFromOpfFile().length() > 0) {
                filePath = pathWithoutParents + "/" + bookID + bookHtmlPages.getRelativePathFromOpfFile();

            }
            else {
                filePath = pathWithoutParents;
            }
            filePath = filePath + "/" + fileName;
        }

        PopupViewModel popupViewModel = new PopupViewModel();
        popupViewModel.setFileName(fileName);
        JsonObject searchWord;
        String search, searchWordText, indexOnPageText;

        // An absent key and a JSON null both mean no search. When present, the object must hold
        // "search", "searchWord" and "indexOnPage".
        if (json.has("searchWord") && !json.get("searchWord").isJsonNull()) {
            searchWord = json.get("searchWord").getAsJsonObject();
        }
        else {
            searchWord = null;
        }

        if (searchWord != null) {
            search = searchWord.get("search").getAsString();
            searchWordText = searchWord.get("searchWord").getAsString();
            // indexOnPage is read as an int and stored as its decimal text, so 3 becomes "3".
            // Without a search word all three values are empty strings.
            indexOnPageText = String.valueOf(searchWord.get("indexOnPage").getAsInt());
            popupViewModel.setSearchWord(searchWordText);
        }
        else {
            search = "";
            searchWordText = "";
            indexOnPageText = "";
        }
        popupViewModel.setSettings(popupUserSettings);


        PopupWindowModel popupWindowModel = new PopupWindowModel();

        popupWindowModel.setIndexOnPage(indexOnPageText);
        popupWindowModel.setSearchWord(searchWordText);
        popupWindowModel.setSearch(search);
        popupWindowModel.setPath(filePath);
        popupWindowModel.setPathForAnimations(path + "removePath");
        popupWindowModel.setType(0);

        popupWindowModel.setOpenedBook(book);
        popupWindowModel.setXhtmlFileName(xhtmlFileName);
        popupWindowModel.setBookHtmlPage(bookHtmlPages);
        popupWindowModel.setOpenedBookPath(path);
        popupWindowModel.setUserSettings(popupUserSettings);

        // A missing or null active TOC link is stored as "", never as null.
        if (json.has("activeTocLink") && !json.get("activeTocLink").isJsonNull()) {
            popupWindowModel.setActiveTocLink(json.get("activeTocLink").getAsString());
        }
        else {
            popupWindowModel.setActiveTocLink("");
        }

        // Without chapter data the popup is marked as having scripts ("1").
        if (chapterData != null) {
            popupWindowModel.setHasScripts(chapterData.getHasScripts());
        } else {
          popupWindowModel.setHasScripts("1");
        }

        return popupWindowModel;
    }

}
