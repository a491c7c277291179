/*
 * Holds the DownloadInfo given at construction without checking it, so getInfo may return null.
 */
package app.model;

import com.pririrel.statussaver.model.DownloadInfo;

/**
 * Wraps one DownloadInfo given at construction.
 */
public class DownloadDeletedEvent
{
  public DownloadInfo info;

  public DownloadDeletedEvent(DownloadInfo info)
  {
    this.info = info;
  }

  public DownloadInfo getInfo()
  {
    return info;
  }
}
