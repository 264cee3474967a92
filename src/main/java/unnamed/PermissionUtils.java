package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

/**
 * Runtime and overlay permission helpers, and the dialog that carries the permission_request
 * layout.
 */
public class PermissionUtils {

    /**
     * Same value as MainActivity's OVERLAY_PERMISSION_REQ_CODE, which its onActivityResult checks.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1000;

    /**
     * True when every permission is granted. Below API 23 permissions are granted at install.
     */
    public static boolean hasPermissions(Context context, String[] perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The result comes back to the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /**
     * Opens the system screen where the user allows this app to draw over other apps.
     */
    public static void openOverlaySettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
    }

    public static AlertDialog createOverlayDialog(Activity activity, View view) {
        return createDialog(activity, view, 0);
    }

    /**
     * Builds, without showing, a dialog holding view. A theme of 0 takes the activity's default
     * alert dialog theme; any other theme must descend from Theme.AppCompat.
     */
    public static AlertDialog createDialog(Activity activity, View view, int theme) {
        return new AlertDialog.Builder(activity, theme)
                .setView(view)
                .create();
    }

    public static void showPermissionTip(Activity activity, String tip) {
        Toast.makeText(activity, tip, Toast.LENGTH_LONG).show();
    }
}
