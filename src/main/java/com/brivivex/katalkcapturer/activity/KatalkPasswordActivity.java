package com.brivivex.katalkcapturer.activity;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.brivivex.katalkcapturer.R;
import com.brivivex.katalkcapturer.util.KatalkMoleSettings;

/**
 * Keypad lock screen with two roles: unlocking against the stored PASSWORD, or, when started with
 * the "setting" extra, checking the current code and then taking a new one twice.
 */
public class KatalkPasswordActivity extends AppCompatActivity {
	EditText mPasswordText;
	TextView mExplainView;
	TextView mTitleView;
	TextView mHintView;
	ImageView mFingerprintView;

	/**
	 * settingMode comes from the "setting" extra. confirmMode and firstEntry drive the two-entry
	 * confirmation while a new code is chosen.
	 */
	private boolean settingMode = false;
    private Snackbar snackbar = null;
	/**
	 * Nothing in this activity resets the count, so from the third failure on every further
	 * failure shows the snackbar and hint again.
	 */
	private int failedAttempts = 0;
	private boolean confirmMode = false;
	private String firstEntry = null;

	//숫자 패드 클릭
	void enterPassword(View v) {
		String pwd = mPasswordText.getText().toString() + ((Button) v).getText().toString();

		// Codes are four keys long. With 1 to 3 characters only the field is updated. The fourth
		// press triggers the check.
		if (pwd.length() < 4) {
			mPasswordText.setText(pwd);
			if (snackbar != null) snackbar.dismiss();
		} else if (!settingMode) { //설정모드 아닌 경우
			// With no PASSWORD stored, the default "0000" is compared, so "0000" unlocks in that
			// case.
			if (pwd.equals(KatalkMoleSettings.getString(KatalkPasswordActivity.this, "PASSWORD", "0000"))) {
			    setResult(RESULT_OK);
			    finish();
            } else showPasswordFailure();
		} else processPasswordEntry(pwd);
    }

