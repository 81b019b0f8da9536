/*
 * Stand-in for YouTubeExtractor (served by no registry here; the real one reads YouTube's pages).
 * It asks the YouTube stand-in server, whose address is the system property
 * wowmusic.youtube.stream.server, for the streams of the link's v= id:
 * GET {server}/streams?id=ID answers {"title": ..., "streams": {"ITAG": "URL", ...}}, 404 for an
 * unknown video. The answer, or null, reaches onExtractionComplete on the main thread.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public abstract class YouTubeExtractor
{
    public static final String STREAM_SERVER = "wowmusic.youtube.stream.server";

    public YouTubeExtractor(Context context)
    {
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    /**
     * parseDashManifest and includeWebM are ignored here; the real library uses them to decide
     * whether DASH and WebM streams are added.
     */
    public void extract(final String youtubeLink, boolean parseDashManifest, boolean includeWebM)
    {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            SparseArray<YtFile> files = null;
            VideoMeta meta = null;
            try
            {
                // Only a v= parameter is read, unlike the real library, which also takes youtu.be
                // links; without one the id is null, the encoding throws, and null reaches the
                // callback.
                String id = Uri.parse(youtubeLink).getQueryParameter("v");
                JSONObject answer = get(System.getProperty(STREAM_SERVER, "") + "/streams?id="
                        + URLEncoder.encode(id, "UTF-8"));
                if (answer != null)
                {
                    meta = new VideoMeta(id, answer.optString("title"));
                    files = new SparseArray<>();
                    JSONObject streams = answer.getJSONObject("streams");
                    for (Iterator<String> it = streams.keys(); it.hasNext(); )
                    {
                        String itag = it.next();
                        files.put(Integer.parseInt(itag), new YtFile(streams.getString(itag)));
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("YouTubeExtractor", "extract " + youtubeLink, e);
                files = null;
            }
            final SparseArray<YtFile> result = files;
            final VideoMeta resultMeta = meta;
            main.post(() -> onExtractionComplete(result, resultMeta));
        }).start();
    }

    private static JSONObject get(String address) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try
        {
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
