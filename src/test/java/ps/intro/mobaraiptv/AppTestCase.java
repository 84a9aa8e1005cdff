/*
 * Each test gets the Robolectric application, registers Picasso's content provider, starts a local
 * CatalogServer on its default port and stores an activation code and expiry in the app
 * preferences, which the account labels later show. The @After method stops the server. The static
 * helpers give the other test classes a shared toolkit: drain the main looper, read or confirm the
 * most recent dialog, search a view tree by type, and take the next activity intent the app
 * started. Tests that wait on network results or image loads use waitFor rather than idle.
 */
package ps.intro.mobaraiptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import catalog.CatalogServer;

/**
 * runs the app under Robolectric against the catalog stub, with the values a real activation
 * stores: every screen but the start is tried behind the subscription check.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;
    private CatalogServer catalog;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Picasso takes its context from this provider, and Robolectric does not create providers
        // on its own, so any screen that loads an image would fail without this step.
        Robolectric.setupContentProvider(PicassoProvider.class, "ps.intro.mobaraiptv.com.squareup.picasso");
        // If start throws, for example because the port is taken, catalog stays null and
        // stopCatalog skips the stop call.
        catalog = CatalogServer.start(CatalogServer.DEFAULT_PORT);
        // apply updates the in-memory preferences at once, so activities built later in the test
        // already read these values.
        AppUtils.getPreferences(app).edit()
                .putString("SP_VAR_ACTIVATION_CODE", "CODE123")
                .putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "2027-06-30")
                .apply();
    }

    @After
    public void stopCatalog() {
        // Setting catalog to null lets tests call stopCatalog mid-test to cut the server off; the
        // @After call that follows then does nothing.
        if (catalog != null) {
            catalog.stop();
            catalog = null;
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * runs the main looper, moving the clock on (Picasso's delayed batches need it), until the
     * condition holds; fails after 10 seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each round advances Robolectric's clock by 10 ms and
        // also sleeps 10 ms, so background threads waiting on HTTP replies can post their results.
        // About a thousand rounds fit before the final assert fails without a message.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static AlertDialog dialog() {
        // Idling first lets a dialog shown by a posted task appear. getLatestDialog still returns
        // an older dialog if no new one was shown.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** the first view of the given type in the tree under root. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first, root first, then children in index order; it returns null
        // when nothing in the tree matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected Intent nextStarted() {
        // Robolectric removes the intent it returns, so successive calls walk through started
        // activities in order, and the call gives null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }
}
