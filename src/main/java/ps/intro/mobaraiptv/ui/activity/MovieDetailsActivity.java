/*
 * Shows the details of one movie, chosen by the MOVIE_ID and MOVIE_CATEGORY_ID extras read in
 * onCreate. Each onStart resizes the poster, reads the favorite state and fetches the details
 * again; the success callback fills the text views and sets movie and trailerKey. The play,
 * trailer and favorite handlers check those two fields, so anything that needs details waits until
 * a fetch has succeeded. Like the home screen, it switches to sensor landscape when the device is
 * turned sideways.
 */
package ps.intro.mobaraiptv.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import ps.intro.mobaraiptv.R;
import ps.intro.mobaraiptv.data.ContentRepository;
import ps.intro.mobaraiptv.data.model.FavoriteMovie;
import ps.intro.mobaraiptv.data.model.MovieDetails;

public class MovieDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private Button playButton, trailerButton, favoriteButton;
    private ImageView posterView;
    private TextView titleView, dateView, overviewView, castView, genresView, ratingView;
    private MovieDetails movie;
    /**
     * Stays null until details with a non-blank trailer id arrive.
     */
    private String trailerKey;
    private int movieId, categoryId;
    /**
     * Mirrors the stored favorite state and picks the button label; set in onStart and flipped on
     * each favorite click.
     */
    private boolean isFavorite;
    private OrientationEventListener mOrientationListener;

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play:

                // Until the details callback runs, movie is null and the tap is ignored.
                if (movie == null) {
                    return;
                }

                Intent playintent = new Intent(this, VlcVideoActivity.class);
                playintent.putExtra("MOVIE_ID", movie.id);
                playintent.putExtra("VIDEO_TITLE", movie.title);
                playintent.putExtra("POSTER_URL", movie.posterUrl);
                playintent.putExtra("MOVIE_URL", movie.movieUrl);
                startActivity(playintent);
                break;
            case R.id.btn_trailer:
                Log.e("TRAILER: ", "" + trailerKey);
                // the trailer opens only once the details have given its id.
                if (trailerKey == null) {
                    return;
                }
                // The vnd.youtube scheme targets an installed YouTube app; if none handles it, the
                // watch URL goes to a browser, and a failure there shows a toast.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + trailerKey));
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + trailerKey));

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        startActivity(intentBrowser);
                    } catch (Exception e) {
                        Toast.makeText(this, "Can't open the trailer", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_favorite:
                if (isFavorite) {
                    // The same 2 is passed to isFavorite, addFavorite and removeFavorite, and it
                    // must match across all three calls. Removal needs only movieId, so it works
                    // before the details load.
                    ContentRepository.getInstance().removeFavorite(movieId, 2);
                    favoriteButton.setText(R.string.txt_add_favorite);
                    isFavorite = false;
                }

                else {
                    // details are needed to store the favorite
                    if (movie == null) {
                        break;
                    }
                    ContentRepository.getInstance().addFavorite(new FavoriteMovie(0, movieId, movie.title, movie.posterUrl, movie.movieUrl, 2));
                    favoriteButton.setText(R.string.txt_remove_from_favorites);
                    isFavorite = true;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);
        playButton = findViewById(R.id.btn_play);
        trailerButton = findViewById(R.id.btn_trailer);
        favoriteButton = findViewById(R.id.btn_favorite);
        posterView = findViewById(R.id.img_poster);
        titleView = findViewById(R.id.txt_title);
        dateView = findViewById(R.id.txt_date);
        overviewView = findViewById(R.id.txt_overview);
        castView = findViewById(R.id.txt_cast);
        genresView = findViewById(R.id.txt_genres);
        ratingView = findViewById(R.id.txt_rating);
        // Missing extras default to -1 and are passed on unchanged to the repository.
        movieId = getIntent().getIntExtra("MOVIE_ID", -1);
        categoryId = getIntent().getIntExtra("MOVIE_CATEGORY_ID", -1);

        playButton.setOnClickListener(this);
        trailerButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        mOrientationListener = new OrientationEventListener(this) {
            private boolean isNear(int screenToSensorAngle, int angle, int tolerance) {
                return screenToSensorAngle > angle - tolerance && screenToSensorAngle < angle + tolerance;
            }
            @Override
            public void onOrientationChanged(int orientation) {
                // Same sideways check as the home screen: only readings strictly between 80 and
                // 100 or between 260 and 280 degrees match.
                if( isNear(orientation, 90, 10) || isNear(orientation, 270, 10) ) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        };
        mOrientationListener.enable();
    }

    @Override
    protected void onDestroy() {
        // Stops sensor updates when the activity is destroyed.
        mOrientationListener.disable();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes the screen the same way back does.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Poster width is 28% of the screen width and height is 1.4 times that width, both
        // truncated: a 1920-pixel-wide screen gives 537 by 751.
        posterView.getLayoutParams().width = (int) (displayMetrics.widthPixels * 0.28);
        posterView.getLayoutParams().height = (int) (posterView.getLayoutParams().width * 1.4);
        // Read on every start, so a change made on another screen shows in the label when the user
        // returns.
        isFavorite = ContentRepository.getInstance().isFavorite(movieId, 2);
        favoriteButton.setText(isFavorite ? R.string.txt_remove_from_favorites : R.string.txt_add_favorite);

        ContentRepository.getInstance().getMovieDetails(categoryId, movieId, new ContentRepository.MovieDetailsCallback() {
            @Override
            public void onSuccess(MovieDetails movieDetails) {
                movie = movieDetails;
                titleView.setText(movieDetails.title);
                dateView.setText(movieDetails.releaseDate);
                overviewView.setText(movieDetails.overview);
                castView.setText(movieDetails.cast);
                genresView.setText(movieDetails.genres);
                ratingView.setText(movieDetails.rating + "");
                // trailerId must be non-null here; a blank or whitespace-only id hides the trailer
                // button and leaves trailerKey null.
                if (movieDetails.trailerId.trim().length() == 0) {
                    trailerButton.setVisibility(View.GONE);
                } else {
                    trailerKey = movieDetails.trailerId;
                }

                if (movieDetails.posterUrl != null && movieDetails.posterUrl.length() > 0) {
                    Picasso.get().load(movieDetails.posterUrl).into(posterView);
                }
            }

            @Override
            public void onError(Exception error) {
                // String concatenation turns a null message into the text "null" rather than
                // failing.
                showError("" + error.getMessage());
            }
        });
    }
}
