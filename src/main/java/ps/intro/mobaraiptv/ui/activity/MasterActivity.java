/*
 * Hosts the home screen: a bar of menu buttons and a three-column grid of categories, plus the
 * activation code, MAC address and expiry text read from preferences. onCreate wires the views and
 * listeners and creates the empty category list and its adapter. onStart then fetches categories
 * through ContentRepository only while that list is empty. loadCategories fills the shared
 * categories field, which CategoryAdapter counts and CategoryHolder reads by position, so that
 * field must exist before the adapter is attached. Every menu click goes through one onClick
 * switch that starts other activities, opens YouTube or shows dialogs, and an orientation listener
 * switches to sensor landscape when the device is turned sideways.
 */
package ps.intro.mobaraiptv.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ps.intro.mobaraiptv.AppUtils;
import ps.intro.mobaraiptv.R;
import ps.intro.mobaraiptv.data.ContentRepository;
import ps.intro.mobaraiptv.data.DatabaseHelper;
import ps.intro.mobaraiptv.data.model.Category;
import ps.intro.mobaraiptv.data.model.Channel;

public class MasterActivity extends AppCompatActivity implements View.OnClickListener {
    private FrameLayout exitButton;
    /**
     * Menu views, each assigned in onCreate and given this activity as its click listener.
     */
    private LinearLayout
        moviesButton,
        iptvButton,
        seriesButton,
        youtubeButton,
        netflixButton,
        musicButton,
        settingsButton,
        refreshButton,
        infoButton,
        accountButton;
    private RecyclerView categoriesList;
    private CategoryAdapter categoryAdapter;
    /**
     * Backing list for the grid, created in onCreate and filled only by loadCategories;
     * CategoryAdapter and CategoryHolder read it directly, so any change must be followed by a
     * notify call on the adapter.
     */
    private List<Category> categories;
    /**
     * Enabled at the end of onCreate and disabled in onDestroy.
     */
    private OrientationEventListener mOrientationListener;
    /**
     * focusLabel shows the name of the focused menu button; the other three show preference values
     * that are set once in onCreate.
     */
    private TextView focusLabel, expireText, macText, codeText;

