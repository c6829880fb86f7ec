/*
 * Stores session and screen state as key-value pairs through a single editor, created in the
 * constructor and reused by every setter. Getters read straight from the preferences and fall back
 * to defaults: 0 for account and user ids, -1 for the downloading book, product and search
 * chapter, "en-US" for language, false for flags, null for the token and saved table of contents,
 * and empty strings otherwise. Logging out only clears the login flag, so the token, ids and all
 * other values stay stored.
 */
package ca.dalviro.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the single SharedPreferences file "dalviro.ca", which holds login, account, book, download and
 * search state. Every setter commits synchronously, so the value is on disk when it returns.
 */
public class SessionManager {
    SharedPreferences pref;
    /**
     * Shared by all setters. Edits wait in it until commit, so each setter commits before
     * returning to keep one call's puts from riding along with a later one.
     */
    SharedPreferences.Editor editor;
    Context _context;

    /**
     * Only this app can read the file.
     */
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String PREF_NAME = "dalviro.ca";
    private static final String IS_LOGIN = "IsLoggedIn";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_ACCOUNT_ID = "account_id";
    public static final String KEY_ACCOUNT_APP_ID = "account_app_id";
    public static final String KEY_FEATURED_IMAGES_DOWNLOADED = "featured_downloaded";
    public static final String KEY_CATEGORY_IMAGES_DOWNLOADED = "category_downloaded";
    public static final String KEY_CATEGORY_FRENCH_SAVED = "category_french";
    private static final String EXPIRED_KEY = "expiredKey";


    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Create login session
     */
    public void createLoginSession(int uid, String token) {
        // The flag, token and user id are committed together, so after one commit isLoggedIn
        // agrees with the stored token and id.
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_ACCESS_TOKEN, token);
        editor.putInt(KEY_USER_ID, uid);
        editor.commit();
    }

    /**
     * Delete login session
     */
    public void deleteLoginSession() {
        // Only the flag changes, and the token and user id stay readable through getAccessToken
        // and getUserId.
        editor.putBoolean(IS_LOGIN, false);
        editor.commit();
    }

    /**
     * Set accountId to current session
     */
    public void setAccountId(int accountId) {
        editor.putInt(KEY_ACCOUNT_ID, accountId);
        editor.commit();
    }

    /**
     * Set ApplicationId
     */
    public void setAccountApplicationId(int id) {
        editor.putInt(KEY_ACCOUNT_APP_ID, id);
        editor.commit();
    }

    /**
     * Get ApplicationId
     */
    public int getAccountApplicationId() {
        return pref.getInt(KEY_ACCOUNT_APP_ID, 0);
    }

    public void setFeaturedImagesDownloaded(boolean value) {
        // putBoolean returns the same editor, so commit can be chained in a single statement.
        editor.putBoolean(KEY_FEATURED_IMAGES_DOWNLOADED,value).commit();
    }

    public void setCategoryImagesDownloaded(boolean value) {
        editor.putBoolean(KEY_CATEGORY_IMAGES_DOWNLOADED,value).commit();
    }

    public void setCategoryFrenchSaved(boolean value) {
        editor.putBoolean(KEY_CATEGORY_FRENCH_SAVED,value).commit();
    }

    public boolean areFeaturedImagesDownloaded(){
        return pref.getBoolean(KEY_FEATURED_IMAGES_DOWNLOADED, false);
    }

    public boolean areCategoryImagesDownloaded(){
        return pref.getBoolean(KEY_CATEGORY_IMAGES_DOWNLOADED, false);
    }

    public boolean areCategoriesFrenchSaved(){
        return pref.getBoolean(KEY_CATEGORY_FRENCH_SAVED, false);
    }

    /**
     * Get accountId that is current
     */
    public int getAccountId() {
        return pref.getInt(KEY_ACCOUNT_ID, 0);
    }

    public String getAccessToken() {
        // Returns null, not an empty string, when no token has been stored.
        return pref.getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Get userId that is logged in
     */
    public int getUserId() {
        return pref.getInt(KEY_USER_ID, 0);
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // Acts the same as deleteLoginSession: only the login flag is reset.
        editor.putBoolean(IS_LOGIN, false);
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void filterSelectionMyBooks(String selectedFilterMyBooks) {
        editor.putString("filter_my", selectedFilterMyBooks);
        editor.commit();
    }
    public String getFilterSelection() {
        return pref.getString("filter_my", "");
    }

    public void setSearchedObject(String objectSearched) {
        editor.putString("search_object", objectSearched);
        editor.commit();
    }

    public String getSearchedObject() {
        return pref.getString("search_object", "");
    }

    public void setOpenBook(String book) {
        editor.putString("open_book", book);
        editor.commit();
    }

    public void setFileNamesWrapper(String name) {
        // The key is spelled "fileNamesWraper", and the getter and deleteOpenBookAndBookModel use
        // the same spelling. Renaming it means changing all three, or the stored value is lost.
        editor.putString("fileNamesWraper", name);
        editor.commit();
    }
    public String getFileNamesWrapper() {
        return pref.getString("fileNamesWraper", "");
    }

    public void setAccount(String account) {
        editor.putString("account", account);
        editor.commit();
    }
    public String getAccount() {
        return pref.getString("account", "");
    }

    public String getBookFolderPath() {
        return pref.getString("BookFolderPath", "");
    }

    public void setBookFolderPath(String book) {
        editor.putString("BookFolderPath", book);
        editor.commit();
    }

    public String getOpenBook() {
        return pref.getString("open_book", "");
    }


    public void setBookModel(String bookModel) {
        editor.putString("model_book", bookModel);
        editor.commit();
    }

    public String getBookModel() {
        return pref.getString("model_book", "");
    }

    /**
     * Resets the book model, open book, folder path and file-name list in one commit. It stores
     * empty strings, the same value their getters return when nothing was set.
     */
    public void deleteOpenBookAndBookModel() {
        editor.putString("model_book", "");
        editor.putString("open_book", "");
        editor.putString("BookFolderPath", "");
        editor.putString("fileNamesWraper", "");
        editor.commit();
    }

    public void setSearchQuery(String query) {
        editor.putString("search_query", query);
        editor.commit();
    }
    public String getSearchQuery(){
        return pref.getString("search_query", "");
    }

    public void setSearchChapterSpinner(int id) {
        editor.putInt("search_chapter", id);
        editor.commit();
    }
    public int getSearchChapterSpinner() {
        // Returns -1 until a chapter selection has been stored.
        return pref.getInt("search_chapter", -1);
    }

    public void setSearchedTOC(String TOC) {
        editor.putString("tocArray", TOC);
        editor.commit();
    }

    public String getSearchedTOC() {
        // Returns null, not an empty string, when no table of contents has been saved.
        return pref.getString("tocArray", null);
    }

    public void orderSelectionMyBooks(String selectedOrderMyBooks) {
        editor.putString("order_my", selectedOrderMyBooks);
        editor.commit();
    }

    /**
     * Id, product and title are committed together. Before any call, getBookId and getProductId
     * return -1 and getBookTitle returns an empty string.
     */
    public void setBookIsDownloading(int bookId, int productId, String bookTitle) {
        editor.putInt("bookId", bookId);
        editor.putInt("productId", productId);
        editor.putString("bookTitle", bookTitle);
        editor.commit();
    }

    public int getBookId() {
        return pref.getInt("bookId", -1);
    }
    public int getProductId() {
        return pref.getInt("productId", -1);
    }
    public String getBookTitle() {
        return pref.getString("bookTitle", "");
    }

    public String getOrderMySelection() {
        return pref.getString("order_my", "");
    }

    public void orderSelectionAvailableBooks(String selectedOrderAvailableBooks) {
        editor.putString("order_available", selectedOrderAvailableBooks);
        editor.commit();
    }

    public String getOrderAvailableSelection() {
        return pref.getString("order_available", "");
    }

    public void setFirstLogin(boolean value) {
        editor.putBoolean("is_first", value);
        editor.commit();
    }

    public void setLanguage(String language) {
        editor.putString("language",language);
        editor.commit();
    }

    public String getLanguage() {
        // LanguageUtils.setLocalization treats this default as English, and any other stored value
        // as French.
        return pref.getString("language", "en-US");
    }

    public void setNotesIncluded(boolean value) {
        editor.putBoolean("notes_included",value);
        editor.commit();
    }

    public boolean getNotesIncluded() {
        return pref.getBoolean("notes_included", false);
    }
}
