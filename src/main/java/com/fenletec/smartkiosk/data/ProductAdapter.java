/*
 * Shows product rows in a RecyclerView list and tracks which rows the user has selected. Rows come
 * either from a database cursor, decoded into ProductModel objects once at construction, or from a
 * list handed in by the caller. onBindViewHolder fills each reused row view from that list and
 * sends taps and long presses to the one registered OnClickListener. Selection is kept by position
 * in a SparseBooleanArray, shown through each row's activated state, and read back through the
 * selection getters.
 */
package com.fenletec.smartkiosk.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.R;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
    private final List<ProductModel> items;

    private OnClickListener onClickListener = null;
    /**
     * Keys are adapter positions with the value true. Unselected positions are absent rather than
     * stored as false, so size() equals the number of selected rows.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private Context context = null;

    /**
     * Reads rows forward from the cursor's current position and does not close the cursor, so
     * closing it stays with the caller. The OPTIONS text and the IMAGE blob are turned into an
     * OptionsModel and a Bitmap once per row here, so binding does no decoding.
     */
    public ProductAdapter(Cursor cursor, Context context) {
        items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(new ProductModel(
                    cursor.getString(cursor.getColumnIndex("CODE")),
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getString(cursor.getColumnIndex("DESCRIPTION")),
                    cursor.getFloat(cursor.getColumnIndex("PRICE")),
                    cursor.getString(cursor.getColumnIndex("CATEGORY")),
                    OptionsModel.deserializing(cursor.getString(cursor.getColumnIndex("OPTIONS"))),
                    cursor.getInt(cursor.getColumnIndex("STATUS")),
                    BitmapFactory.decodeStream(new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndex("IMAGE"))))
            ));
        }
        this.context = context;
    }

    /**
     * Keeps the given list itself, not a copy, so the caller's later changes to it show up here
     * after a notify.
     */
    public ProductAdapter(List<ProductModel> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // gives the inflated layout its params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder holder, final int position) {
        final ProductModel item = items.get(position);
        holder.name.setText(items.get(position).getName());
        holder.description.setText(items.get(position).getDescription());
        holder.price.setText(Common.CURRENCY_SYMBOL + " " + DecimalTextWatcher.toString(items.get(position).getPrice()));
        holder.image.setImageBitmap(items.get(position).getImage());

        // Rows are reused for other positions, so the activated state that drives the selected
        // look has to be set again on every bind.
        holder.view.setActivated(selectedItems.get(position, false));

        // The position and item are captured at bind time. Until a listener is set, taps do
        // nothing.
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
                    // Returning true consumes the long press so that no plain click follows it.
                    // With no listener the method returns false and the press passes on.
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
     * Returns the backing list itself, so edits made through it change what the adapter shows.
     */
    public List<ProductModel> getItems() {
        return items;
    }

    public ProductModel getItem(int index) {
        return items.get(index);
    }

    /**
     * Only the list changes here. Selection keys stay as they were and nothing is notified, so the
     * caller has to notify the adapter and adjust the selections.
     */
    public void removeItem(int index) {
        items.remove(index);
    }

    public void removeAll() {
        items.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Flips one position and redraws only that row; toggling position 3 twice leaves it unselected
     * again.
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
     * keyAt walks the keys in ascending order, so products come back in list order. For example,
     * selecting position 4 and then position 1 returns items 1 and 4, in that order.
     */
    public List<ProductModel> getSelectedItems() {
        List<ProductModel> selectedItems = new ArrayList<>(this.selectedItems.size());
        for (int i = 0; i < this.selectedItems.size(); i++) {
            selectedItems.add(items.get(this.selectedItems.keyAt(i)));
        }
        return selectedItems;
    }

    public List<Integer> getSelectedItemIndices() {
        List<Integer> selectedItemIndices = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            selectedItemIndices.add(selectedItems.keyAt(i));
        }
        return selectedItemIndices;
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView name;
        public final TextView description;
        public final TextView price;
        public final ImageView image;

        public ProductViewHolder(View view) {
            super(view);
            this.name = view.findViewById(R.id.text_product_name);
            this.description = view.findViewById(R.id.text_product_description);
            this.price = view.findViewById(R.id.text_product_price);
            this.image = view.findViewById(R.id.image_product);
            this.view = view;
        }
    }

    public interface OnClickListener {
        void onItemClick(View view, ProductModel item, int position);
        void onItemLongClick(View view, ProductModel item, int position);
    }
}
