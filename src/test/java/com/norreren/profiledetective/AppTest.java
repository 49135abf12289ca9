/*
 * Base for Robolectric tests. Before each test it copies friends.txt and promos.txt into a fresh
 * temp directory and points replacement.data there, so writeData changes only that copy. It also
 * nulls Overview's static promo fields, which would otherwise carry over between tests in one JVM.
 * After each test, the sample path is put back and replacement.down is cleared.
 */
package com.norreren.profiledetective;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs each test on its own copy of the replacement's data, with every host up, and the app's
 * static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Read once at class load, before any test resets the property, so restore puts back the
     * original sample path.
     */
    private static final String SAMPLE = System.getProperty("replacement.data");
    Path data;

    @Before
    public void newProcess() throws IOException {
        data = Files.createTempDirectory("replacement");
        for (String file : new String[]{"friends.txt", "promos.txt"}) {
            Files.copy(Paths.get(SAMPLE, file), data.resolve(file));
        }
        System.setProperty("replacement.data", data.toString());
        Overview.primaryPromoPackage = null;
        Overview.secondaryPromoPackage = null;
        Overview.oneTimeOffer = false;
    }

    @After
    public void restore() {
        System.setProperty("replacement.data", SAMPLE);
        System.clearProperty("replacement.down");
    }

    void writeData(String file, String... lines) throws IOException {
        // Overwrites the whole file, joining the lines with \n and adding no trailing newline.
        Files.write(data.resolve(file), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    static SharedPreferences system() {
        return context().getSharedPreferences("system", Context.MODE_PRIVATE);
    }
}
