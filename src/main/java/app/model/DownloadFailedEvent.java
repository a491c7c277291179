/*
 * Marker type with no fields; an instance carries nothing beyond its class.
 */
package app.model;

public class DownloadFailedEvent
{
  public DownloadFailedEvent()
  {

  }
}
