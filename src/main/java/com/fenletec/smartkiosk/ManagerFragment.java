package com.fenletec.smartkiosk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenletec.smartkiosk.lib.Common;

/**
 * The manager's home, opened by AuthorityFragment. Each button opens one management screen in
 * frame_content, added to the back stack.
 */
public class ManagerFragment extends Fragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu runs and can hide the host activity's menu items while
        // this screen is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the home (up) button stays usable here.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(R.string.manager_fragment_label);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(false);

        view.findViewById(R.id.button_menu).setOnClickListener(this);
        view.findViewById(R.id.button_table).setOnClickListener(this);
        view.findViewById(R.id.button_sales).setOnClickListener(this);
        view.findViewById(R.id.button_statistics).setOnClickListener(this);
        view.findViewById(R.id.button_settings).setOnClickListener(this);
        view.findViewById(R.id.button_skin).setOnClickListener(this);
        view.findViewById(R.id.button_device).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));

        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.button_menu:
                fragment = new MenuFragment();
                break;
            case R.id.button_table:
                fragment = new TableFragment();
                break;
            case R.id.button_sales:
                // No TableCode, so the list starts with every table. Only SUPERVISOR gets the
                // long-press selection that changes or deletes sales.
                fragment = new SalesFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("Operator", Common.OperatorType.SUPERVISOR.ordinal());
                fragment.setArguments(bundle);
                break;
            case R.id.button_statistics:
                fragment = new StatisticsFragment();
                break;
            case R.id.button_settings:
                fragment = new SettingsFragment();
                break;
            case R.id.button_skin:
                fragment = new SkinFragment();
                break;
            case R.id.button_device:
                fragment = new DeviceFragment();
                break;
        }

        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_content, fragment).addToBackStack(null).commit();
    }
}
