/*
 * Asks the user for the external-storage write permission and reads back the result. It skips the
 * request when the permission is already held, and it recognises the default request code 501 when
 * results come back.
 */
package valnonix.apps.device.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public class PermissionRequester {
    private Activity activity;
    private PermissionChecker checker;
    private Fragment fragment;

    public PermissionRequester(Activity activity) {
        this.activity = activity;
        this.checker = new PermissionChecker(activity);
    }

    public void requestStoragePermission(int requestCode) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request goes through the activity when one is set, and otherwise through the
        // fragment field.
        if (this.activity != null) {
            ActivityCompat.requestPermissions(this.activity, permissions, requestCode);
        } else {
            this.fragment.requestPermissions(permissions, requestCode);
        }
    }

    public void requestStorageDefault() {
        // 501 is the code that isStorageRequestCode checks. A result handler can use it to
        // recognise this request.
        requestIfNeeded(501);
    }

    public void requestIfNeeded(int requestCode) {
        if (!this.checker.hasStoragePermission()) {
            requestStoragePermission(requestCode);
        }
    }

    public boolean isStorageRequestCode(int requestCode) {
        return isSameCode(requestCode, 501);
    }

    public boolean isGranted(int[] grantResults) {
        // Only the first result is read, since just one permission is requested. An empty array,
        // as after an interrupted request, counts as not granted.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isSameCode(int requestCode, int sameCode) {
        return requestCode == sameCode;
    }
}
