// Stand-in for the keep-alive library's service starter (not served): plain Context.startService.
package helper;

import android.content.Context;
import android.content.Intent;

import com.xd.daemon.AbsWorkService;

/**
 * The first start, from the Application, keeps its context; later starts take only the class. The
 * wake-up interval was the library's watchdog period; there is no watchdog here.
 */
public class ServiceStarter {

    private static Context context;

    public static void start(Context appContext, Class<? extends AbsWorkService> serviceClass, int wakeUpInterval) {
        context = appContext;
        start(serviceClass);
    }

    public static void start(Class<? extends AbsWorkService> serviceClass) {
        // Nothing starts before the context is given.
        if (context == null) {
            return;
        }
        try {
            context.startService(new Intent(context, serviceClass));
        } catch (Exception ignored) {
            // A start from the background is refused on API 26+; the next start tries again.
        }
    }
}
