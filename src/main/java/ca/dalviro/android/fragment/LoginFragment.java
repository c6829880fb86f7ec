/*
 * Checks the email and password, sends them to the login service and, when Utils.checkForErrors
 * accepts the reply, stores the token and ids in the session manager. It then saves an Accounts
 * row, starts InitialSyncService in the foreground and opens BooksActivity, finishing the host
 * activity. attemptLogin and its callbacks share the views bound in onCreateView, and showProgress
 * switches the spinner and the button together. errorMessage is static and package-visible so that
 * the other account forms word their errors the same way.
 */
package ca.dalviro.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.SessionManager;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.utils.service.Constants;
import ca.dalviro.android.utils.service.InitialSyncService;
import ca.dalviro.android.view.ResetPasswordDialog;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Logs the user in, stores the session and the account, starts the first sync and opens the
 * books screen. The "login for" argument ("redeem", "feature", "free" or none) and "bookId" tell
 * what the user was doing when the login was asked for, and so which extras the books screen gets.
 */
public class LoginFragment extends Fragment {

    private EditText email;
    private EditText password;
    private Button login;
    private ProgressBar progress;
    private TextView error;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        email = view.findViewById(R.id.login_email);
        password = view.findViewById(R.id.login_password);
        login = view.findViewById(R.id.login_button);
        progress = view.findViewById(R.id.login_progress);
        error = view.findViewById(R.id.login_error);
        TextView forgotPassword = view.findViewById(R.id.forgot_password);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reset dialog is shown through the activity's framework fragment manager
                // under the tag "resetPasswordDialog".
                new ResetPasswordDialog().show(getActivity().getFragmentManager(), "resetPasswordDialog");
            }
        });
        return view;
    }

    /**
     * An empty field is marked and nothing is sent; otherwise the credentials go to the server.
     */
    private void attemptLogin() {
        email.setError(null);
        password.setError(null);
        error.setVisibility(View.GONE);
        // The email is trimmed but the password is not, so spaces in a password are sent exactly
        // as typed.
        String emailText = email.getText().toString().trim();
        String passwordText = password.getText().toString();

        // The email is checked before the password, so at most one field is marked on each
        // attempt.
        if (TextUtils.isEmpty(emailText)) {
            email.setError(getString(R.string.error_field_required));
            email.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(passwordText)) {
            password.setError(getString(R.string.error_field_required));
            password.requestFocus();
            return;
        }

        showProgress(true);
        RestClient.getInstance().loginService.loginUser(emailText, passwordText).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The reply may come after the fragment has been removed; the UI is then gone, so
                // nothing is done.
                if (!isAdded()) {
                    return;
                }
                showProgress(false);
                JsonObject body = response.body();
                // A null body, or a null from Utils.checkForErrors, counts as a failed login.
                // Otherwise the returned object holds the login data read in onLoggedIn.
                JsonObject result = body != null ? Utils.checkForErrors(body) : null;
                if (result == null) {
                    showError(errorMessage(getActivity(), body));
                    return;
                }
                onLoggedIn(result);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Timber.e(t);
                if (isAdded()) {
                    showProgress(false);
                    showError(getString(R.string.something_wrong));
                }
            }
        });
    }

    /**
     * The server's own message when it gave one, else a general one (for the other account forms
     * too).
     */
    static String errorMessage(Context context, JsonObject body) {
        // Worked example: MessagesString "Wrong password" is shown as it stands, while "" or a
        // null body gives the general something_wrong text.
        String message = body != null ? body.getAsJsonObject("Errors").get("MessagesString").getAsString() : "";
        return message.isEmpty() ? context.getString(R.string.something_wrong) : message;
    }

    private void onLoggedIn(JsonObject result) {
        int userId = result.get("UserId").getAsInt();
        SessionManager session = CSA.getInstance().mSessionManager;
        // The session gets the user id, access token, account id and application id before the
        // account row is saved and the sync service is started below.
        session.createLoginSession(userId, result.get("access_token").getAsString());
        session.setAccountId(result.get("AccountId").getAsInt());
        session.setAccountApplicationId(result.get("AccountApplicationId").getAsInt());

        Accounts account = new Accounts();
        account.setUserId(userId);
        account.setAccountId(result.get("AccountId").getAsInt());
        account.setAccountApplicationId(result.get("AccountApplicationId").getAsInt());
        account.setEmail(result.get("Email").getAsString());
        account.setFirstName(result.get("FirstName").getAsString());
        account.setLastName(result.get("LastName").getAsString());
        DatabaseHelper.getInstance(getActivity().getApplicationContext()).saveAccount(account);

        Intent sync = new Intent(getActivity(), InitialSyncService.class);
        sync.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        // startForegroundService is used, so on Android 8 and later the service must call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(getActivity(), sync);

        Bundle args = getArguments();
        // The incoming key is "bookId" and the outgoing extra is "bookID". Worked example: "login
        // for" "feature" with bookId 42 gives "show feature" true and bookID 42. Missing arguments
        // fall to the last branch with bookID 0.
        String loginFor = args != null ? args.getString("login for") : null;
        int bookId = args != null ? args.getInt("bookId", 0) : 0;
        Intent intent = new Intent(getActivity(), BooksActivity.class);
        if ("redeem".equals(loginFor)) {
            // The books list leaves the locked book in CSA's featured book before asking for the login.
            Books book = CSA.getInstance().getFeaturedBook();
            if (book != null) {
                // A sticky post keeps the book on the bus, so BooksActivity, which starts after
                // this post, still receives it when it registers.
                EventBus.getDefault().postSticky(book);
            }
            intent.putExtra("show redeem", true);
        } else if ("feature".equals(loginFor)) {
            intent.putExtra("show feature", true);
            intent.putExtra("bookID", bookId);
        } else {
            intent.putExtra("logged", true);
            intent.putExtra("bookID", bookId);
        }
        startActivity(intent);
        // Finishing the host activity keeps Back from returning to the login form.
        getActivity().finish();
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    private void showProgress(boolean show) {
        // The button is disabled while the spinner shows, which blocks a second login request
        // during a pending one.
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        login.setEnabled(!show);
    }
}
