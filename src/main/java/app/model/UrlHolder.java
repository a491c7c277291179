package app.model;

/**
 * Wraps one url string given at construction.
 */
public class UrlHolder
{
  public String url;

  public UrlHolder(String url)
  {
    this.url = url;
  }

  public String getUrl()
  {
    return url;
  }
}
