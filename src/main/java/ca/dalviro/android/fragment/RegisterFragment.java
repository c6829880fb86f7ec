/*
 * Collects first and last name, email, password and confirmation, checks that none is blank, sends
 * them to the register service and on success opens HomeActivity with the "login" extra set to
 * "register", finishing the host. A host activity that implements Listener is held from onAttach
 * to onDetach and told each time the form's view is created. Each network callback checks that the
 * fragment is still added before touching the fields bound in onCreateView.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.Utils;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Creates an account. On success the home screen is opened again on the login form ("login"
 * extra "register"), since a new account still has to log in.
 */
public class RegisterFragment extends Fragment {

    /**
     * The host is told when the form is shown, so it can stop its own views taking clicks.
     */
    public interface Listener {
        void onCreateViewRegisterFragment();
    }

    /**
     * Null when the host does not implement Listener, or after detaching; every use checks for
     * null.
     */
    private Listener listener;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private EditText confirmPassword;
    private Button register;
    private TextView error;

    public static RegisterFragment newInstance() {
        return new RegisterFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is dropped so a detached fragment does not keep its former activity.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        firstName = view.findViewById(R.id.register_first_name);
        lastName = view.findViewById(R.id.register_last_name);
        email = view.findViewById(R.id.register_email);
        password = view.findViewById(R.id.register_password);
        confirmPassword = view.findViewById(R.id.register_confirm_password);
        register = view.findViewById(R.id.register_button);
        error = view.findViewById(R.id.register_error);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
        if (listener != null) {
            // This runs on every view creation, including when the view is rebuilt for a fragment
            // that stays attached.
            listener.onCreateViewRegisterFragment();
        }
        return view;
    }

    private void attemptRegister() {
        error.setVisibility(View.GONE);
        // The array order decides which empty field is marked and focused first.
        EditText[] fields = {firstName, lastName, email, password, confirmPassword};
        for (EditText field : fields) {
            field.setError(null);
        }
        for (EditText field : fields) {
            // Values are trimmed for this check, so fields holding only spaces count as empty,
            // passwords included. The email and names are sent trimmed, while the passwords are
            // sent as typed.
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError(getString(R.string.error_field_required));
                field.requestFocus();
                return;
            }
        }

        // The button stays disabled until a reply or failure arrives, which prevents duplicate
        // registrations from repeated taps.
        register.setEnabled(false);
        RestClient.getInstance().loginService.registerUser(email.getText().toString().trim(),
                password.getText().toString(), confirmPassword.getText().toString(),
                firstName.getText().toString().trim(), lastName.getText().toString().trim())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (!isAdded()) {
                            return;
                        }
                        register.setEnabled(true);
                        JsonObject body = response.body();
                        // A missing body, or a null from Utils.checkForErrors, is treated as a
                        // failure, with the server's message or the general one.
                        if (body == null || Utils.checkForErrors(body) == null) {
                            showError(LoginFragment.errorMessage(getActivity(), body));
                            return;
                        }
                        Toast.makeText(getActivity(), getString(R.string.register_success), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        intent.putExtra("login", "register");
                        startActivity(intent);
                        getActivity().finish();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Transport failures are always logged. The UI is only updated while the
                        // fragment is attached.
                        Timber.e(t);
                        if (isAdded()) {
                            register.setEnabled(true);
                            showError(getString(R.string.something_wrong));
                        }
                    }
                });
    }

    private void showError(String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }
}
