/*
 * Starts the Login screen directly and checks three things: the offline state, the sign-in path to
 * Overview, and how CookieLoader turns the cookie jar into a name-to-value map.
 */
package com.norreren.profiledetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;

import java.util.Map;

public class LoginTest extends AppTest {

    @Test
    public void offlineShowsTheNoInternetDialogAndTheLoginButton() throws Exception {
        // Marks the sign-in host as down, so Login sees no connection and shows its no-internet
        // dialog.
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

    @Test
    public void signInCookiesKeepTheirNamesAndWholeValues() {
        CookieManager cookies = CookieManager.getInstance();
        // The values contain ':' and '==', so the loader must split each cookie only at its first
        // '='; "presence" has no value at all.
        cookies.setCookie("https://facebook.com", "c_user=100000");
        cookies.setCookie("https://facebook.com", "xs=12:ab==");
        cookies.setCookie("https://facebook.com", "presence");

        Map<String, String> loaded = new CookieLoader().getCookies();
        assertEquals("100000", loaded.get("c_user"));
        assertEquals("12:ab==", loaded.get("xs"));
    }
}
