/*
 * Clicks entries of the settings menu by adapter position and checks what each does to
 * preferences, the database and navigation. The settings field is created on the first click and
 * reused, so later clicks in the same test hit the same activity. JUnit makes a new instance for
 * each test, so every test starts with a fresh screen.
 */
package ps.intro.mobaraiptv;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

import ps.intro.mobaraiptv.data.ContentRepository;
import ps.intro.mobaraiptv.data.DatabaseHelper;
import ps.intro.mobaraiptv.data.model.FavoriteMovie;
import ps.intro.mobaraiptv.ui.activity.LoginActivity;
import ps.intro.mobaraiptv.ui.activity.MasterActivity;
import ps.intro.mobaraiptv.ui.activity.SettingsActivity;

public class SettingsTest extends AppTestCase {
    /**
     * These are adapter positions, so they must follow the order of the settings menu.
     */
    private static final int LOCK = 0, RESET = 1, REFRESH = 2, AUTORUN = 3;

    private SettingsActivity settings;

    private void click(int entry) {
        if (settings == null) {
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        }
        RecyclerView menu = settings.findViewById(R.id.rv_menu);
        menu.findViewHolderForAdapterPosition(entry).itemView.performClick();
    }

    private void enterPassword(String password) {
        // Opening the lock entry shows a password dialog; the text goes into its first EditText,
        // then the positive button is clicked.
        click(LOCK);
        find(dialog().getWindow().getDecorView(), EditText.class).setText(password);
        confirm();
    }

    @Test
    public void lockPackagesAsksForAPasswordAndHidesTheTickedCategoriesOnHome() throws Exception {
        SharedPreferences preferences = AppUtils.getPreferences(app);
        // Four characters are rejected because more than four are needed, and nothing is stored.
        // "secret" then becomes the password, because none was stored yet.
        enterPassword("abcd");
        assertEquals("Invalid password, add more than 4 characters", ShadowToast.getTextOfLatestToast());
        assertEquals("", preferences.getString("SP_VAR_PACKAGES_LOCK_PASSWORD", ""));

        enterPassword("secret");
        assertEquals("secret", preferences.getString("SP_VAR_PACKAGES_LOCK_PASSWORD", ""));
        ListView categories = find(dialog().getWindow().getDecorView(), ListView.class);
        waitFor(() -> categories.getCount() == 6);
        // Ticking list positions 1 and 2 stores category ids "2" and "3", and home then loses
        // Sports and Action.
        categories.performItemClick(null, 1, 0);
        categories.performItemClick(null, 2, 0);
        confirm();
        assertEquals(new HashSet<>(asList("2", "3")), preferences.getStringSet("SP_VAR_LOCKED_PACKAGES_SET", null));
        assertEquals(asList("Favorites", "All channels", "News", "NETFLIX", "Drama series", "Oud classics"),
                HomeTest.gridNames(Robolectric.buildActivity(MasterActivity.class).setup().get()));

        // A password that differs from the stored one is refused. The right password reopens the
        // list with the saved ticks still checked.
        enterPassword("secrets");
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        enterPassword("secret");
        ListView ticked = find(dialog().getWindow().getDecorView(), ListView.class);
        waitFor(() -> ticked.getCount() == 6);
        assertTrue(ticked.isItemChecked(1) && ticked.isItemChecked(2) && !ticked.isItemChecked(0));
    }

    @Test
    public void resetWipesPreferencesAndTablesThenOpensTheStart() {
        // Adding a favorite first means the empty-table check shows that reset really deleted
        // rows.
        ContentRepository.getInstance().addFavorite(new FavoriteMovie(0, 201, "The Long Road", "", "url", 2));
        click(RESET);
        confirm();
        assertTrue(AppUtils.getPreferences(app).getAll().isEmpty());
        // A fresh DatabaseHelper reads the tables as stored, not through the repository.
        assertTrue(new DatabaseHelper(app).getFavorites().isEmpty());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void autorunStartsTheAppOnBootOnlyWhenOn() {
        // The first autorun click turns the option on and the second turns it off. The boot
        // broadcast reaches the app's receiver, which starts LoginActivity only while the option
        // is on.
        click(AUTORUN);
        confirm();
        assertTrue(AppUtils.getPreferences(app).getBoolean("SP_VAR_AUTORUN_ON_BOOT", false));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        click(AUTORUN);
        confirm();
        assertFalse(AppUtils.getPreferences(app).getBoolean("SP_VAR_AUTORUN_ON_BOOT", true));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The earlier login intent was already taken by nextStarted, so null here means the second
        // broadcast started nothing.
        assertNull(nextStarted());
    }

    @Test
    public void refreshRebuildsTheCacheFromTheServer() throws Exception {
        click(REFRESH);
        confirm();
        waitFor(() -> app.getString(R.string.txt_packages_updated_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // The sample catalog holds six categories; exactly six rows after refresh means the cache
        // was rebuilt rather than appended to.
        assertEquals(6, new DatabaseHelper(app).getCategories().size());
    }
}
