/*
 * Static helpers shared by the screens and the boot receiver: the one preferences store, the
 * device hardware address sent on activation, and two stock alert dialogs. None of them keeps
 * state; each call reads fresh from the context or the system.
 */
package ps.intro.mobaraiptv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import java.net.NetworkInterface;
import java.util.Collections;

public class AppUtils {

    /**
     * one preferences file holds every SP_VAR_ key of the app.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("mobara_iptv_preferences", Context.MODE_PRIVATE);
    }

    /**
     * the hardware address of the box's ethernet or wifi port, as "AA:BB:CC:DD:EE:FF". Android hides
     * it from apps on some versions: then the placeholder 02:00:00:00:00:00 is given.
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] a = networkInterface.getHardwareAddress();
                // Only interfaces named exactly eth0 or wlan0 with a six-byte address count. The
                // first match in enumeration order wins, so on a box that has both, the one the
                // system lists first is used.
                if (networkInterface.getName().matches("eth0|wlan0") && a != null && a.length == 6) {
                    // Each byte becomes two upper-case hex digits. A negative byte such as -1
                    // prints as FF, because %X formats a boxed Byte as unsigned.
                    return String.format("%02X:%02X:%02X:%02X:%02X:%02X", a[0], a[1], a[2], a[3], a[4], a[5]);
                }
            }
        } catch (Exception e) {
            // Any failure, including a null interface enumeration, falls through to the
            // placeholder below instead of reaching the caller.
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Either listener may be null; its button then just closes the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener positive,
                                         DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, negative)
                .show();
    }

    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
