/*
 * Shows the kiosk's welcome screen, with a background image, a welcome message and buttons that
 * open an order for the device's table or for takeout. Its options menu lists the tables from the
 * database in a spinner, and the chosen table code is saved in preferences. The skin index read in
 * onViewCreated decides whether the call menu item and the takeout button appear. Both order
 * buttons replace the content frame with an OrderFragment and add the change to the back stack.
 */
package com.fenletec.smartkiosk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenletec.smartkiosk.data.TableChoiceAdapter;
import com.fenletec.smartkiosk.data.TableModel;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IntroFragment extends Fragment implements View.OnClickListener {

    public static final int REQUEST_MAIN_IMAGE_GET = 1111;

    private Spinner spinnerTable;
    /**
     * Loaded from preferences in onViewCreated and read later in onCreateOptionsMenu. The view
     * must therefore be built before the menu for the value to be current.
     */
    private int skinIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 메뉴를 생성할 수 있도록 설정
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.findItem(R.id.action_manager).setVisible(true);
        menu.findItem(R.id.action_table_spinner).setVisible(true);
        menu.findItem(R.id.action_order_info).setVisible(true);

        if (skinIndex == 0 || skinIndex == 3) { // 스킨 0, 3에서는 호출 메뉴를 숨김
            menu.findItem(R.id.action_call).setVisible(false);
        } else {
            menu.findItem(R.id.action_call).setVisible(true);
        }

        // 테이블 목록을 로드하기 위해 디비를 열고, 끝나면 닫음
        DbHelper dbHelper = new DbHelper(getContext());
        dbHelper.open();

        try {
            List<TableModel> data = new ArrayList<TableModel>();
            TableChoiceAdapter adapter = new TableChoiceAdapter(getContext(), R.layout.item_spinner, data, dbHelper);
            adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
            spinnerTable = (Spinner) menu.findItem(R.id.action_table_spinner).getActionView();
            spinnerTable.setAdapter(adapter);
            // Preselects the spinner entry that matches the saved device_table_code, which is
            // empty when none has been saved.
            spinnerTable.setSelection(adapter.getPosition(Common.getPreferences().getString("device_table_code", "")));
            spinnerTable.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    SharedPreferences.Editor preferencesEdit = Common.getPreferences().edit();
                    // Stores the code of the chosen table, which begin_order later passes to the
                    // OrderFragment.
                    preferencesEdit.putString("device_table_code", ((TableModel) spinnerTable.getAdapter().getItem(position)).getCode());
                    preferencesEdit.commit();
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The table can only be changed when the table_selection preference is true; otherwise
            // the spinner shows the saved table but is disabled.
            if (!Common.getPreferences().getBoolean("table_selection", false)) {
                spinnerTable.setEnabled(false);
            }

        } finally {
            dbHelper.close();
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read with each view, so a skin chosen in SkinFragment shows on returning here.
        skinIndex = Common.getPreferences().getInt("application-skin-index", 0);

        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        actionBar.setTitle(Common.getPreferences().getString("business_place_name", getString(R.string.app_name)));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(R.drawable.ic_button_main);

        try {
            // Prefers a background.png in the app's private "files" directory. decodeFile returns
            // null when that file is missing or unreadable, and the bundled asset is used instead.
            Bitmap bitmap = BitmapFactory.decodeFile(getContext().getDir("files", Context.MODE_PRIVATE) + "/" + "background.png");
            if (bitmap == null) {
                InputStream inputStream = getContext().getAssets().open("background.png");
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }

            ImageView iv = view.findViewById(R.id.image_intro);
            iv.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));


        } catch (Exception e) {
            e.printStackTrace();
        }

        // The takeout button is hidden but still gets its click listener, so it works as soon as
        // skin 2 makes it visible.
        if (skinIndex != 2) {   // 포장 버튼은 스킨 2에서만 표시함
            view.findViewById(R.id.button_takeout).setVisibility(View.GONE);
        }
        view.findViewById(R.id.button_takeout).setOnClickListener(this);
        view.findViewById(R.id.button_begin_order).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.textview_welcome)).setText(Common.getPreferences().getString("welcome_message", getContext().getResources().getString(R.string.welcome_main_page)));

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));

        int viewId = v.getId();

        // Both buttons open the same OrderFragment and differ only in the TableCode argument.
        // Adding the change to the back stack lets Back return to this screen.
        OrderFragment orderFragment = new OrderFragment();
        Bundle bundle = new Bundle();

        switch (viewId) {
            case R.id.button_begin_order:
                bundle.putString("TableCode", Common.getPreferences().getString("device_table_code", ""));

                orderFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, orderFragment).addToBackStack(null).commit();

                break;
            case R.id.button_takeout:
                // Takeout orders use a fixed table code from resources instead of the device's
                // saved table.
                bundle.putString("TableCode", getString(R.string.takeout_table_code));

                orderFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, orderFragment).addToBackStack(null).commit();
                break;
        }
    }
}
