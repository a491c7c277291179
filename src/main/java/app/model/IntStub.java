package app.model;

/**
 * Holds no state, and getValue throws instead of returning.
 */
public class IntStub
{
  public IntStub()
  {

  }

  public int getValue()
  {
    // Always fails with a NullPointerException.
    throw null;
  }
}
