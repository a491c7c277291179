package app.model;

/**
 * Wraps the action key given at construction.
 */
public class AdGatePassedEvent
{
  public String action;

  public AdGatePassedEvent(String action)
  {
    this.action = action;
  }

  public String getAction()
  {
    return action;
  }
}
