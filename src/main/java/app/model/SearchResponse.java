package app.model;

import java.util.List;

/**
 * The JSON answer of the getVideos service, for a page of the list or of a search.
 */
public class SearchResponse
{
  public List<SearchItem> items;

  public List<SearchItem> getItems()
  {
    return items;
  }

  public SearchResponse()
  {

  }

  public static class SearchItem
  {
    public String thumb;
    public String videoName;
    public String url;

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

    public SearchItem()
    {

    }
  }
}
