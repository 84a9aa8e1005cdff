/*
 * Filled field by field by getMovieDetails from one server answer; rating is 0 when the answer has
 * none.
 */
package ps.intro.mobaraiptv.data.model;

/**
 * trailerId is "" when the movie has no trailer, never null.
 */
public class MovieDetails {
    public int id;
    public String title;
    public String posterUrl;
    public String movieUrl;
    public String releaseDate;
    public String overview;
    public String cast;
    public String genres;
    public double rating;
    public String trailerId;
}
