/*
 * Holds update information: a current version string, the update content text and a force-update
 * flag, each with a getter and a setter.
 */
package app.model;

public class UpdateConfig
{
    public String currentVersion;
    public String updateContent;
    public boolean forceUpdate;

    public String getCurrentVersion()
    {
        return currentVersion;
    }

    public String getUpdateContent()
    {
        return updateContent;
    }
    public boolean isForceUpdate()
    {
        return forceUpdate;
    }

    @Override
    public String toString()
    {
        // The labels printed here carry an m prefix that the field names lack, so text in logs
        // does not match the field names exactly.
        return "UpdateConfig{mCurrentVersion='" + currentVersion + '\''
                + ", mIsForceUpdate=" + forceUpdate
                + ", mUpdateContent='" + updateContent + '\''
                + '}';
    }

    public void setCurrentVersion(String currentVersion)
    {
      this.currentVersion = currentVersion;
    }

    public void setUpdateContent(String updateContent)
    {
      this.updateContent = updateContent;
    }

    public void setForceUpdate(boolean forceUpdate)
    {
      this.forceUpdate = forceUpdate;
    }

    public UpdateConfig()
    {

    }
}