    /**
     * Setting mode: confirmMode false means the current code is being checked. Once it is true, a
     * null firstEntry means the first of the two new entries.
     */
    private void processPasswordEntry(String pwd) {
        if (confirmMode) {
            if (firstEntry == null) {
                firstEntry = pwd;
                mPasswordText.setText("");
                mExplainView.setText(getString(R.string.explain_password_confirm));
            } else {
                // Only a matching second entry is saved, and saving also turns ENABLE_LOCK on. On
                // a mismatch firstEntry is kept, so only the confirmation has to be retyped.
                if (pwd.equals(firstEntry)) {
                    savePassword(firstEntry, true);
                    setResult(RESULT_OK);
                    showHintDialog();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_password_failure), Toast.LENGTH_SHORT).show();
                    mPasswordText.setText("");
                }
            }
        } else { //비밀번호 변경 모드
            if (pwd.equals(KatalkMoleSettings.getString(KatalkPasswordActivity.this, "PASSWORD", "0000")))
                startPasswordConfirm(); //재확인모드 시작
            else showPasswordFailure();
        }
    }

    /**
     * Clears the field and counts the failure. From the third failure on it also shows a snackbar
     * and reveals a stored hint.
     */
    private void showPasswordFailure() {
        mPasswordText.setText("");
        failedAttempts++;

        //잠금해제 실패 횟수가 3회 이상이면
        if (failedAttempts >= 3) {
            snackbar = Snackbar.make(findViewById(R.id.activity_katalk_root),getString(R.string.snackbar_hint_password), Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.action_ok, new SnackbarOkListener(this));
            snackbar.show();
            mExplainView.setText(getString(R.string.toast_password_failure));
            String hint = KatalkMoleSettings.getString(KatalkPasswordActivity.this, "hint", "");
            // An empty hint, which is also the default, leaves the hint view unchanged.
            if (!hint.isEmpty()) {
                mHintView.setVisibility(View.VISIBLE);
                mHintView.setText("\nHint :" + hint);
            }
        } else mExplainView.setText(getString(R.string.toast_password_failure));
    }

    /**
     * Backspace. It drops the last character and does nothing on an empty field.
     */
    void removePassword() {
        String pwd = mPasswordText.getText().toString();
        if (pwd != null && pwd.length() > 0)
            mPasswordText.setText(pwd.substring(0, pwd.length() - 1));
    }

    /**
     * Skips straight to choosing a new code. It is called directly when the stored code is still
     * "0000".
     */
    private void startPasswordConfirm() {
		confirmMode = true;
		mPasswordText.setText("");
		mExplainView.setText(getString(R.string.explain_password_confirm2));
	}

    /**
     * Asks for an optional hint after a new code is saved. Both buttons finish the activity, and
     * only Ok stores the text.
     */
    private void showHintDialog() {
        EditText hintView = new EditText(KatalkPasswordActivity.this);
        new AlertDialog.Builder(KatalkPasswordActivity.this)
                .setTitle(R.string.str_hint)
                .setPositiveButton(R.string.action_ok, new HintSaveListener(KatalkPasswordActivity.this, hintView))
                .setNegativeButton(R.string.action_cancel, new HintCancelListener(KatalkPasswordActivity.this))
                .setView(hintView).create().show();
    }

    /**
     * Lock mode: Back leaves the app with the lock screen still on top, so the code is asked for
     * again when the user comes back. Setting mode closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (settingMode) super.onBackPressed();
        else moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Request code 777 on success stores the returned account name under "account_email".
        if (requestCode == 777) {
            if (resultCode == RESULT_OK) {
                final String accountName = data.getStringExtra(
                        AccountManager.KEY_ACCOUNT_NAME);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("account_email", accountName);
                editor.commit();
            } else Toast.makeText(this, getString(R.string.toast_json_key_load_error), Toast.LENGTH_LONG).show();
        } else if (requestCode == 888) {
            // Request code 888 on success resets the code to "0000" and turns the lock off.
            if (resultCode == RESULT_OK) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                editor.putString("PASSWORD", "0000");
                editor.putBoolean("ENABLE_LOCK", false);
                editor.commit();
                Toast.makeText(this, getString(R.string.toast_password_reset), Toast.LENGTH_LONG).show();
            } else Toast.makeText(this, getString(R.string.toast_fingerprint_failure), Toast.LENGTH_LONG).show();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The code and the ENABLE_LOCK flag go out in one commit, so both change together.
     */
    private void savePassword(String password, boolean enableLock) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("PASSWORD", password);
        editor.putBoolean("ENABLE_LOCK", enableLock);
        editor.commit();
	}

	private String getPreference(String key, String defaultValue) {
	    return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defaultValue);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_katalk_password);
		ButterKnife.bind(this);

        getPreference("account_email", null);
        // Without a hardware menu or back key, navigation is drawn on screen, so the root fits
        // system windows to keep the keypad uncovered.
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) findViewById(R.id.activity_katalk_root).setFitsSystemWindows(true);

        Intent intent = getIntent();
        // Opened from lock settings. If the code is still "0000" the new-code step starts at once;
        // otherwise the current code must be entered first.
        if (intent.hasExtra("setting")) { //잠금설정에서 진입시
            settingMode = intent.getBooleanExtra("setting", false);
            if ("0000".equals(KatalkMoleSettings.getString(KatalkPasswordActivity.this, "PASSWORD", "0000")))
                startPasswordConfirm();
            else mExplainView.setText(getString(R.string.explain_password));

        } else { //잠금설정 아닌 다른곳에서 진입시
			// Opened from elsewhere with the code still "0000": the lock is turned on and
			// RESULT_OK is returned without showing the keypad.
			if ("0000".equals(KatalkMoleSettings.getString(KatalkPasswordActivity.this, "PASSWORD", "0000"))) {
                //저장된 비밀번호가 없으면 잠금모드 활성화
                KatalkMoleSettings.setEnable(KatalkPasswordActivity.this, "ENABLE_LOCK", true);
                Toast.makeText(this, getString(R.string.toast_lock_start), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK, null);
                finish();
            } else if (KatalkMoleSettings.isEnable(KatalkPasswordActivity.this, KatalkMoleSettings.FINGER_PRINT)) {
                // The fingerprint switch of the settings offers the sensor beside the keypad.
                mFingerprintView.setVisibility(View.VISIBLE);
                mFingerprintView.setOnClickListener(new FingerprintClickListener(new BiometricPrompt(this,
                        ContextCompat.getMainExecutor(this), new FingerprintCallback(this))));
            }
		}
	}

	/**
	 * Asks for the fingerprint, with Cancel in place of the keypad.
	 */
	class FingerprintClickListener implements View.OnClickListener {
        BiometricPrompt prompt;

        FingerprintClickListener(BiometricPrompt prompt) {
            this.prompt = prompt;
        }

        @Override
        public void onClick(View v) {
            prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.setting_finger_print))
                    .setNegativeButtonText(getString(R.string.action_cancel)).build());
        }
    }

    /**
     * A recognised fingerprint unlocks as the right code does. An error or a cancel keeps the lock.
     */
    class FingerprintCallback extends BiometricPrompt.AuthenticationCallback {
        KatalkPasswordActivity activity;

        FingerprintCallback(KatalkPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            activity.setResult(RESULT_OK);
            activity.finish();
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            Toast.makeText(activity, getString(R.string.toast_fingerprint_failure), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Snackbar action. It opens a dialog titled with the hint string whose only button cancels it.
	 */
	class SnackbarOkListener implements View.OnClickListener{
        KatalkPasswordActivity activity;

	    SnackbarOkListener(KatalkPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.str_hint)
                    .setNegativeButton(R.string.action_cancel, new SnackbarCancelListener(activity))
                    .create();
            dialog.show();
        }
    }

    class SnackbarCancelListener implements DialogInterface.OnClickListener{
        KatalkPasswordActivity activity;
        SnackbarCancelListener(KatalkPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Saves the typed text as "hint", even when empty, then finishes the activity.
     */
    class HintSaveListener implements DialogInterface.OnClickListener {
        EditText hintView;
        KatalkPasswordActivity activity;
        HintSaveListener(KatalkPasswordActivity activity, EditText hintView) {
            this.activity = activity;
            this.hintView = hintView;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (hintView != null) {
                activity.runOnUiThread(new Runnable() { //이 UI 스레드에서만 Toast메세지를 띄울수 있다
                    @Override
                    public void run() {
                        KatalkMoleSettings.setString(activity, "hint", hintView.getText().toString());
                        Toast.makeText(activity, getString(R.string.str_hint_saved), Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                });
            }
        }
    }

    class HintCancelListener implements DialogInterface.OnClickListener {
        KatalkPasswordActivity activity;
        HintCancelListener(KatalkPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.finish();
        }
    }
}
