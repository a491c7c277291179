/*
 * Wraps one DownloadInfo, set at construction and exposed through a public field and a getter.
 */
package app.model;

import com.pririrel.statussaver.model.DownloadInfo;

public class DownloadStateEvent
{
  public DownloadInfo info;

  public DownloadStateEvent(DownloadInfo info)
  {
    this.info = info;
  }

  public DownloadInfo getInfo()
  {
    return info;
  }
}
