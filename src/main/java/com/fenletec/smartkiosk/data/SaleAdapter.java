/*
 * Lists sales in a RecyclerView. It loads every row of a caller-given query into SaleModel
 * objects, keeps the query's PRODUCTS text in a parallel list, and then closes the cursor. A
 * second query builds a map from table code to a group-and-name label. onBindViewHolder turns each
 * sale into text, a descending sequence number, a status label taken from a string array resource
 * and a status-dependent background. It sends taps and long presses to the registered
 * OnClickListener, and selection is tracked by position in a SparseBooleanArray.
 */
package com.fenletec.smartkiosk.data;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.R;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SaleAdapter extends RecyclerView.Adapter<SaleAdapter.SaleViewHolder> {
    /**
     * Labels indexed by status code, loaded from the sale_status_entries resource. Binding reads
     * this array only for codes inside its bounds.
     */
    private String[] saleStatus;
    private final List<SaleModel> items = new ArrayList<>();
    /**
     * Holds the PRODUCTS column of each sale at the same index as items, so the two lists must
     * change together.
     */
    private final List<String> products = new ArrayList<>();
    /**
     * Maps a table code to its display label. For example, a table in group Hall named 3 maps to
     * Hall-3.
     */
    private final HashMap<String, String> tableMap;

    private OnClickListener onClickListener = null;
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private Context context = null;

    /**
     * The query must return every column read below, including PRODUCTS, and param fills its
     * placeholders. Both cursors are closed here once they have been read.
     */
    public SaleAdapter(Context context, String query, String[] param, DbHelper dbHelper) {
        Cursor cursor = dbHelper.select(query, param);
        while (cursor.moveToNext()) {
            SaleModel saleModel = new SaleModel(
                    cursor.getString(cursor.getColumnIndex("ORDER_CODE")),
                    cursor.getString(cursor.getColumnIndex("ORDER_DEVICE_NAME"))
            );
            saleModel.setTableCode(cursor.getString(cursor.getColumnIndex("TABLE_CODE")));
            saleModel.setSaleAmount(cursor.getFloat(cursor.getColumnIndex("SALE_AMOUNT")));
            saleModel.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
            saleModel.setSaleDtime(cursor.getLong(cursor.getColumnIndex("SALE_DTIME")));
            saleModel.setDiscount(cursor.getFloat(cursor.getColumnIndex("DISCOUNT")));
            saleModel.setCash(cursor.getFloat(cursor.getColumnIndex("CASH")));
            saleModel.setCard(cursor.getFloat(cursor.getColumnIndex("CARD")));
            saleModel.setPayInfo(cursor.getString(cursor.getColumnIndex("PAY_INFO")));
            saleModel.setPayDtime(cursor.getLong(cursor.getColumnIndex("PAY_DTIME")));

            saleModel.setOriginOrderCode(cursor.getString(cursor.getColumnIndex("ORIGIN_ORDER_CODE")));
            saleModel.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
            saleModel.setStatusDtime(cursor.getLong(cursor.getColumnIndex("STATUS_DTIME")));
            items.add(saleModel);
            // PRODUCTS is kept as plain text outside SaleModel. It is added in the same loop step
            // as the sale so that both lists stay index-aligned.
            products.add(cursor.getString(cursor.getColumnIndex("PRODUCTS")));
        }
        cursor.close();
        this.context = context;

        this.saleStatus = context.getResources().getStringArray(R.array.sale_status_entries);

        // Row order does not matter for the map, and if a CODE repeats, the last row read wins.
        Cursor tableCursor = dbHelper.select("SELECT TI.* FROM TABLE_INFO TI INNER JOIN TABLE_GROUP TG ON TG.NAME = TI.TABLE_GROUP ORDER BY TG.DISPLAY_ORDER, TI.CODE ASC ", null);
        tableMap = new HashMap<>();
        while (tableCursor.moveToNext()) {
            tableMap.put(tableCursor.getString(tableCursor.getColumnIndex("CODE")),
                    tableCursor.getString(tableCursor.getColumnIndex("TABLE_GROUP")) + "-" + tableCursor.getString(tableCursor.getColumnIndex("NAME")));
        }
        tableCursor.close();
    }

    @Override
    public SaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sale, parent, false);
        return new SaleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SaleViewHolder holder, final int position) {
        final SaleModel item = items.get(position);
        // Numbers the rows downward: with 5 sales, position 0 shows 5 and position 4 shows 1.
        holder.seq.setText(DecimalTextWatcher.toString(items.size() - position));
        holder.orderCode.setText(item.getOrderCode());
        String tableCode = item.getTableCode();
        // A code with no table entry, including the empty default code, is shown as it is.
        holder.tableName.setText(tableMap.containsKey(tableCode) ? tableMap.get(tableCode) : tableCode);
        holder.saleDtime.setText(Common.DATE_FORMAT.format(new Date(item.getSaleDtime())));
        holder.orderDeviceName.setText(item.getOrderDeviceName());
        holder.originOrderCode.setText(item.getOriginOrderCode());

        // A payDtime of 0 is the SaleModel default and means not yet paid, so the before_payment
        // text is shown instead of a date.
        if(item.getPayDtime() == 0)
            holder.payDtime.setText(context.getString(R.string.before_payment));
        else
            holder.payDtime.setText(Common.DATE_FORMAT.format(new Date(item.getPayDtime())));
        // The bounds check avoids an index error for unknown codes; for such a code the status
        // text is not set on this bind.
        if(item.getStatus() > -1 && item.getStatus() < saleStatus.length)
            holder.status.setText(saleStatus[item.getStatus()]);
        holder.saleAmount.setText(DecimalTextWatcher.toString(item.getSaleAmount()));

        holder.products.setText(products.get(position));

        // Status is checked before payment, so an unpaid sale in ORDER, CONFIRM or SERVING still
        // gets its status colour. Only hold, cancel, refund or other codes fall through, to the
        // unpaid colour or, once paid, to the transparent accent.
        if(item.getStatus() == SaleModel.STATUS_ORDER) {
            holder.view.findViewById(R.id.layout_status).setBackground(ContextCompat.getDrawable(context, R.color.colorOrderBackground));
        } else if(item.getStatus() == SaleModel.STATUS_CONFIRM) {
            holder.view.findViewById(R.id.layout_status).setBackground(ContextCompat.getDrawable(context, R.color.colorConfirmBackground));
        } else if(item.getStatus() == SaleModel.STATUS_SERVING) {
            holder.view.findViewById(R.id.layout_status).setBackground(ContextCompat.getDrawable(context, R.color.colorOfferBackground));
        } else if(item.getPayDtime() == 0) {
            holder.view.findViewById(R.id.layout_status).setBackground(ContextCompat.getDrawable(context, R.color.colorNotPayBackground));
        } else {
            holder.view.findViewById(R.id.layout_status).setBackground(ContextCompat.getDrawable(context, R.color.colorTransparentAccent));
        }

        // Set on every bind because a reused row may last have shown a selected position.
        holder.view.setActivated(selectedItems.get(position, false));

        // Captures the bind-time position and item; taps are ignored until a listener is set.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((position != RecyclerView.NO_POSITION) && (onClickListener != null)) {
                    onClickListener.onItemClick(view, item, position);
                }
            }
        });

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if ((position != RecyclerView.NO_POSITION) && (onClickListener != null)) {
                    onClickListener.onItemLongClick(view, item, position);
                    // Consumes the long press when a listener has handled it. Otherwise the method
                    // returns false and the press passes on.
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnClickListener(final OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the backing list itself. Removing an entry through it leaves products unchanged, so
     * use removeItem to keep both lists aligned.
     */
    public List<SaleModel> getItems() {
        return items;
    }

    public SaleModel getItem(int index) {
        return items.get(index);
    }

    /**
     * items and products change together here. The selection keys are left as they are, and
     * nothing is notified.
     */
    public void removeItem(int index) {
        items.remove(index);
        products.remove(index);
    }

    public void removeAll() {
        items.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Flips one position and redraws only that row; toggling the same position twice restores it.
     */
    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }

        notifyItemChanged(pos);
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Keys come back in ascending order, so sales return in list order no matter the order in
     * which they were selected.
     */
    public List<SaleModel> getSelectedItems() {
        List<SaleModel> selectedItems = new ArrayList<>(this.selectedItems.size());
        for (int i = 0; i < this.selectedItems.size(); i++) {
            selectedItems.add(items.get(this.selectedItems.keyAt(i)));
        }
        return selectedItems;
    }

    /**
     * Returns positions, not order codes, so the indices match items only while no rows are
     * removed.
     */
    public List<Integer> getSelectedItemIndices() {
        List<Integer> selectedItemIndices = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            selectedItemIndices.add(selectedItems.keyAt(i));
        }
        return selectedItemIndices;
    }

    public interface OnClickListener {
        void onItemClick(View view, SaleModel item, int position);
        void onItemLongClick(View view, SaleModel item, int position);
    }

    public class SaleViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView seq;
        public final TextView orderCode;
        public final TextView tableName;
        public final TextView saleDtime;
        public final TextView orderDeviceName;
        public final TextView originOrderCode;
        public final TextView payDtime;
        public final TextView status;
        public final TextView saleAmount;
        public final TextView products;

        public SaleViewHolder(View view) {
            super(view);
            this.seq = view.findViewById(R.id.text_seq);
            this.orderCode = view.findViewById(R.id.text_order_code);
            this.tableName = view.findViewById(R.id.text_table_code);
            this.saleDtime = view.findViewById(R.id.text_sale_dtime);
            this.orderDeviceName = view.findViewById(R.id.text_order_device_name);
            this.originOrderCode = view.findViewById(R.id.text_origin_order_code);
            this.payDtime = view.findViewById(R.id.text_pay_dtime);
            this.status = view.findViewById(R.id.text_status);
            this.saleAmount = view.findViewById(R.id.text_sale_amount);
            this.products = view.findViewById(R.id.text_products);

            this.view = view;
        }
    }
}
