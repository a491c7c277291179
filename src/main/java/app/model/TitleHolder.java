package app.model;

/**
 * Wraps a single title string given at construction.
 */
public class TitleHolder
{
  public String title;

  public TitleHolder(String t)
  {
    title = t;
  }

  public String getTitle()
  {
    return title;
  }
}
