/*
 * Parses friend ids out of a page body passed to the constructor, picks a list of them, and on a
 * background thread keeps only the ids whose small profile picture does not redirect to the static
 * placeholder host. doInBackground hands off to process, which fills sampledIds; publishProgress
 * leads to updateProgress, which sets the bar from the progress field, and onPostExecute leads to
 * notifyResult, which passes sampledIds or the stored error to the listener. sampledIds is written
 * only on the worker thread and read on the main thread only after the task finishes. The listener
 * must be set before then, or no result is reported.
 */
package com.norreren.profiledetective;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

public class FriendSampler extends AsyncTask<Void, Integer, String> {
    /**
     * Set only by the outer catch in process; notifyResult passes it on when the result is empty,
     * and it stays null when the body matched no known format.
     */
    private Exception error;
    SampleListener listener;
    ArrayList<String> sampledIds;
    private Random random;
    private String body;
    /**
     * Starts at 200 so the bar can run to 200 + 2 × total: total is added once up front, then 1
     * per checked id. With 10 ids the max is 220, the bar jumps to 210 and ends at 220.
     */
    private int progress = 200;
    private WeakReference<ProgressBar> progressBar;
    ArrayList<String> subscriptionIds;
    ArrayList<String> candidateIds;
    private int count;
    /**
     * Reused as a limit and then as the check-loop index; the parse loops declare their own local
     * x, which hides this field.
     */
    private int x;
    private int subscriptionCount;

    @Override
    protected String doInBackground(Void... params) {
        return this.process();
    }

    @Override
    protected void onPostExecute(String result) {
        this.notifyResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        this.updateProgress(values);
    }

    public FriendSampler(WeakReference<ProgressBar> progressBar, String body) {
        this.progressBar = progressBar;
        this.body = body;
    }

