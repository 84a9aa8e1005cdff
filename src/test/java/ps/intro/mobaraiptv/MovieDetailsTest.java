/*
 * Opens MovieDetailsActivity with a movie id and category 3, then checks the fields the screen
 * loads from the catalog's /movie endpoint. The tests also cover error toasts, the trailer button,
 * toggling a favorite and the list at PARENT_CATEGORY -5, and the handoff to the player. details()
 * waits until the title fills before returning, so later lookups see loaded data.
 */
package ps.intro.mobaraiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ps.intro.mobaraiptv.data.ContentRepository;
import ps.intro.mobaraiptv.ui.activity.ChannelsActivity;
import ps.intro.mobaraiptv.ui.activity.MovieDetailsActivity;
import ps.intro.mobaraiptv.ui.activity.VlcVideoActivity;

public class MovieDetailsTest extends AppTestCase {
    private MovieDetailsActivity details(int movieId) throws Exception {
        Intent intent = new Intent().putExtra("MOVIE_ID", movieId).putExtra("MOVIE_CATEGORY_ID", 3);
        MovieDetailsActivity details = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        // Movie 999 has no row in the sample data, so its title never fills, and waiting here
        // would fail after ten seconds.
        if (movieId != 999) {
            waitFor(() -> text(details, R.id.txt_title).length() > 0);
        }
        return details;
    }

    private static String text(MovieDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheMovieAskedForWithItsPoster() throws Exception {
        MovieDetailsActivity details = details(201);
        assertEquals("The Long Road", text(details, R.id.txt_title));
        assertEquals("2019-05-01", text(details, R.id.txt_date));
        assertEquals("7.5", text(details, R.id.txt_rating));
        assertEquals("Action, Drama", text(details, R.id.txt_genres));
        assertEquals("Sam Reed, Lina Haddad", text(details, R.id.txt_cast));
        assertEquals("A driver crosses the desert to bring a stranger home.", text(details, R.id.txt_overview));
        ImageView poster = details.findViewById(R.id.img_poster);
        waitFor(() -> poster.getDrawable() != null);
    }

    @Test
    public void anUnknownMovieOrADeadServerShowsAnError() throws Exception {
        // The first lookup gets a 404 whose error text is shown as a toast. Reset clears that
        // toast, so the second wait, made with the server stopped, passes only on a new toast.
        details(999);
        waitFor(() -> "Movie not found".equals(ShadowToast.getTextOfLatestToast()));
        stopCatalog();
        ShadowToast.reset();
        details(999);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void trailerOpensByItsIdAndIsHiddenWithoutOne() throws Exception {
        details(201).findViewById(R.id.btn_trailer).performClick();
        // The trailer button opens a video-app URI built from the movie's trailer id. Movie 202
        // has no trailer, so its button is gone.
        assertEquals("vnd.youtube:tr201xyz", nextStarted().getDataString());
        assertEquals(View.GONE, details(202).findViewById(R.id.btn_trailer).getVisibility());
    }

    @Test
    public void favoriteTogglesAndTheMovieShowsUnderFavorites() throws Exception {
        Button favorite = details(201).findViewById(R.id.btn_favorite);
        favorite.performClick();
        assertEquals(app.getString(R.string.txt_remove_from_favorites), favorite.getText().toString());
        // PARENT_CATEGORY -5 lists favorites. The movie added a moment earlier appears there, and
        // clicking it starts playback of its file.
        ListView favorites = Robolectric.buildActivity(ChannelsActivity.class, new Intent().putExtra("PARENT_CATEGORY", -5)).setup().get().findViewById(R.id.lv_channels);
        waitFor(() -> favorites.getCount() == 1);
        assertEquals("The Long Road", favorites.getItemAtPosition(0));
        favorites.performItemClick(null, 0, 0);
        assertEquals("http://localhost:8765/movies/201.mp4", nextStarted().getStringExtra("MOVIE_URL"));

        // A second click removes the favorite and restores the add label, and the repository no
        // longer reports it.
        favorite.performClick();
        assertEquals(app.getString(R.string.txt_add_favorite), favorite.getText().toString());
        assertFalse(ContentRepository.getInstance().isFavorite(201, 2));
    }

    @Test
    public void playGivesThePlayerTheMovieUrlAndTitle() throws Exception {
        details(201).findViewById(R.id.btn_play).performClick();
        // The player is built from the play button's intent; Robolectric's VideoView shadow
        // records the URI the player set.
        VlcVideoActivity player = Robolectric.buildActivity(VlcVideoActivity.class, nextStarted()).setup().get();
        assertEquals("The Long Road", ((TextView) player.findViewById(R.id.txt_video_title)).getText().toString());
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals("http://localhost:8765/movies/201.mp4", shadowOf(video).getVideoURIString());
    }
}
