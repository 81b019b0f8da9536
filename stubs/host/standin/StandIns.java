/*
 * The host's part: starts the stand-in chart and YouTube servers once, in-process on this
 * machine, and points the app's settings (system properties) at them.
 */
package standin;

import at.huber.youtubeExtractor.YouTubeExtractor;

import com.selderex.aos.wowmusic.util.Common;

import java.io.File;

public final class StandIns
{
    public static String chartServer;
    public static String youtubeServer;

    private StandIns()
    {
    }

    public static synchronized void start() throws Exception
    {
        if (chartServer == null)
        {
            chartServer = ChartServer.start(new File("stubs/data/charts"));
            youtubeServer = YoutubeServer.start(new File("stubs/data/youtube/catalogue.json"));
        }
        System.setProperty(Common.CHART_SERVER, chartServer);
        System.setProperty(Common.YOUTUBE_API_BASE, youtubeServer + "/youtube/v3");
        System.setProperty(Common.YOUTUBE_API_KEY, "stand-in-key");
        System.setProperty(YouTubeExtractor.STREAM_SERVER, youtubeServer);
    }
}