    protected String process(Void... voids) {
        String result = "";
        try {
            subscriptionIds = new ArrayList<>();
            sampledIds = new ArrayList<>();
            candidateIds = new ArrayList<>();
            // First format: the list sits between "buddies:" and "],profiles:[", and entries are
            // counted by '{' characters. The loop runs count - 1 times.
            if (body.contains("buddies") && body.contains("],profiles:[")) {
                String friends = body.substring(body.indexOf("buddies:") + 8, body.indexOf("],profiles:["));
                count = friends.length() - friends.replace("{", "").length();
                for (int x = 0; x < count - 1; x++) {
                    // Starts 10 characters after "buddy_id:", one past its 9-character key, and
                    // ends one character before ",status:". This drops one quote on each side, so
                    // buddy_id:"123",status: gives 123.
                    String id = friends.substring(friends.indexOf("buddy_id:") + 10, friends.indexOf(",status:") - 1);
                    if (!candidateIds.contains(id)) {
                        candidateIds.add(id);
                    }
                    // Cuts the text after the first '}', so the next indexOf calls find the
                    // following entry.
                    friends = friends.substring(friends.indexOf("}") + 1);
                }
            } else if (body.contains("],shortProfiles:")) {
                // Second format: entries are counted by commas. Each id runs from index 1 to the
                // first '-'.
                String friends = body.substring(body.indexOf(",list:[") + 7, body.indexOf("],shortProfiles:"));
                count = friends.length() - friends.replace(",", "").length();
                for (int x = 0; x < count - 1; x++) {
                    String id = friends.substring(1, friends.indexOf("-"));
                    if (!candidateIds.contains(id)) {
                        candidateIds.add(id);
                    }
                    // Skips a fixed width of id length + 5. This assumes each entry has one
                    // leading character and four characters after the id: for example, an
                    // 8-character entry holding a 3-digit id.
                    friends = friends.substring(id.length() + 5);
                }
            } else if (body.contains("],pageListModule")) {
                // Same parsing as the branch above, with a different end marker.
                String friends = body.substring(body.indexOf(",list:[") + 7, body.indexOf("],pageListModule"));
                count = friends.length() - friends.replace(",", "").length();
                for (int x = 0; x < count - 1; x++) {
                    String id = friends.substring(1, friends.indexOf("-"));
                    if (!candidateIds.contains(id)) {
                        candidateIds.add(id);
                    }
                    friends = friends.substring(id.length() + 5);
                }
            } else {
                // An empty result means failure in notifyResult, with a null error.
                return "";
            }
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int day = c.get(Calendar.DAY_OF_YEAR);
            // The seed is hour + day of year, so every shuffle repeats within the same hour. For
            // example, hour 14 on day 100 gives seed 114, the same as hour 15 on day 99.
            random = new Random(hour + day);
            x = candidateIds.size();
            // Moves up to the first five candidates, in page order, into sampledIds and removes
            // them from candidateIds so they are not picked again below.
            if (x > 5) {
                x = 5;
            }
            for (int i = 0; i < x; i++) {
                if (!sampledIds.contains(candidateIds.get(0))) {
                    sampledIds.add(candidateIds.get(0));
                }
                candidateIds.remove(0);
            }
            Collections.shuffle(sampledIds, random);
            if (body.contains("setSubscriptions")) {
                try {
                    // Each id starts 22 characters after the start of a "setSubscriptions" marker
                    // and ends at ",false". Any parse error stops the scan but keeps the ids
                    // already collected.
                    String linksTrunc = body.substring(body.indexOf("setSubscriptions") - 1);
                    boolean searching = true;
                    while (searching) {
                        if (linksTrunc.contains("setSubscriptions")) {
                            linksTrunc = linksTrunc.substring(linksTrunc.indexOf("setSubscriptions") + 22);
                            String subscriptionId = linksTrunc.substring(0, linksTrunc.indexOf(",false"));
                            subscriptionIds.add(subscriptionId);
                        } else {
                            searching = false;
                        }
                    }
                    Collections.shuffle(subscriptionIds, random);
                } catch (Exception ignored) {
                }
            }
            // Caps subscriptions plus candidates at 145. For example, 20 subscriptions and 150
            // candidates give x = 145, so 125 candidates are added. With more than 145
            // subscriptions, x - subscriptionCount is negative and no candidates are added.
            x = candidateIds.size();
            subscriptionCount = subscriptionIds.size();
            x = x + subscriptionCount;
            if (x > 145) {
                x = 145;
            }
            for (int i = 0; i < x - subscriptionCount; i++) {
                String id = candidateIds.get(i);
                if (!subscriptionIds.contains(id)) {
                    subscriptionIds.add(id);
                }
            }
            Collections.shuffle(subscriptionIds, random);
            // The final order is the shuffled first-five group followed by the shuffled mix.
            sampledIds.addAll(subscriptionIds);
            x = 0;
            String link;
            HttpURLConnection con;
            int total = sampledIds.size();
            if (progressBar.get() != null) {
                progressBar.get().setMax(200 + total * 2);
                progress += total;
                publishProgress(progress);
            }
            // Ids whose picture resolves to the static placeholder image are dropped
            while (x < total) {
                // x advances only when an id is kept. A removal shrinks total and leaves the next
                // id at the same index, so the loop runs once per starting id.
                link = "https://graph.facebook.com/" + sampledIds.get(x) + "/picture?type=small";
                try {
                    if (progressBar.get() != null) {
                        progress += 1;
                        publishProgress(progress);
                    }
                    // Redirects are followed and the stream is opened, so getURL below reports the
                    // final URL. Only the connect phase has the 10-second timeout.
                    con = (HttpURLConnection) new URL(link).openConnection();
                    con.setConnectTimeout(10000);
                    con.setInstanceFollowRedirects(true);
                    con.connect();
                    con.getInputStream().close();
                    if (con.getURL().toString().contains("static.xx.fbcdn.net")) {
                        sampledIds.remove(x);
                        total--;
                    } else {
                        x++;
                    }
                } catch (Exception ex) {
                    // An id whose request fails for any reason is dropped as well.
                    sampledIds.remove(x);
                    total--;
                }
            }
            result = "success";
        } catch (Exception ex) {
            error = ex;
        }
        return result;
    }

    /**
     * The values passed in are ignored; the bar is set from the progress field.
     */
    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (progressBar.get() != null) {
            progressBar.get().setProgress(progress);
        }
    }

    protected void notifyResult(String s) {
        super.onPostExecute(s);
        // matches("") is true only for the empty string, so only "success" sends the list.
        // Otherwise the listener gets null plus the error, which may itself be null.
        if (!s.matches("")) {
            if (listener != null) {
                listener.onResult(sampledIds, null);
            }
        } else {
            if (listener != null) {
                listener.onResult(null, error);
            }
        }
    }

    public void setListener(SampleListener listener) {
        this.listener = listener;
    }

    public interface SampleListener {
        void onResult(ArrayList<String> result, Exception e);
    }
}
