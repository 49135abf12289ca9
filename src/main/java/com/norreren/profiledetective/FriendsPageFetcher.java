/*
 * Fetches a web page using session cookies from CookieLoader. onPreExecute builds the Jsoup
 * connection on the main thread, fetchPage runs the request on the worker thread, and notifyResult
 * passes the page body or the error to the listener. notifyResult calls the listener with no null
 * check, so it must be set before the task finishes.
 */
package com.norreren.profiledetective;

import android.os.AsyncTask;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FriendsPageFetcher extends AsyncTask<Void, Integer, String> {
    private Connection connection;
    private String body;
    private Exception error;
    ResultListener listener;

    @Override
    protected String doInBackground(Void... params) {
        return this.fetchPage();
    }

    @Override
    protected void onPostExecute(String result) {
        this.notifyResult(result);
    }

    @Override
    protected void onPreExecute() {
        try {
            CookieLoader cookieLoader = new CookieLoader();
            Map<String, String> cookies = cookieLoader.getCookies();
            // maxBodySize(0) removes Jsoup's body size limit; timeout is in milliseconds.
            connection = Jsoup.connect("https://www.facebook.com/find-friends/browser/").timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; rv:2.2) Gecko/20110201")
                    .referrer("http://www.facebook.com").maxBodySize(0).header("Accept-Language", "pt-BR,pt;q=0.8")
                    .header("Accept-Encoding", "gzip, deflate").cookies(cookies);
        } catch (Exception ex) {
            error = ex;
            // A null connection makes fetchPage skip the request and return empty, so the listener
            // gets this error.
            connection = null;
        }
    }

    protected String fetchPage(Void... params) {
        String result = "";
        if (connection != null) {
            try {
                Document document = connection.get();
                // This is the HTML re-serialized from the parsed Document, not the raw response
                // bytes.
                body = document.toString();
                result = "success";
            } catch (Exception ex) {
                error = ex;
            }
        }
        return result;
    }

    protected void notifyResult(String result) {
        super.onPostExecute(result);
        if (!result.matches("")) {
            listener.onResult(body, null);
        } else {
            listener.onResult(null, error);
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public interface ResultListener {
        void onResult(String body, Exception e);
    }
}
