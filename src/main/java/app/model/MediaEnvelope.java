package app.model;

import java.util.List;

/**
 * The JSON answer of the trend and search lists of the video status songs service: its entries
 * build their media links from their id.
 */
public class MediaEnvelope
{
  public List<BannerEntry> entries;

  public List<BannerEntry> getEntries()
  {
    return entries;
  }

  public MediaEnvelope()
  {

  }

  public static class BannerEntry
  {
    public String id;
    public String name;
    public boolean animation;

    public String getId()
    {
      return id;
    }

    public String getName()
    {
      return name;
    }

    public boolean getAnimation()
    {
      return animation;
    }

    public BannerEntry()
    {

    }
  }
}
