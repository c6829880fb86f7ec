package ca.dalviro.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ca.dalviro.android.books.BookContract;
import ca.dalviro.android.books.BookPresenterFactory;
import ca.dalviro.android.books.BooksPresenter;
import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.download.ErrorMessageEvent;
import ca.dalviro.android.download.SetUpEvent;
import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.model.OpenBookEvent;
import ca.dalviro.android.model.PrepareBookModel;
import ca.dalviro.android.model.ProgressEvent;
import ca.dalviro.android.utils.callbacks.ShowMyBooksListener;
import ca.dalviro.android.utils.interfaces.Listener;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The books screen: hosts AvailableBooksFragment for every way in (search, open_fragment,
 * selected_category, featured_book, login and redeem extras, which the fragment reads from this
 * intent) and opens a book through the BooksPresenter.
 */
public class BooksActivity extends BaseActivity implements Listener, BookContract.View {

    /**
     * True while an owned book's content and user data are being restored; the controller that
     * does it sets it back to false on every outcome.
     */
    public static AtomicBoolean isBookSettingUP = new AtomicBoolean(false);

    private BooksPresenter presenter;
    private ProgressDialog progressDialog;
    private ProgressDialog setUpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books);
        presenter = new BookPresenterFactory().create();
        presenter.registerView(this);

        if (savedInstanceState == null) {
            // The fragment runs a home-screen search from this preference, once.
            String search = getIntent().getStringExtra("search");
            if (search != null) {
                new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()),
                        "homeSearchText").set(search);
            }
            showBooks();
        }
    }

    private void showBooks() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.books_container,
                        AvailableBooksFragment.newInstance(getIntent().getStringExtra("open_fragment")))
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSetUpDialog(isBookSettingUP.get());
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        showProgressDialog(false);
        showSetUpDialog(false);
        presenter.unregisterView();
        presenter.onDestroyed();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenBook(OpenBookEvent event) {
        presenter.openBook(event.getBooks(), new PrepareBookModel(), event.isOldVersion());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetUp(SetUpEvent event) {
        showSetUpDialog(event.isDialogNeeded());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(ProgressEvent event) {
        showSetUpDialog(false);
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onErrorMessage(ErrorMessageEvent event) {
        Toast.makeText(this, event.getErrorMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * The book to redeem is already in the account: show the user's books instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowMyBooks(ShowMyBooksListener event) {
        Intent intent = new Intent(this, BooksActivity.class);
        intent.putExtra("open_fragment", "myBooks");
        startActivity(intent);
        finish();
    }

    private void showSetUpDialog(boolean show) {
        setUpDialog = showDialog(setUpDialog, show, R.string.books_setting_up);
    }

    /** Shows or dismisses a dialog with the message, made on its first show; returns it. */
    private ProgressDialog showDialog(ProgressDialog dialog, boolean show, int message) {
        if (show) {
            if (dialog == null) {
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(message));
                dialog.setCancelable(false);
            }
            dialog.show();
        } else if (dialog != null) {
            dialog.dismiss();
        }
        return dialog;
    }

    @Override
    public void onAvailableBtnClick() {
        showBooks();
    }

    @Override
    public void onNoInternetConnection() {
        Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgressDialog(boolean show) {
        progressDialog = showDialog(progressDialog, show, R.string.books_opening);
    }

    /**
     * Starts the reader on the book the presenter has just put in the session.
     */
    @Override
    public void startActivity(boolean openOldVersion) {
        Intent intent = new Intent(this, TinyMCEActivity.class);
        intent.putExtra("old_version", openOldVersion);
        startActivity(intent);
    }
}
