/*
 * Decides whether a newer app version exists and reports the outcome to a registered Handler.
 * fetchUpdateConfig fills a static UpdateConfig from remote JSON. checkForUpdate runs an
 * UpdateTask and, when the task returns no valid version, falls back to comparing the installed
 * version with that config. Either way the static updateAvailable flag is set, and dispatchResult
 * posts message 10 with the result or 11 without it. setHandler must be called first for anything
 * to be delivered, and fetchUpdateConfig must run first for the fallback to have a version to
 * compare.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.model.UpdateConfig;
import app.util.CommonUtils;
import app.util.StringUtils;

import updater.task.UpdateTask;

import com.pririrel.statussaver.manager.RemoteManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    public Handler handler;
    public static boolean updateAvailable = false;
    /**
     * Created at class load and filled in place by fetchUpdateConfig.
     */
    public static UpdateConfig config = new UpdateConfig();
    /**
     * Holds the last isUpdateRequired value from a task result with a valid version; the fallback
     * path leaves it untouched.
     */
    public boolean hasUpdate;

    public UpdateChecker() {
    }

    public static UpdateChecker getInstance() {
        return Holder.getInstance();
    }

    public static class Holder {
        public static UpdateChecker instance = new UpdateChecker();

        public static UpdateChecker getInstance() {
            return instance;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void fetchUpdateConfig() {
        String configJson = RemoteManager.get().getUpdateConfig();
        if (!TextUtils.isEmpty(configJson)) {
            try {
                // Keys are read in order. A missing or mistyped key throws, leaving earlier fields
                // set and later ones as they were. An empty string from RemoteManager leaves
                // config unchanged.
                JSONObject json = new JSONObject(configJson);
                config.setCurrentVersion(json.getString("currentVersion"));
                config.setForceUpdate(json.getBoolean("isForced"));
                config.setUpdateContent(json.getString("update_content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // what = 10: an update is available (obj holds the result), what = 11: no update
    public final void dispatchResult(UpdateTask.TaskResult result) {
        if (handler != null) {
            if (result != null) {
                Message updateMsg = new Message();
                updateMsg.what = 10;
                updateMsg.obj = result;
                // An available update is posted after 500 ms, while the no-update message goes out
                // at once; with no handler nothing is sent.
                handler.sendMessageDelayed(updateMsg, 500);
                return;
            }
            Message updateMsg = new Message();
            updateMsg.what = 11;
            handler.sendMessage(updateMsg);
        }
    }

    public void checkForUpdate(Context context) {
        UpdateTask task = new UpdateTask(context);
        UpdateTask.TaskListener listener = new UpdateTask.TaskListener() {
            @Override
            public void onTaskComplete(UpdateTask.TaskResult result) {
                // The task's version is used only if it is non-empty and accepted by
                // CommonUtils.isValidVersion; otherwise the remote config decides.
                if (StringUtils.isEmpty(result.getVersion()) || !CommonUtils.isValidVersion(result.getVersion())) {
                    // fall back to the remotely configured version
                    UpdateConfig config = UpdateChecker.getConfig();
                    if (config != null) {
                        if (UpdateChecker.this.isNewerVersion(CommonUtils.getAppVersion(context), config.getCurrentVersion())) {
                            UpdateChecker.updateAvailable = true;
                            // The task result is overwritten with the config's version, content
                            // and force flag, plus the installed version, and then dispatched.
                            result.setVersion(config.getCurrentVersion());
                            result.setContent(config.getUpdateContent());
                            result.setForceUpdate(config.isForceUpdate());
                            result.setAppVersion(CommonUtils.getAppVersion(context));
                            UpdateChecker.this.dispatchResult(result);
                        } else {
                            UpdateChecker.updateAvailable = false;
                            UpdateChecker.this.dispatchResult(null);
                        }
                    }
                } else {
                    // Here the task's own verdict decides, and hasUpdate records it.
                    UpdateChecker.this.hasUpdate = result.isUpdateRequired();
                    if (UpdateChecker.this.hasUpdate) {
                        UpdateChecker.updateAvailable = true;
                        UpdateChecker.this.dispatchResult(result);
                    } else {
                        UpdateChecker.updateAvailable = false;
                        UpdateChecker.this.dispatchResult(null);
                    }
                }
            }
        };
        task.setListener(listener).execute();
    }

    public static UpdateConfig getConfig() {
        return config;
    }

    /**
     * Compares versions in a.b.c form; a missing minor or patch counts as 0, so "1.3" reads as
     * "1.3.0". For example "1.2.3" against "1.2.10" is true, since 3 < 10 compares as numbers.
     */
    public final boolean isNewerVersion(String currentVersion, String newVersion) {
        // The major/minor pre-check can only return true early; a false answer falls through to
        // the full three-part comparison.
        if (isMajorMinorOlder(currentVersion, newVersion)) {
            return true;
        }
        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(currentVersion)) {
            return false;
        }
        while (currentVersion.indexOf('.') == currentVersion.lastIndexOf('.')) currentVersion += ".0";
        while (newVersion.indexOf('.') == newVersion.lastIndexOf('.')) newVersion += ".0";
        String currentVersionFirst = currentVersion.substring(0, currentVersion.indexOf('.'));
        String newVersionFirst = newVersion.substring(0, newVersion.indexOf('.'));
        String currentVersionSecond = currentVersion.substring(currentVersion.indexOf('.') + 1, currentVersion.lastIndexOf('.'));
        String newVersionSecond = newVersion.substring(newVersion.indexOf('.') + 1, newVersion.lastIndexOf('.'));
        String currentVersionThird = currentVersion.substring(currentVersion.lastIndexOf(".") + 1);
        String newVersionThird = newVersion.substring(newVersion.lastIndexOf(".") + 1);
        if (parseVersion(currentVersionFirst) < parseVersion(newVersionFirst)) {
            return true;
        }
        if (parseVersion(currentVersionFirst) > parseVersion(newVersionFirst)) {
            return false;
        }
        if (parseVersion(currentVersionSecond) < parseVersion(newVersionSecond)) {
            return true;
        }
        if (parseVersion(currentVersionSecond) > parseVersion(newVersionSecond)) {
            return false;
        }
        return parseVersion(currentVersionThird) < parseVersion(newVersionThird);
    }

    /**
     * True only when the major part is lower, or equal with a lower minor part. Versions without
     * two dots make the substring calls throw; the Throwable is caught and false is returned,
     * leaving the decision to isNewerVersion.
     */
    public final boolean isMajorMinorOlder(String currentVersion, String newVersion) {
        try {
            if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(currentVersion)) {
                return false;
            }
            String currentVersionFirst = currentVersion.substring(0, currentVersion.indexOf('.'));
            String newVersionFirst = newVersion.substring(0, newVersion.indexOf('.'));
            String currentVersionSecond = currentVersion.substring(currentVersion.indexOf('.') + 1, currentVersion.lastIndexOf('.'));
            String newVersionSecondStr = newVersion.substring(newVersion.indexOf('.') + 1, newVersion.lastIndexOf('.'));
            if (parseVersion(currentVersionFirst) < parseVersion(newVersionFirst)
                    || (parseVersion(currentVersionFirst) == parseVersion(newVersionFirst)
                    && parseVersion(currentVersionSecond) < parseVersion(newVersionSecondStr))) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Drops every non-digit and reads what remains: "10b" gives 10, and "3-beta2" gives 32. Null,
     * empty and digit-free input, or digits too long for a long, yield 0.
     */
    public final long parseVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return 0;
        }
        try {
            String versionDeal = version.replaceAll("\\D+", "");
            if (!TextUtils.isEmpty(versionDeal)) {
                return Long.valueOf(versionDeal).longValue();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }
}
