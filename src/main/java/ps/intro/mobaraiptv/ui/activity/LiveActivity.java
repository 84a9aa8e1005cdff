/*
 * Drives a two-pane browse screen. onCreate reads the section and an optional name filter from the
 * intent, asks the repository for cached categories, keeps those whose type equals the section,
 * and loads the first one's items. A left click loads another category; a right click opens the
 * item, through the details screen in section 2 and straight to playback otherwise. categories and
 * items mirror the two adapters position for position, and category records which category the
 * right list belongs to.
 */
package ps.intro.mobaraiptv.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ps.intro.mobaraiptv.R;
import ps.intro.mobaraiptv.data.ContentRepository;
import ps.intro.mobaraiptv.data.model.Category;
import ps.intro.mobaraiptv.data.model.Channel;

/**
 * one section of the menu. ACTIVITY_MODE is 1 for IPTV, 2 for movies, 3 for series and 4 for
 * music; VIEW_CATEGORY_NAME, when given, narrows it to the category of that name. The left list
 * shows the categories, the right one the items of the chosen category (the first at start).
 */
public class LiveActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private int mode;
    private String categoryName;
    /**
     * Final and filled only once, by the categories callback; its order matches categoriesAdapter.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * Replaced wholesale by each items load, so after a load it matches what itemsAdapter shows.
     */
    private List<Channel> items = new ArrayList<>();
    /**
     * Set when a load starts, not when its items arrive.
     */
    private Category category;
    private ListView categoriesList, itemsList;
    private ArrayAdapter<String> categoriesAdapter, itemsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        // Defaults to 1 when the intent lacks the extra.
        mode = getIntent().getIntExtra("ACTIVITY_MODE", 1);
        // Null means no name filter; any text keeps only categories whose name matches it,
        // ignoring case.
        categoryName = getIntent().getStringExtra("VIEW_CATEGORY_NAME");

        categoriesList = findViewById(R.id.lv_categories);
        itemsList = findViewById(R.id.lv_items);
        categoriesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        itemsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        categoriesList.setAdapter(categoriesAdapter);
        itemsList.setAdapter(itemsAdapter);
        categoriesList.setOnItemClickListener(this);
        itemsList.setOnItemClickListener(this);

        // false lets the cache answer when it has rows, so this screen reaches the server only
        // when the cache is empty.
        ContentRepository.getInstance().getCategories(new ContentRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<Category> result) {
                for (Category category : result) {
                    // Example: with mode 2 and VIEW_CATEGORY_NAME action, a type 2 category named
                    // Action passes, but a type 1 category named Action does not.
                    if (category.type == mode && (categoryName == null || categoryName.equalsIgnoreCase(category.name))) {
                        categories.add(category);
                        categoriesAdapter.add(category.name);
                    }
                }
                // When no category matches, both lists stay empty and no items load.
                if (categories.size() > 0) {
                    loadItems(categories.get(0));
                }
            }

            @Override
            public void onError(Exception error) {
                showError(error);
            }
        }, false);
    }

    private void loadItems(final Category category) {
        this.category = category;
        ContentRepository.getInstance().getChannels(category.id, new ContentRepository.ChannelsCallback() {
            @Override
            public void onSuccess(List<Channel> result) {
                // The repository runs tasks one at a time, so results arrive in request order and
                // the last category clicked is the one left on screen.
                items = result;
                itemsAdapter.clear();
                for (Channel item : result) {
                    itemsAdapter.add(item.name);
                }
            }

            @Override
            public void onError(Exception error) {
                showError(error);
            }
        });
    }

    private void showError(Exception error) {
        Toast.makeText(this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists share this listener; comparing the parent view tells a category click from an
        // item click.
        if (parent == categoriesList) {
            loadItems(categories.get(position));
            return;
        }

        Intent intent;
        // Movies go to the details screen with the item and category ids, which getMovieDetails
        // sends to the server. Every other section plays the stream URL directly.
        if (mode == 2) {
            intent = new Intent(this, MovieDetailsActivity.class);
            intent.putExtra("MOVIE_ID", items.get(position).id);
            intent.putExtra("MOVIE_CATEGORY_ID", category.id);
        } else {
            intent = new Intent(this, VlcVideoActivity.class);
            intent.putExtra("VIDEO_TITLE", items.get(position).name);
            intent.putExtra("MOVIE_URL", items.get(position).streamUrl);
        }
        startActivity(intent);
    }
}
