package app.model;

/**
 * Update prompt data: the version string, the release notes and whether the update is mandatory.
 */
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
        // Labels use m-prefixed names that differ from the field names.
        return "UpdateConfig{mCurrentVersion='" + currentVersion + '\''
                + ", mIsForceUpdate=" + forceUpdate
                + ", mUpdateContent='" + updateContent + '\''
                + '}';
    }

    public void setCurrentVersion(String v)
    {
      currentVersion = v;
    }

    public void setUpdateContent(String c)
    {
      updateContent = c;
    }

    public void setForceUpdate(boolean isForce)
    {
      forceUpdate = isForce;
    }

    public UpdateConfig()
    {

    }
}
