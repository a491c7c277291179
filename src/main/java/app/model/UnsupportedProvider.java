package app.model;

/**
 * Holds no state, and getLabel throws instead of returning a value.
 */
public class UnsupportedProvider
{
  public String getLabel()
  {
    // Always fails with a NullPointerException.
    throw null;
  }

  public UnsupportedProvider()
  {

  }
}
