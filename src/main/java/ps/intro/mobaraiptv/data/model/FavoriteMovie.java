/*
 * A favorites table row as an object. id is that table's own autoincrement key, separate from
 * movieId, and addFavorite ignores it when writing.
 */
package ps.intro.mobaraiptv.data.model;

/**
 * a stored favorite. movieId is the item's id in the catalog, type its kind (2 for movies).
 */
public class FavoriteMovie {
    public int id;
    public int movieId;
    public String title;
    public String posterUrl;
    public String movieUrl;
    public int type;

    public FavoriteMovie(int id, int movieId, String title, String posterUrl, String movieUrl, int type) {
        this.id = id;
        this.movieId = movieId;
        this.title = title;
        this.posterUrl = posterUrl;
        this.movieUrl = movieUrl;
        this.type = type;
    }
}
