/*
 * Public-field holder built from server JSON, cache rows or favorites. For favorites, categoryId
 * is -5 and streamUrl holds the stored movie URL.
 */
package ps.intro.mobaraiptv.data.model;

/**
 * an item of a category: a live channel, a movie, an episode or a song, played from streamUrl.
 */
public class Channel {
    public int id;
    public String name;
    public String imageUrl;
    public String streamUrl;
    public int categoryId;

    public Channel(int id, String name, String imageUrl, String streamUrl, int categoryId) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.streamUrl = streamUrl;
        this.categoryId = categoryId;
    }
}
