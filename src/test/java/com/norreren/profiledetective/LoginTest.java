package com.norreren.profiledetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class LoginTest extends AppTest {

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
        Start.loginForm(login);
        assertEquals(View.VISIBLE, login.webView.getVisibility());

        Start.signedIn(login);
        Start.next(login, Overview.class);
    }
}
