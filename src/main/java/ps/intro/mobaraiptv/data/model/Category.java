/*
 * Public, mutable holder for one catalog category, filled from the server's JSON or from the
 * categories table. parentId and channels are not cached, so read-back objects carry 0 and null.
 */
package ps.intro.mobaraiptv.data.model;

import java.util.List;

/**
 * a package of the catalog. type is the section it belongs to: 1 IPTV, 2 movies, 3 series, 4 music.
 */
public class Category {
    public int id;
    public String name;
    public String imageUrl;
    public int type;
    public int parentId;
    public int position;
    public List<Channel> channels;

    public Category(int id, String name, String imageUrl, int type, int parentId, int position, List<Channel> channels) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.type = type;
        this.parentId = parentId;
        this.position = position;
        this.channels = channels;
    }
}
