package app.model;

/**
 * Mutable holder for an int scroll state, which starts at 0.
 */
public class ScrollStateEvent
{
  public int state;

  public int getState()
  {
    return state;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public ScrollStateEvent()
  {

  }
}
