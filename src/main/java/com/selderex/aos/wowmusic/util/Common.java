/*
 * Gathers static helpers used across the app. They build chart and YouTube Data API URLs from
 * system properties, read a file or a JSON key as text, show short toasts, convert between dp and
 * pixels, and keep two values in the private "wowmusic" shared preferences. The URL helpers read
 * the properties on every call, so a changed property takes effect on the next URL built.
 */
package com.selderex.aos.wowmusic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Shared helpers. The chart server, the YouTube Data API base and its key are settings, read from
 * the system properties named below on every call.
 */
public class Common
{
    public static final String CHART_SERVER = "wowmusic.chart.server";
    public static final String YOUTUBE_API_BASE = "wowmusic.youtube.api.base";
    public static final String YOUTUBE_API_KEY = "wowmusic.youtube.api.key";

    private static final String PREFS = "wowmusic";
    private static final String PURCHASE_DO_MORE_ADS = "purchase_do_more_ads";
    private static final String SAVE_ADD_COUNT = "save_add_count";

    /**
     * The activities keep their own field of the same name; this one is read by
     * PlayAllChartActivity and FolderPlayActivity.
     */
    public static boolean isGoogleYoutubePlayer = true;

    /**
     * The chart files on the chart server.
     */
    public enum YOUTUBE
    {
        /**
         * Each constant carries the file name that getUrl joins to the chart server setting.
         */
        KPOP("kpop.json"), BILLBOARD("billboard.json"), UK("uk.json"), THAI("thai.json"), ETC("etc.json");

        private final String file;

        YOUTUBE(String file)
        {
            this.file = file;
        }

        public String getUrl()
        {
            return System.getProperty(CHART_SERVER, "") + "/" + file;
        }
    }

    /**
     * The key's value as a string, or "" when the key is missing.
     */
    public static String getJsonString(JSONObject json, String key, String tag)
    {
        // Logging under the caller's tag shows which screen asked for the missing key.
        if (!json.has(key))
        {
            Log.d(tag, "no key: " + key);
            return "";
        }
        // optString turns non-string values into text, so a number 5 comes back as "5".
        return json.optString(key);
    }

    public static void t(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String getTextFromFile(File file)
    {
        try (FileInputStream in = new FileInputStream(file))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The bytes are collected first and decoded once as UTF-8, so a multi-byte character
            // split across two 8192-byte reads still decodes correctly. A read failure is logged
            // and gives an empty string.
            return out.toString("UTF-8");
        }
        catch (IOException e)
        {
            Log.e("Common", "getTextFromFile: " + file, e);
            return "";
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream. The buffer is never empty, so a positive count
        // means bytes were read. Neither stream is closed here; callers close them.
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
    }

    private static String youtubeApi(String path)
    {
        // Every path passed in already carries a query after "?", so the key is joined with "&".
        // The default base is used when the property is unset.
        return System.getProperty(YOUTUBE_API_BASE, "https://www.googleapis.com/youtube/v3") + path
                + "&key=" + System.getProperty(YOUTUBE_API_KEY, "");
    }

    public static String getYoutubeSearchUrl(String query, String order)
    {
        try
        {
            return youtubeApi("/search?part=snippet&type=video&maxResults=50&order=" + order
                    + "&q=" + URLEncoder.encode(query, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String getYoutubeVideoIdUrl(String ids)
    {
        return youtubeApi("/videos?part=snippet&id=" + ids);
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True only once StoreActivity has recorded a purchase that billing confirmed.
     */
    public static boolean getPurchaseDoMoreAds(Context context)
    {
        return prefs(context).getBoolean(PURCHASE_DO_MORE_ADS, false);
    }

    public static void setPurchaseDoMoreAds(Context context)
    {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after StoreActivity finishes already sees true.
        prefs(context).edit().putBoolean(PURCHASE_DO_MORE_ADS, true).apply();
    }

    public static int getSaveAddCount(Context context)
    {
        return prefs(context).getInt(SAVE_ADD_COUNT, 0);
    }

    public static void setSaveAddCount(Context context, int count)
    {
        prefs(context).edit().putInt(SAVE_ADD_COUNT, count).apply();
    }

    public static int dpToPx(Context context, int dp)
    {
        // Rounds to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so
        // 5 pixels.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDpWithDimen(Context context, int dimenId)
    {
        // Truncates instead of rounding: a 25-pixel dimension at density 1.5 gives 16.67, which is
        // returned as 16.
        return (int) (context.getResources().getDimension(dimenId) / context.getResources().getDisplayMetrics().density);
    }
}
