package app.model;

/**
 * Wraps the action key given at construction.
 */
public class AdGateEvent
{
  public String action;

  public AdGateEvent(String action)
  {
    this.action = action;
  }

  public String getAction()
  {
    return action;
  }
}
