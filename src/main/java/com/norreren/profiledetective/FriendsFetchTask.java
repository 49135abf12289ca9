/*
 * Scrapes the signed-in user's friends list from the basic mobile site page by page and compares
 * it with the saved list, to record added, lost, deactivated and reactivated friends. onPreExecute
 * loads the cookies and builds the first request. doInBackground reads the friend count, follows
 * each "more friends" link, and collects IDs and names into parallel lists. On first use it saves
 * these lists. Otherwise it diffs them against the database and stores each change with the
 * previous and current scan times. onPostExecute either reports to the listener or notifies the
 * user and ends the service or job that started the task, depending on source.
 */
package com.norreren.profiledetective;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;

import com.norreren.profiledetective.notifications.Controller;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class FriendsFetchTask extends AsyncTask<Void, Integer, String> {

    private Connection connection;
    private Map<String, String> cookies;

    private FriendsDatabaseHelper friendsDatabase;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<Context> contextRef;

    private Error error;
    private Exception exception;

    private ArrayList<String> currentIds;
    private ArrayList<String> currentNames;
    private String currentDate;

    private String friendId;
    private int friendCount;
    private int addedCount;
    private int lostCount;
    private int deactivatedFriendCount = 0;
    private int deactivatedChangeCount = 0;
    private int reactivatedChangeCount = 0;
    private int progress = 0;
    private String lastDate;
    private String html;

    private FinishedListener listener;
    private String source;

    /**
     * Leaves progressBarRef null, so no progress is published. The database helper is built from
     * the context straight away.
     */
    public FriendsFetchTask(Context context, String source){
        contextRef = new WeakReference<>(context);
        this.source = source;
        friendsDatabase = new FriendsDatabaseHelper(contextRef.get(), null, null, 1);
    }

    /**
     * When contextRef is null, friendsDatabase is left null as well. The scan needs both the
     * context and friendsDatabase to reach the database step.
     */
    public FriendsFetchTask(WeakReference<Context> contextRef, WeakReference<ProgressBar> progressBarRef, String source) {
        this.contextRef = contextRef;
        this.progressBarRef = progressBarRef;
        this.source = source;
        if(contextRef!=null){
            friendsDatabase = new FriendsDatabaseHelper(contextRef.get(), null, null, 1);
        }else{
            friendsDatabase = null;
        }
    }

    @Override
    protected void onPreExecute() {
        try {

            // These cookies are sent with the first request and again with every later page
            // request.
            CookieLoader cookieLoader = new CookieLoader();
            cookies = cookieLoader.getCookies();
            connection =
                    Jsoup.connect("https://mbasic.facebook.com/me/friends")
                            .timeout(30000)
                            .userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
                            .referrer("http://www.facebook.com")
                            .maxBodySize(0)
                            .header("Accept-Language", "pt-BR,pt;q=0.8")
                            .header("Accept-Encoding", "gzip, deflate")
                            .cookies(cookies);

        }catch(Error e){
            connection = null;
            error = e;
        }catch(Exception e) {
            connection = null;
            exception = e;
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        if(connection != null){
            try {
                //Obtain number of friends from the HTML
                html = connection.get().toString();
                // Cuts from the finder link, skips past "class" plus 8 more characters, and stops
                // one character before the next "/". It then keeps only digits, so "1.234 amigos"
                // becomes "1234".
                html = html.substring(html.indexOf("findfriends/browser"));
                html = html.substring(html.indexOf("class")+13);
                html = html.substring(0, html.indexOf("/")-1);
                html = html.replaceAll("\\D+",""); //Remove all non-numbers
                //Number of friends
                try {
                    // An empty digit string throws here and ends the scan as "error".
                    friendCount = Integer.parseInt(html);
                }catch(Error e){
                    error = e;
                    return "error";
                }catch(Exception e) {
                    exception = e;
                    return "error";
                }
                //Load last date
                SharedPreferences sharedPreferences;
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextRef.get());
                // Gives "" when no scan has stored a time yet. This value is written as the
                // previous date of each change recorded below.
                lastDate = sharedPreferences.getString("lastDate", "");
                //Define ArrayLists and variables, including current date and time
                currentIds = new ArrayList<>();
                currentNames = new ArrayList<>();
                // A 24-hour hour:minute, the word "on", then day/month/year. This same string
                // becomes lastDate for the next scan.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm 'on' dd/MM/yyyy", Locale.US);
                currentDate=sdf.format(new Date());
                friendId="";
                //Get list of friend IDs
                if (progressBarRef != null && progressBarRef.get() != null) {
                    // The max is the friend count plus a tenth, so 250 friends gives 275. Progress
                    // steps come one per parsed entry and one per stored entry, so the bar need
                    // not end exactly at the max.
                    progressBarRef.get().setMax(friendCount + (friendCount / 10));
                }
                if(friendCount>0) {
                    // "na" marks the current page as the last one, and "" ends the loop. Starting
                    // at "na" only lets the first pass begin.
                    String next = "na";
                    String[] parse;
                    while (!next.matches("")) {
                        // Each pass fetches through the current connection, which is replaced
                        // below with the next page's address.
                        html = connection.get().toString();
                        //If has multiple pages
                        if (html.contains("m_more_friends")) {
                            String more = html.substring(html.indexOf("m_more_friends"));
                            more = more.substring(more.indexOf("href") + 6);
                            // The next-page link starts 6 characters after "href" and ends 2
                            // characters before the following "<".
                            next = "https://mbasic.facebook.com" + more.substring(0, more.indexOf("<") - 2);
                            // The list region runs from the privacy selector link to the
                            // more-friends marker, or to language.php on the last page. If a
                            // marker is missing, indexOf gives -1, substring throws, and the scan
                            // fails.
                            html = html.substring(html.indexOf("/privacyx/selector/"), html.indexOf("m_more_friends"));
                        } else {
                            html = html.substring(html.indexOf("/privacyx/selector/"), html.indexOf("language.php"));
                            next = "na";
                        }
                        // Splitting on closing anchors gives one piece per link. The loop below
                        // skips the first and last pieces.
                        parse = html.split("</a>");

                        //Obtain IDs from HTML
                        for (int i = 1; i < parse.length - 1; i++) {
                            // A piece with a link and no hovercard counts as an active profile.
                            // The else branch is its exact negation, so every other piece is
                            // counted as deactivated with the shared ID "0".
                            if (parse[i].contains("href") && !parse[i].contains("hovercard")) {
                                String link = parse[i].substring(parse[i].indexOf("href") + 7);
                                if (link.startsWith("profile.php")) {
                                    //IDs that use profile.php?id=
                                    friendId = link.substring(15, link.indexOf("&"));
                                } else {
                                    //IDs that use usernames
                                    friendId = link.substring(0, link.indexOf("?"));
                                }
                                // Repeated IDs are dropped, so two links to the same profile add
                                // one entry. Deactivated entries skip this check and are always
                                // added.
                                if (!currentIds.contains(friendId)) {
                                    currentIds.add(friendId);
                                    currentNames.add(link.substring(link.lastIndexOf(">") + 1));
                                }
                            }else if(!parse[i].contains("href") || parse[i].contains("hovercard")){
                                currentIds.add("0");
                                currentNames.add(parse[i].substring(parse[i].lastIndexOf(">")+1));
                                deactivatedFriendCount++;
                            }
                            if(progressBarRef!=null) {
                                progress = progress+1;
                                publishProgress(progress);
                            }
                        }
                        if (next.matches("na")) {
                            //No more pages
                            next = "";
                        } else {
                            connection =
                                    Jsoup.connect(next)
                                            .timeout(30000)
                                            .userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
                                            .referrer("http://www.facebook.com")
                                            .maxBodySize(0)
                                            .header("Accept-Language", "pt-BR,pt;q=0.8")
                                            .header("Accept-Encoding", "gzip, deflate")
                                            .cookies(cookies);
                        }
                    }
                    //Sync database
                    if (!sharedPreferences.contains("NotFirstUse3")) {
                        //First run: save this list
                        FriendsResult friendsResult = new FriendsResult();
                        // Without the "NotFirstUse3" flag, the scan is only saved and no changes
                        // are recorded. The ID list doubles as the usernames.
                        friendsResult.setFriendIds(currentIds);
                        friendsResult.setUsernames(currentIds);
                        friendsResult.setNames(currentNames);
                        friendsDatabase.saveFriendsList(friendsResult);
                    } else {
                        //Compare Lists and save differences
                        addedCount = 0;
                        lostCount = 0;

                        // Returns the stored list. The loop below consumes it from the front and,
                        // on each match, also removes the matching scraped entry, so whatever is
                        // left in currentIds afterwards is new.
                        FriendsResult friendsResult = friendsDatabase.syncFriendsList(currentIds, currentNames);

                        ArrayList<String> databaseIds = friendsResult.getFriendIds();
                        int stop = databaseIds.size();
                        String currentId;
                        ArrayList<String> databaseNames = friendsResult.getNames();
                        String currentName;

                        for (int i = 0; i < stop; i++) {
                            if(progressBarRef!=null) {
                                progress = progress+1;
                                publishProgress(progress);
                            }
                            // Always reads index 0 because that element is removed right after.
                            // stop holds the original size, so each stored entry is visited once.
                            currentId = String.valueOf(databaseIds.get(0));
                            currentName = String.valueOf(databaseNames.get(0));
                            databaseIds.remove(0);
                            databaseNames.remove(0);
                            // Matches by ID first, except "0", which every deactivated entry
                            // shares and so can't identify anyone.
                            if(!currentId.matches("0") && currentIds.contains(currentId)) {
                                //ID not changed
                                int position = currentIds.indexOf(currentId);
                                currentIds.remove(position);
                                currentNames.remove(position);
                            }else if (!currentNames.contains(currentName)) {
                                //Lost friend
                                lostCount++;
                                friendsDatabase.addFriendChange(currentId, currentId, currentName, lastDate, currentDate, "1");
                            } else {
                                //ID Changed
                                int position = currentNames.indexOf(currentName);
                                String scrapedId = currentIds.get(position);
                                if(currentId.matches("0")){
                                    //Saved as deactivated
                                    if(!scrapedId.matches("0")) {
                                        //Profile reactivated
                                        reactivatedChangeCount++;
                                        friendsDatabase.addFriendChange(scrapedId, scrapedId, currentName, lastDate, currentDate, "4");
                                    }
                                }else{
                                    if(scrapedId.matches("0")){
                                        //Profile deactivated
                                        deactivatedChangeCount++;
                                        friendsDatabase.addFriendChange(currentId, currentId, currentName, lastDate, currentDate, "3");
                                    }
                                }
                                currentIds.remove(position);
                                currentNames.remove(position);
                            }
                        }
                        // Scraped entries with no stored match are recorded as added, code "2".
                        // Only after a successful scan are the flag, lastDate and counts written
                        // to preferences.
                        if (currentIds.size() > 0) {
                            //Added friends
                            for (int j = 0; j < currentIds.size(); j++) {
                                currentId = String.valueOf(currentIds.get(j));
                                currentName = String.valueOf(currentNames.get(j));
                                addedCount++;
                                friendsDatabase.addFriendChange(currentId, currentId, currentName, lastDate, currentDate, "2");
                            }
                        }
                    }
                    //Save current numbers
                    sharedPreferences.edit().putString("NotFirstUse3", "1").putString("lastDate", currentDate)
                            .putString("numberOfFriends", String.valueOf(friendCount))
                            .putString("deactivatedFriends", String.valueOf(deactivatedFriendCount)).apply();
                }else{
                    // A friend count of zero counts as failure, so preferences are left as they
                    // were.
                    return "error";
                }

            }catch(Error e){
                error = e;
                return "error";
            }catch(Exception e) {
                exception = e;
                return "error";
            }
        }else{
            return "error";
        }
        return "success";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d("baba", "onpostexecute: ");
        //Notify user
        if(source.matches("activity")) {
            // For the "activity" source, onFailed is called on success as well as failure. After a
            // clean run, both arguments are null, and the listener must be set.
            listener.onFailed(exception, error);
        }else{
            // Notifies only after a successful scan that recorded at least one change.
            if(!result.matches("error")){
                //Everything went well
                if (addedCount>0 || lostCount>0 || reactivatedChangeCount>0 || deactivatedChangeCount>0) {
                    notifyChange(contextRef.get());
                }
            }
            //Stop the service or finish the job
            try {
                // "service" stops UnfriendedService. "job" on API 26 and up casts the context to
                // the job service and ends its job without a reschedule. Any exception here, such
                // as a cleared context, is swallowed.
                if(source.matches("service")) {
                    Intent intent = new Intent(contextRef.get(), UnfriendedService.class);
                    contextRef.get().stopService(intent);
                }else{
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                        if(source.matches("job")){
                            UnfriendedJobScheduler jobScheduler = (UnfriendedJobScheduler) contextRef.get();
                            jobScheduler.jobFinished(jobScheduler.getJobParams(), false);
                        }
                    }
                }
            }catch(Exception ignored){
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Reads the field rather than values, so the bar shows the latest count. It is only
        // reached when progressBarRef is non-null, and the bar may be gone with its screen.
        if (progressBarRef.get() != null) {
            progressBarRef.get().setProgress(progress);
        }
    }

    public void setListener(FinishedListener listener) {
        this.listener = listener;
    }

    private void notifyChange(Context context){
        // The ID falls in 20000 to 69999, so successive notifications seldom share one and replace
        // each other.
        final int NOTIF_ID = 20000 + new Random().nextInt(50000);
        Controller controller = new Controller(context);
        controller.showNotification(NOTIF_ID, 1L, "Your friends list changed", "Check out what's different", "Ticker", 0, 0, 0, R.drawable.icon, R.mipmap.ic_launcher, -1, "");
    }

    public interface FinishedListener {
        void onFailed(Exception e, Error er);
    }
}
