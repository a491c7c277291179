package app.model;

/**
 * Wraps one boolean given at construction.
 */
public class BooleanHolder
{
  public boolean value;

  public boolean getValue()
  {
    return value;
  }

  public BooleanHolder(boolean v)
  {
    value = v;
  }
}
