/*
 * Builds a settings screen that shows the activation code, MAC address and expiry date from
 * preferences, above a three-column grid of action tiles. Each tile is a MenuEntry whose execute
 * runs when the tile is tapped. The holders look entries up by position in the shared menuItems
 * list, so setupViews fills that list before it attaches the adapter. The actions are: open
 * package locking behind a password dialog, wipe preferences and database and return to login,
 * rebuild the tables and refetch categories, and toggle autorun on boot. An orientation listener
 * runs from onCreate until onDestroy and switches the screen to sensor landscape once the device
 * is held sideways.
 */
package ps.intro.mobaraiptv.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ps.intro.mobaraiptv.R;
import ps.intro.mobaraiptv.AppUtils;
import ps.intro.mobaraiptv.data.ContentRepository;
import ps.intro.mobaraiptv.data.DatabaseHelper;
import ps.intro.mobaraiptv.data.model.Category;
import ps.intro.mobaraiptv.ui.fragment.LockPackagesFragment;
import ps.intro.mobaraiptv.ui.fragment.PasswordFragment;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView menuRecycler;

    private MenuAdapter adapter;
    /**
     * Filled once in setupViews and read by the adapter and every holder; list position is the
     * only link between a tile and its action.
     */
    private List<MenuEntry> menuItems;
    private TextView codeText, macText, expireText;
    private OrientationEventListener orientationEventListener;

    /**
     * Runs from onCreate after setContentView, because every findViewById here needs the inflated
     * layout. It fills the header texts first, then builds the four entries, and attaches the
     * adapter last, once menuItems is complete.
     */
    private void setupViews() {
        macText = findViewById(R.id.txt_mac);
        codeText = findViewById(R.id.txt_code);
        // A missing preference falls back to an empty string, so the label then reads just "Code:
        // "; the expiry line behaves the same way.
        codeText.setText("Code: " + AppUtils.getPreferences(this).getString("SP_VAR_ACTIVATION_CODE", ""));
        macText.setText("MAC: " + AppUtils.getMacAddress(this));
        expireText = findViewById(R.id.txt_expire_date);
        expireText.setText("Expires on: " + AppUtils.getPreferences(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", ""));


        menuItems = new ArrayList<>();
        // The lock entry shows a password dialog first and opens the package-lock dialog only
        // after a valid result. The saved password decides which MODE the dialog gets and which
        // failure message appears.
        MenuEntry lock = new MenuEntry() {
            @Override
            public void execute() {
                PasswordFragment passwordFragment;
                PasswordFragment.PasswordListener passwordListener;
                //check if there is a saved password
                if (AppUtils.getPreferences(SettingsActivity.this)
                        .getString("SP_VAR_PACKAGES_LOCK_PASSWORD", "").length() == 0) {
                    // With no saved password the dialog gets MODE 3, and a failed result shows the
                    // message about adding more than 4 characters.
                    passwordFragment = new PasswordFragment();
                    Bundle args = new Bundle();
                    args.putInt("MODE", 3);
                    passwordFragment.setArguments(args);
                    passwordListener = new PasswordFragment.PasswordListener() {
                        @Override
                        public void onPasswordResult(boolean valid) {
                            // Both branches open the same LockPackagesFragment on success; their
                            // success callbacks do nothing, so nothing in this activity refreshes
                            // afterwards.
                            if (valid) {
                                LockPackagesFragment lockPackagesFragment = new LockPackagesFragment();
                                lockPackagesFragment.setLockCallback(new LockPackagesFragment.LockCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }
                                });
                                lockPackagesFragment.show(getSupportFragmentManager(), "lock_packages");
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        "Invalid password, add more than 4 characters",
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    };
                } else {
                    // A saved password exists, so the dialog gets MODE 0, and a failed result
                    // shows "Wrong Password".
                    passwordFragment = new PasswordFragment();
                    Bundle args = new Bundle();
                    args.putInt("MODE", 0);
                    passwordFragment.setArguments(args);
                    passwordListener = new PasswordFragment.PasswordListener() {
                        @Override
                        public void onPasswordResult(boolean valid) {
                            if (valid) {
                                LockPackagesFragment lockPackagesFragment = new LockPackagesFragment();
                                lockPackagesFragment.setLockCallback(new LockPackagesFragment.LockCallback() {
                                    @Override
                                    public void onSuccess() {
                                    }
                                });
                                lockPackagesFragment.show(getSupportFragmentManager(), "lock_packages");
                            } else
                                Toast.makeText(getApplicationContext(), "Wrong Password", Toast.LENGTH_LONG)
                                        .show();

                        }
                    };
                }

                // Whichever listener the branch built is attached before the dialog is shown, so
                // the fragment has it when it reports its result.
                passwordFragment.setPasswordListener(passwordListener);
                passwordFragment.show(getSupportFragmentManager(), "password_fragment");

            }
        };
        lock.order = 0;
        lock.title = getResources().getString(R.string.txt_lock_packages);
        lock.iconRes = R.drawable.ic_lock_outline_black_24dp;

        MenuEntry reset = new MenuEntry() {
            @Override
            public void execute() {
                // Nothing changes until the user confirms; the negative button's handler is empty,
                // so cancelling just closes the dialog.
                AppUtils.showConfirmDialog(SettingsActivity.this,
                        getResources().getString(R.string.txt_are_you_sure),
                        getResources().getString(R.string.txt_reset_desc),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // clear() removes every key in these preferences, including the
                                // activation code, expiry date, lock password and autorun flag.
                                // The next screen therefore starts as if the app had never been
                                // activated.
                                AppUtils.getPreferences(SettingsActivity.this)
                                        .edit()
                                        .clear()
                                        .apply();
                                DatabaseHelper databaseHelper = new DatabaseHelper(SettingsActivity.this);
                                // Dropping and then recreating the tables leaves the schema in
                                // place with no rows, so later reads find empty tables and not
                                // missing ones.
                                databaseHelper.deleteTables();
                                databaseHelper.createTables();
                                // finish() after starting login takes this activity off the stack,
                                // so Back from the login screen does not return to settings.
                                startActivity(new Intent(SettingsActivity.this, LoginActivity.class));
                                finish();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
            }
        };
        reset.order = 1;
        reset.title = getResources().getString(R.string.txt_reset);
        reset.iconRes = R.drawable.ic_autorenew_black_24dp;

        MenuEntry autorun = new MenuEntry() {
            @Override
            public void execute() {
                // The flag is read when the tile is tapped and captured as final, so the confirm
                // handler writes the opposite of what the user was asked about. For example, a
                // stored false shows the enable description, and confirming stores true.
                final boolean autorunEnabled = AppUtils.getPreferences(SettingsActivity.this)
                        .getBoolean("SP_VAR_AUTORUN_ON_BOOT", false);

                String autorunDesc = autorunEnabled ? getResources().getString(R.string.txt_disable_autorun_desc) :
                        getResources().getString(R.string.txt_enable_autorun_desc);

                AppUtils.showConfirmDialog(SettingsActivity.this,
                        getResources().getString(R.string.txt_are_you_sure),
                        autorunDesc,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Each confirmation writes the negation of the captured value;
                                // tapping again re-reads the stored flag, so repeated use
                                // alternates.
                                if (autorunEnabled)
                                    AppUtils.getPreferences(SettingsActivity.this)
                                            .edit()
                                            .putBoolean("SP_VAR_AUTORUN_ON_BOOT", false)
                                            .apply();
                                else
                                    AppUtils.getPreferences(SettingsActivity.this)
                                            .edit()
                                            .putBoolean("SP_VAR_AUTORUN_ON_BOOT", true)
                                            .apply();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
            }
        };
        autorun.order = 2;
        autorun.title = getResources().getString(R.string.txt_autorun_application);
        autorun.iconRes = R.drawable.ic_auto_flash;

        MenuEntry refreshPackages = new MenuEntry() {
            @Override
            public void execute() {
                AppUtils.showConfirmDialog(SettingsActivity.this,
                        getResources().getString(R.string.txt_refresh_packages),
                        getResources().getString(R.string.txt_refresh_packages_desc),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The toast appears before the work starts, and the later success
                                // or failure toast replaces it as feedback.
                                Toast.makeText(SettingsActivity.this, R.string.txt_updating_packages, Toast.LENGTH_SHORT).show();
                                DatabaseHelper db = new DatabaseHelper(SettingsActivity.this);
                                // The local tables are emptied before the fetch. If getCategories
                                // fails, the tables stay empty and only the failure toast is
                                // shown.
                                db.deleteTables();
                                db.createTables();
                                // The callbacks only report the outcome with a toast; the returned
                                // category list is not used here. The trailing true is passed
                                // straight to getCategories.
                                ContentRepository.getInstance().getCategories(new ContentRepository.CategoriesCallback() {
                                    @Override
                                    public void onSuccess(List<Category> categories) {
                                        Toast.makeText(SettingsActivity.this, R.string.txt_packages_updated_successfully, Toast.LENGTH_SHORT).show();

                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        Toast.makeText(SettingsActivity.this, R.string.txt_packages_updated_failed, Toast.LENGTH_SHORT).show();

                                    }
                                }, true);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
            }
        };
        refreshPackages.order = 3;
        refreshPackages.title = getResources().getString(R.string.txt_refresh_packages);
        refreshPackages.iconRes = R.drawable.ic_autorenew_black_24dp;


        // The adapter indexes this list directly, so insertion order decides where tiles appear:
        // lock, reset, refresh, then autorun. The order fields set above are not read by the
        // adapter.
        menuItems.add(lock);
        menuItems.add(reset);
        menuItems.add(refreshPackages);
        menuItems.add(autorun);


        menuRecycler = findViewById(R.id.rv_menu);
        // Three columns with four entries give two rows: three tiles on the first row and autorun
        // alone on the second.
        layoutManager = new GridLayoutManager(this, 3);
        adapter = new MenuAdapter();
        menuRecycler.setLayoutManager(layoutManager);
        menuRecycler.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupViews();

        // Created after setupViews so the grid is already built. The listener only ever requests
        // landscape, so a device that never tilts near 90 or 270 keeps the default orientation.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int i) {
                // The window counts only when strictly inside target ± tolerance, so 90 with tolerance 10
                // accepts 81 to 99 and 270 accepts 261 to 279. Once either side is seen the
                // activity switches to sensor landscape, and nothing here requests another
                // orientation afterwards.
                if (isNear(i, 90, 10) || isNear(i, 270, 10)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            private boolean isNear(int val, int target, int tolerance) {
                return (val > target - tolerance) && (val < target + tolerance);
            }
        };
        // Readings arrive only after enable; each reading is checked against both sideways
        // windows.
        orientationEventListener.enable();

    }

    @Override
    protected void onDestroy() {
        // Disabled before super.onDestroy so the sensor stops delivering readings to a listener
        // whose activity is being destroyed.
        orientationEventListener.disable();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen; every other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // region Menu Adapter

    abstract class MenuEntry {
        /**
         * Set by the creating code after construction; the adapter reads only title and iconRes.
         */
        public int order;
        public String title;
        public int iconRes;

        /**
         * Runs on the UI thread from the holder's click handler; each entry decides for itself
         * whether to ask for confirmation first.
         */
        public abstract void execute();
    }

    /**
     * Holds the views for one tile and forwards taps on the tile to the matching entry's execute.
     */
    class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout container;
        private ImageView icon;
        private TextView titleView;
        /**
         * Recorded in bind so that onClick can find the entry; it changes whenever RecyclerView
         * rebinds this holder to another slot.
         */
        private int position;

        public MenuViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.holder);
            icon = itemView.findViewById(R.id.img_item);
            titleView = itemView.findViewById(R.id.txt_title);
            // The listener is attached to the inner holder layout, not the item root, so only taps
            // inside that layout trigger an action.
            container.setOnClickListener(this);
        }

        /**
         * Reads the entry at position for both icon and title; position must be less than
         * menuItems.size(), which getItemCount guarantees.
         */
        public void bind(int position) {
            this.position = position;
            icon.setImageResource(menuItems.get(position).iconRes);
            titleView.setText(menuItems.get(position).title);
        }

        @Override
        public void onClick(View v) {
            // Uses the position stored at the last bind to look up the entry, so a holder always
            // runs the action it is currently showing.
            menuItems.get(position).execute();
        }
    }

    /**
     * Raw adapter type; the cast in onBindViewHolder holds because createHolder only ever returns
     * a MenuViewHolder.
     */
    class MenuAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MenuViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Logs the count on every call, and RecyclerView calls this often during layout.
            Log.i("Items Count: ", menuItems.size() + "");
            return menuItems.size();
        }

        public void bindItem(MenuViewHolder holder, int position) {
            holder.bind(position);
        }

        public MenuViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the view itself; parent is still
            // passed so the item's layout params are resolved against the grid.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.main_menu_item, parent, false);
            return new MenuViewHolder(view);
        }
    }
    // end region
}
