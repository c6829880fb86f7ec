/*
 * Shows a dialog where the user enters a code for the book passed in the fragment arguments,
 * redeems it through the API, refreshes the locally stored books and then reports the new access
 * period. onCreateView reads the "redeem_book" parcelable and the "codeKey" string, fills in the
 * title and download size, and wires the buttons so that redeem calls redeemCode. redeemCode
 * chains two RxJava Singles. The first redeems the code on an IO thread, saves the returned
 * account codes and packs either dates or an error message into a RedemCodeWrapper. Only when that
 * wrapper has no error does the second Single download the initial content and store each book,
 * after which the main thread shows a result alert whose OK button returns to BooksActivity.
 */
package ca.dalviro.android.view;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.RedeemBookParcelable;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.utils.service.SyncHelperMethods;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.Objects;

import timber.log.Timber;

/**
 * Needs arguments holding a RedeemBookParcelable under "redeem_book" and an optional String under
 * "codeKey" before it is shown.
 */
public class RedeemCodeDialog extends DialogFragment {

    private EditText code;
    private TextView redeem;
    private TextView cancel;
    private TextView title;
    private TextView bookTitle;

    /**
     * Set to the hosting activity in onCreateView and used by the asynchronous callbacks for
     * resources, theming and starting BooksActivity.
     */
    public Context context;
    /**
     * Compared against the redeem_code string: equal picks the "added" wording in the result
     * alert, anything else (null included) picks the "renewed" wording.
     */
    private String codeType;
    public String titleString = "";
    public boolean redeemClicked = false;


    private TextView textAbove;
    private TextView downloadSize;
    private ImageView codeError;
    private RelativeLayout error;
    private TextView errorMessage;
    /**
     * Recomputed from the current orientation every time the view is created.
     */
    private boolean landscapeMode = false;

