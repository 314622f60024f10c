/*
 * Lists table groups as tabs and the tables of the selected group in a list, and opens edit
 * dialogs for both. Groups come from TABLE_GROUP ordered by DISPLAY_ORDER, and each tab's text is
 * the group name. Tables come from TABLE_INFO, filtered by that name and ordered by CODE. The
 * add-group button and reselecting a tab open the group dialog, while the fab and a row tap open
 * the table dialog. Each dialog reports back through a close callback, and a true result reloads
 * the tabs or the list through the one shared DbHelper.
 */
package com.fenletec.smartkiosk;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.fenletec.smartkiosk.data.TableAdapter;
import com.fenletec.smartkiosk.data.TableGroupModel;
import com.fenletec.smartkiosk.data.TableModel;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

/**
 * Acts as its own click, dialog-result and tab-selection listener, so every dialog it opens
 * reports back to the callbacks below.
 */
public class TableFragment extends Fragment
        implements View.OnClickListener, TableGroupEditDialog.DialogListener, TableEditDialog.DialogListener, TabLayout.OnTabSelectedListener {

    private DbHelper dbHelper;

    private TabLayout tabsTableGroup;
    private RecyclerView listTable;

    /**
     * Both dialogs are kept so that a second tap while one is showing opens no duplicate, and so
     * that onDestroy can dismiss them.
     */
    private TableGroupEditDialog tableGroupEditDialog;
    private TableEditDialog tableEditDialog;

    /**
     * Rebuilt on every reload; onTabReselected reads its item count as the number of tables in the
     * selected group.
     */
    private TableAdapter tableAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_table, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Opened with the first view and closed in onDestroy, so one helper outlives any view
        // recreation in between.
        if (dbHelper == null) {
            dbHelper = new DbHelper(getContext());
            dbHelper.openWritable();
        }

        tabsTableGroup = view.findViewById(R.id.tabs_table_group);
        setTableGroupList();

        // Set up after the tabs because setTableAdapter reads the selected tab, which addTab sets
        // to the first group when any exist.
        listTable = view.findViewById(R.id.list_table);
        setTableAdapter();

        view.findViewById(R.id.button_add_table_group).setOnClickListener(this);
        view.findViewById(R.id.fab).setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        dbHelper.close();
        // Dismissing here keeps an open dialog from outliving the fragment it reports to.
        if (tableEditDialog != null) tableEditDialog.dismiss();
        if (tableGroupEditDialog != null) tableGroupEditDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));
        switch (view.getId()) {
            case R.id.button_add_table_group:
                if (tableGroupEditDialog == null || !tableGroupEditDialog.isShowing()) {
                    tableGroupEditDialog = new TableGroupEditDialog(getContext(), this);
                    tableGroupEditDialog.show();
                }
                break;
            case R.id.fab:
                // With no group tabs there is no group to file a new table under, so only a
                // warning is shown.
                if (tabsTableGroup.getTabCount() == 0) {
                    Common.alert(getContext(),
                            getContext().getString(R.string.manager_alert_label),
                            getContext().getString(R.string.msg_required_table_group),
                            Common.AlertType.WARNING, null);
                } else {
                    // The selected tab's text is the group name that the new table is filed under.
                    String tableGroupName = tabsTableGroup.getTabAt(tabsTableGroup.getSelectedTabPosition())
                            .getText().toString();

                    if (tableEditDialog == null || !tableEditDialog.isShowing()) {
                        tableEditDialog = new TableEditDialog(getContext(), tableGroupName, this);
                        tableEditDialog.show();
                    }
                }
                break;
        }
    }

    @Override
    public void onTableGroupEditClose(DialogInterface dialog, boolean dialogResult) {
        if (dialogResult) {
            setTableGroupList();
            setTableAdapter();
        }
    }

    @Override
    public void onTableEditClose(DialogInterface dialog, boolean dialogResult, String tableGroupName) {
        if (dialogResult) {
            // The saved table may now belong to another group, for example moved from the group at
            // tab 0 to the one at tab 2. That tab is selected, which reloads through
            // onTabSelected; if no tab matches the name, the selection stays.
            for (int i = 0; i < tabsTableGroup.getTabCount(); i++) {
                if (tabsTableGroup.getTabAt(i).getText().toString().equals(tableGroupName)) {
                    if (i != tabsTableGroup.getSelectedTabPosition()) {
                        tabsTableGroup.getTabAt(i).select();
                    }
                    break;
                }
            }
            // Also covers the case where the group's tab was already selected, where no selection
            // event fires and this is the only reload.
            setTableAdapter();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        setTableAdapter();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) { }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting the current tab edits that group. The tab tag set in setTableGroupList
        // supplies the model, and the adapter count is that group's table count, which the dialog
        // uses to disable delete.
        if (tableGroupEditDialog == null || !tableGroupEditDialog.isShowing()) {
            tableGroupEditDialog = new TableGroupEditDialog(getContext(),
                    (TableGroupModel) tab.getTag(), tableAdapter.getItemCount(), this);
            tableGroupEditDialog.show();
        }
    }

    public void setTableGroupList() {
        // The listener is detached while tabs are rebuilt, so the automatic selection of the first
        // added tab does not reload the list; callers reload it themselves. Removing it before
        // re-adding also keeps it registered only once across repeated calls.
        tabsTableGroup.removeAllTabs();
        tabsTableGroup.removeOnTabSelectedListener(this);
        Cursor cursor = dbHelper.selectAll("TABLE_GROUP", "DISPLAY_ORDER ASC");
        while (cursor.moveToNext()) {
            TableGroupModel tableGroupModel = new TableGroupModel(
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getInt(cursor.getColumnIndex("DISPLAY_ORDER")));
            tabsTableGroup.addTab(tabsTableGroup.newTab()
                    .setText(tableGroupModel.getName()).setTag(tableGroupModel));
        }
        cursor.close();
        tabsTableGroup.addOnTabSelectedListener(this);
    }

    public void setTableAdapter() {
        Cursor cursor;
        // With no tab selected, which happens when there are no groups, every table is listed.
        if (tabsTableGroup.getSelectedTabPosition() == TabLayout.Tab.INVALID_POSITION) {
            cursor = dbHelper.selectAll("TABLE_INFO", "CODE ASC");
        } else {
            String tableGroupName = tabsTableGroup.getTabAt(tabsTableGroup.getSelectedTabPosition())
                    .getText().toString();

            cursor = dbHelper.getDatabase().query("TABLE_INFO",
                    null, "TABLE_GROUP = ?", new String[]{tableGroupName},
                    null, null, "CODE ASC");
        }

        tableAdapter = new TableAdapter(cursor, getContext());
        // The cursor is closed as soon as the adapter is built, and nothing here reads it
        // afterwards.
        cursor.close();
        tableAdapter.setOnClickListener(new TableAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, TableModel model, int position) {
                // A row tap opens the table dialog for that row's model unless one is already
                // showing.
                if (tableEditDialog == null || !tableEditDialog.isShowing()) {
                    tableEditDialog = new TableEditDialog(getContext(), model, TableFragment.this);
                    tableEditDialog.show();
                }
            }
            @Override
            public void onItemLongClick(View view, TableModel model, int position) { }
        });

        listTable.setAdapter(tableAdapter);
    }
}
