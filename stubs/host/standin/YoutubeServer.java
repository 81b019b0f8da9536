/*
 * Stand-in for Google's YouTube Data API v3 (search and videos) and for the streams the
 * extractor asks for: a small HTTP server on this machine answering from a made-up catalogue
 * (stubs/data/youtube/catalogue.json).
 *   /youtube/v3/search?q=..&order=relevance|rating|viewCount&maxResults=N  the videos matching the
 *       words of q (all for none), "id" an object holding videoId
 *   /youtube/v3/videos?id=A,B  the listed ids in request order, "id" a plain string
 *   /streams?id=A  {"title", "streams": {ITAG: URL}} for the extractor, 404 for an unknown video
 *   /img/...  the thumbnails: one placeholder image (stubs/data/thumbnail.png)
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class YoutubeServer
{
    /**
     * The id lists of the videos requests, in the order they came.
     */
    public static final List<String> videosRequests = new CopyOnWriteArrayList<>();

    private YoutubeServer()
    {
    }

    /**
     * Starts the server on a free port of the loopback address; returns its base address.
     */
    public static String start(File catalogueFile) throws IOException, JSONException
    {
        JSONArray array = new JSONArray(new String(Files.readAllBytes(catalogueFile.toPath()), StandardCharsets.UTF_8));
        Map<String, JSONObject> catalogue = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++)
        {
            catalogue.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // Only q, order, maxResults and id are read: the key and part parameters are ignored,
            // whereas the Data API refuses a request without a valid key and requires part.
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            try
            {
                if (path.equals("/youtube/v3/search"))
                {
                    ChartServer.send(exchange, 200, items(search(catalogue, query), base, true));
                }
                else if (path.equals("/youtube/v3/videos"))
                {
                    String ids = query.getOrDefault("id", "");
                    videosRequests.add(ids);
                    List<JSONObject> found = new ArrayList<>();
                    for (String id : ids.split(","))
                    {
                        if (catalogue.containsKey(id)) found.add(catalogue.get(id));
                    }
                    ChartServer.send(exchange, 200, items(found, base, false));
                }
                else if (path.equals("/streams") && catalogue.containsKey(query.get("id")))
                {
                    JSONObject video = catalogue.get(query.get("id"));
                    JSONArray itags = video.optJSONArray("itags");
                    if (itags == null) itags = new JSONArray("[17, 18, 22, 36]");
                    JSONObject streams = new JSONObject();
                    for (int i = 0; i < itags.length(); i++)
                    {
                        streams.put(String.valueOf(itags.getInt(i)), base + "/media/" + video.getString("id") + "/" + itags.getInt(i));
                    }
                    ChartServer.send(exchange, 200, new JSONObject().put("title", video.getString("title"))
                            .put("streams", streams).toString());
                }
                else
                {
                    ChartServer.send(exchange, 404, "{}");
                }
            }
            catch (JSONException e)
            {
                ChartServer.send(exchange, 500, "{}");
            }
        });
        server.createContext("/img/", ChartServer::sendThumbnail);
        server.start();
        return base;
    }

    private static List<JSONObject> search(Map<String, JSONObject> catalogue, Map<String, String> query)
    {
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        Map<JSONObject, Integer> score = new HashMap<>();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject video : catalogue.values())
        {
            String text = (video.optString("title") + " " + video.optString("channelTitle") + " "
                    + video.optString("description")).toLowerCase(Locale.ROOT);
            int matched = 0;
            boolean anyWord = false;
            for (String word : words)
            {
                if (word.isEmpty()) continue;
                anyWord = true;
                if (text.contains(word)) matched++;
            }
            if (!anyWord || matched > 0)
            {
                score.put(video, matched);
                found.add(video);
            }
        }
        String order = query.getOrDefault("order", "relevance");
        if (order.equals("rating"))
        {
            found.sort(Comparator.comparingDouble((JSONObject v) -> v.optDouble("rating")).reversed());
        }
        else if (order.equals("viewCount"))
        {
            found.sort(Comparator.comparingLong((JSONObject v) -> v.optLong("viewCount")).reversed());
        }
        else
        {
            // Relevance here is just the number of query words found in the title, channel title
            // and description, not the Data API's own ranking.
            found.sort(Comparator.comparingInt((JSONObject v) -> score.get(v)).reversed());
        }
        // maxResults defaults to 5 as in the Data API but has no upper limit, whereas the API
        // accepts only 0 to 50.
        int max = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        return found.subList(0, Math.min(max, found.size()));
    }

    private static String items(List<JSONObject> videos, String base, boolean searchShape) throws JSONException
    {
        JSONArray items = new JSONArray();
        for (JSONObject video : videos)
        {
            String id = video.getString("id");
            JSONObject thumbnails = new JSONObject();
            for (String size : new String[]{"default", "medium", "high"})
            {
                thumbnails.put(size, new JSONObject().put("url", base + "/img/" + id + "/" + size + ".jpg"));
            }
            JSONObject snippet = new JSONObject()
                    .put("channelTitle", video.getString("channelTitle"))
                    .put("title", video.getString("title"))
                    .put("description", video.getString("description"))
                    .put("thumbnails", thumbnails);
            items.put(new JSONObject()
                    .put("kind", searchShape ? "youtube#searchResult" : "youtube#video")
                    .put("id", searchShape ? new JSONObject().put("kind", "youtube#video").put("videoId", id) : id)
                    .put("snippet", snippet));
        }
        // The answer holds items alone, without the kind, pageInfo and nextPageToken that a Data
        // API list answer carries, so there is no paging.
        return new JSONObject().put("items", items).toString();
    }

    private static Map<String, String> query(String raw)
    {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
