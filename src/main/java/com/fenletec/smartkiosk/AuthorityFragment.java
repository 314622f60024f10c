/*
 * Gates the manager screen behind a PIN kept in shared preferences under "manager_password", and
 * lets the PIN be set or changed. onViewCreated reads the stored PIN once and uses it, with the
 * "ChangingPassword" argument, to pick which panel to show: the choice panel when none is stored,
 * the check panel when one is, or the register panel when changing. onClick then drives the flow:
 * register switches panels, OK either checks the PIN or saves a new one, and skip goes straight
 * on. Each successful path replaces frame_content with a ManagerFragment on the back stack.
 */
package com.fenletec.smartkiosk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenletec.smartkiosk.lib.Common;

// 暗証番号の認証／登録画面
public class AuthorityFragment extends Fragment implements View.OnClickListener {
    /**
     * Cached copy of the stored PIN, where an empty string means none is set; onClick compares
     * entries against this copy instead of rereading preferences.
     */
    private String managerPassword;

    private LinearLayout layoutAuthority;
    private LinearLayout layoutCheckPassword;
    private LinearLayout layoutRegisterPassword;

    private EditText inputPassword;
    private EditText inputNewPassword;
    private EditText inputConfirmPassword;
    private Button buttonOk;

    // コンストラクタ
    public AuthorityFragment() {
    }

    // フラグメント作成処理
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, so the menu
        // hiding and Up handling below would not happen.
        setHasOptionsMenu(true);
    }

    // オプションメニュー作成
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides every item already added to the menu, so none of the activity's actions can be
        // used on this screen.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    // 画面作成処理
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_authority, container, false);
    }

    // 画面作成処理
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // タイトルバーの設定
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setTitle(R.string.manager_fragment_label);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(false);

        // コントロールの取得
        this.layoutAuthority = view.findViewById(R.id.layout_authority);
        this.layoutCheckPassword = view.findViewById(R.id.layout_check_password);
        this.layoutRegisterPassword = view.findViewById(R.id.layout_register_password);
        this.inputPassword = view.findViewById(R.id.input_password);
        this.inputNewPassword = view.findViewById(R.id.input_new_password);
        this.inputConfirmPassword = view.findViewById(R.id.input_confirm_password);
        this.buttonOk = view.findViewById(R.id.button_ok);

        // 登録画面のコントロールイベント登録
        view.findViewById(R.id.button_ignore).setOnClickListener(this);
        view.findViewById(R.id.button_register).setOnClickListener(this);
        view.findViewById(R.id.button_ok).setOnClickListener(this);

        // The empty-string default is the no-PIN case tested in the branches below.
        this.managerPassword = Common.getPreferences().getString("manager_password", "");

        if (this.getArguments() != null && this.getArguments().getBoolean("ChangingPassword")) {
            // 暗証番号を変更する場合
            if ("".equals(this.managerPassword)) {
                // With no PIN stored there is nothing to confirm; the hidden current-PIN field
                // stays empty and so equals the empty stored value, which lets OK save at once.
                this.layoutCheckPassword.setVisibility(View.GONE);
            }
            // Reuses the register button's click handler to switch to the register panel, which
            // also plays its bounce animation.
            view.findViewById(R.id.button_register).performClick();
        } else if ("".equals(this.managerPassword)) {
            // 暗証番号の認証・変更コントロールを非表示
            this.layoutAuthority.setVisibility(View.VISIBLE);
            // Only the choice panel stays visible; OK is hidden because there is no PIN to check.
            this.layoutCheckPassword.setVisibility(View.GONE);
            this.layoutRegisterPassword.setVisibility(View.GONE);
            this.buttonOk.setVisibility(View.GONE);
        } else {
            // 暗証番号認証コントロールを表示
            this.layoutAuthority.setVisibility(View.GONE);
            this.layoutCheckPassword.setVisibility(View.VISIBLE);
            this.layoutRegisterPassword.setVisibility(View.GONE);
            this.buttonOk.setVisibility(View.VISIBLE);
        }
    }

    // 画面終了処理
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // オプションメニューが選択された場合
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 戻るボタンが選択された場合
        if (item.getItemId() == android.R.id.home) {
            // Lets the activity treat the Up arrow like the back key; returning false for other
            // items leaves them to other handlers.
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    // コントロールクリックイベント
    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), R.anim.bounce));
        switch (v.getId()) {
        case R.id.button_register: // 暗証番号の変更ボタンが押された場合
            // 暗証番号の変更コントロールを表示
            this.layoutAuthority.setVisibility(View.GONE);
            this.layoutRegisterPassword.setVisibility(View.VISIBLE);
            this.buttonOk.setVisibility(View.VISIBLE);
            break;
        case R.id.button_ok: // OKボタンが押された場合
            // Takes the change path when the register panel is showing, and also whenever the
            // typed current PIN differs from the stored one. Example: stored "1234", check panel
            // only, user types "9999": the empty new and confirm fields match, the PIN test below
            // fails and the mismatch alert appears.
            if (this.layoutRegisterPassword.getVisibility() == View.VISIBLE
                    || !this.managerPassword.equals(this.inputPassword.getText().toString())) {
                // 暗証番号の変更の場合
                if (!this.inputNewPassword.getText().toString()
                        .equals(this.inputConfirmPassword.getText().toString())) {
                    Common.alert(this.getContext(), this.getString(R.string.manager_alert_label),
                            this.getString(R.string.error_confirm_password_mismatch),
                            Common.AlertType.WARNING,
                            null);
                } else {
                    // The current PIN must still match before saving. Empty new and confirm fields
                    // store an empty string, which the next visit treats as no PIN set.
                    if (this.managerPassword.equals(this.inputPassword.getText().toString())) {
                        // 暗証番号が一致する場合
                        SharedPreferences.Editor editor = Common.getPreferences().edit();
                        editor.putString("manager_password", this.inputNewPassword.getText().toString());
                        // commit() writes synchronously, so the new PIN is stored before the
                        // manager screen opens.
                        editor.commit();

                        // Added to the back stack, so going back from the manager screen returns
                        // here.
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frame_content, new ManagerFragment())
                                .addToBackStack(null)
                                .commit();
                    } else {
                        // 暗証番号が一致しない場合
                        Common.alert(this.getContext(), this.getString(R.string.manager_alert_label),
                                this.getString(R.string.error_password_mismatch),
                                Common.AlertType.WARNING,
                                null);
                    }
                }
            } else {
                // 暗証番号の認証の場合
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_content, new ManagerFragment())
                        .addToBackStack(null)
                        .commit();
            }
            break;
        case R.id.button_ignore:
            // Opens the manager screen without checking any PIN.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frame_content, new ManagerFragment())
                    .addToBackStack(null)
                    .commit();
            break;
        }
    }

}
