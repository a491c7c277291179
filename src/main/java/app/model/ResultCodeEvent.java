package app.model;

/**
 * Pairs a Result with an event code, both given at construction.
 */
public class ResultCodeEvent
{
  public Result result;
  public int code;

  public ResultCodeEvent(Result result, int code)
  {
    this.code = code;
    this.result = result;
  }

  public Result getResult()
  {
    return result;
  }

  public int getCode()
  {
    return code;
  }
}
