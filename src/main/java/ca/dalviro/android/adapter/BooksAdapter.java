/*
 * Lists books and wires each row's buttons to whatever the book's state allows. onBindViewHolder
 * chooses the row's action from login state, the download flag, ownership and the lock. It draws
 * progress from a per-book percent map that startDownload fills and downloadEnded empties. The
 * static isBookDownloading flag lets only one download start at a time. For a free book the chain
 * adds it to the account, stores the content, stamps its availability and confirms with the
 * server. For an owned book the content is stored, then BooksActivity's setting-up flag is raised
 * and user data is restored through DownloadAlreadyDownloadedBookController. Results reach the
 * rest of the app as EventBus events.
 */
package ca.dalviro.android.adapter;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.download.BookDownloader;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.download.SetUpEvent;
import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Download;
import ca.dalviro.android.model.OpenBookEvent;
import ca.dalviro.android.model.RedeemBookParcelable;
import ca.dalviro.android.model.RefreshDataEvent;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.callbacks.DownloadAlreadyDownloadedBookController;
import ca.dalviro.android.view.RedeemCodeDialog;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

import timber.log.Timber;

/**
 * The books list. Each row offers what the book's state allows: open and delete a downloaded
 * book; download an owned book (its content, then its user data restored) or a free one (added to
 * the account first); redeem a code for a locked one or renew an expired one. Logged out, the row
 * leads to the login that the book needs.
 */
public class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.BookViewHolder> {

    /**
     * Receives the title of a book once its delete has completed.
     */
    public interface BookDeleteListener {
        void onDeleteClicked(String bookTitle);
    }

    /**
     * True while a download runs; one book downloads at a time.
     */
    public static AtomicBoolean isBookDownloading = new AtomicBoolean(false);

    /**
     * The adapter's own copy: sorting and updates change this list, never the list the caller
     * passed in.
     */
    private final List<Books> books;
    private final Activity activity;
    /**
     * Fixed at construction, so a change in login state needs a new adapter.
     */
    private final boolean isLogged;
    private final BookDeleteListener deleteListener;
    /** Download progress in percent, by book id, for the books downloading now. */
    private final HashMap<Integer, Integer> progress = new HashMap<>();

