/*
 * Opens a book for reading by preparing what the reader screen later loads from the session.
 * openBook runs a chain of Singles on the io scheduler. It loads the book's content info and the
 * account together, lists the files under the book's OPF folder and builds the table of contents.
 * It then parses spine and manifest into sections and finds the latest reading position and its
 * file, storing each result in the session or in the PrepareBookModel. On the main thread it saves
 * the model, records the open time and starts the view's activity. A failure goes to onError,
 * which deletes the book and model already saved.
 */
package ca.dalviro.android.books;

import ca.dalviro.android.CSA;
import ca.dalviro.android.async.UpdateTimeAsync;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookManifestContent;
import ca.dalviro.android.model.BookSpineContent;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.FileName;
import ca.dalviro.android.model.FileNamesWraper;
import ca.dalviro.android.model.PrepareBookModel;
import ca.dalviro.android.utils.BookViewOperations;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class BooksPresenter implements BookContract.Presenter {

    /**
     * Null between unregisterView and registerView, so every call on the view checks
     * isViewAttached first.
     */
    private BookContract.View view;
    /**
     * Holds each openBook subscription so onDestroyed can dispose of chains that are still
     * running.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    BooksPresenter() {
    }

    private boolean isViewAttached() {
        return view != null;
    }

    @Override
    public void openBook(final Books book, final PrepareBookModel bookModel, final boolean openOldVersion) {

        if (isViewAttached()) {
            view.showProgressDialog(true);
        }
        final Gson gson = new Gson();
        // zip waits for both the content-info map and the account. The account is saved to the
        // session as JSON, and only the map moves on.
        Disposable d = Single.zip(getOpenBookContentInfo(book.getBooksId()), getAccount(),
                new BiFunction<HashMap<String, String>, Accounts, HashMap<String, String>>() {
                    @Override
                    public HashMap<String, String> apply(HashMap<String, String> openBookContent, Accounts account) throws Exception {
                        CSA.getInstance().mSessionManager.setAccount(gson.toJson(account));
                        return openBookContent;
                    }
                })
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<HashMap<String, String>, Single<List<FileNamesWraper>>>() {
                    @Override
                    public Single<List<FileNamesWraper>> apply(HashMap<String, String> openBookContent) throws Exception {
                        book.setTableOfContentEpub3(openBookContent.get("tableOfContentEpub30File"));
                        book.setTableOfContentHtml(openBookContent.get("tableOfContentHtml"));
                        CSA.getInstance().mSessionManager.setOpenBook(gson.toJson(book));
                        // A book with no stored opfPath falls back to the folder "OEBPS/".
                        String opfPath = openBookContent.get("opfPath");
                        if (opfPath == null) {
                            opfPath = "OEBPS/";
                        }
                        bookModel.setOpfPath(opfPath);
                        return getFileNamesWrapper(opfPath, book.getTitle());
                    }
                })
                .flatMap(new Function<List<FileNamesWraper>, Single<String>>() {
                    @Override
                    public Single<String> apply(List<FileNamesWraper> fileNamesWraper) throws Exception {
                        CSA.getInstance().mSessionManager.setFileNamesWrapper(gson.toJson(fileNamesWraper));
                        return getTOCHtmlString(book);
                    }
                })
                .flatMap(new Function<String, Single<HashMap<String, String>>>() {
                    @Override
                    public Single<HashMap<String, String>> apply(String tocHtmlString) throws Exception {
                        bookModel.setTOCHtmlString(tocHtmlString);
                        return getSpineManifest(book.getProductId());
                    }
                })
                .flatMap(new Function<HashMap<String, String>, Single<HashMap<String, ArrayList<String>>>>() {
                    @Override
                    public Single<HashMap<String, ArrayList<String>>> apply(HashMap<String, String> spineManifestContent) throws Exception {
                        return getSections(spineManifestContent);
                    }
                })
                .flatMap(new Function<HashMap<String, ArrayList<String>>, Single<EPubActivityHistories>>() {
                    @Override
                    public Single<EPubActivityHistories> apply(HashMap<String, ArrayList<String>> sections) throws Exception {
                        // The sections map is kept on bookModel because the next step reads
                        // orderedChapters back from it.
                        bookModel.setSections(sections);
                        return getLatestActivityHistory(book, sections);
                    }
                })
                .flatMap(new Function<EPubActivityHistories, Single<FileName>>() {
                    @Override
                    public Single<FileName> apply(EPubActivityHistories epubHistory) throws Exception {
                        bookModel.setLatestActivityHistory(epubHistory);
                        bookModel.setCurrentChapterId(epubHistory.getChapterId());
                        ArrayList<String> orderedChapters = bookModel.getSections().get("orderedChapters");
                        return getFileName(orderedChapters, book, epubHistory.getChapterId());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<FileName>() {
                    @Override
                    public void onSuccess(FileName fileName) {
                        DatabaseHelper.getInstance(CSA.getInstance())
                                .updateRenewAfterExpired(CSA.getInstance().mSessionManager.getUserId(),
                                        book.getBooksId(), 0);

                        // activeChapterId is the file's position in orderedChapters, for example 2
                        // when it is the third entry, and it stays 0 when the file is not listed.
                        int activeChapterId = 0;
                        if (bookModel.getSections().get("orderedChapters").contains(fileName.getXhtmlFileName())) {
                            activeChapterId =
                                    bookModel.getSections().get("orderedChapters").indexOf(fileName.getXhtmlFileName());
                        }
                        bookModel.setFileName(fileName);
                        bookModel.setActiveChapterId(activeChapterId);
                        // bookModel is serialized only after fileName and activeChapterId are set,
                        // so the saved JSON holds both.
                        CSA.getInstance().mSessionManager.setBookModel(gson.toJson(bookModel));
                        new UpdateTimeAsync().execute(book.getBooksId());

                        // If the view detached meanwhile, the book is still prepared in the
                        // session but no screen opens.
                        if (isViewAttached()) {
                            view.startActivity(openOldVersion);
                            view.showProgressDialog(false);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        BooksPresenter.this.onError(e);
                    }
                });
        compositeDisposable.add(d);
    }

    /**
     * Uses the throwable's message, or "failed" when the throwable or its message is null. It logs
     * the message to Crashlytics and Timber and shows it on an attached view. It also deletes the
     * open book and book model that earlier steps may already have saved.
     */
    private void onError(Throwable throwable) {
        String msg = "failed";
        if (throwable != null && throwable.getMessage() != null) {
            msg = throwable.getMessage();
        }
        FirebaseCrashlytics.getInstance().log(msg);
        if (isViewAttached()) {
            view.showProgressDialog(false);
            view.onFailure(msg);
        }
        CSA.getInstance().mSessionManager.deleteOpenBookAndBookModel();
        Timber.e(msg);
    }

    private Single<HashMap<String, String>> getSpineManifest(final Integer productId) {
        return Single.fromCallable(new Callable<HashMap<String, String>>() {
            @Override
            public HashMap<String, String> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getSpineAndManifestContent(productId);
            }
        });
    }

    private Single<ArrayList<BookSpineContent>> getSpineContentElements(final String spineContent) {
        return Single.fromCallable(new Callable<ArrayList<BookSpineContent>>() {
            @Override
            public ArrayList<BookSpineContent> call() throws Exception {
                return BookViewOperations.parsedSpineContent(spineContent);
            }
        });
    }

    private Single<ArrayList<BookManifestContent>> getManifestContentElements(final String manifestContent) {
        return Single.fromCallable(new Callable<ArrayList<BookManifestContent>>() {
            @Override
            public ArrayList<BookManifestContent> call() throws Exception {
                return BookViewOperations.parsedManifestElements(manifestContent);
            }
        });
    }

    /**
     * Parses the spine and the manifest as two Singles zipped together, then lets
     * BookViewOperations.getSections combine them; openBook later reads the orderedChapters key of
     * the result.
     */
    private Single<HashMap<String, ArrayList<String>>> getSections(HashMap<String, String> spineManifestContent) {
        return Single.zip(getSpineContentElements(spineManifestContent.get("spineContent")),
                getManifestContentElements(spineManifestContent.get("manifestContent")),
                new BiFunction<ArrayList<BookSpineContent>,
                        ArrayList<BookManifestContent>,
                        HashMap<String, ArrayList<String>>>() {
                    @Override
                    public HashMap<String, ArrayList<String>> apply(ArrayList<BookSpineContent> bookSpineContents,
                                                                    ArrayList<BookManifestContent> bookManifestContents) throws Exception {
                        return BookViewOperations.getSections(bookSpineContents, bookManifestContents);
                    }
                });
    }

    private Single<EPubActivityHistories> getLatestActivityHistory(final Books book,
                                                                   final HashMap<String, ArrayList<String>> sections) {
        return Single.fromCallable(new Callable<EPubActivityHistories>() {
            @Override
            public EPubActivityHistories call() throws Exception {
                return BookViewOperations.latestEpubHistory(book, sections);
            }
        });
    }

    private Single<FileName> getFileName(final ArrayList<String> orderedChapters, final Books book,
                                         final String chapterID) {
        return Single.fromCallable(new Callable<FileName>() {
            @Override
            public FileName call() throws Exception {
                return BookViewOperations.getFileName(orderedChapters, book, chapterID);
            }
        });
    }

    private Single<HashMap<String, String>> getOpenBookContentInfo(final Integer bookId) {
        return Single.fromCallable(new Callable<HashMap<String, String>>() {
            @Override
            public HashMap<String, String> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getBookContentInfo(bookId);
            }
        });
    }

    private Single<String> getTOCHtmlString(final Books book) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return BookViewOperations.getTOCHtmlString(book);
            }
        });
    }

    private Single<Accounts> getAccount() {
        return Single.fromCallable(new Callable<Accounts>() {
            @Override
            public Accounts call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance())
                        .fetchAccountById(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }

    /**
     * Walks the folder depth first, adding each plain file with its name and folder path plus
     * name, and recursing into subfolders. listFiles returns null for a missing folder, so a
     * missing book folder gives an empty list, not an error.
     */
    private List<FileNamesWraper> getFilesInBook(File folder, List<FileNamesWraper> entries) {

        File[] files = folder.listFiles();

        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    String fileName = f.getName();
                    String fileAbsolutePath = folder.getAbsolutePath() + "/" + fileName;
                    entries.add(new FileNamesWraper(fileName, fileAbsolutePath));
                } else if (f.isDirectory()) {
                    getFilesInBook(f, entries);
                }
            }
        }
        return entries;
    }

    private Single<List<FileNamesWraper>> getFileNamesWrapper(final String opfPath, final String bookTitle) {
        return Single.fromCallable(new Callable<List<FileNamesWraper>>() {
            @Override
            public List<FileNamesWraper> call() throws Exception {

                // A title containing a double quote loses its first and last characters. Spaces
                // then become underscores in both branches, so "\"My Book\"" gives My_Book.
                String trimmedTitle = bookTitle;
                if (bookTitle.contains("\"")) {
                    trimmedTitle = trimmedTitle.substring(1, bookTitle.length() - 1);
                    trimmedTitle = trimmedTitle.replace(" ", "_");
                } else {
                    trimmedTitle = trimmedTitle.replace(" ", "_");
                }
                // The path is the external files directory, then the title, then opfPath, for
                // example .../My_Book/OEBPS/, and it is also saved to the session.
                String folderPath = CSA.getInstance().getExternalFilesDir(null) + "/"
                        + trimmedTitle + "/" + opfPath;
                CSA.getInstance().mSessionManager.setBookFolderPath(folderPath);
                File folder = new File(folderPath);
                return getFilesInBook(folder, new ArrayList<FileNamesWraper>());
            }
        });
    }

    @Override
    public void registerView(BookContract.View view) {
        this.view = view;
    }

    @Override
    public void unregisterView() {
        this.view = null;
    }

    @Override
    public void onDestroyed() {
        // clear disposes of every running chain but leaves the container usable, so openBook can
        // still add to it afterwards.
        compositeDisposable.clear();
    }
}
