/*
 * Reads a code and sends it with the device address to the repository's activate call. On a server
 * answer it saves the code and expiry date to preferences, opens MasterActivity and closes itself.
 * Failures only show a toast, so the user stays here and can retry.
 */
package ps.intro.mobaraiptv.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ps.intro.mobaraiptv.AppUtils;
import ps.intro.mobaraiptv.R;
import ps.intro.mobaraiptv.data.ContentRepository;

/**
 * the app's start: the subscription check. Only the server's answer to an activation opens home;
 * nothing stored skips it.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        codeEdit = findViewById(R.id.et_code);
        findViewById(R.id.btn_activate).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        final String code = codeEdit.getText().toString().trim();
        // The code is trimmed first, so one of only spaces counts as empty and sends no request.
        if (code.length() == 0) {
            Toast.makeText(this, R.string.txt_enter_code, Toast.LENGTH_SHORT).show();
            return;
        }

        ContentRepository.getInstance().activate(code, AppUtils.getMacAddress(this), new ContentRepository.ActivationCallback() {
            @Override
            public void onSuccess(String expireDate) {
                // apply() writes to disk asynchronously, but the values are visible in memory to
                // readers right away.
                AppUtils.getPreferences(LoginActivity.this)
                        .edit()
                        .putString("SP_VAR_ACTIVATION_CODE", code)
                        .putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", expireDate)
                        .apply();
                startActivity(new Intent(LoginActivity.this, MasterActivity.class));
                // Finishing removes this screen from the back stack, so going back from home does
                // not return to code entry.
                finish();
            }

            @Override
            public void onError(Exception error) {
                // The message is the server's error text from fetch or, for example, HTTP 403 when
                // the refusal body was not JSON.
                Toast.makeText(LoginActivity.this, getString(R.string.txt_activation_failed) + ": " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
