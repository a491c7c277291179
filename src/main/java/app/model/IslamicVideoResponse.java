/*
 * Plain data holder with public fields and no-argument constructors, so a JSON parser can fill it:
 * a list of entries, each with a thumbnail, a name and a url.
 */
package app.model;

import java.util.List;

/**
 * The JSON answer of the video-list service: one entry per video.
 */
public class IslamicVideoResponse
{
  /**
   * Nothing in this class fills the list, so it stays null until it is set from outside.
   */
  public List<IslamicVideoEntry> entries;

  public List<IslamicVideoEntry> getEntries()
  {
    return entries;
  }

  public IslamicVideoResponse()
  {

  }

  public static class IslamicVideoEntry
  {
    public String thumb;
    public String name;
    public String url;

    public String getThumb()
    {
      return thumb;
    }

    public String getName()
    {
      return name;
    }

    public String getUrl()
    {
      return url;
    }

    public IslamicVideoEntry()
    {

    }
  }
}
