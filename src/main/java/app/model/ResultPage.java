/*
 * Holds one page of Result items plus paging state: a next-page string, whether more pages follow,
 * and an enabled flag. enabled starts true and hasMore starts false, so a new page reports no
 * further pages until hasMore is set.
 */
package app.model;

import java.util.List;

public class ResultPage
{
  public boolean enabled=true;
  public String nextPage;
  public boolean hasMore;
  public List<Result> items;

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setHasMore(boolean hasMore)
  {
    this.hasMore = hasMore;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public boolean isHasMore()
  {
    return hasMore;
  }

  public List<Result> getItems()
  {
    return items;
  }

  public String getNextPage()
  {
    return nextPage;
  }

  public void setItems(List<Result> items)
  {
    this.items = items;
  }

  public void setNextPage(String nextPage)
  {
    this.nextPage = nextPage;
  }

  public ResultPage()
  {

  }
}
