/*
 * Fetches a promotion page in the background and cuts values out of its text, each running from
 * just after a marker word to the next "<". In list mode it gathers parallel package-name and URL
 * lists. In facebook mode it reads a single package name, title, description and action.
 * onPreExecute builds the request, doInBackground runs fetchPromo, which fills the fields and
 * returns "success" or "", and onPostExecute hands off to handleResult, which reports through the
 * callback. The callback must be set before the task finishes.
 */
package com.norreren.profiledetective;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Random;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class CrossPromoTask extends AsyncTask<Void, Integer, String> {

    Connection connection;

    /**
     * Parallel lists, filled only in list mode and indexed together when a pair is picked.
     */
    ArrayList<String> packageNames;
    ArrayList<String> urls;
    String packageName;
    String title;
    String description;
    String action;
    boolean facebookMode;
    CrossPromoCallback callback;

    @Override
    protected String doInBackground(Void... params) {
        return fetchPromo(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    public CrossPromoTask(boolean facebookMode){
        this.facebookMode = facebookMode;
    }

    @Override
    protected void onPreExecute() {
        try {
            String url;
            // The facebook-mode page is read for one promotion, the other for a list of every
            // package.
            if(facebookMode){
                url = "http://www.crosspromo.example/cross/fb.php";
            }else{
                url = "http://www.crosspromo.example/cross/cross.php?package_name=all";
            }
            // Only builds the request, and nothing is fetched until get() in the background step.
            // maxBodySize(0) lifts jsoup's body size limit. Any failure here leaves connection
            // null, and fetchPromo then returns "".
            connection =
                    Jsoup.connect(url)
                            .timeout(30000)
                            .userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
                            .maxBodySize(0)
                            .header("Accept-Language", "pt-BR,pt;q=0.8")
                            .header("Accept-Encoding", "gzip, deflate");

        }catch(Exception e) {
            connection = null;
        }
    }

    protected String fetchPromo(Void... params){
        int appCount = 0;
        String html;
        if(connection != null) {
            try {
                html = connection.get().toString();

                if(!facebookMode) {
                    if(html.contains("package_name")) {
                        // Splitting on the marker gives one more piece than there are markers. For
                        // example, "x package_name a package_name b" gives 3 pieces, so 2 apps.
                        appCount = html.split("package_name").length - 1;
                    }
                    if(appCount == 0){
                        return "";
                    }else{
                        packageNames = new ArrayList<>();
                        urls = new ArrayList<>();
                        for(int i = 0; i < appCount; i++){
                            if(html.contains("package_name")) {
                                // The offset 13 skips the 12 letters of the marker plus the one
                                // character after it. The value then runs up to the next "<".
                                html = html.substring(html.indexOf("package_name") + 13);
                                // An entry with no "url" after it stops the loop and still returns
                                // "success" with the pairs gathered so far. If none were gathered,
                                // the random pick in handleResult throws, and the result is
                                // reported as not loaded.
                                if(html.contains("url")){
                                    packageNames.add(html.substring(0, html.indexOf("<")));
                                    html = html.substring(html.indexOf("url") + 4);
                                    urls.add(html.substring(0, html.indexOf("<")));
                                }else{
                                    return "success";
                                }
                            }
                        }
                    }
                }else{
                    if(!html.contains("package_name")){
                        return "";
                    }else{
                        // The fields are read in the fixed order package_name, title, description,
                        // action, each skipping its marker length plus one character. If any later
                        // marker is absent, the result is "".
                        html = html.substring(html.indexOf("package_name") + 13);
                        if (html.contains("title")) {
                            packageName = html.substring(0, html.indexOf("<"));
                            html = html.substring(html.indexOf("title") + 6);
                            if (html.contains("description")) {
                                title = html.substring(0, html.indexOf("<"));
                                html = html.substring(html.indexOf("description") + 12);
                                if (html.contains("action")) {
                                    description = html.substring(0, html.indexOf("<"));
                                    html = html.substring(html.indexOf("action") + 7);
                                    action = html.substring(0, html.indexOf("<"));
                                } else {
                                    return "";
                                }
                            } else {
                                return "";
                            }
                        }else{
                            return "";
                        }
                    }
                }

            }catch(Exception e) {
                return "";
            }
        }else{
            return "";
        }
        return "success";
    }

    protected void handleResult(String result){
        super.onPostExecute(result);
        // "" marks failure, and matches("") is true only for the empty string.
        if(!result.matches("")) {
            try{
                if(facebookMode){
                    // The package name loses all whitespace, while the text fields lose only the
                    // platform line separator, so spaces inside a title stay.
                    packageName = packageName.replaceAll("\\s+", "");
                    String seperator = System.getProperty("line.separator");
                    title = title.replaceAll(seperator, "");
                    description = description.replaceAll(seperator, "");
                    action = action.replaceAll(seperator, "");
                    callback.onPromoLoaded(true, true, "", packageName, title, description, action);
                }else{
                    // Picks one index uniformly and uses it for both the URL and the package list.
                    int random = new Random().nextInt(packageNames.size());
                    String currentUrl = urls.get(random).replaceAll("\\s+", "");
                    String currentPackage = packageNames.get(random).replaceAll("\\s+", "");
                    callback.onPromoLoaded(true, false, currentUrl, currentPackage, "", "", "");
                }
            }catch(Exception e){
                callback.onPromoLoaded(false, false, "", "", "", "", "");
            }
        }else{
            callback.onPromoLoaded(false, false, "", "", "", "", "");
        }
    }

    public void setCallback(CrossPromoCallback callback) {
        this.callback = callback;
    }

    public interface CrossPromoCallback {
        void onPromoLoaded(boolean loaded, boolean facebookMode, String url, String packageName, String title, String description, String action);
    }
}
