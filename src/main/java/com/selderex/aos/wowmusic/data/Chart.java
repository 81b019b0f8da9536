/*
 * Holds one chart entry's text fields, three image URLs and a videoId, filled either from a JSON
 * object or from a Parcel. The Parcel constructor reads the seven strings in the same order that
 * writeToParcel writes them, so the two must change together. YoutubeData can be built from a
 * Chart, and it copies these fields into its own.
 */
package com.selderex.aos.wowmusic.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.selderex.aos.wowmusic.util.Common;

import org.json.JSONObject;

public class Chart implements Parcelable
{
    public String defaultImage;
    public String highImage;
    public String titleName;
    public String description;
    public String artistName;
    public String videoId;
    public String mediumImage;


    /**
     * A null object returns at once and leaves every field null. Each value is read through
     * Common.getJsonString with the class name as the third argument. The JSON keys "default",
     * "high" and "medium" fill defaultImage, highImage and mediumImage; the other keys match their
     * field names.
     */
    public Chart(JSONObject jsonObject)
    {
        if(jsonObject == null) return;
        defaultImage = Common.getJsonString(jsonObject, "default", this.getClass().toString());
        highImage = Common.getJsonString(jsonObject, "high", this.getClass().toString());
        titleName = Common.getJsonString(jsonObject, "titleName", this.getClass().toString());
        description = Common.getJsonString(jsonObject, "description", this.getClass().toString());
        artistName = Common.getJsonString(jsonObject, "artistName", this.getClass().toString());
        videoId = Common.getJsonString(jsonObject,"videoId", this.getClass().toString());
        mediumImage = Common.getJsonString(jsonObject, "medium", this.getClass().toString());
    }


    /**
     * Reads in exactly the order writeToParcel writes: defaultImage, highImage, titleName,
     * description, artistName, videoId, mediumImage; any swap would put values into the wrong
     * fields.
     */
    public Chart(Parcel in)
    {
        super();
        defaultImage = in.readString();
        highImage = in.readString();
        titleName = in.readString();
        description = in.readString();
        artistName = in.readString();
        videoId = in.readString();
        mediumImage = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(defaultImage);
        dest.writeString(highImage);
        dest.writeString(titleName);
        dest.writeString(description);
        dest.writeString(artistName);
        dest.writeString(videoId);
        dest.writeString(mediumImage);
    }

    /**
     * Android looks up a static field named CREATOR when it unparcels a Parcelable; this one
     * rebuilds each Chart through the Parcel constructor.
     */
    public static final Creator<Chart> CREATOR = new Creator<Chart>() {
        @Override
        public Chart createFromParcel(Parcel in) {
            return new Chart(in);
        }

        @Override
        public Chart[] newArray(int size) {
            return new Chart[size];
        }
    };

    /**
     * Builds Charts the same way as CREATOR; the framework's Parcelable lookup only finds the
     * field named CREATOR.
     */
    public static final Creator<Chart> CHART_CREATOR = new Creator<Chart>()
    {
        public Chart createFromParcel(Parcel in)
        {
            return new Chart(in);
        }

        public Chart[] newArray(int size)
        {
            return new Chart[size];
        }
    };
}
