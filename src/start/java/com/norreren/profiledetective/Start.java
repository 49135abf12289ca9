package com.norreren.profiledetective;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/**
 * The app's start here (mvn test -Pstart): Login launched under Robolectric against the
 * replacement servers in stubs/, on through sign-in to Overview. The WebView loads no page under
 * Robolectric, so this plays its part of a real sign-in: the page callbacks (the login form, then
 * the find-friends page) and the session cookies the sign-in leaves. It prints what each screen
 * shows and writes a PNG of it under target/. Tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    static final String FIND_FRIENDS = "https://m.facebook.com/find-friends/browser/";

    @Test
    public void start() throws Exception {
        Login login = launch(null);
        loginForm(login);
        show(login, "login");
        signedIn(login);
        Overview overview = next(login, Overview.class);
        waitFor(() -> Overview.primaryPromoPackage != null);
        show(overview, "overview");
    }

    /** The app from its start to its home screen, signed in. */
    static Overview home() throws Exception {
        Login login = launch(null);
        signIn(login);
        return next(login, Overview.class);
    }

    /** Starts the replacement servers and the provider a device would create, then Login. */
    static Login launch(Intent intent) throws Exception {
        ReplacementServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.norreren.profiledetective.com.squareup.picasso");
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        waitFor(() -> shadowOf(login.webView).getWebViewClient() != null
                || login.loginButton.getVisibility() == View.VISIBLE);
        return login;
    }

    /** The WebView's part of a sign-in: redirected to the login form, then signed in. */
    static void signIn(Login login) {
        loginForm(login);
        signedIn(login);
    }

    static void loginForm(Login login) {
        WebViewClient client = shadowOf(login.webView).getWebViewClient();
        client.onPageStarted(login.webView, FIND_FRIENDS, null);
        client.onPageStarted(login.webView, "https://m.facebook.com/login.php?next=find-friends", null);
        client.onPageFinished(login.webView, "https://m.facebook.com/login.php?next=find-friends");
    }

    static void signedIn(Login login) {
        WebView view = login.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        for (String url : new String[]{"https://facebook.com", "https://m.facebook.com", "https://www.facebook.com"}) {
            CookieManager.getInstance().setCookie(url, "c_user=100000");
            CookieManager.getInstance().setCookie(url, "xs=signed-in-session");
        }
        client.onPageStarted(view, FIND_FRIENDS, null);
        client.onPageFinished(view, FIND_FRIENDS);
        waitFor(login::isFinishing);
    }

    /** The activity that from started last, created and shown as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the main looper until the condition holds; background tasks post their results there. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        describe(root, text);
        System.out.println("screen " + activity.getClass().getSimpleName() + ":" + text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("start.output"), "start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