    public BooksAdapter(List<Books> books, Activity activity, int type, boolean isLogged,
                        BookDeleteListener deleteListener) {
        this.books = new ArrayList<>(books);
        this.activity = activity;
        this.isLogged = isLogged;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the given books into the adapter's own list, so the caller's list may be the one
     * getList returned.
     */
    public void updateList(List<Books> list) {
        // The copy is made before clearing because list may be books itself; clearing first would
        // leave nothing to add back.
        List<Books> copy = new ArrayList<>(list);
        books.clear();
        books.addAll(copy);
        notifyDataSetChanged();
    }

    /**
     * The live list: changes made through it reach the screen only after some notify call.
     */
    public List<Books> getList() {
        return books;
    }

    /**
     * Sorts the shown books by "name" (title), "latest" (newest date first) or "oldest".
     */
    public void sortSearchedBooks(String filter) {
        // Unknown filters fall through to the title sort. A null filter throws, as any switch on a
        // null String does.
        switch (filter) {
            case "latest":
                // Dates compare as plain strings; missing dates count as empty, so they go last
                // here and first in "oldest".
                Collections.sort(books, (a, b) -> nonNull(b.getDate()).compareTo(nonNull(a.getDate())));
                break;
            case "oldest":
                Collections.sort(books, (a, b) -> nonNull(a.getDate()).compareTo(nonNull(b.getDate())));
                break;
            default:
                // Case-insensitive; books without a title sort first.
                Collections.sort(books, (a, b) -> nonNull(a.getTitle()).compareToIgnoreCase(nonNull(b.getTitle())));
                break;
        }
        notifyDataSetChanged();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public void onNewUpdateProgress(Download download) {
        // Only books this adapter is downloading have an entry, so progress for other books, and
        // progress that arrives after downloadEnded, is ignored.
        if (progress.containsKey(download.getBookId())) {
            progress.put(download.getBookId(), download.getProgress());
            notifyBook(download.getBookId());
        }
    }

    private void notifyBook(int bookId) {
        // Every row with this id is refreshed, so duplicate entries stay in step.
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getBooksId() == bookId) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.books_item, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        final Books book = books.get(position);
        holder.title.setText(book.getTitle());
        holder.author.setText(book.getAuthor());
        String cover = book.getCover();
        // Strips wrapping quotes: "\"c.jpg\"" becomes c.jpg.
        if (cover != null && cover.startsWith("\"")) {
            cover = cover.substring(1, cover.length() - 1);
        }
        Glide.with(activity).load(cover).into(holder.cover);

        // Any expiry date at all counts as expired.
        boolean expired = book.getDateExpired() != null;
        if (expired) {
            holder.status.setText(activity.getString(R.string.books_expired_on, book.getDateExpired()));
        } else {
            holder.status.setText(book.getDaysRemaining());
        }
        holder.status.setVisibility(holder.status.getText().length() > 0 ? View.VISIBLE : View.GONE);

        // A percent present means this book is downloading: the bar shows, the main button is
        // disabled and delete is hidden.
        Integer percent = progress.get(book.getBooksId());
        holder.progressBar.setVisibility(percent != null ? View.VISIBLE : View.GONE);
        holder.progressBar.setProgress(percent != null ? percent : 0);
        holder.action.setEnabled(percent == null);

        // Logged out, no book counts as downloaded, so every row offers the download label and the
        // click goes to login.
        boolean downloaded = isLogged && book.getIsDownloaded() == 1;
        holder.delete.setVisibility(downloaded && percent == null ? View.VISIBLE : View.GONE);
        holder.renew.setVisibility(isLogged && Boolean.TRUE.equals(book.getRenewButtonRequired())
                ? View.VISIBLE : View.GONE);

        if (downloaded) {
            // An expired book or one whose access has not started yet stays closed.
            holder.action.setText(R.string.books_open);
            holder.action.setVisibility(expired || book.hasStartDateInTheFuture() ? View.GONE : View.VISIBLE);
        } else {
            // Logged in, an owned or unlocked book downloads, and only a locked book that is not
            // owned asks for a code.
            holder.action.setText(!isLogged || isOwned(book) || !book.isLocked()
                    ? R.string.books_download : R.string.redeem_code);
            holder.action.setVisibility(View.VISIBLE);
        }

        holder.action.setOnClickListener(v -> {
            // true means the click came too soon after another one and is dropped.
            if (AdapterUtils.preventMultipleClicks()) {
                return;
            }
            // Same order as the label choice above, so each button does what its text says.
            if (!isLogged) {
                login(book);
            } else if (downloaded) {
                EventBus.getDefault().post(new OpenBookEvent(book, book.isOldVersion()));
            } else if (isOwned(book) || !book.isLocked()) {
                startDownload(book);
            } else {
                showRedeemDialog(book, activity.getString(R.string.redeem_code));
            }
        });
        holder.delete.setOnClickListener(v -> {
            if (!AdapterUtils.preventMultipleClicks()) {
                deleteBook(book);
            }
        });
        holder.renew.setOnClickListener(v -> {
            if (!AdapterUtils.preventMultipleClicks()) {
                showRedeemDialog(book, activity.getString(R.string.books_renew));
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /** In the account: on the server's word, or with an account book merged in. */
    public static boolean isOwned(Books book) {
        return book.isInMyBooks() || book.getDatePurchased() != null;
    }

    /**
     * The login asked for by what the book needs; LoginFragment brings the user back with it.
     */
    private void login(Books book) {
        Intent intent = new Intent(activity, HomeActivity.class);
        // A locked book is kept on CSA for the redeem login; any other book travels as its id,
        // together with whether the featured list was showing.
        if (book.isLocked()) {
            CSA.getInstance().setFeaturedBook(book);
            intent.putExtra("login", "redeem");
        } else {
            intent.putExtra("login", AvailableBooksFragment.inFeatured ? "feature" : "free");
            intent.putExtra("bookId", book.getBooksId());
        }
        activity.startActivity(intent);
    }

    /**
     * codeKey equal to the redeem_code text asks for a new book, anything else renews.
     */
    private void showRedeemDialog(Books book, String codeKey) {
        Bundle bundle = new Bundle();
        // A missing account code id is sent as 0; the expired flag is whether an expiry date
        // exists.
        bundle.putParcelable("redeem_book", new RedeemBookParcelable(book.getTitle(), book.getFileSize(),
                book.getAccountCodeId() != null ? book.getAccountCodeId() : 0, book.getBooksId(),
                book.getDateExpired() != null, book.getProductId()));
        bundle.putString("codeKey", codeKey);
        DialogFragment dialog = new RedeemCodeDialog();
        dialog.setArguments(bundle);
        dialog.show(activity.getFragmentManager(), "customDialogFragment");
    }

    /**
     * Downloads the book with the given id when it is in the list.
     */
    public void downloadBook(int id) {
        // Only the first match downloads; an id that is not in the list does nothing.
        for (Books book : books) {
            if (book.getBooksId() == id) {
                startDownload(book);
                return;
            }
        }
    }

    private void startDownload(final Books book) {
        // Only the caller that flips false to true goes on. downloadEnded clears the flag on both
        // outcomes.
        if (!isBookDownloading.compareAndSet(false, true)) {
            Toast.makeText(activity, R.string.books_download_running, Toast.LENGTH_LONG).show();
            return;
        }
        // Ownership is read once, at the start, and decides both the chain and the completion
        // path.
        final boolean owned = isOwned(book);
        final int bookId = book.getBooksId();
        // A 0 entry shows the bar and disables the button before any progress arrives.
        progress.put(bookId, 0);
        notifyBook(bookId);

        // Completable.complete() makes the add step a no-op for owned books, so both kinds go
        // through the same chain.
        Completable download = (owned ? Completable.complete() : addToMyBooks(book))
                .andThen(BookDownloader.downloadAndStore(book));
        if (!owned) {
            // Runs only after the content is stored. The availability is stamped with the current
            // UTC time, and blockingGet waits for the server's confirmation on the io thread; a
            // failure there ends in onError.
            download = download.andThen(Completable.fromAction(() -> {
                BooksOperations.setBookAvailability(book, utcNow());
                RestClient.getInstance().service.confirmDownloadSuccess(book.getProductId(), true).blockingGet();
            }));
        }
        // The observer is not stored anywhere, so nothing disposes it when the screen goes away.
        download.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        // The download flag is cleared before user data restore begins, so another
                        // download can start while the restore runs.
                        downloadEnded(bookId);
                        if (owned) {
                            // The account's markings and reading histories come back with the
                            // book; the controller confirms the download and opens my books.
                            BooksActivity.isBookSettingUP.set(true);
                            // Makes BooksActivity show its setting-up dialog.
                            EventBus.getDefault().post(new SetUpEvent(true));
                            new DownloadAlreadyDownloadedBookController().downloadBookContentAndUserData(
                                    CSA.getInstance().mSessionManager.getAccountApplicationId(),
                                    book.getProductId(), book);
                        } else {
                            EventBus.getDefault().post(new RefreshDataEvent(0, null));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        // A failure in any step (add, download or confirm) only ends the row's
                        // progress and is logged; no message is shown.
                        downloadEnded(bookId);
                    }
                });
    }

    private void downloadEnded(int bookId) {
        progress.remove(bookId);
        isBookDownloading.set(false);
        notifyBook(bookId);
    }

    /** A free book joins the account before its download. */
    private static Completable addToMyBooks(final Books book) {
        return Completable.fromAction(() -> {
            Response<JsonObject> response = CSA.getInstance().mApiClient.addToMyBooks(book.getProductId(),
                    CSA.getInstance().mSessionManager.getAccountApplicationId()).execute();
            JsonObject body = response.body();
            // An empty body or a non-zero Errors.ErrorsNumber throws, which fails the chain before
            // any download begins.
            if (body == null || body.getAsJsonObject("Errors").get("ErrorsNumber").getAsInt() != 0) {
                throw new IllegalStateException("addToMyBooks refused for product " + book.getProductId());
            }
        });
    }

    private static String utcNow() {
        // A new formatter on each call; SimpleDateFormat is not thread-safe and this runs on io
        // threads.
        SimpleDateFormat format = new SimpleDateFormat(AdapterUtils.YYYY_MM_DD_T_HH_MM_SS, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private void deleteBook(final Books book) {
        // The book is removed by its title and the current user's id.
        BooksOperations.deleteBook(book.getTitle(), CSA.getInstance().mSessionManager.getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableCompletableObserver() {
                    @Override
                    public void onComplete() {
                        if (deleteListener != null) {
                            deleteListener.onDeleteClicked(book.getTitle());
                        }
                        EventBus.getDefault().post(new RefreshDataEvent(0, null));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the list is not refreshed and no message is shown.
                        Timber.e(e);
                    }
                });
    }

    /**
     * Finds each row's views once, so binding only sets their content.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView author;
        final TextView status;
        final ProgressBar progressBar;
        final Button action;
        final Button delete;
        final Button renew;

        BookViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.book_cover);
            title = view.findViewById(R.id.book_title);
            author = view.findViewById(R.id.book_author);
            status = view.findViewById(R.id.book_status);
            progressBar = view.findViewById(R.id.download_progress);
            action = view.findViewById(R.id.book_action);
            delete = view.findViewById(R.id.book_delete);
            renew = view.findViewById(R.id.book_renew);
        }
    }
}
