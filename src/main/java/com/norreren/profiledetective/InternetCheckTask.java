/*
 * Checks reachability by opening an HTTPS connection to facebook.com in the background and
 * counting only a 200 response as online. checkConnectivity returns "1" or "2", and deliverResult
 * turns that into a boolean for the callback, which must be set before the task finishes.
 */
package com.norreren.profiledetective;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class InternetCheckTask extends AsyncTask<String, Integer, String> {

    ConnectionCallback callback;

    @Override
    protected String doInBackground(String... params) {
        return checkConnectivity(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected String checkConnectivity(String... params){
        String result;
        try {
            URL url = new URL("https://facebook.com");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            // Only the connect wait is limited to 10 seconds. Reading the response uses the
            // default timeout.
            urlc.setConnectTimeout(10 * 1000);
            urlc.connect();
            if (urlc.getResponseCode() == 200) {
                result = "1";
            } else {
                result = "2";
            }
            urlc.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            result = "2";
        }
        return result;
    }

    protected void deliverResult(String result){
        if(result.matches("2")){
            callback.onChecked(false);
        }else{
            callback.onChecked(true);
        }
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    public interface ConnectionCallback {
        void onChecked(boolean result);
    }
}
