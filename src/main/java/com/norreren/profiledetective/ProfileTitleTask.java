/*
 * Loads a profile page from the basic mobile site with the WebView's cookies and returns the text
 * between its title tags. onPreExecute builds the request. fetchProfileTitle fetches in the
 * background and returns the title or "error". handleResult then passes the title to the callback
 * along with whatever Exception or Error was caught, and the callback must be set before the task
 * finishes.
 */
package com.norreren.profiledetective;

import android.os.AsyncTask;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class ProfileTitleTask extends AsyncTask<Void, Integer, String> {

    private Connection connection;

    private Error error;
    private Exception exception;

    private String html;
    private String userId;

    private TitleCallback callback;
    private Map<String, String> cookies;

    @Override
    protected String doInBackground(Void... params) {
        return fetchProfileTitle(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    public ProfileTitleTask(String userId){
        this.userId = userId;
    }

    @Override
    protected void onPreExecute() {
        try {
            CookieLoader cookieLoader = new CookieLoader();
            cookies = cookieLoader.getCookies();
            connection =
                    Jsoup.connect("https://mbasic.facebook.com/" + userId)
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

    protected String fetchProfileTitle(Void... params){
        if(connection != null) {
            try {
                html = connection.get().toString();
                if(html.contains("<title>")) {
                    // The offset 7 skips "<title>" itself. If "</title>" is missing, the end index
                    // is -1, substring throws, and the catch below returns "error".
                    html = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
                }else{
                    return "error";
                }
            }catch(Exception e) {
                exception = e;
                return "error";
            }
        }else{
            return "error";
        }
        return html;
    }

    protected void handleResult(String result){
        super.onPostExecute(result);
        // A failure, or a title that is exactly "error", reaches the callback as an empty title
        // with what was caught.
        if(!result.matches("error")) {
            callback.onTitleFetched(result, exception, error);
        }else{
            callback.onTitleFetched("", exception, error);
        }
    }

    public void setCallback(TitleCallback callback) {
        this.callback = callback;
    }

    public interface TitleCallback {
        void onTitleFetched(String title, Exception exception, Error error);
    }
}
