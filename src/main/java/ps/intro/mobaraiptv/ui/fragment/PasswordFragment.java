/*
 * Shows a masked text field in a dialog. On OK it either stores the entry as the lock password or
 * compares it with the stored one, depending on the MODE argument, and sends the outcome to the
 * listener set through setPasswordListener. Cancel closes the dialog without calling the listener.
 */
package ps.intro.mobaraiptv.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import ps.intro.mobaraiptv.AppUtils;
import ps.intro.mobaraiptv.R;

/**
 * asks for the packages lock password. With MODE 3 the entry becomes the new password when it is
 * longer than 4 characters; with MODE 0 it must equal the saved one. The listener gets the result.
 */
public class PasswordFragment extends DialogFragment {
    /**
     * Must be set before OK is pressed; it gets exactly one result per press.
     */
    private PasswordListener passwordListener;

    public interface PasswordListener {
        void onPasswordResult(boolean valid);
    }

    public void setPasswordListener(PasswordListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fragment needs an arguments Bundle before it is shown, since getArguments() is used
        // directly; without a MODE key it checks the password.
        final int mode = getArguments().getInt("MODE", 0);
        final EditText passwordEdit = new EditText(getActivity());
        passwordEdit.setHint(R.string.txt_password);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txt_lock_packages)
                .setView(passwordEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = passwordEdit.getText().toString();
                        SharedPreferences preferences = AppUtils.getPreferences(getActivity());
                        boolean valid;
                        // Example: in MODE 3 an entry of abcd gives false and stores nothing,
                        // while abcde gives true and replaces the stored password.
                        if (mode == 3) {
                            valid = password.length() > 4;
                            if (valid) {
                                preferences.edit().putString("SP_VAR_PACKAGES_LOCK_PASSWORD", password).apply();
                            }
                        } else {
                            // Any mode other than 3 compares exactly: case-sensitive and without
                            // trimming.
                            valid = password.equals(preferences.getString("SP_VAR_PACKAGES_LOCK_PASSWORD", ""));
                        }
                        passwordListener.onPasswordResult(valid);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
