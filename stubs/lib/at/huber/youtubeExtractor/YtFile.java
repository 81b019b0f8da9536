/*
 * Stand-in for YouTubeExtractor's stream file (the library is served by no registry here).
 */
package at.huber.youtubeExtractor;

public class YtFile
{
    private final String url;

    public YtFile(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }
}
