/*
 * Holds a list of GroupItem entries, each an id, label and source string. The class has only
 * getters, so values arrive through direct writes to the public fields.
 */
package app.model;

import java.util.List;

public final class ResultGroup
{
  public List<GroupItem> items;

  public List<GroupItem> getItems()
  {
    return items;
  }

  public static class GroupItem
  {
    public String id;
    public String label;
    public String source;

    public String getId()
    {
      return id;
    }

    public String getLabel()
    {
      return label;
    }

    public String getSource()
    {
      return source;
    }

    public GroupItem()
    {

    }
  }

  public ResultGroup()
  {

  }
}
