// Stand-in for the updater library's updater.task.UpdateTask (not served): its app-store lookup can't be had.
package updater.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * The store lookup finds no version, so the listener gets, on the main thread, a result with an
 * empty version and no update required.
 */
public class UpdateTask {

    private final Context context;
    private TaskListener listener;

    public UpdateTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public UpdateTask setListener(TaskListener listener) {
        this.listener = listener;
        return this;
    }

    public void execute() {
        final TaskResult result = new TaskResult(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onTaskComplete(result);
            }
        });
    }

    public interface TaskListener {
        void onTaskComplete(TaskResult result);
    }

    public static class TaskResult {
        private final Context context;
        private String version = "";
        private String title = "";
        private String content = "";
        private String appVersion = "";
        private boolean forceUpdate;
        private boolean updateRequired;

        public TaskResult(Context context) {
            this.context = context;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public boolean isUpdateRequired() {
            return updateRequired;
        }

        /**
         * Opens the app's page in the store.
         */
        public void proceed() {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception ignored) {
                // No store app installed.
            }
        }
    }
}
