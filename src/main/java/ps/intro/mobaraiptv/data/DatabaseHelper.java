/*
 * Keeps the SQLite file behind ContentRepository. onCreate makes three tables; categories and
 * channels have whole-list save and load methods, and favorites have single-row add, remove and
 * list. Every method opens the database on the calling thread. Categories are replaced as a set,
 * channels are upserted per (id, category_id), and favorites only grow until removed.
 */
package ps.intro.mobaraiptv.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ps.intro.mobaraiptv.data.model.Category;
import ps.intro.mobaraiptv.data.model.Channel;
import ps.intro.mobaraiptv.data.model.FavoriteMovie;

/**
 * the local cache of the catalog (categories, channels) and the user's favorites.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The tables deleteTables drops; createTables rebuilds the same three through onCreate.
     */
    private static final String[] TABLES = {"categories", "channels", "favorites"};

    public DatabaseHelper(Context context) {
        // Version 1. onUpgrade does nothing, so raising this number would leave the existing
        // tables unchanged.
        super(context, "mobara_iptv.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets createTables rerun onCreate on a database that still has some of its
        // tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS categories (id INTEGER PRIMARY KEY, name TEXT, image TEXT, type INTEGER, position INTEGER)");
        // The composite key lets one channel id sit in several categories, with one row for each.
        db.execSQL("CREATE TABLE IF NOT EXISTS channels (id INTEGER, name TEXT, image TEXT, url TEXT, category_id INTEGER, PRIMARY KEY (id, category_id))");
        // The key is its own autoincrement id, with no unique constraint on movie_id and type.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, movie_id INTEGER, title TEXT, poster TEXT, url TEXT, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Paired with deleteTables, dropping then creating yields empty tables without deleting the
     * file.
     */
    public void createTables() {
        onCreate(getWritableDatabase());
    }

    public void deleteTables() {
        for (String table : TABLES) {
            getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + table);
        }
    }

    public void clearCategories() {
        getWritableDatabase().delete("categories", null, null);
    }

    public void clearChannels() {
        getWritableDatabase().delete("channels", null, null);
    }

    public void saveCategories(List<Category> categories) {
        // Clearing first makes the saved list the whole cache, so categories missing from it
        // disappear. Each insert after that commits on its own.
        clearCategories();
        for (Category category : categories) {
            ContentValues values = new ContentValues();
            values.put("id", category.id);
            values.put("name", category.name);
            values.put("image", category.imageUrl);
            values.put("type", category.type);
            values.put("position", category.position);
            // A plain insert: an id repeated within one list fails on the primary key, insert
            // returns -1 without throwing, and the first row stays.
            getWritableDatabase().insert("categories", null, values);
        }
    }

    public List<Category> getCategories() {
        List<Category> categories = new ArrayList<>();
        // Sorted by position, the index saveCategories took from the server's order. parentId and
        // channels are not stored, so they come back as 0 and null.
        Cursor cursor = getReadableDatabase().query("categories", new String[]{"id", "name", "image", "type", "position"},
                null, null, null, null, "position");
        while (cursor.moveToNext()) {
            categories.add(new Category(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), 0, cursor.getInt(4), null));
        }
        cursor.close();
        return categories;
    }

    public void saveChannels(List<Channel> channels) {
        // Nothing is cleared here. Each row replaces any row with the same id and category and
        // leaves other rows intact.
        for (Channel channel : channels) {
            ContentValues values = new ContentValues();
            values.put("id", channel.id);
            values.put("name", channel.name);
            values.put("image", channel.imageUrl);
            values.put("url", channel.streamUrl);
            values.put("category_id", channel.categoryId);
            // CONFLICT_REPLACE deletes the old row and inserts a new one, so a replaced channel
            // gets a new rowid and moves to the end of its category's order.
            getWritableDatabase().insertWithOnConflict("channels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public List<Channel> getChannels(int categoryId) {
        List<Channel> channels = new ArrayList<>();
        // rowid order follows insertion, so channels come back in the order they were last saved.
        Cursor cursor = getReadableDatabase().query("channels", new String[]{"id", "name", "image", "url", "category_id"},
                "category_id = ?", new String[]{categoryId + ""}, null, null, "rowid");
        while (cursor.moveToNext()) {
            channels.add(new Channel(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)));
        }
        cursor.close();
        return channels;
    }

    public void addFavorite(FavoriteMovie favorite) {
        ContentValues values = new ContentValues();
        values.put("movie_id", favorite.movieId);
        values.put("title", favorite.title);
        values.put("poster", favorite.posterUrl);
        values.put("url", favorite.movieUrl);
        values.put("type", favorite.type);
        // Adds a new row on every call, even for a movie already stored.
        getWritableDatabase().insert("favorites", null, values);
    }

    public void removeFavorite(int movieId, int type) {
        // Removes every row with that movie id and type, duplicates included.
        getWritableDatabase().delete("favorites", "movie_id = ? AND type = ?", new String[]{movieId + "", type + ""});
    }

    public List<FavoriteMovie> getFavorites() {
        List<FavoriteMovie> favorites = new ArrayList<>();
        // Ordered by the autoincrement id, so the oldest favorite comes first.
        Cursor cursor = getReadableDatabase().query("favorites", new String[]{"id", "movie_id", "title", "poster", "url", "type"},
                null, null, null, null, "id");
        while (cursor.moveToNext()) {
            favorites.add(new FavoriteMovie(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
        }
        cursor.close();
        return favorites;
    }
}
