/*
 * Checks that the launcher intent resolves to LoginActivity and how activation fails. An empty
 * code gets a prompt toast. A code the server refuses, since /activate always answers 403, shows
 * the error and keeps the screen open. No activity is started, and the code stored in startApp
 * stays in the preferences.
 */
package ps.intro.mobaraiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ps.intro.mobaraiptv.ui.activity.LoginActivity;

public class StartTest extends AppTestCase {
    @Test
    public void launcherAsksForACodeAndStaysWhenTheServerRefusesIt() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();

        // The code field starts empty, so activation stops at the prompt before any request.
        login.findViewById(R.id.btn_activate).performClick();
        assertEquals(app.getString(R.string.txt_enter_code), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_code)).setText("NEWCODE");
        login.findViewById(R.id.btn_activate).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Activation failed: Activation refused"));
        assertNull(nextStarted());
        assertFalse(login.isFinishing());
        // The stored code is unchanged, so a refused activation does not overwrite the saved one.
        assertEquals("CODE123", AppUtils.getPreferences(app).getString("SP_VAR_ACTIVATION_CODE", ""));
    }
}
