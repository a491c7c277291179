// Stand-in for the keep-alive library's com.xd.daemon.AbsWorkService (not served): a plain Service base.
package com.xd.daemon;

import android.app.Service;

/**
 * The work service's base; it is started through helper.ServiceStarter and keeps no watchdog.
 */
public abstract class AbsWorkService extends Service {
}