    //book object
    private RedeemBookParcelable book;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.redeem_code_dialog, container);

        //if device is in landscape mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeMode = true;
        } else {
            landscapeMode = false;
        }

        // With no "redeem_book" argument, book stays null and the book.getTitle() call below
        // throws, so callers must always supply it.
        book = getArguments().getParcelable("redeem_book");
        codeType = getArguments().getString("codeKey");

        // Requesting the no-title feature has to happen before the dialog window's content is set,
        // which is why it sits in onCreateView; the layout's own title_text takes the place of the
        // window title.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        redeemClicked = false;
        context = getActivity();
        code = view.findViewById(R.id.redeem_code);
        redeem = view.findViewById(R.id.redeem);
        cancel = view.findViewById(R.id.cancel);
        bookTitle = view.findViewById(R.id.book_title);
        title = view.findViewById(R.id.title_text);
        textAbove = view.findViewById(R.id.txt_message_above);
        downloadSize = view.findViewById(R.id.download_size);
        codeError = view.findViewById(R.id.code_error);
        error = view.findViewById(R.id.error);
        errorMessage = view.findViewById(R.id.error_message);

        this.titleString = book.getTitle();
        // A title wrapped in double quotes loses them, so "\"Atlas\"" shows as Atlas.
        if (titleString.length() > 1 && titleString.startsWith("\"") && titleString.endsWith("\"")) {
            titleString = titleString.substring(1, titleString.length() - 1);
        }

        bookTitle.setText(titleString);
        title.setText(getString(R.string.redeem_code));
        redeem.setText(getString(R.string.redeem_code));
        textAbove.setText(getString(R.string.code_to_redeem));

        //Download size
        long size = (book.getFileSize()) / 1024;
        // fileSize is treated as bytes and reduced with integer division, so fractions are
        // dropped: 3,500,000 bytes gives 3417 KB, which is over 1024 and becomes 3 MB, while
        // 800,000 bytes shows as 781 KB and exactly 1024 KB stays in KB.
        if (size > 1024) {
            size = size / 1024;
            downloadSize.setText(getResources().getString(R.string.download_size) + " " + size + " MB");
        } else {
            downloadSize.setText(getResources().getString(R.string.download_size) + " " + size + " KB");
        }

        redeem.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The button is disabled at once so a second tap cannot send the same code
                        // while a request is running; it is re-enabled on empty input here and by
                        // redeemCode's error paths.
                        v.setEnabled(false);
                        // Only an empty field is rejected; a code of spaces passes and is sent as
                        // typed.
                        if (code.getText().toString().isEmpty()) {
                            error.setVisibility(View.VISIBLE);
                            errorMessage.setText(getResources().getString(R.string.error_field_required));
                            codeError.setVisibility(View.VISIBLE);
                            v.setEnabled(true);
                        } else {
                            int accountCodeId = book.getAccountCodeId();
                            // An account code id of 0 means the book has none, so null goes to the
                            // API instead of 0.
                            if (accountCodeId != 0) {
                                redeemCode(code.getText().toString(), book.getProductId(), accountCodeId, book.getBookId(), book.isExpired());

                            } else {
                                redeemCode(code.getText().toString(), book.getProductId(), null, book.getBookId(), book.isExpired());
                            }

                        }
                    }
                });

        cancel.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getDialog().dismiss();
                    }
                });

        return view;

    }


    /**
     * Runs the redemption and, on success, the content refresh; accountCodeId may be null, and
     * bookId is only used to mark an expired book as renewed.
     */
    public void redeemCode(String code, int productId, Integer accountCodeId, Integer bookId, boolean isBookExpired) {

        // subscribeOn(Schedulers.io()) makes the map step, including its database writes, run off
        // the main thread.
        CSA.getInstance().mApiClient.redeemCode(code, productId, accountCodeId)
                .subscribeOn(Schedulers.io())
                .map(redeemCodeResponse -> {
                    String errorMessageString = null;
                    String startDateString;
                    String endDateString;
                    // An error count of 0 marks success; this branch alone leaves
                    // errorMessageString null, which onSuccess uses to tell the two outcomes
                    // apart.
                    if (redeemCodeResponse.getErrors().getErrorsNumber() == 0) {
                        // Account codes from the response are saved for the current user and
                        // application before the dates are read.
                        SyncHelperMethods.updateAccountBooks(redeemCodeResponse.getResult().getAccountCodes(), CSA.getInstance().mSessionManager.getUserId(), CSA.getInstance().mSessionManager.getAccountApplicationId());
                        if (isBookExpired) {
                            // For a book that had expired, its row for this user and bookId is
                            // flagged with 1 so it is recorded as renewed after expiry.
                            DatabaseHelper.getInstance(CSA.getInstance()).updateRenewAfterExpired(CSA.getInstance().mSessionManager.getUserId(), bookId, 1);
                        }
                        startDateString = redeemCodeResponse.getResult().getStartDate();
                        endDateString = redeemCodeResponse.getResult().getEndDate();
                    } else {
                        // The server's own message is shown when present; otherwise a generic
                        // message is used and the raw response goes to Crashlytics.
                        if (redeemCodeResponse.getErrors().getMessagesString() != null) {
                            errorMessageString = redeemCodeResponse.getErrors().getMessagesString();
                            Timber.e(redeemCodeResponse.getErrors().getMessagesString());
                        } else {
                            errorMessageString = context.getResources().getString(R.string.something_wrong);
                            try {
                                // A failure while logging is caught and only written to Timber, so
                                // the error wrapper is still returned and the user still sees a
                                // message.
                                FirebaseCrashlytics.getInstance().log(redeemCodeResponse.toString());
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        }
                        // On the error path both dates are null and the error message is never
                        // null.
                        startDateString = null;
                        endDateString = null;
                    }
                    return new RedemCodeWrapper(startDateString, endDateString, errorMessageString);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<RedemCodeWrapper>() {
                    @Override
                    public void onSuccess(@NonNull RedemCodeWrapper redemCodeWrapper) {
                        // A null error message means the redemption succeeded, so the book list is
                        // refreshed before anything is shown.
                        if (redemCodeWrapper.getErrorMessage() == null) {
                            // Downloads the initial content on an IO thread; the list is stored
                            // before the result alert appears, so BooksActivity opens with it.
                            CSA.getInstance().mApiClient.downloadInitialContentSingle()
                                    .subscribeOn(Schedulers.io())
                                    .map(
                                            response -> {
                                                // A null result from Utils.checkForErrors is turned
                                                // into an exception whose message the retry
                                                // predicate below recognises.
                                                JsonObject body = Utils.checkForErrors(response);
                                                if (body == null) {
                                                    throw new IllegalStateException("Response body is null");
                                                } else {
                                                    // When "Books" is missing or JSON null, nothing is
                                                    // stored but the wrapper is still passed on, so the
                                                    // success alert still appears.
                                                    if (body.has("Books") && !body.get("Books").isJsonNull()) {
                                                        JsonArray books = body.get("Books").getAsJsonArray();
                                                        if (!books.isJsonNull() && books.size() > 0) {
                                                            for (int i = 0; i < books.size(); i++) {
                                                                JsonObject bookObj = books.get(i).getAsJsonObject();

                                                                // This local Books shadows the book field only
                                                                // inside the loop; after the loop, book again means
                                                                // the RedeemBookParcelable.
                                                                Books book = new Books();

                                                                // These keys must be present and non-null, otherwise
                                                                // getAsString and the like throw and the Single ends
                                                                // in onError, after the retry check.
                                                                book.setTitle(bookObj.get("title").getAsString());
                                                                book.setDescriptionBook(bookObj.get("description").getAsString());

                                                                book.setBookIdentifier(bookObj.get("bookIdentifier").getAsString());
                                                                book.setCover(bookObj.get("cover").getAsString());

                                                                book.setLocked(bookObj.get("locked").getAsBoolean());
                                                                book.setNew_(bookObj.get("new").getAsString());
                                                                book.setFeatured(bookObj.get("featured").getAsString());
                                                                book.setProductId(bookObj.get("ProductId").getAsInt());

                                                                // booksBookID and account_code_id may be JSON null,
                                                                // in which case the setter is skipped and the Books
                                                                // default is kept.
                                                                if (!bookObj.get("booksBookID").isJsonNull()) {
                                                                    book.setBooksId(bookObj.get("booksBookID").getAsInt());
                                                                }

                                                                if (!bookObj.get("account_code_id").isJsonNull()) {
                                                                    book.setAccountCodeId(bookObj.get("account_code_id").getAsInt());
                                                                }
                                                                book.setVersion(bookObj.get("version").getAsString());
                                                                book.setBookVersion(bookObj.get("bookVersion").getAsString());
                                                                book.setPublisher(bookObj.get("publisher").getAsString());
                                                                book.setAuthor(bookObj.get("author").getAsString());
                                                                // Optional text fields that come back as JSON null
                                                                // are stored as empty strings.
                                                                book.setTableOfContentHtml(bookObj.get("tableOfContentHTML").isJsonNull() ? "" : bookObj.get("tableOfContentHTML").getAsString());
                                                                book.setTableOfContentEpub3(bookObj.get("tableOfContentEpub30File").isJsonNull() ? "" : bookObj.get("tableOfContentEpub30File").getAsString());
                                                                book.setContentOpfPath(bookObj.get("contentOpfPath").isJsonNull() ? "" : bookObj.get("contentOpfPath").getAsString());
                                                                book.setSpineContent(bookObj.get("spineContent").isJsonNull() ? "" : bookObj.get("spineContent").getAsString());
                                                                book.setManifestElementContent(bookObj.get("manifestElementContent").isJsonNull() ? "" : bookObj.get("manifestElementContent").getAsString());

                                                                book.setInMyBooks(bookObj.get("isInMyBooks").getAsBoolean());
                                                                book.setDatePurchased(bookObj.get("datePurchased").getAsString());
                                                                book.setLastHistoryActivityDate(bookObj.get("lastHistoryActivityDate").isJsonNull() ? "" : bookObj.get("lastHistoryActivityDate").getAsString());

                                                                // A missing fileSize key leaves the setter uncalled,
                                                                // while a JSON null value stores 0.
                                                                if (bookObj.get("fileSize") != null) {
                                                                    book.setFileSize(bookObj.get("fileSize").isJsonNull() ? 0 : bookObj.get("fileSize").getAsLong());
                                                                }
                                                                book.setParent(bookObj.get("parent").isJsonNull() ? "" : bookObj.get("parent").getAsString());
                                                                // Each parsed book is handed to
                                                                // SyncHelperMethods.addInitialBook with the
                                                                // application instance as its context.
                                                                SyncHelperMethods.addInitialBook(book, CSA.getInstance());
                                                            }
                                                        }
                                                    }

                                                    // The wrapper from the first request is passed
                                                    // through unchanged so its dates reach the alert.
                                                    return redemCodeWrapper;
                                                }
                                            })
                                    .retry((integer, throwable) -> {
                                        // Only socket timeouts and the null-body case are retried,
                                        // while the count is below 3; the count starts at 1, so
                                        // there are at most two retries and three attempts in all.
                                        return (throwable instanceof SocketTimeoutException || throwable.getMessage().equals("Response body is null")) && integer < 3;
                                    }).observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableSingleObserver<RedemCodeWrapper>() {
                                        @Override
                                        public void onSuccess(@NonNull RedemCodeWrapper wrapper) {
                                            //ok, when you finish downloading book details go back.

                                            if (getDialog() != null) {
                                                // The redeem dialog is closed first, and the alert
                                                // is built only while the fragment is attached,
                                                // because getString and getResources need it.
                                                getDialog().dismiss();
                                            }
                                            if (isAdded()) {
                                                // The context is wrapped in
                                                // AppCompatAlertDialogStyle so the androidx
                                                // AlertDialog gets an AppCompat theme.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppCompatAlertDialogStyle));
                                                String title;
                                                String message;
                                                // When the server returned neither date, the alert
                                                // gives only the book title and a plain "added"
                                                // message.
                                                if (wrapper.getEndDateString() == null && wrapper.getStartDateString() == null) {
                                                    //missing start and end dates
                                                    title = book.getTitle();
                                                    message = getString(R.string.successfully_added);
                                                } else {
                                                    // Both dates pass through AdapterUtils.setDate for
                                                    // display; the raw strings are still used for the
                                                    // start-date test below.
                                                    String endDateAsString = AdapterUtils.setDate(wrapper.getEndDateString());
                                                    String startDateAsString = AdapterUtils.setDate(wrapper.getStartDateString());

                                                    // Any codeType other than the redeem_code string,
                                                    // null included, is treated as a renewal of a book
                                                    // already in the list.
                                                    if (!Objects.equals(codeType, getResources().getString(R.string.redeem_code))) {
                                                        //books already in your list
                                                        title = String.format("%s %s", book.getTitle(), getString(R.string.successfully_renewed));
                                                    } else {
                                                        //books not in your list
                                                        title = String.format("%s %s", book.getTitle(), getString(R.string.successfully_added));
                                                    }


                                                    // A start date after today gives "from start to end"
                                                    // wording, so a renewal beginning next month shows
                                                    // both dates; otherwise only "until end" is shown.
                                                    if(AdapterUtils.isStartDateAfterToday(wrapper.getStartDateString())) {
                                                        if (!Objects.equals(codeType, getResources().getString(R.string.redeem_code)))
                                                            message = String.format(getString(R.string.successfully_renewed_from), startDateAsString, endDateAsString);
                                                        else
                                                            message = String.format(getString(R.string.successfully_added_from), startDateAsString, endDateAsString);
                                                    } else {
                                                        if (!Objects.equals(codeType, getResources().getString(R.string.redeem_code)))
                                                            message = String.format(getString(R.string.successfully_renewed_until), endDateAsString);
                                                        else
                                                            message = String.format(getString(R.string.successfully_added_until), endDateAsString);
                                                    }

                                                }
                                                builder.setTitle(title);
                                                builder.setMessage(message);
                                                // Cancelable, so the alert can be dismissed without
                                                // pressing OK, in which case BooksActivity is not
                                                // restarted.
                                                builder.setCancelable(true);
                                                builder.setPositiveButton(getString(R.string.ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // CLEAR_TOP brings back an existing BooksActivity
                                                                // and drops the activities above it; NEW_TASK lets
                                                                // the start go through the stored context.
                                                                dialog.cancel();
                                                                Intent intent = new Intent(context, BooksActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                context.startActivity(intent);//go to logged screen
                                                            }
                                                        });


                                                AlertDialog alertDialog = builder.create();

                                                // The alert is shown from this callback, after the
                                                // redeem dialog has been dismissed.
                                                alertDialog.show();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            Timber.e(e);
                                            // The code is spent, so redeem stays off; only the
                                            // failure is shown.
                                            if (getDialog() != null) {
                                                // These views are touched only while getDialog() is
                                                // non-null, so a closed dialog is left alone.
                                                error.setVisibility(View.VISIBLE);
                                                errorMessage.setText(context.getResources().getString(R.string.something_wrong));
                                                codeError.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                        } else {
                            // An error reported by the API leaves the dialog open with the message
                            // shown and redeem re-enabled, so the user can correct the code and
                            // try again.
                            if (getDialog() != null) {
                                error.setVisibility(View.VISIBLE);
                                errorMessage.setText(redemCodeWrapper.getErrorMessage());
                                codeError.setVisibility(View.VISIBLE);
                                redeem.setEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Covers network failures and any exception thrown in the map step, such
                        // as a failed database write; redeem is re-enabled so the attempt can be
                        // repeated.
                        Timber.e(e);
                        if (getDialog() != null) {
                            error.setVisibility(View.VISIBLE);
                            errorMessage.setText(context.getResources().getString(R.string.something_wrong));
                            codeError.setVisibility(View.VISIBLE);
                            redeem.setEnabled(true);
                        }
                    }
                });


    }
}
