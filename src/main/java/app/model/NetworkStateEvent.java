/*
 * Carries one networkAvailable flag, given at construction and read back through
 * isNetworkAvailable.
 */
package app.model;

public class NetworkStateEvent
{
  public boolean networkAvailable;

  public NetworkStateEvent(boolean networkAvailable)
  {
    this.networkAvailable = networkAvailable;
  }

  public boolean isNetworkAvailable()
  {
    return networkAvailable;
  }
}
