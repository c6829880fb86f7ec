/*
 * Collects the old password, the new one and its confirmation, checks that none is empty, sends
 * them through CSA's API client and handles the asynchronous reply. onCreateView binds the views
 * and wires the button to attemptChange. The callbacks use those same fields, so they first check
 * that the fragment is still added. The button is disabled while a request is in flight and
 * enabled again on any reply, and server errors are worded by LoginFragment.errorMessage.
 */
package ca.dalviro.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Changes the logged-in user's password; on success the home screen is shown again.
 */
public class ChangePassword extends Fragment {

    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button change;
    private TextView error;

    public static ChangePassword newInstance() {
        return new ChangePassword();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        oldPassword = view.findViewById(R.id.old_password);
        newPassword = view.findViewById(R.id.new_password);
        confirmPassword = view.findViewById(R.id.confirm_new_password);
        change = view.findViewById(R.id.change_password_button);
        error = view.findViewById(R.id.change_password_error);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChange();
            }
        });
        return view;
    }

    private void attemptChange() {
        // Messages and field marks from an earlier attempt are cleared before checking again, so
        // none of them linger.
        error.setVisibility(View.GONE);
        EditText[] fields = {oldPassword, newPassword, confirmPassword};
        for (EditText field : fields) {
            field.setError(null);
        }
        // Fields are checked in the order old, new, confirmation. Only the first empty one is
        // marked and focused, and nothing is sent. Text is not trimmed here, so a password made
        // only of spaces counts as filled in.
        for (EditText field : fields) {
            if (TextUtils.isEmpty(field.getText().toString())) {
                field.setError(getString(R.string.error_field_required));
                field.requestFocus();
                return;
            }
        }

        // Disabling the button stops a second submit while this call is pending.
        change.setEnabled(false);
        CSA.getInstance().mApiClient.changePassword(oldPassword.getText().toString(),
                newPassword.getText().toString(), confirmPassword.getText().toString())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The reply can arrive after the fragment has been removed. getString and
                        // getActivity are then unusable, so the callback returns at once.
                        if (!isAdded()) {
                            return;
                        }
                        change.setEnabled(true);
                        JsonObject body = response.body();
                        // The reply's Result is a plain true, so the error count is read directly.
                        if (body == null || body.getAsJsonObject("Errors").get("ErrorsNumber").getAsInt() != 0) {
                            // A missing body, or a nonzero error count, shows the server's message
                            // or the general one in the error text.
                            error.setText(LoginFragment.errorMessage(getActivity(), body));
                            error.setVisibility(View.VISIBLE);
                            return;
                        }
                        Toast.makeText(getActivity(), getString(R.string.password_changed), Toast.LENGTH_LONG).show();
                        // On success the home screen is started and this activity finished, so
                        // Back does not return to the form.
                        startActivity(new Intent(getActivity(), HomeActivity.class));
                        getActivity().finish();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // A transport failure is always logged. The button and the general error
                        // message are only updated while the fragment is attached.
                        Timber.e(t);
                        if (isAdded()) {
                            change.setEnabled(true);
                            error.setText(getString(R.string.something_wrong));
                            error.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
}
