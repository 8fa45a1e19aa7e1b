package com.zenrimex.core.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.binding.LoginFormBinding;
import app.connection2.StringIds;
import app.crypto.CloudUser;
import stubs.cloud.CloudStandIn;

/** J15: the login form's live validation, and a wrong password refused by the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private static CloudStandIn cloud;
    private LoginActivity login;
    private LoginFormBinding form;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudUser.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudUser.stop(cloud);
    }

    @Before
    public void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        form = DataBindingUtil.getBinding(((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        form.usernameField.setText("me@example.com");
        form.passwordField.setText("wrong");
        form.loginButton.performClick();
        long end = System.currentTimeMillis() + 5000;
        while (form.progressBar.getVisibility() == View.VISIBLE) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(login.getString(StringIds.loginFailed) + "(" + login.getString(StringIds.invalidCredentials) + ")",
                ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNotNull(cloud.await("POST /api/v1/user/login 401", 1000));
    }

    @Test
    public void fieldsAreCheckedAsTheyAreTyped() {
        form.usernameField.setText("me@");
        assertEquals(login.getString(StringIds.invalidEmail), String.valueOf(form.usernameField.getError()));
        assertFalse(form.loginButton.isEnabled());
        form.usernameField.setText("me@example.com");
        assertEquals(login.getString(StringIds.invalidPassword), String.valueOf(form.passwordField.getError()));
        form.passwordField.setText("secret");
        assertTrue(form.loginButton.isEnabled());
    }
}
