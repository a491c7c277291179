package app.model;

/**
 * Pairs a Result with its index, both given at construction.
 */
public class ResultPosition
{
  public Result result;
  public int index;

  public ResultPosition(Result r, int i)
  {
    index = i;
    result = r;
  }

  public Result getResult()
  {
    return result;
  }

  public int getIndex()
  {
    return index;
  }
}
