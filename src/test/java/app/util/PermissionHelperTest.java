/*
 * Checks that PermissionHelper.checkPermissions reports whether every listed permission is
 * granted, and that it asks only for the denied ones, using REQUEST_CODE.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    @Test
    public void requestsOnlyWhatIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // With both permissions granted, the result is true and no request is recorded.
        shadow.grantPermissions(storage);
        assertTrue(PermissionHelper.checkPermissions(activity, storage));
        assertNull(shadow.getLastRequestedPermission());

        // With only the write permission denied, the request holds just that one permission, not
        // the full array that was passed in.
        shadow.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(PermissionHelper.checkPermissions(activity, storage));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(PermissionHelper.REQUEST_CODE, request.requestCode);
    }
}
