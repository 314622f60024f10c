/*
 * Shows tables as cards in a RecyclerView, binding each card from a TableModel. When the model's
 * content is a SaleModel, that sale supplies the order details on the card. onBindViewHolder fills
 * the text, picks the card color from the sale's status and payment time, and then lets a table
 * notice override that color. Status labels come from the sale_status_entries string array, loaded
 * in both constructors. Selection is a SparseBooleanArray keyed by position and read at bind time,
 * and clicks go to a single OnClickListener.
 */
package com.fenletec.smartkiosk.data;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.R;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableAdapter extends RecyclerView.Adapter<TableAdapter.TableViewHolder> {

    /**
     * Backing list. The list constructor keeps the caller's own list, and getItems returns that
     * same list.
     */
    private final List<TableModel> items;
    private Context context;

    /**
     * Labels indexed by sale status value. A status outside the array's bounds is shown as its
     * number instead.
     */
    private String[] statusList;

    private OnClickListener onClickListener = null;
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    /**
     * Reads all remaining cursor rows. Each new TableModel starts with null content and
     * STATUS_NORMAL.
     */
    public TableAdapter(Cursor cursor, Context context) {
        items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(new TableModel(
                    cursor.getString(cursor.getColumnIndex("CODE")),
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getString(cursor.getColumnIndex("TABLE_GROUP")),
                    cursor.getString(cursor.getColumnIndex("SLAVE_DEVICE_NAME"))
            ));
        }
        this.context = context;
        statusList = context.getResources().getStringArray(R.array.sale_status_entries);
    }

    public TableAdapter(List<TableModel> items, Context context) {
        this.items = items;
        this.context = context;
        statusList = context.getResources().getStringArray(R.array.sale_status_entries);
    }

    @Override
    public TableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item_table root is cast to CardView, so that layout's root must be a CardView.
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_table, parent, false);
        return new TableViewHolder((CardView) view);
    }

    @Override
    public void onBindViewHolder(final TableViewHolder holder, final int position) {
        final TableModel item = items.get(position);
        holder.code.setText(item.getCode());
        holder.name.setText(item.getName());
        // Set first to the table's device name. A sale overwrites it below, and with no sale this
        // value stays.
        holder.orderDeviceName.setText(item.getSlaveDeviceName());
        // Only SaleModel content is shown. Any other content type falls into the blank branch.
        if (item.getContent() != null && (item.getContent() instanceof SaleModel)) {
            SaleModel sale = (SaleModel) item.getContent();
            // The numeric status is written first and replaced by a label only when it indexes
            // statusList. For example, with 4 labels, status 2 shows statusList[2] and status 7
            // stays "7".
            holder.status.setText(String.valueOf(sale.getStatus()));
            if (sale.getStatus() > -1 && sale.getStatus() < statusList.length) {
                holder.status.setText(statusList[sale.getStatus()]);
            }
            holder.orderCode.setText(sale.getOrderCode());
            // The sale time is treated as epoch milliseconds for java.util.Date and formatted with
            // Common.TIME_FORMAT.
            holder.saleDtime.setText(Common.TIME_FORMAT.format(new Date(sale.getSaleDtime())));
            holder.memo.setText(sale.getMemo());
            holder.saleAmount.setText(DecimalTextWatcher.toString(sale.getSaleAmount()));
            holder.orderDeviceName.setText(sale.getOrderDeviceName());
            // A positive pay time counts as paid.
            if (sale.getPayDtime() > 0) {
                holder.payStatus.setText(context.getString(R.string.payment_status_complete));
            } else {
                holder.payStatus.setText(context.getString(R.string.payment_status_not_complete));
            }
            // Order matters here: ORDER, CONFIRM and SERVING win over payment state. A sale
            // outside those statuses with pay time exactly 0 gets the not-paid color, and any
            // other sale gets transparent.
            if (sale.getStatus() == SaleModel.STATUS_ORDER) {
                holder.view.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorOrderBackground));
            } else if (sale.getStatus() == SaleModel.STATUS_CONFIRM) {
                holder.view.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorConfirmBackground));
            } else if (sale.getStatus() == SaleModel.STATUS_SERVING) {
                holder.view.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorOfferBackground));
            } else if (sale.getPayDtime() == 0) {
                holder.view.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorNotPayBackground));
            } else {
                holder.view.setCardBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            }
        } else {
            // Every sale field is blanked because a recycled card may still show the previous
            // table's sale.
            holder.status.setText("");
            holder.orderCode.setText("");
            holder.saleDtime.setText("");
            holder.memo.setText("");
            holder.saleAmount.setText("");
            holder.payStatus.setText("");
            holder.view.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
        }
        // Runs after the sale colors, so any non-normal table status replaces the card color with
        // the call color.
        if (item.getStatus() == TableModel.STATUS_NORMAL) {
            holder.notice.setVisibility(View.GONE);
        } else {
            holder.view.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorCallBackground));
            holder.notice.setVisibility(View.VISIBLE);
            // Only STATUS_ORDER_NOTICE shows the order message. Every other non-normal value,
            // STATUS_CALL_NOTICE included, shows the call message.
            if (item.getStatus() == TableModel.STATUS_ORDER_NOTICE) {
                holder.notice.setText(context.getString(R.string.msg_order_notice));
            } else {
                holder.notice.setText(context.getString(R.string.msg_call_notice));
            }
        }

        // The activated state mirrors the selection map. Click listeners capture this bind's
        // position and item.
        holder.view.setActivated(selectedItems.get(position, false));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (position != RecyclerView.NO_POSITION && onClickListener != null) {
                    onClickListener.onItemClick(view, item, position);
                }
            }
        });
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long click. With no listener the event is left
                // unconsumed.
                if (position != RecyclerView.NO_POSITION && onClickListener != null) {
                    onClickListener.onItemLongClick(view, item, position);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<TableModel> getItems() {
        return items;
    }

    public TableModel getItem(int position) {
        return items.get(position);
    }

    /**
     * Linear search by table code that returns the first match's index, or -1 if none matches.
     * indexOf finds that same element because TableModel does not override equals. Every stored
     * code must be non-null.
     */
    public int getPosition(String tableCode) {
        for (TableModel item : items) {
            if (item.getCode().equals(tableCode)) {
                return items.indexOf(item);
            }
        }
        return -1;
    }

    /**
     * Removes from the list without notifying the RecyclerView, and the selection keys are not
     * shifted.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    public void removeAll() {
        items.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Flips one position's selection and rebinds only that row.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns items in ascending position order, because SparseBooleanArray keeps its keys sorted.
     */
    public List<TableModel> getSelectedItems() {
        List<TableModel> itemList = new ArrayList<TableModel>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            itemList.add(items.get(selectedItems.keyAt(i)));
        }
        return itemList;
    }

    public List<Integer> getSelectedItemIndices() {
        List<Integer> itemList = new ArrayList<Integer>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            itemList.add(selectedItems.keyAt(i));
        }
        return itemList;
    }

    /**
     * Card callback. Both methods receive the card, its model and the position captured at the
     * last bind.
     */
    public interface OnClickListener {
        public void onItemClick(View view, TableModel obj, int position);

        public void onItemLongClick(View view, TableModel obj, int position);
    }

    /**
     * Keeps the root as a CardView so binding can set the card's background color directly.
     */
    public class TableViewHolder extends RecyclerView.ViewHolder {

        public final TextView code;
        public final TextView name;
        public final TextView orderCode;
        public final TextView saleDtime;
        public final TextView memo;
        public final TextView status;
        public final TextView saleAmount;
        public final TextView orderDeviceName;
        public final TextView payStatus;
        public final TextView notice;

        public final CardView view;

        public TableViewHolder(CardView view) {
            super(view);
            code = view.findViewById(R.id.text_table_code);
            name = view.findViewById(R.id.text_table_name);
            orderCode = view.findViewById(R.id.text_order_code);
            saleDtime = view.findViewById(R.id.text_sale_dtime);
            memo = view.findViewById(R.id.text_memo);
            status = view.findViewById(R.id.text_status);
            saleAmount = view.findViewById(R.id.text_sale_amount);
            orderDeviceName = view.findViewById(R.id.text_order_device_name);
            payStatus = view.findViewById(R.id.text_pay_status);
            notice = view.findViewById(R.id.text_notice);

            this.view = view;
        }
    }
}
