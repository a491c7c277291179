package app.model;

/**
 * Mutable record of a Result with a label and a position; position starts at 0.
 */
public class ResultEntry
{
  public String label;
  public Result result;
  public int position;

  public ResultEntry()
  {

  }

  public void setResult(Result r)
  {
    result = r;
  }

  public Result getResult()
  {
    return result;
  }

  public int getPosition()
  {
    return position;
  }

  public void setPosition(int p)
  {
    position = p;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String t)
  {
    label = t;
  }
}
