package app.model;

import java.util.List;

/**
 * The JSON answer of the search-video service; thumb and url are paths on its site.
 */
public class BalochSongsResponse
{
  public List<BalochSongEntry> entries;

  public List<BalochSongEntry> getEntries()
  {
    return entries;
  }

  public BalochSongsResponse()
  {

  }

  public static class BalochSongEntry
  {
    public String thumb;
    public String videoName;
    public String url;
    public String size;

    public String getThumb()
    {
      return thumb;
    }

    public String getVideoName()
    {
      return videoName;
    }

    public String getUrl()
    {
      return url;
    }

    public String getSize()
    {
      return size;
    }

    public BalochSongEntry()
    {

    }
  }
}
