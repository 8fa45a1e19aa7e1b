/*
 * Login form that sends the entered e-mail and password to a LoginViewModel and reacts to the form
 * state and login result it publishes as LiveData. Each edit re-validates both fields, and the
 * form state enables the login button and shows field errors. A click shows a spinner and starts
 * the login. A result with a user shows a welcome toast and finishes with RESULT_OK, while an
 * error shows a toast and leaves the form open. Other views open web pages for a forgotten
 * password and for connection help, or close the screen.
 */
package com.zenrimex.core.ui.login;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import model.UserAccount;

import app.binding.LoginFormBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.zenrimex.network.ConnectionMaintainService;

import app.connection2.StringIds;
import core.Styles;

import androidx.appcompat.app.AppCompatActivity;

import login.LoginFormState;
import login.LoginResult;
import login.LoginViewModel;
import login.LoginViewModelFactory;
import login.TextChangeBinder;

import kotlin.Unit;

public final class LoginActivity extends AppCompatActivity {

    private LoginFormBinding binding;
    private LoginViewModel loginViewModel;
    /**
     * Enables the button from isDataValid and sets each field's error from its string resource. A
     * null error leaves that field's current error untouched, and a null state does nothing.
     */
    private static final void applyFormState(LoginActivity activity, LoginFormState it) {
        if (it == null) {
            return;
        }
        activity.binding.loginButton.setEnabled(it.isDataValid());
        if (it.getUsernameError() != null) {
            activity.binding.usernameField.setError(activity.getString(it.getUsernameError().intValue()));
        }
        if (it.getPasswordError() != null) {
            activity.binding.passwordField.setError(activity.getString(it.getPasswordError().intValue()));
        }
    }

    /**
     * Null results are ignored; a result carrying both an error and a user shows both toasts
     * before finishing.
     */
    private static final void handleLoginResult(LoginActivity activity, LoginResult it) {
        if (it == null) {
            return;
        }
        // The spinner hides for both success and failure.
        activity.binding.progressBar.setVisibility(View.GONE);
        if (it.getErrorResId() != null) {
            activity.showErrorToast(it.getErrorResId(), it.getException());
        }
        if (it.getUser() != null) {
            activity.showWelcomeToast(it.getUser());
            // Tells the caller the login succeeded.
            activity.setResult(RESULT_OK);
            activity.finish();
        }
    }

    private static final boolean onEditorAction(LoginActivity activity, TextView v, int actionId, KeyEvent event) {
        // Done only submits while the button is enabled, so invalid input is
        // never sent.
        if (activity.binding.loginButton.isEnabled() && actionId == EditorInfo.IME_ACTION_DONE) {
            activity.binding.loginButton.callOnClick();
        }
        // Returning false leaves the key event unconsumed, so the keyboard's default handling
        // still runs.
        return false;
    }

    private static final void onLoginClick(LoginActivity activity, View it) {
        // handleLoginResult hides it again when a result arrives.
        activity.binding.progressBar.setVisibility(View.VISIBLE);
        LoginViewModel vm = activity.loginViewModel;
        String username = String.valueOf(activity.binding.usernameField.getText());
        vm.login(username, String.valueOf(activity.binding.passwordField.getText()));
    }

    private static final void openForgotPasswordPage(LoginActivity activity, View view) {
        // The address comes from a string resource and opens in whatever app handles ACTION_VIEW
        // for it.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(StringIds.url_password_forgot))));
    }

    private static final void onBackClick(LoginActivity activity, View it) {
        activity.finish();
    }

    private static final void openConnectionHelpPage(LoginActivity activity, View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(StringIds.url_connection))));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place before any view is inflated.
        setTheme(Styles.appTheme);

        super.onCreate(savedInstanceState);
        LoginFormBinding inflate = LoginFormBinding.inflate(getLayoutInflater());
        this.binding = inflate;
        View root = inflate.getRoot();
        setContentView(root);
        Application application = getApplication();
        LoginViewModelFactory loginViewModelFactory = new LoginViewModelFactory(application);
        // The provider scopes the view model to this activity, so it survives configuration
        // changes and its current result is redelivered to the new observers.
        this.loginViewModel = new ViewModelProvider(this, loginViewModelFactory).get(LoginViewModel.class);
        LoginActivity loginActivity = this;
        // Both observers are tied to this activity's lifecycle and receive updates only while it
        // is started.
        this.loginViewModel.getLoginFormState().observe(this, it -> applyFormState(loginActivity, it));
        this.loginViewModel.getLoginResult().observe(this, it -> handleLoginResult(loginActivity, it));

        // Prefill the e-mail of the account the service currently holds
        EditText editText = this.binding.usernameField;
        // Reads the current user straight from the service's connection events; with no user or no
        // e-mail the field gets an empty string.
        UserAccount userAccount = (UserAccount) ConnectionMaintainService.Companion.getConnectionEvents().getUser().getValue();
        String str;
        if (userAccount == null || (str = userAccount.getEmail()) == null) {
            str = "";
        }
        editText.setText(str);

        TextInputEditText textInputEditText = this.binding.usernameField;
        // Either field's change re-reads both fields, since validation needs the pair. The lambda
        // returns Unit because the listener is a Kotlin function type.
        TextChangeBinder.bind(textInputEditText, it -> {
            String username = String.valueOf(binding.usernameField.getText());
            String password = String.valueOf(binding.passwordField.getText());
            loginViewModel.loginDataChanged(username, password);
            return Unit.INSTANCE;
        });
        EditText editText2 = this.binding.passwordField;
        TextChangeBinder.bind(editText2, it -> {
            String username = String.valueOf(binding.usernameField.getText());
            String password = String.valueOf(binding.passwordField.getText());
            loginViewModel.loginDataChanged(username, password);
            return Unit.INSTANCE;
        });
        editText2.setOnEditorActionListener((v, actionId, event) -> onEditorAction(loginActivity, v, actionId, event));
        this.binding.loginButton.setOnClickListener(v -> onLoginClick(loginActivity, v));
        // The view bound as registerButton opens the forgotten-password page.
        this.binding.registerButton.setOnClickListener(v -> openForgotPasswordPage(loginActivity, v));
        // The image view acts as back, and the title text opens the connection help page.
        this.binding.imageView.setOnClickListener(v -> onBackClick(loginActivity, v));
        this.binding.titleText.setOnClickListener(v -> openConnectionHelpPage(loginActivity, v));
    }

    private final void showWelcomeToast(UserAccount user) {
        String welcome = getString(StringIds.welcome);
        String displayName = user.getDisplayName();
        Toast.makeText(getApplicationContext(), welcome + " " + displayName, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the text as the message, then the exception's localized message in parentheses with
     * no space before them. When there is no exception, or it has no message, the text in
     * parentheses is unknown error. For example, a message Login failed and an exception saying
     * timeout give Login failed(timeout).
     */
    private final void showErrorToast(int messageResId, Exception error) {
        String message;
        Context applicationContext = getApplicationContext();
        StringBuilder text = new StringBuilder();
        text.append(getString(messageResId));
        text.append('(');
        if (error == null || (message = error.getLocalizedMessage()) == null) {
            message = "unknown error";
        }
        text.append(message);
        text.append(')');
        Toast.makeText(applicationContext, text.toString(), Toast.LENGTH_LONG).show();
    }
}
