/*
 * Checks the draw-over-other-apps permission on API 23 and later, showing a short toast when it is
 * missing; earlier versions always pass.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

public class PermissionUtil {
   public static boolean checkOverlayPermission(Context context) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
         Toast.makeText(context, "can not hold alert window permission",Toast.LENGTH_SHORT).show();
         return false;
      }
      return true;
   }
}
