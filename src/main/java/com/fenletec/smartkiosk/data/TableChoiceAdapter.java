/*
 * Supplies a drop-down list of tables. Each table is labelled as group and name joined by a
 * hyphen, or by the name alone when the group is empty. Both constructors give the same list to
 * ArrayAdapter and keep it in items, so the base adapter's count and this class's lookups use one
 * list. The DbHelper constructor fills that list from TABLE_INFO as it builds the adapter.
 */
package com.fenletec.smartkiosk.data;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenletec.smartkiosk.R;
import com.fenletec.smartkiosk.lib.DbHelper;

import java.util.List;

public class TableChoiceAdapter extends ArrayAdapter<TableModel> {

    private final List<TableModel> items;
    private Context context;
    private int layoutRes;

    public TableChoiceAdapter(Context context, int layoutRes, List<TableModel> items) {
        super(context, layoutRes, items);
        this.items = items;
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /**
     * Appends rows to the given list without clearing it, so a non-empty list gains duplicates.
     * The inner join drops tables whose group has no TABLE_GROUP row. Order is group
     * DISPLAY_ORDER, then code.
     */
    public TableChoiceAdapter(Context context, int layoutRes, List<TableModel> items, DbHelper dbHelper) {
        super(context, layoutRes, items);
        Cursor cursor = dbHelper.select(
                "SELECT TI.* FROM TABLE_INFO TI " +
                        "INNER JOIN TABLE_GROUP TG ON TG.NAME = TI.TABLE_GROUP " +
                        "ORDER BY TG.DISPLAY_ORDER, TI.CODE ASC ", null);
        // Rows are added to the list already passed to super, so the base adapter's count includes
        // them.
        this.items = items;
        while (cursor.moveToNext()) {
            items.add(new TableModel(cursor.getString(cursor.getColumnIndex("CODE")),
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getString(cursor.getColumnIndex("TABLE_GROUP")),
                    cursor.getString(cursor.getColumnIndex("SLAVE_DEVICE_NAME"))));
        }
        // Closed here because every row has already been copied into a TableModel.
        cursor.close();
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The caller's layout is used for the closed view. Its root is cast to TextView, so it
            // must be one.
            view = inflater.inflate(layoutRes, parent, false);
        }
        final TableModel item = items.get(position);
        // Only an exactly empty group is checked here. For example, group "A" with name "3" gives
        // "A-3".
        if ("".equals(item.getTableGroup())) {
            ((TextView) view).setText(item.getName());
        } else {
            ((TextView) view).setText(item.getTableGroup() + "-" + item.getName());
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Drop-down rows always use item_spinner_dropdown, whose root must be a TextView. Here
            // a null group is treated like an empty one.
            view = inflater.inflate(R.layout.item_spinner_dropdown, parent, false);
        }
        final TableModel item = items.get(position);
        TextView label = (TextView) view;
        if (item.getTableGroup() == null || "".equals(item.getTableGroup())) {
            label.setText(item.getName());
        } else {
            label.setText(item.getTableGroup() + "-" + item.getName());
        }

        return view;
    }

    @Override
    public TableModel getItem(int position) {
        return items.get(position);
    }

    /**
     * Linear search by code that returns the first match's index, or -1 if none matches. Every
     * stored code must be non-null.
     */
    public int getPosition(String tableCode) {
        for (TableModel item : items) {
            if (item.getCode().equals(tableCode)) {
                return items.indexOf(item);
            }
        }
        return -1;
    }
}
