/*
 * Builds a multi-choice dialog of every category. The stored set of locked ids is read up front,
 * the category list arrives later through the repository callback, and each row is ticked when its
 * id is in the set. On OK the ticks are read back by position into a fresh set of id strings,
 * which overwrites the old one, and the callback set through setLockCallback is called. categories
 * and the list rows share positions, which is what maps a position to an id.
 */
package ps.intro.mobaraiptv.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ps.intro.mobaraiptv.AppUtils;
import ps.intro.mobaraiptv.R;
import ps.intro.mobaraiptv.data.ContentRepository;
import ps.intro.mobaraiptv.data.model.Category;

/**
 * lists the categories, ticked when locked. Saving stores the ticked ids as decimal strings in
 * SP_VAR_LOCKED_PACKAGES_SET, which home reads, then calls the callback.
 */
public class LockPackagesFragment extends DialogFragment {
    /**
     * Must be set before OK is pressed; it is called after the new set is saved.
     */
    private LockCallback lockCallback;

    public interface LockCallback {
        void onSuccess();
    }

    public void setLockCallback(LockCallback lockCallback) {
        this.lockCallback = lockCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Filled by the callback. If OK is pressed before the categories arrive, it is still empty
        // and an empty set is saved.
        final List<Category> categories = new ArrayList<>();
        final ListView categoriesList = new ListView(getActivity());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice);
        categoriesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        categoriesList.setAdapter(adapter);
        // The returned set is only read here; saving always builds a new one.
        final Set<String> lockedIds = AppUtils.getPreferences(getActivity()).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());

        // Categories of every type are listed, with no filter by section.
        ContentRepository.getInstance().getCategories(new ContentRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<Category> result) {
                categories.addAll(result);
                for (int i = 0; i < result.size(); i++) {
                    adapter.add(result.get(i).name);
                    // Ids are compared as decimal strings; for example, id 12 is ticked when the
                    // set holds 12.
                    categoriesList.setItemChecked(i, lockedIds.contains(result.get(i).id + ""));
                }
            }

            @Override
            public void onError(Exception error) {
                // The list view's context is the activity that built the dialog.
                Toast.makeText(categoriesList.getContext(), "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txt_lock_packages)
                .setView(categoriesList)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The new set replaces the old one entirely, so unticking a row unlocks
                        // it.
                        Set<String> ids = new HashSet<>();
                        for (int i = 0; i < categories.size(); i++) {
                            if (categoriesList.isItemChecked(i)) {
                                ids.add(categories.get(i).id + "");
                            }
                        }
                        // apply() puts the set in memory at once, so the callback can already read
                        // the new value.
                        AppUtils.getPreferences(getActivity()).edit().putStringSet("SP_VAR_LOCKED_PACKAGES_SET", ids).apply();
                        lockCallback.onSuccess();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