    /**
     * the positive button opens YouTube's store page, named by its package id. The negative button
     * only closes the dialog.
     */
    private void showInstallDialog(String message) {
        AppUtils.showConfirmDialog(
            this,
            getResources().getString(R.string.txt_install),
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The market: scheme is tried first; when no app handles it, startActivity
                        // throws ActivityNotFoundException and the same page is opened as a web
                        // URL instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.youtube")));
                    }
                }
            },

            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }
        );

    }

    /**
     * Called from loadCategories with the id of the first fetched category.
     */
    private void loadChannels(int categoryId) {
        ContentRepository.getInstance().getChannels(categoryId, new ContentRepository.ChannelsCallback() {
            @Override
            public void onSuccess(List<Channel> channels) {
            }

            @Override
            public void onError(Exception error) {
            }
        });

    }

    /**
     * Matches one category id against the preference set of locked ids, which are stored as
     * decimal strings. Example: id 12 becomes "12" and matches only an exact "12" entry; when the
     * set is absent, the empty default leaves every id unlocked.
     */
    private boolean isCategoryLocked(int categoryId) {
        Set<String> lockedCategories = AppUtils.getPreferences(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());
        String categoryString = categoryId + "";

        for (String id : lockedCategories) {
            if (id.equals(categoryString)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Asks for confirmation, then clears the local category and channel tables, fetches categories
     * again and rebuilds the grid on success. Each outcome is reported with a short toast; the
     * cancel button does nothing.
     */
    private void refreshPackages() {
        AppUtils.showConfirmDialog(
            this,
            getResources().getString(R.string.txt_refresh_packages),
            getResources().getString(R.string.txt_refresh_packages_desc),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(MasterActivity.this, R.string.txt_updating_packages, Toast.LENGTH_SHORT).show();
                    DatabaseHelper db = new DatabaseHelper(MasterActivity.this);
                    db.clearCategories();
                    db.clearChannels();
                    ContentRepository.getInstance().getCategories(new ContentRepository.CategoriesCallback() {
                        @Override
                        public void onSuccess(List<Category> categories) {
                            // The fetched list is not used directly; loadCategories fetches once
                            // more and reapplies the locked-category filter and the two fixed
                            // entries.
                            loadCategories();
                            Toast.makeText(MasterActivity.this, R.string.txt_packages_updated_successfully, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(Exception error) {
                            Toast.makeText(MasterActivity.this, R.string.txt_packages_updated_failed, Toast.LENGTH_SHORT).show();

                        }
                    }, true);
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }
        );

    }

    /**
     * adds the unlocked categories, then inserts two fixed entries at index 0. All channels (-1)
     * goes in first and Favorites (-5) is pushed in front of it, so the grid reads Favorites, All
     * channels, then the fetched categories. The in-memory list is replaced, not appended to, and
     * the grid is told once it is filled.
     */
    private void loadCategories() {
        ContentRepository.getInstance().getCategories(new ContentRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                Log.i("CATEGORIES SIZE", "" + categories.size());
                MasterActivity.this.categories.clear();

                for (Category category : categories) {
                    // Locked ids are read from preferences on every call, so a change to the set
                    // shows up on the next load.
                    if (! isCategoryLocked(category.id)) {
                        MasterActivity.this.categories.add(category);
                    }
                }
                MasterActivity.this.categories.add(0, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0, 0, 0, null));
                MasterActivity.this.categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, 0, null));
                categoryAdapter.notifyDataSetChanged();


                // categories here is the callback parameter, which shadows the field, so the id
                // comes from the first fetched category before filtering, not from Favorites at
                // index 0 of the grid. An empty fetch skips the call.
                if (categories.size() > 0) {
                    loadChannels(categories.get(0).id);
                }
            }

            @Override
            public void onError(Exception error) {
                // The list is cleared only on success, so a failure leaves it unchanged; if it was
                // still empty, the next onStart tries again.
                Toast.makeText(MasterActivity.this, R.string.txt_packages_updated_failed, Toast.LENGTH_SHORT).show();
            }
        }, false);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        String title;
        String message;

        // One handler serves every menu button, dispatched on view id. IPTV, movies, series and
        // music open LiveActivity with ACTIVITY_MODE 1, 2, 3 and 4; Netflix reuses mode 2 and adds
        // VIEW_CATEGORY_NAME.
        switch (v.getId()) {
            case R.id.item_exit:
                finish();
                break;
            case R.id.menu_item_iptv:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 1);
                startActivity(intent);
                break;
            case R.id.menu_item_movies:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 2);
                startActivity(intent);
                break;
            case R.id.menu_item_series:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 3);
                startActivity(intent);
                break;
            case R.id.menu_item_youtube:
                // getLaunchIntentForPackage returns null when the package has no launcher entry.
                // An ActivityNotFoundException falls back to the YouTube website, and any other
                // exception from the start opens the install dialog instead.
                Intent youtube = getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
                Intent youtubeSite = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/"));
                try {
                    startActivity(youtube);
                } catch (ActivityNotFoundException e) {
                    startActivity(youtubeSite);
                } catch (Exception e) {
                    showInstallDialog(getResources().getString(R.string.youtube_not_installed));
                }
                break;
            case R.id.menu_item_netflix:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 2);
                intent.putExtra("VIEW_CATEGORY_NAME", "NETFLIX");
                startActivity(intent);
                break;
            case R.id.menu_item_music:
                intent = new Intent(this, LiveActivity.class);
                intent.putExtra("ACTIVITY_MODE", 4);
                startActivity(intent);
                break;
            case R.id.menu_item_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_item_refresh:
                refreshPackages();
                break;
            case R.id.menu_item_info:
                title = "Info";
                message = "Application info here";
                AppUtils.showMessageDialog(this, title, message);
                break;
            case R.id.menu_item_account:
                title = "Account";
                // An unset expiry preference leaves an empty date after the label.
                message = "Your account expires on: " + AppUtils.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "");
                AppUtils.showMessageDialog(this, title, message);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);



        macText = findViewById(R.id.txt_mac);
        codeText = findViewById(R.id.txt_code);

        // Both labels read preferences with an empty default, so a missing value shows only the
        // prefix.
        codeText.setText("Code: " + AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_CODE", ""));
        macText.setText("MAC: " + AppUtils.getMacAddress(this));

        expireText = findViewById(R.id.txt_expire_date);
        expireText.setText("Expires on: " + AppUtils.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));

        focusLabel = findViewById(R.id.txt_buttons_bar_item);
        exitButton = findViewById(R.id.item_exit);
        iptvButton = findViewById(R.id.menu_item_iptv);
        moviesButton = findViewById(R.id.menu_item_movies);
        seriesButton = findViewById(R.id.menu_item_series);
        youtubeButton = findViewById(R.id.menu_item_youtube);
        netflixButton = findViewById(R.id.menu_item_netflix);
        musicButton = findViewById(R.id.menu_item_music);
        settingsButton = findViewById(R.id.menu_item_settings);
        refreshButton = findViewById(R.id.menu_item_refresh);
        infoButton = findViewById(R.id.menu_item_info);
        accountButton = findViewById(R.id.menu_item_account);
        categoriesList = findViewById(R.id.rv_categories);

        // Every menu view shares this activity as its click listener; onClick tells them apart by
        // id.
        exitButton.setOnClickListener(this);
        iptvButton.setOnClickListener(this);
        moviesButton.setOnClickListener(this);
        seriesButton.setOnClickListener(this);
        youtubeButton.setOnClickListener(this);
        netflixButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        accountButton.setOnClickListener(this);


        // The focus listeners share one label: gaining focus writes the button's name and makes
        // the label opaque, and losing focus empties it and sets alpha to 0. Exit, IPTV, movies
        // and series have no such listener, so focusing them does not change the label here.
        musicButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusLabel.setText("Music");
                    focusLabel.setAlpha(1.0f);
                } else {
                    focusLabel.setText("");
                    focusLabel.setAlpha(0f);
                }
            }
        });

        youtubeButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusLabel.setText("Youtube");
                    focusLabel.setAlpha(1.0f);
                } else {
                    focusLabel.setText("");
                    focusLabel.setAlpha(0f);
                }
            }
        });

        netflixButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusLabel.setText("Netflix");
                    focusLabel.setAlpha(1.0f);
                } else {
                    focusLabel.setText("");
                    focusLabel.setAlpha(0f);
                }
            }
        });

        refreshButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusLabel.setText("Refresh");
                    focusLabel.setAlpha(1.0f);
                } else {
                    focusLabel.setText("");
                    focusLabel.setAlpha(0f);
                }
            }
        });

        infoButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusLabel.setText("Info");
                    focusLabel.setAlpha(1.0f);
                } else {
                    focusLabel.setText("");
                    focusLabel.setAlpha(0f);
                }
            }
        });

        accountButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusLabel.setText("Account");
                    focusLabel.setAlpha(1.0f);
                } else {
                    focusLabel.setText("");
                    focusLabel.setAlpha(0f);
                }
            }
        });

        settingsButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusLabel.setText("Settings");
                    focusLabel.setAlpha(1.0f);
                } else {
                    focusLabel.setText("");
                    focusLabel.setAlpha(0f);
                }
            }
        });

        // The list and adapter are created before setAdapter because getItemCount reads the list
        // as soon as the grid lays out.
        categories = new ArrayList<>();
        categoryAdapter = new CategoryAdapter();
        // Three columns: Favorites, All channels and four fetched categories fill two rows of
        // three.
        categoriesList.setLayoutManager(new GridLayoutManager(this, 3));


        categoriesList.setAdapter(categoryAdapter);
        mOrientationListener = new OrientationEventListener(this) {
            private boolean isNear(int screenToSensorAngle, int angle, int tolerance) {
                // both bounds are exclusive. With angle 90 and tolerance 10, 81 to 99 match and 80
                // does not. ORIENTATION_UNKNOWN (-1) never matches.
                return screenToSensorAngle > angle - tolerance && screenToSensorAngle < angle + tolerance;
            }
            @Override
            public void onOrientationChanged(int orientation) {
                // Orientation arrives in degrees, and only readings near 90 or 270 trigger the
                // call. Nothing in this class requests portrait again, so once landscape is set it
                // stays for this activity instance.
                if( isNear(orientation, 90, 10) || isNear(orientation, 270, 10) ) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        };
        mOrientationListener.enable();
    }

    @Override
    protected void onDestroy() {
        // Stops sensor updates; the listener is an inner class that holds this activity.
        mOrientationListener.disable();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After a successful load the list holds at least the two fixed entries, so returning to
        // this screen does not refetch; only an empty list, as after a failed first load, triggers
        // loadCategories.
        if (categories.size() == 0) {
            loadCategories();
        }

    }

    /**
     * Binds one grid cell to an index in categories and opens ChannelsActivity for that category
     * on click.
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on every bind, so a recycled holder opens the category it currently shows.
         */
        private int position;
        private LinearLayout holder;
        private RoundedImageView posterView;
        private TextView nameView;

        public CategoryHolder(View itemView) {
            super(itemView);

            holder = itemView.findViewById(R.id.holder);
            posterView = itemView.findViewById(R.id.img_item);
            nameView = itemView.findViewById(R.id.txt_item_name);

            holder.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;

            Category category = categories.get(position);
            this.nameView.setText(category.name);

            // A null or empty URL clears the image with resource 0, so a recycled cell does not
            // keep the poster of an earlier category.
            if (category.imageUrl != null && category.imageUrl.length() > 0) {
                Picasso.get().load(category.imageUrl).into(posterView);
            } else {
                posterView.setImageResource(0);
            }
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MasterActivity.this, ChannelsActivity.class);
            // The fixed entries pass their ids too: -5 for Favorites and -1 for All channels.
            intent.putExtra("PARENT_CATEGORY", categories.get(position).id);
            startActivity(intent);
        }
    }

    /**
     * Reads the activity's categories field directly and keeps no copy of its own.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Odd positions get type 0 and even ones type 1; for example, 3 gives 0 and 4 gives 1.
            // createHolder inflates the same layout for both.
            return position % 2 > 0 ? 0 : 1;
        }

        @Override
        public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            bindHolder(holder, position);
        }

        public void bindHolder(CategoryHolder holder, int position) {
            holder.bind(position);
        }

        public CategoryHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent supplies layout params, but attachToRoot is false because RecyclerView
            // adds the view itself.
            return new CategoryHolder(inflater.inflate(R.layout.nchannels_activity_channels_list_item, parent, false));
        }


    }
}
