/*
 * Describes one page of a paged listing: the page index, the total page count, the items on that
 * page and a separate pending list. All of these are plain fields with getters and setters. Each
 * entry is a PagedItem holding an int id plus thumbnail, title, subtitle and url strings. No range
 * checks are made, so the index can exceed the count and either list can stay null.
 */
package app.model;

import java.util.List;

public class PagedResult
{
  public int pageIndex;
  public int pageCount;
  public List<PagedItem> items;
  /**
   * Kept apart from items with its own getter and setter; nothing here moves entries from one list
   * to the other.
   */
  public List<PagedItem> pending;

  public void setPageIndex(int pageIndex)
  {
    this.pageIndex = pageIndex;
  }

  public int getPageIndex()
  {
    return pageIndex;
  }

  public List<PagedItem> getPending()
  {
    return pending;
  }

  public int getPageCount()
  {
    return pageCount;
  }

  public List<PagedItem> getItems()
  {
    return items;
  }

  public void setPageCount(int pageCount)
  {
    this.pageCount = pageCount;
  }

  public void setItems(List<PagedItem> items)
  {
    this.items = items;
  }

  public void setPending(List<PagedItem> pending)
  {
    this.pending = pending;
  }

  public PagedResult()
  {

  }

  /**
   * Static nested class, so items can be built without an enclosing PagedResult.
   */
  public static class PagedItem
  {
    public int id;
    public String thumb;
    public String title;
    public String subtitle;
    public String url;

    public void setId(int id)
    {
      this.id = id;
    }

    public int getId()
    {
      return id;
    }

    public String getTitle()
    {
      return title;
    }

    public String getSubtitle()
    {
      return subtitle;
    }

    public String getThumb()
    {
      return thumb;
    }

    public String getUrl()
    {
      return url;
    }

    public void setTitle(String title)
    {
      this.title = title;
    }

    public void setSubtitle(String subtitle)
    {
      this.subtitle = subtitle;
    }

    public void setThumb(String thumb)
    {
      this.thumb = thumb;
    }

    public void setUrl(String url)
    {
      this.url = url;
    }
  }
}
