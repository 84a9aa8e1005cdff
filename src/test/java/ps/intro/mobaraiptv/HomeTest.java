/*
 * Drives the home screen and the screens it opens against the catalog's sample data. The tests
 * cover the category grid, refresh, the menu sections, the dialogs, the focus label, sensor-driven
 * orientation and up navigation. A typical test clicks a view, takes the intent with nextStarted,
 * then builds the target activity from that intent, checking the extras at each hop. gridNames and
 * listNames read visible labels; SettingsTest reuses gridNames.
 */
package ps.intro.mobaraiptv;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ps.intro.mobaraiptv.ui.activity.ChannelsActivity;
import ps.intro.mobaraiptv.ui.activity.LiveActivity;
import ps.intro.mobaraiptv.ui.activity.MasterActivity;
import ps.intro.mobaraiptv.ui.activity.MovieDetailsActivity;
import ps.intro.mobaraiptv.ui.activity.SettingsActivity;
import ps.intro.mobaraiptv.ui.activity.VlcVideoActivity;

public class HomeTest extends AppTestCase {
    private MasterActivity home() {
        return Robolectric.buildActivity(MasterActivity.class).setup().get();
    }

    static List<String> gridNames(MasterActivity home) throws Exception {
        // RecyclerView binds only rows that are laid out, and findViewHolderForAdapterPosition
        // returns null for any other row. So gridNames first waits for the first rows, then
        // scrolls to each position and idles before reading that row's name.
        RecyclerView grid = home.findViewById(R.id.rv_categories);
        waitFor(() -> grid.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            idle();
            names.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txt_item_name)).getText().toString());
        }
        return names;
    }

    static List<String> listNames(ListView list) {
        // The labels come from each adapter item's toString, so this only suits adapters whose
        // items are the displayed strings.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i).toString());
        }
        return names;
    }

    @Test
    public void accountLabelsShowTheStoredValues() {
        // The expected MAC is read through AppUtils, so the test does not depend on any fixed
        // address.
        String mac = "MAC: " + AppUtils.getMacAddress(app);
        // Home and settings show the same three account labels, filled from the code and expiry
        // stored in startApp.
        for (Activity screen : asList(home(), Robolectric.buildActivity(SettingsActivity.class).setup().get())) {
            assertEquals("Code: CODE123", ((TextView) screen.findViewById(R.id.txt_code)).getText().toString());
            assertEquals(mac, ((TextView) screen.findViewById(R.id.txt_mac)).getText().toString());
            assertEquals("Expires on: 2027-06-30", ((TextView) screen.findViewById(R.id.txt_expire_date)).getText().toString());
        }
    }

    @Test
    public void gridShowsFavoritesAllChannelsThenTheUnlockedCategories() throws Exception {
        // The locked set holds category ids as strings and must be written before home is built.
        // Locking "2" removes Sports, which the IPTV section lists, while the two fixed tiles stay
        // first.
        AppUtils.getPreferences(app).edit().putStringSet("SP_VAR_LOCKED_PACKAGES_SET", Collections.singleton("2")).apply();
        assertEquals(asList("Favorites", "All channels", "News", "Action", "NETFLIX", "Drama series", "Oud classics"), gridNames(home()));
    }

    @Test
    public void refreshFetchesAgainWithoutDuplicatesOrToastsFailure() throws Exception {
        MasterActivity home = home();
        List<String> before = gridNames(home);
        // Refresh asks for confirmation first, so confirm clicks the dialog's positive button.
        // Comparing the names before and after shows a second fetch does not add the categories
        // twice.
        home.findViewById(R.id.menu_item_refresh).performClick();
        confirm();
        waitFor(() -> app.getString(R.string.txt_packages_updated_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, gridNames(home));

        // With the server stopped, the next fetch cannot connect, and only the failure toast ends
        // the wait.
        stopCatalog();
        home.findViewById(R.id.menu_item_refresh).performClick();
        confirm();
        waitFor(() -> app.getString(R.string.txt_packages_updated_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void gridCategoryListsItsChannelsAndPlaysOne() throws Exception {
        MasterActivity home = home();
        gridNames(home);
        RecyclerView grid = home.findViewById(R.id.rv_categories);
        // Position 2 is the first real category after the two fixed tiles; its intent carries
        // PARENT_CATEGORY 1, the id of News.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = nextStarted();
        assertEquals(1, intent.getIntExtra("PARENT_CATEGORY", 0));

        ListView channels = Robolectric.buildActivity(ChannelsActivity.class, intent).setup().get().findViewById(R.id.lv_channels);
        waitFor(() -> channels.getCount() == 2);
        // Position 1 is the second channel of News. The play intent targets the VLC player and
        // carries that channel's name and stream address.
        channels.performItemClick(null, 1, 0);
        Intent play = nextStarted();
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("World Report", play.getStringExtra("VIDEO_TITLE"));
        assertEquals("http://localhost:8765/stream/102.ts", play.getStringExtra("MOVIE_URL"));

        // PARENT_CATEGORY -1 asks the server for the channels of every category, which gives 12
        // rows in the sample data.
        ListView all = Robolectric.buildActivity(ChannelsActivity.class, new Intent().putExtra("PARENT_CATEGORY", -1)).setup().get().findViewById(R.id.lv_channels);
        waitFor(() -> all.getCount() == 12);
    }

    @Test
    public void menuSectionsShowTheirCategoriesAndOpenTheirItems() throws Exception {
        MasterActivity home = home();
        // buttons, sections and firstItems are parallel arrays indexed by i. Each button starts
        // LiveActivity, whose left list holds the section's categories and whose right list holds
        // the items.
        int[] buttons = {R.id.menu_item_iptv, R.id.menu_item_movies, R.id.menu_item_series, R.id.menu_item_music, R.id.menu_item_netflix};
        List<List<String>> sections = asList(asList("News", "Sports"), asList("Action", "NETFLIX"),
                asList("Drama series"), asList("Oud classics"), asList("NETFLIX"));
        List<String> firstItems = asList("News 24", "The Long Road", "The Family, episode 1", "Evening Taqsim", "Paper Houses");
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            LiveActivity live = Robolectric.buildActivity(LiveActivity.class, nextStarted()).setup().get();
            ListView categories = live.findViewById(R.id.lv_categories);
            ListView items = live.findViewById(R.id.lv_items);
            waitFor(() -> items.getCount() > 0);
            assertEquals(sections.get(i), listNames(categories));
            assertEquals(firstItems.get(i), items.getItemAtPosition(0));

            items.performItemClick(null, 0, 0);
            Intent intent = nextStarted();
            // Items in the last section open a details screen carrying the movie id and its
            // category id instead of playing. The music item's intent carries its audio address;
            // the other sections' intents are not checked.
            if (buttons[i] == R.id.menu_item_netflix) {
                assertEquals(MovieDetailsActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(203, intent.getIntExtra("MOVIE_ID", 0));
                assertEquals(4, intent.getIntExtra("MOVIE_CATEGORY_ID", 0));
            } else if (buttons[i] == R.id.menu_item_music) {
                assertEquals("http://localhost:8765/music/401.mp3", intent.getStringExtra("MOVIE_URL"));
            }
        }
    }

    @Test
    public void youtubeWithoutTheAppOffersItsStorePage() {
        // The video app is not installed under Robolectric, so a dialog offers its store page, and
        // confirming starts a market intent for that package.
        home().findViewById(R.id.menu_item_youtube).performClick();
        assertEquals(app.getString(R.string.youtube_not_installed), dialogMessage());
        confirm();
        assertEquals("market://details?id=com.google.android.youtube", nextStarted().getDataString());
    }

    @Test
    public void infoAndAccountDialogs() {
        MasterActivity home = home();
        home.findViewById(R.id.menu_item_info).performClick();
        assertEquals("Application info here", dialogMessage());
        home.findViewById(R.id.menu_item_account).performClick();
        assertEquals("Your account expires on: 2027-06-30", dialogMessage());
    }

    @Test
    public void exitClosesHome() {
        MasterActivity home = home();
        home.findViewById(R.id.item_exit).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void focusLabelNamesTheFocusedButton() {
        MasterActivity home = home();
        TextView label = home.findViewById(R.id.txt_buttons_bar_item);
        View music = home.findViewById(R.id.menu_item_music);
        // Robolectric does not move focus by itself, so the listener is called directly. Gaining
        // focus writes the button's name into the label, and losing it clears the label.
        music.getOnFocusChangeListener().onFocusChange(music, true);
        assertEquals("Music", label.getText().toString());
        music.getOnFocusChangeListener().onFocusChange(music, false);
        assertEquals("", label.getText().toString());
    }

    @Test
    public void holdingTheDeviceSidewaysRequestsLandscapeUntilTheScreenCloses() {
        for (Class<? extends Activity> screen : asList(MasterActivity.class, SettingsActivity.class, MovieDetailsActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen);
            // The sensor must be registered before setup(), so the activity finds an accelerometer
            // when it starts listening during creation.
            SensorManager sensors = (SensorManager) controller.get().getSystemService(Activity.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            Activity activity = controller.setup().get();
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{-9.8f, 0, 0}).build());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
            controller.pause().stop().destroy();
            assertTrue(shadowOf(sensors).getListeners().isEmpty());
        }
    }

    @Test
    public void upClosesSettingsAndMovieDetails() {
        for (Class<? extends Activity> screen : asList(SettingsActivity.class, MovieDetailsActivity.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // clickMenuItem returns true only if the activity handled the up item; handling it
            // finishes the screen.
            assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
            assertTrue(activity.isFinishing());
        }
    }
}
