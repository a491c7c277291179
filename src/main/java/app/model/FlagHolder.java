package app.model;

/**
 * Wraps one boolean given at construction.
 */
public class FlagHolder
{
  public boolean flag;

  public FlagHolder(boolean flag)
  {
    this.flag = flag;
  }

  public boolean getFlag()
  {
    return flag;
  }
}
