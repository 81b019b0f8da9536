/*
 * Checks how Chart and YoutubeData read JSON and how they survive a Parcel round trip. roundTrip
 * writes a value and reads it back through the type's CREATOR, so a field dropped on either side
 * shows up as a changed value. SNIPPET is a snippet object with three thumbnail sizes, written
 * with single quotes, which org.json accepts.
 */
package com.selderex.aos.wowmusic.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest
{
    static final String SNIPPET = "{'channelTitle':'Ploy','title':'Summer Parade','description':'d',"
            + "'thumbnails':{'default':{'url':'u0'},'medium':{'url':'u1'},'high':{'url':'u2'}}}";

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator)
    {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Reading must start where writing began; without the rewind, createFromParcel would start
        // at the end of the written data.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void chartReadsItsKeysAndSurvivesAParcel() throws Exception
    {
        Chart chart = new Chart(new JSONObject("{'titleName':'Summer Parade','artistName':'Ploy','videoId':'kpop001',"
                + "'description':'d','default':'u0','medium':'u1','high':'u2'}"));
        Chart back = roundTrip(chart, Chart.CREATOR);
        assertEquals("Summer Parade", back.titleName);
        assertEquals("Ploy", back.artistName);
        assertEquals("kpop001", back.videoId);
        assertEquals("u0", back.defaultImage);
        assertEquals("u1", back.mediumImage);
        assertEquals("u2", back.highImage);
        // A missing key reads as an empty string, not as null.
        assertEquals("", new Chart(new JSONObject()).titleName);
    }

    @Test
    public void youtubeDataReadsBothIdShapesAndKeepsTheFieldsBeforeAMissingKey() throws Exception
    {
        // A search-shaped result nests videoId inside id, while a videos-shaped result has id as a
        // plain string; both end up in videoId.
        YoutubeData search = new YoutubeData(new JSONObject("{'id':{'videoId':'a1'},'snippet':" + SNIPPET + "}"));
        YoutubeData videos = new YoutubeData(new JSONObject("{'id':'a2','snippet':" + SNIPPET + "}"));
        assertEquals("a1", search.videoId);
        assertEquals("a2", videos.videoId);
        assertEquals("u1", videos.mediumImageUrl);

        // This snippet lacks a description and thumbnails: title, read before the gap, keeps its
        // value, while description and jsonString stay null.
        YoutubeData partial = new YoutubeData(new JSONObject("{'id':'a3','snippet':{'channelTitle':'Ploy','title':'t'}}"));
        assertEquals("t", partial.title);
        assertNull(partial.description);
        assertNull(partial.jsonString);
    }

    @Test
    public void youtubeDataFromAChartHasTheSearchShapeAndSurvivesAParcel() throws Exception
    {
        Chart chart = new Chart(new JSONObject("{'titleName':'Summer Parade','artistName':'Ploy','videoId':'kpop001',"
                + "'description':'d','default':'u0','medium':'u1','high':'u2'}"));
        // A YoutubeData built from a Chart carries a jsonString that the JSON constructor reads
        // back, with artistName as channelTitle and the chart's image URLs as thumbnails.
        YoutubeData fromChart = new YoutubeData(chart);
        YoutubeData parsed = new YoutubeData(new JSONObject(fromChart.jsonString));
        assertEquals("kpop001", parsed.videoId);
        assertEquals("Ploy", parsed.channelTitle);
        assertEquals("u2", parsed.highImageUrl);

        YoutubeData back = roundTrip(parsed, YoutubeData.CREATOR);
        assertEquals("kpop001", back.videoId);
        assertEquals("Summer Parade", back.title);
        assertEquals("u0", back.defaultImageUrl);
        // The parcel must carry jsonString unchanged, so the copy equals the one built from the
        // chart.
        assertEquals(fromChart.jsonString, back.jsonString);
    }
}
