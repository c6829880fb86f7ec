/*
 * Shows a dialog that takes an email address, checks it locally and asks the API to send a
 * password-reset link. onCreateView wires the send button to resetPassword and cancel to dismiss.
 * resetPassword first requires a non-empty field, then checks the address with isEmailValid,
 * showing the error row on either failure. Only when both checks pass does it enqueue the Retrofit
 * call, whose callback closes the dialog with a toast on success or shows the "email does not
 * exist" error.
 */
package ca.dalviro.android.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.dalviro.android.CSA;
import ca.dalviro.android.R;

import com.google.gson.JsonObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordDialog extends DialogFragment {

    private AutoCompleteTextView email;
    private TextView sendLink;
    private TextView cancel;
    private ImageView emailError;
    private RelativeLayout errorLayout;
    private TextView errorMessage;
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.reset_password_popup, container);
        // The no-title feature is requested before the dialog content is set, so only the layout's
        // own views are shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        email = view.findViewById(R.id.email_reset);
        sendLink = view.findViewById(R.id.link);
        cancel = view.findViewById(R.id.cancel);
        emailError = view.findViewById(R.id.email_error);
        errorLayout = view.findViewById(R.id.error);
        errorMessage = view.findViewById(R.id.error_message);

        sendLink.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        resetPassword();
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
     * The error row and icon are shown or hidden on each press, so a failed attempt's error
     * disappears once the input passes.
     */
    private void resetPassword() {
        String emailAddress = email.getText().toString();

        boolean mandatoryCompleted = true;
        if (TextUtils.isEmpty(emailAddress)) {
            mandatoryCompleted = false;
            errorLayout.setVisibility(View.VISIBLE);
            emailError.setVisibility(View.VISIBLE);
            errorMessage.setText(getResources().getString(R.string.missing_fields));
        } else {
            errorLayout.setVisibility(View.GONE);
            emailError.setVisibility(View.GONE);
        }

        // Starts as the result of the empty check; when the field is empty the pattern is never
        // tried, so only missing_fields is shown.
        boolean validationComplete = mandatoryCompleted;

        if (mandatoryCompleted) {
            if (isEmailValid(emailAddress)) {
                errorLayout.setVisibility(View.GONE);
                emailError.setVisibility(View.GONE);
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                errorMessage.setText(getResources().getString(R.string.invalid_login_fields));
                emailError.setVisibility(View.VISIBLE);
                validationComplete = false;
            }
        }
        // The request goes out only when both the empty check and the pattern check pass.
        if (validationComplete && mandatoryCompleted) {

            Call<JsonObject> resetCall = CSA.getInstance().mApiClient.resetPassword(emailAddress);

            // enqueue runs the request asynchronously, and Retrofit on Android delivers the
            // callbacks on the main thread, so they can change views directly.
            resetCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    // A response with no body is ignored, leaving the dialog open with no message.
                    if (response != null && response.body() != null) {
                        JsonObject body = response.body();
                        // Expects an "Errors" object whose ErrorsNumber is 0 on success.
                        if (body.getAsJsonObject("Errors").get("ErrorsNumber").getAsInt() == 0) {
                            errorLayout.setVisibility(View.GONE);
                            emailError.setVisibility(View.GONE);
                            // The dialog and activity may be gone by the time the response
                            // arrives, so each is checked before use.
                            if (getDialog() != null) {
                                getDialog().dismiss();
                            }
                            if(getActivity() != null) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.email_sent), Toast.LENGTH_LONG).show();
                            }
                        } else if (isAdded() && body.getAsJsonObject("Errors").get("MessagesString").getAsString().equals(getResources().getString(R.string.email_not_exist))) {
                            errorLayout.setVisibility(View.VISIBLE);
                            errorMessage.setText(getResources().getString(R.string.email_not_exist));
                            emailError.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Failures are only logged, so the dialog stays open with no message for the
                    // user.
                    Log.d("onFailure", t.toString());
                }
            });
        }

    }

    private boolean isEmailValid(String email) {
        boolean isValid = false;
        Pattern pattern;
        Matcher matcher;
        String EMAIL_PATTERN = "[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
}
