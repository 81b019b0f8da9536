/*
 * Stand-in for YouTubeExtractor's video description (the library is served by no registry here).
 */
package at.huber.youtubeExtractor;

public class VideoMeta
{
    public final String videoId;
    public final String title;

    public VideoMeta(String videoId, String title)
    {
        this.videoId = videoId;
        this.title = title;
    }
}
