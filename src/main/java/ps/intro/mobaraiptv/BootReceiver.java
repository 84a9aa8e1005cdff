/*
 * Reacts to the system boot broadcast and opens the activation screen only when the stored autorun
 * flag is true. The flag defaults to false, so nothing starts until the setting has been saved.
 */
package ps.intro.mobaraiptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ps.intro.mobaraiptv.ui.activity.LoginActivity;

/**
 * opens the app's start after the device boots, when the user turned autorun on in settings.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && AppUtils.getPreferences(context).getBoolean("SP_VAR_AUTORUN_ON_BOOT", false)) {
            // A receiver has no task of its own, so the new-task flag is required to start an
            // activity from it.
            context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
