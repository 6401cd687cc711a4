/*
 * Macros of the form __KEY__ are filled first from the caller's map, then __PLAY_POSITION__ and
 * __LOADING_TIME__ from the ad's fields; only the response code or the exception is logged, never
 * the body.
 */
package com.wellatro.newssdk.core.tracking;

import com.wellatro.ad.data.AdData;
import com.wellatro.newssdk.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends one GET for each tracking URL of an event, in order and off the main thread.
 */
public class AdTracker {

    /**
     * One static worker is shared by every ad, so requests leave one at a time in the order they
     * were reported.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void report(AdData adData, String event, HashMap<String, String> extra) {
        List<String> urls = adData.trackingUrls.get(event);
        // Events without URLs send nothing.
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            // 宏替换
            if (extra != null) {
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    url = url.replace("__" + entry.getKey() + "__", entry.getValue());
                }
            }
            // These values are read now, not when the request runs: a playPosition of 5 turns
            // ...?__PLAY_POSITION__ into ...?5.
            String target = url.replace("__PLAY_POSITION__", String.valueOf(adData.playPosition))
                    .replace("__LOADING_TIME__", String.valueOf(adData.loadingTime));
            executor.execute(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
                    // getResponseCode is what actually sends the request.
                    Logger.log("AdTracker", event + " " + connection.getResponseCode() + " " + target);
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.log("AdTracker", event + " failed: " + e + " " + target);
                }
            });
        }
    }
}
