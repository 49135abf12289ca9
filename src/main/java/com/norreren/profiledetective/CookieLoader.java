/*
 * Collects the WebView's stored cookies for four forms of the facebook.com address into one
 * name-to-value map. Each address is queried and parsed the same way in turn. A later address
 * overwrites an earlier entry with the same name, so the last address holding a name wins. The map
 * is empty when no address has cookies.
 */
package com.norreren.profiledetective;

import android.webkit.CookieManager;

import java.util.HashMap;
import java.util.Map;

public class CookieLoader {

    /**
     * Builds a fresh map on each call, and nothing is cached between calls.
     */
    public Map<String, String> getCookies(){
        Map<String, String> cookies = new HashMap<>();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookiesStr = cookieManager.getCookie("https://facebook.com");
        if(cookiesStr!=null){
            // Cookie text looks like "a=1; b=2". Each name is trimmed, a value keeps any "=" after
            // the first, and a piece without "=" is skipped.
            String[] cookiesArray = cookiesStr.split(";");
            for (String cookie : cookiesArray) {
                String[] cookieArray = cookie.trim().split("=", 2);
                if (cookieArray.length == 2) {
                    cookies.put(cookieArray[0], cookieArray[1]);
                }
            }
        }
        // Same parsing for the mobile host, so a name already seen is replaced by this host's
        // value.
        cookiesStr = cookieManager.getCookie("https://m.facebook.com");
        if(cookiesStr!=null){
            String[] cookiesArray = cookiesStr.split(";");
            for (String cookie : cookiesArray) {
                String[] cookieArray = cookie.trim().split("=", 2);
                if (cookieArray.length == 2) {
                    cookies.put(cookieArray[0], cookieArray[1]);
                }
            }
        }
        cookiesStr = cookieManager.getCookie("https://www.facebook.com");
        if(cookiesStr!=null){
            String[] cookiesArray = cookiesStr.split(";");
            for (String cookie : cookiesArray) {
                String[] cookieArray = cookie.trim().split("=", 2);
                if (cookieArray.length == 2) {
                    cookies.put(cookieArray[0], cookieArray[1]);
                }
            }
        }
        // A form without a scheme. When the manager returns null for it, the block is skipped like
        // the others.
        cookiesStr = cookieManager.getCookie("facebook.com");
        if(cookiesStr!=null){
            String[] cookiesArray = cookiesStr.split(";");
            for (String cookie : cookiesArray) {
                String[] cookieArray = cookie.trim().split("=", 2);
                if (cookieArray.length == 2) {
                    cookies.put(cookieArray[0], cookieArray[1]);
                }
            }
        }
        return cookies;
    }
}
