package app.model;

import com.pririrel.statussaver.model.DownloadInfo;

/**
 * Wraps one DownloadInfo given at construction.
 */
public class DownloadHolder
{
  public DownloadInfo info;

  public DownloadHolder(DownloadInfo i)
  {
    info = i;
  }

  public DownloadInfo getInfo()
  {
    return info;
  }
}
