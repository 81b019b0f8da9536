/*
 * Stand-in for YouTubeExtractor's older extractor type, which the app only declares.
 */
package at.huber.youtubeExtractor;

import android.content.Context;

public abstract class YouTubeUriExtractor extends YouTubeExtractor
{
    public YouTubeUriExtractor(Context context)
    {
        super(context);
    }
}
