/*
 * Loads catalog data for the screens. Each public read wraps its work in a Callable, run()
 * executes it on one background thread, and the result or exception is posted to the main looper.
 * Categories and channels come from the SQLite cache first and fall back to fetch(), whose results
 * are written back to the cache. Movie details and activation always go to the server. init() must
 * run before getInstance(), which otherwise returns null. The favorites calls skip the executor
 * and run on the caller's thread.
 */
package ps.intro.mobaraiptv.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ps.intro.mobaraiptv.R;
import ps.intro.mobaraiptv.data.model.Category;
import ps.intro.mobaraiptv.data.model.Channel;
import ps.intro.mobaraiptv.data.model.FavoriteMovie;
import ps.intro.mobaraiptv.data.model.MovieDetails;

/**
 * the screens' one source of data: the catalog server (its address is the server_url setting),
 * cached in SQLite. Server calls run off the main thread; their callbacks arrive on it.
 */
public class ContentRepository {
    /**
     * Set by init() and null until then. A second init() replaces it with a new executor and
     * database helper.
     */
    private static ContentRepository instance;

    private final String serverUrl;
    private final DatabaseHelper db;
    /**
     * A single thread runs every task in submission order, so tasks from different screens never
     * overlap and their results arrive in request order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts every result to the main thread, so callbacks may touch views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback<T> {
        void onSuccess(T result);

        void onError(Exception error);
    }

    public interface CategoriesCallback extends Callback<List<Category>> {
    }

    public interface ChannelsCallback extends Callback<List<Channel>> {
    }

    public interface MovieDetailsCallback extends Callback<MovieDetails> {
    }

    /**
     * gets the subscription's expiry date.
     */
    public interface ActivationCallback extends Callback<String> {
    }

    private ContentRepository(Context context) {
        // Used as a plain prefix: fetch() appends paths such as categories with no separator, so
        // this value supplies any trailing slash itself.
        serverUrl = context.getString(R.string.server_url);
        db = new DatabaseHelper(context);
    }

    public static void init(Context context) {
        // The application context is kept so the repository holds no reference to an activity.
        instance = new ContentRepository(context.getApplicationContext());
    }

    public static ContentRepository getInstance() {
        return instance;
    }

    /**
     * the cached categories, unless the cache is empty or forceRefresh asks the server again.
     */
    public void getCategories(CategoriesCallback callback, final boolean forceRefresh) {
        run(new Callable<List<Category>>() {
            @Override
            public List<Category> call() throws Exception {
                // forceRefresh starts from an empty list, which forces the fetch below;
                // saveCategories then replaces every cached row.
                List<Category> categories = forceRefresh ? new ArrayList<Category>() : db.getCategories();
                if (categories.isEmpty()) {
                    JSONArray array = new JSONArray(fetch("categories"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // The array index becomes position, so getCategories later reads rows back
                        // in the server's order. parentId is always 0 and channels null here, and
                        // a missing image becomes an empty string through optString.
                        categories.add(new Category(item.getInt("id"), item.getString("name"), item.optString("image"), item.getInt("mode"), 0, i, null));
                    }
                    // Saving on the worker thread keeps the whole cache-miss path off the main
                    // thread.
                    db.saveCategories(categories);
                }
                return categories;
            }
        }, callback);
    }

    /**
     * -1 gives all channels, -5 the stored favorites, any other id that category's channels.
     */
    public void getChannels(final int categoryId, ChannelsCallback callback) {
        run(new Callable<List<Channel>>() {
            @Override
            public List<Channel> call() throws Exception {
                List<Channel> channels = new ArrayList<>();
                // Favorites never reach the server. Each stored favorite becomes a channel whose
                // category is -5 and whose stream is the stored movie URL.
                if (categoryId == -5) {
                    for (FavoriteMovie favorite : db.getFavorites()) {
                        channels.add(new Channel(favorite.movieId, favorite.title, favorite.posterUrl, favorite.movieUrl, -5));
                    }
                    return channels;
                }
                // For -1 the cache is never read, so all channels are fetched every time; the
                // fetched rows are still saved under their own categories.
                if (categoryId != -1) {
                    channels = db.getChannels(categoryId);
                }
                // An empty cache for a real category also triggers a fetch, so a category that
                // really has no channels asks the server on every call.
                if (channels.isEmpty()) {
                    JSONArray array = new JSONArray(fetch("channels?category=" + categoryId));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // getString throws when name, url, id or category is absent, and that
                        // exception fails the whole list through onError.
                        channels.add(new Channel(item.getInt("id"), item.getString("name"), item.optString("image"), item.getString("url"), item.getInt("category")));
                    }
                    // saveChannels upserts on (id, category_id) and clears nothing, so channels
                    // the server no longer sends stay cached.
                    db.saveChannels(channels);
                }
                return channels;
            }
        }, callback);
    }

