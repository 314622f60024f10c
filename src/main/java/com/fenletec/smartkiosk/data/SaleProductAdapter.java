/*
 * Shows a sale's product lines in a RecyclerView, binding each row from a SaleProductModel that
 * comes either from a Cursor or from a list the caller supplies. onBindViewHolder fills the row's
 * text views, computes the line amount and sends click and long-click events to the single
 * OnClickListener set through setOnClickListener. Selection is stored apart from the items, in a
 * SparseBooleanArray keyed by adapter position. toggleSelection changes it, and onBindViewHolder
 * reads it to set each row's activated state. The caller chooses the row layout, so some of the
 * row's views may be absent.
 */
package com.fenletec.smartkiosk.data;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.R;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class SaleProductAdapter extends RecyclerView.Adapter<SaleProductAdapter.SaleProductViewHolder> {

    /**
     * Backing list. The list constructor keeps the caller's own list, so outside changes to it
     * show up here, and getItems hands that same list back.
     */
    private final List<SaleProductModel> items;
    private Context context;
    private int resource;

    private OnClickListener onClickListener = null;
    /**
     * Only selected positions are stored, as true entries, so its size is the selection count.
     * Keys are positions, not items, so each key refers to whatever item sits at that index.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    /**
     * Reads every remaining cursor row from the cursor's current position. Each column is looked
     * up by name with getColumnIndex, which gives -1 when the query lacks it.
     */
    public SaleProductAdapter(Cursor cursor, Context context, int resource) {
        items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(new SaleProductModel(
                    cursor.getString(cursor.getColumnIndex("CODE")),
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getFloat(cursor.getColumnIndex("PRICE")),
                    cursor.getFloat(cursor.getColumnIndex("OPTION_PRICE")),
                    cursor.getString(cursor.getColumnIndex("OPTION_INFO")),
                    cursor.getInt(cursor.getColumnIndex("QUANTITY"))
            ));

        }
        this.context = context;
        this.resource = resource;
    }

    public SaleProductAdapter(List<SaleProductModel> items, Context context, int resource) {
        this.items = items;
        this.context = context;
        this.resource = resource;
    }

    @Override
    public SaleProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because RecyclerView attaches the row itself.
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(this.resource, parent, false);
        return new SaleProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SaleProductViewHolder holder, final int position) {
        final SaleProductModel item = items.get(position);
        // seq and price are null-checked because the chosen layout may omit text_seq or
        // text_price. The other text views are used directly, so they must exist in the layout.
        if (holder.seq != null) {
            // Numbering is 1-based, so position 0 shows 1.
            holder.seq.setText(DecimalTextWatcher.toString(position + 1));
        }
        holder.productName.setText(item.getName());
        if (holder.price != null) {
            holder.price.setText(DecimalTextWatcher.toString(item.getPrice()));
        }
        holder.quantity.setText(DecimalTextWatcher.toString(item.getQuantity()));
        holder.optionInfo.setText(item.getOptionInfo());
        holder.optionPrice.setText(DecimalTextWatcher.toString(item.getOptionPrice()));
        // Line total is (unit price + option price) × quantity. For example, price 3.5, option 0.5
        // and quantity 2 give (3.5 + 0.5) × 2 = 8.0.
        Float saleAmount = (item.getPrice().floatValue() + item.getOptionPrice().floatValue()) * item.getQuantity();
        holder.saleAmount.setText(DecimalTextWatcher.toString(saleAmount));
        // Option views are hidden only for an exactly empty option string. Both branches set
        // visibility because a recycled row keeps the previous row's state.
        if ("".equals(item.getOptionInfo())) {
            holder.optionInfo.setVisibility(View.GONE);
            holder.optionPrice.setVisibility(View.GONE);
        } else {
            holder.optionInfo.setVisibility(View.VISIBLE);
            holder.optionPrice.setVisibility(View.VISIBLE);
        }

        // The activated state mirrors the selection map, so a selected row can be styled through
        // its background state.
        holder.view.setActivated(selectedItems.get(position, false));
        // The listener captures the position and item from this bind and reports those values
        // until the row is bound again.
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
                // Returning true consumes the long click. With no listener it returns false, and
                // the event is left unconsumed.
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

    public List<SaleProductModel> getItems() {
        return items;
    }

    public SaleProductModel getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes from the list without notifying the RecyclerView, and the selection keys are not
     * shifted.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    /**
     * Clears items and selection together, then redraws every row.
     */
    public void removeAll() {
        items.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Flips the entry for one position and rebinds only that row, so its activated state updates.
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
     * Each key must still be a valid index into items.
     */
    public List<SaleProductModel> getSelectedItems() {
        List<SaleProductModel> itemList = new ArrayList<SaleProductModel>(selectedItems.size());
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
     * Row callback. Both methods receive the row view, its model and the position captured at the
     * last bind.
     */
    public interface OnClickListener {
        public void onItemClick(View view, SaleProductModel obj, int position);

        public void onItemLongClick(View view, SaleProductModel obj, int position);
    }

    /**
     * Looks up all row views once per inflated layout. findViewById yields null for any id the
     * layout lacks.
     */
    public class SaleProductViewHolder extends RecyclerView.ViewHolder {

        public final TextView seq;
        public final TextView productName;
        public final TextView price;
        public final TextView quantity;
        public final TextView optionInfo;
        public final TextView optionPrice;
        public final TextView saleAmount;

        public final View view;

        public SaleProductViewHolder(View view) {
            super(view);
            seq = view.findViewById(R.id.text_seq);
            productName = view.findViewById(R.id.text_product_name);
            price = view.findViewById(R.id.text_price);
            quantity = view.findViewById(R.id.text_quantity);
            optionInfo = view.findViewById(R.id.text_option_info);
            optionPrice = view.findViewById(R.id.text_option_price);
            saleAmount = view.findViewById(R.id.text_sale_amount);

            this.view = view;
        }
    }
}
