/*
 * Supplies one FeaturedBooks page fragment per book, with getCount following a list that is filled
 * once, when the adapter is built. The constructor checks the connection. Online it starts an
 * asynchronous fetch whose result is appended on the main thread; offline it fills the list at
 * once from files and database rows. Each page receives only its position, as "current_page", in
 * its arguments. The fetch is added to the caller's CompositeDisposable, so disposing that stops
 * it before any result is added.
 */
package ca.dalviro.android.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ca.dalviro.android.CSA;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.fragment.FeaturedBooks;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.utils.Utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class FeaturedPagerAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    private List<Books> featuredBooks = new ArrayList<>();

    private CompositeDisposable compositeDisposable;

    public FeaturedPagerAdapter(FragmentManager fm, Context context, CompositeDisposable compositeDisposable) {
        super(fm);
        this.mContext = context;
        this.compositeDisposable = compositeDisposable;
        if (CheckInternetConnection.isConnectedToInternet(mContext.getApplicationContext())) {
            getBooks();
        } else {
            loadImagesOffline();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this when it needs a page, so a fresh fragment is built each time and
        // the book at that position is not passed to it.
        Fragment fragment = new FeaturedBooks();
        Bundle args = new Bundle();
        args.putInt("current_page", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return featuredBooks.size();
    }

    private void getBooks() {
        // Two requests run on the io scheduler: the first is used only for its totalCount, and the
        // second asks for that many books sorted by name in ascending order.
        compositeDisposable.add(CSA.getInstance().mApiClient.getBooksSingle()
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JsonObject, Single<JsonObject>>() {
                    @Override
                    public Single<JsonObject> apply(JsonObject jsonObject) throws Exception {
                        final int totalCount = jsonObject.get("totalCount").getAsInt();
                        return CSA.getInstance().mApiClient.sortAvailableBooksSingle(
                                totalCount, "name", "ascending");
                    }
                })
                .flatMap(new Function<JsonObject, Single<List<Books>>>() {
                    @Override
                    public Single<List<Books>> apply(JsonObject response) throws Exception {

                        // The error check and the two throws turn a bad response into an error
                        // signal; of the two messages, only the null-body one is matched by the
                        // retry rule below.
                        JsonObject responseBody = Utils.checkForErrors(response);
                        if (responseBody == null) {
                            throw new IllegalStateException("Response body is null");
                        }

                        final JsonArray bookList = responseBody.getAsJsonArray("books");
                        if (bookList == null) {
                            throw new IllegalStateException("Book list is empty");
                        }
                        return AvailableBooksFragment.getDownloadedList(bookList);
                    }
                })
                .retry(new BiPredicate<Integer, Throwable>() {
                    // Rx passes 1 for the first failure, so the first two failures in a row are
                    // retried and a third reaches onError. Each retry subscribes to the whole
                    // chain again, so the totalCount request is repeated too. A missing books
                    // array is never retried.
                    @Override
                    public boolean test(Integer attempts, Throwable throwable) throws Exception {
                        // A SocketTimeoutException and the null-body case are both retried until
                        // the attempt count reaches 3.
                        return (throwable instanceof SocketTimeoutException ||
                                "Response body is null".equals(throwable.getMessage())) &&
                                        attempts < 3;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                    @Override
                    public void onSuccess(List<Books> booksList) {
                        // Results are appended and do not replace earlier entries;
                        // notifyDataSetChanged runs even for an empty list, so the pager reads the
                        // count again.
                        if (booksList.size() > 0) {
                            for (Books books : booksList) {
                                featuredBooks.add(books);
                            }
                        }
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                    }
                }));
    }


    /**
     * Offline source: files in <external files>/CSA/featured, in name order, are paired by index
     * with rows from getFeaturedBookOffline; files beyond the rows are left out.
     */
    private void loadImagesOffline() {
        File dir = new File(mContext.getApplicationContext().getExternalFilesDir(null) +
                File.separator + "CSA" + File.separator + "featured");
        if (dir.isDirectory()) {
            // Each row supplies only a title and a description; no book id is copied into the
            // pages.
            List<Books> downloadedBooks = DatabaseHelper.getInstance(mContext.getApplicationContext()).getFeaturedBookOffline();

            // Get all files from a directory.
            File[] fList = dir.listFiles();
            Arrays.sort(fList);
            if (fList.length > 0) {
                // The page count is the smaller of the file count and the row count; for example,
                // 5 files and 3 rows give 3 pages.
                for (int i = 0; i < fList.length && i < downloadedBooks.size(); i++) {
                    Books book = new Books();

                    book.setFilePathOfflineMode(fList[i].getAbsolutePath());
                    book.setTitle(downloadedBooks.get(i).getTitle());
                    book.setDescriptionBook(downloadedBooks.get(i).getDescriptionBook());

                    featuredBooks.add(book);
                    // The pager is notified once per added book; because this runs from the
                    // constructor, the count is already final when the constructor returns.
                    notifyDataSetChanged();
                }
            }
        }
    }
}