    public void getMovieDetails(final int categoryId, final int movieId, MovieDetailsCallback callback) {
        run(new Callable<MovieDetails>() {
            @Override
            public MovieDetails call() throws Exception {
                // Details are never cached; every call is one request carrying both ids as plain
                // numbers.
                JSONObject item = new JSONObject(fetch("movie?category=" + categoryId + "&id=" + movieId));
                MovieDetails movie = new MovieDetails();
                movie.id = item.getInt("id");
                movie.title = item.getString("title");
                movie.posterUrl = item.optString("poster");
                movie.movieUrl = item.getString("url");
                movie.releaseDate = item.optString("release_date");
                movie.overview = item.optString("overview");
                movie.cast = item.optString("cast");
                movie.genres = item.optString("genres");
                // rating falls back to 0 and the optional text fields to empty strings when
                // absent; id, title and url are required and throw otherwise.
                movie.rating = item.optDouble("rating", 0);
                movie.trailerId = item.optString("trailer");
                return movie;
            }
        }, callback);
    }

    /**
     * sends the activation code with the box's MAC address; the server answers with the expiry
     * date, or refuses.
     */
    public void activate(final String code, final String mac, ActivationCallback callback) {
        run(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Both values are URL-encoded, so an & or a space in the code cannot break the
                // query string.
                String query = "activate?code=" + URLEncoder.encode(code, "UTF-8") + "&mac=" + URLEncoder.encode(mac, "UTF-8");
                // A 200 answer without expire_date throws a JSONException, which reaches onError
                // just like a server refusal.
                return new JSONObject(fetch(query)).getString("expire_date");
            }
        }, callback);
    }

    /**
     * Runs synchronously on the caller's thread, unlike the reads above.
     */
    public void addFavorite(FavoriteMovie favorite) {
        db.addFavorite(favorite);
    }

    public void removeFavorite(int movieId, int type) {
        db.removeFavorite(movieId, type);
    }

    public boolean isFavorite(int movieId, int type) {
        // Counts rows on the calling thread instead of loading them. Any count above zero means
        // true; since addFavorite allows duplicates, removeFavorite deletes every matching row.
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "favorites", "movie_id = ? AND type = ?",
                new String[]{movieId + "", type + ""}) > 0;
    }

    /**
     * Every public read goes through here. Any Exception from the task, checked or not, is caught
     * and delivered as onError on the main thread, never thrown to the caller.
     */
    private <T> void run(final Callable<T> task, final Callback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = task.call();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * the body of a server answer; any status but 200 fails with the server's "error" text.
     */
    private String fetch(String path) throws Exception {
        // openConnection does not contact the server yet; getResponseCode below sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        try {
            int status = connection.getResponseCode();
            // For error statuses the body is in the error stream, which is null when the server
            // sent none; that case is read as an empty body.
            InputStream stream = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. An empty body has no token, hence the hasNext check.
            Scanner body = new Scanner(stream == null ? new ByteArrayInputStream(new byte[0]) : stream, "UTF-8").useDelimiter("\\A");
            String text = body.hasNext() ? body.next() : "";
            if (status != 200) {
                // Every status other than 200 fails, 204 included. For example, a 403 with body
                // {"error":"expired"} gives the message expired; a JSON body without that field
                // gives an empty message; a non-JSON body gives HTTP 403.
                throw new IOException(text.startsWith("{") ? new JSONObject(text).optString("error") : "HTTP " + status);
            }
            return text;
        } finally {
            // Runs on success and on every throw, including the one above.
            connection.disconnect();
        }
    }
}
