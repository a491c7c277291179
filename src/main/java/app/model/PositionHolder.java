package app.model;

/**
 * Mutable holder for an int position, which starts at 0.
 */
public class PositionHolder
{
  public int position;

  public int getPosition()
  {
    return position;
  }

  public void setPosition(int p)
  {
    position = p;
  }

  public PositionHolder()
  {

  }
}
