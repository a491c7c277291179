/*
 * Type with no fields; its constructor takes an int page size and has an empty body.
 */
package app.model;

public class PageSize
{
  public PageSize(int pageSize)
  {
  }
}
