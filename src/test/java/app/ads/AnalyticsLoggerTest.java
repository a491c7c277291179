/*
 * Checks AnalyticsLogger's limits: a key starting with a digit gets a K prefix and its spaces and
 * hyphens become underscores, keys are cut to 40 characters, values are cut to 100, and a short
 * value passes unchanged.
 */
package app.ads;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsLoggerTest {
    @Test
    public void eventNamesAndValuesAreMadeFirebaseSafe() {
        AnalyticsLogger logger = AnalyticsLogger.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("K1st_open_app", logger.sanitizeKey("1st open-app"));
        assertEquals(40, logger.sanitizeKey("a".repeat(60)).length());
        assertEquals(100, logger.truncateValue("v".repeat(150)).length());
        assertEquals("short", logger.truncateValue("short"));
    }
}
