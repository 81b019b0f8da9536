/*
 * Holds one video's id, snippet text, three thumbnail URLs and its JSON text. It can be built from
 * a YouTube-API-shaped JSONObject, from a Chart or from a Parcel. The Chart constructor rebuilds
 * the same id/snippet/thumbnails nesting that the JSON constructor reads, so jsonString has one
 * shape whichever way the object was made. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package com.selderex.aos.wowmusic.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeData implements Parcelable
{
    public String videoId;
    public String channelTitle;
    public String title;
    public String description;
    public String mediumImageUrl;
    public String highImageUrl;
    public String defaultImageUrl;
    public String jsonString;
    /**
     * fidx is not written to the Parcel, and field initializers run in every constructor, so an
     * unparcelled object has fidx back at "".
     */
    public String fidx = "";


    /**
     * "id" may be an object holding "videoId", as in YouTube search results, or a plain string;
     * any other type leaves videoId null. Fields are assigned one at a time, so when a key is
     * missing the JSONException is swallowed, the fields read before it stay set, and the rest
     * stay null.
     */
    public YoutubeData(JSONObject jsonObject)
    {
        if(jsonObject == null) return;

        try {

            Object id = jsonObject.get("id");
            if (id instanceof JSONObject)
            {
                videoId = ((JSONObject) id).getString("videoId");
            }
            else if (id instanceof String)
            {
                videoId = (String) id;
            }

            JSONObject jsonSnippet = jsonObject.getJSONObject("snippet");
            channelTitle = jsonSnippet.getString("channelTitle");
            title = jsonSnippet.getString("title");
            description = jsonSnippet.getString("description");
            JSONObject jsonThumbnails = jsonSnippet.getJSONObject("thumbnails");
            JSONObject jsonMedium = jsonThumbnails.getJSONObject("medium");
            JSONObject jsonHigh = jsonThumbnails.getJSONObject("high");
            JSONObject jsonDefault = jsonThumbnails.getJSONObject("default");
            mediumImageUrl = jsonMedium.getString("url");
            highImageUrl = jsonHigh.getString("url");
            defaultImageUrl = jsonDefault.getString("url");
            // Set last, so jsonString is non-null only if every key above was found.
            jsonString = jsonObject.toString();
        }
        catch (JSONException ignored)
        {

        }
    }

    /**
     * Builds
     * {"id":{"kind":"youtube#video","videoId":...},"snippet":{channelTitle,title,description,thumbnails:{medium,high,default:{url}}}}
     * from the chart. This is the same nesting the JSON constructor reads.
     */
    public YoutubeData(Chart chart)
    {
        if(chart == null) return;

        try
        {
            JSONObject idJsonObject = new JSONObject();
            idJsonObject.put("kind", "youtube#video");
            idJsonObject.put("videoId", chart.videoId);
            JSONObject jsonMedium = new JSONObject();
            jsonMedium.put("url", chart.mediumImage);
            JSONObject jsonHigh = new JSONObject();
            jsonHigh.put("url", chart.highImage);
            JSONObject jsonDefault = new JSONObject();
            jsonDefault.put("url", chart.defaultImage);

            JSONObject jsonThumbnails = new JSONObject();
            jsonThumbnails.put("medium", jsonMedium);
            jsonThumbnails.put("high", jsonHigh);
            jsonThumbnails.put("default", jsonDefault);

            JSONObject jsonSnippet = new JSONObject();
            jsonSnippet.put("channelTitle", chart.artistName);
            jsonSnippet.put("title", chart.titleName);
            jsonSnippet.put("description", chart.description);
            jsonSnippet.put("thumbnails",jsonThumbnails);


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", idJsonObject);
            jsonObject.put("snippet", jsonSnippet);

            jsonString = jsonObject.toString();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return;
        }
        // The fields are copied only after jsonString is built; artistName becomes channelTitle
        // and titleName becomes title.
        videoId = chart.videoId;
        channelTitle = chart.artistName;
        title = chart.titleName;
        description = chart.description;
        mediumImageUrl = chart.mediumImage;
        highImageUrl = chart.highImage;
        defaultImageUrl = chart.defaultImage;
    }

    /**
     * Order must mirror writeToParcel: videoId, channelTitle, title, description, medium, high and
     * default URLs, then jsonString.
     */
    protected YoutubeData(Parcel in)
    {
        videoId = in.readString();
        channelTitle = in.readString();
        title = in.readString();
        description = in.readString();
        mediumImageUrl = in.readString();
        highImageUrl = in.readString();
        defaultImageUrl = in.readString();
        jsonString = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(videoId);
        dest.writeString(channelTitle);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(mediumImageUrl);
        dest.writeString(highImageUrl);
        dest.writeString(defaultImageUrl);
        dest.writeString(jsonString);
    }

    @SuppressWarnings("unused")
    public static final Creator<YoutubeData> CREATOR = new Creator<YoutubeData>()
    {
        @Override
        public YoutubeData createFromParcel(Parcel in) {
            return new YoutubeData(in);
        }

        @Override
        public YoutubeData[] newArray(int size) {
            return new YoutubeData[size];
        }
    };
}
