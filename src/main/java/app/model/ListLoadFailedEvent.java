/*
 * Carries one reloading flag, set by the constructor and read by isReloading.
 */
package app.model;

public class ListLoadFailedEvent
{
  public boolean reloading;

  public boolean isReloading()
  {
    return reloading;
  }

  public ListLoadFailedEvent(boolean reloading)
  {
    this.reloading = reloading;
  }
}
