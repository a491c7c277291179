/*
 * Ties a Result to an int position and a label, all set through setters after the no-argument
 * constructor; position stays 0 until set.
 */
package app.model;

public class ResultEntry
{
  public String label;
  public Result result;
  public int position;

  public ResultEntry()
  {

  }

  public void setResult(Result result)
  {
    this.result = result;
  }

  public Result getResult()
  {
    return result;
  }

  public int getPosition()
  {
    return position;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }
}
