package app.model;

import com.pririrel.statussaver.model.DownloadInfo;

/**
 * Wraps one DownloadInfo given at construction.
 */
public class DownloadInfoHolder
{
  public DownloadInfo info;

  public DownloadInfoHolder(DownloadInfo i)
  {
    info = i;
  }

  public DownloadInfo getInfo()
  {
    return info;
  }
}
