/*
 * Shows the root_preferences screen and, whenever the master_device switch is clicked, adjusts the
 * switches that depend on it.
 */
package com.fenletec.smartkiosk;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // By the time this runs, the switch already holds its new value. Turning it on disables
        // and unchecks send_order_information and forces keep_screen_on. Turning it off re-enables
        // send_order_information and unchecks using_pos.
        if (preference.getKey().equals("master_device")) {
            if (((SwitchPreferenceCompat) preference).isChecked()) {
                findPreference("send_order_information").setEnabled(false);
                ((SwitchPreferenceCompat) findPreference("send_order_information")).setChecked(false);

                // 마스터 모드 선택시 화면 유지 설정
                ((SwitchPreferenceCompat) findPreference("keep_screen_on")).setChecked(true);
            } else {
                findPreference("send_order_information").setEnabled(true);

                // 마스터 모드 미선택시 포스기능 비활성화로 설정
                ((SwitchPreferenceCompat) findPreference("using_pos")).setChecked(false);
            }
        }

        return super.onPreferenceTreeClick(preference);
    }
}
