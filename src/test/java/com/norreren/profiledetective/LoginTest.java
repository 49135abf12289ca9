package com.norreren.profiledetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void bringBack() {
        System.clearProperty("replacement.down");
    }

    @Test
    public void offlineShowsTheNoInternetDialogAndTheLoginButton() throws Exception {
        System.setProperty("replacement.down", "facebook.com");
        Login login = Start.launch(null);

        assertEquals(View.VISIBLE, login.loginButton.getVisibility());
        assertTrue(login.noInternetDialog.isShowing());
        assertEquals(View.GONE, login.progressBar.getVisibility());
    }

    @Test
    public void signInOpensOverview() throws Exception {
        Login login = Start.launch(null);
        Start.signIn(login);

        Start.next(login, Overview.class);
    }
}
