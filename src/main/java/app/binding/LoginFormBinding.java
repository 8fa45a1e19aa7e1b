/*
 * Base data binding for a login form. It keeps references to the username and password fields, the
 * login and register buttons, the title, image and progress bar, and the ConstraintLayout root. It
 * creates the concrete binding from LayoutIds.loginForm through ViewDataBinding.inflateInternal.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.connection2.LayoutIds;

public abstract class LoginFormBinding extends ViewDataBinding {

    public final ImageView imageView;
    public final ConstraintLayout rootLayout;
    public final TextInputEditText usernameField;
    public final TextView titleText;
    public final ProgressBar progressBar;
    public final Button loginButton;
    public final TextInputEditText passwordField;
    public final Button registerButton;

    /**
     * The subclass passes views it has already found; localFieldCount goes straight to
     * ViewDataBinding.
     */
    protected LoginFormBinding(Object bindingComponent, View root, int localFieldCount, ImageView imageView, ConstraintLayout rootLayout, TextInputEditText usernameField, TextInputLayout usernameFieldLayout, TextView titleText, ProgressBar progressBar, Button loginButton, TextView subtitleText, ImageView logoImage, TextInputEditText passwordField, TextInputLayout passwordFieldLayout, Button registerButton) {
        super(bindingComponent, root, localFieldCount);
        this.imageView = imageView;
        this.rootLayout = rootLayout;
        this.usernameField = usernameField;
        this.titleText = titleText;
        this.progressBar = progressBar;
        this.loginButton = loginButton;
        this.passwordField = passwordField;
        this.registerButton = registerButton;
    }

    /**
     * Delegates with the app-wide default binding component from DataBindingUtil.
     */
    public static LoginFormBinding inflate(LayoutInflater inflater) {
        return inflateWithComponent(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static LoginFormBinding inflateWithComponent(LayoutInflater inflater, Object bindingComponent) {
        // Inflates with no parent and without attaching, so the root gets no parent layout params
        // and is not placed in any view hierarchy.
        return (LoginFormBinding) ViewDataBinding.inflateInternal(inflater, LayoutIds.loginForm, null, false, bindingComponent);
    }
}
