/*
 * Edits a list of option items, each with a name and a price, in place. Watchers on each row write
 * changes straight into the list entry at the holder's current adapter position, so the caller can
 * read the edited data back through getItems. Drag and swipe calls from
 * OptionsEditDialog.ItemTouchHelperAdapter reorder or remove entries, and the delete button
 * removes one after confirmation.
 */
package com.fenletec.smartkiosk.data;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.OptionsEditDialog;
import com.fenletec.smartkiosk.R;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;

import java.util.Collections;
import java.util.List;

public class OptionItemAdapter extends RecyclerView.Adapter<OptionItemAdapter.OptionItemViewHolder>
    implements OptionsEditDialog.ItemTouchHelperAdapter {

    private final List<OptionItemModel> items;
    private Context context;

    public OptionItemAdapter(List<OptionItemModel> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public OptionItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_option, parent, false);

        return new OptionItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OptionItemViewHolder holder, final int position) {
        OptionItemModel item = items.get(position);

        holder.name.setText(item.getName());
        // The price is shown in the formatted form, and the holder's watchers turn it back into a
        // number on change.
        holder.price.setText(DecimalTextWatcher.toString(item.getPrice()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<OptionItemModel> getItems() {
        return items;
    }

    public OptionItemModel getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Unlike removeAll and onItemDismiss, this does not notify the RecyclerView, so the caller has
     * to.
     */
    public void removeItem(int position) {
        this.items.remove(position);
    }

    public void removeAll() {
        this.items.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves the item by adjacent swaps. Moving from 1 to 3 swaps 1 and 2, then 2 and 3, so
        // item 1 ends at 3 and the old items 2 and 3 shift up to 1 and 2. This matches the single
        // move that notifyItemMoved reports.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);
        // Every move is accepted.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Its watchers are attached once per holder and look up the item at event time, so a recycled
     * holder writes to whichever item it now shows.
     */
    public class OptionItemViewHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final EditText name;
        public final EditText price;
        public final Button delete;

        public OptionItemViewHolder(View view) {
            super(view);
            this.view = view;

            name = view.findViewById(R.id.input_option_item);
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    OptionItemModel item = items.get(OptionItemAdapter.OptionItemViewHolder.this.getAdapterPosition());
                    item.setName(name.getText().toString());
                }
            });

            price = view.findViewById(R.id.input_option_price);
            // The formatter is registered first, and the watcher added next parses the field text
            // back into a number for the item's price.
            DecimalTextWatcher decimalTextWatcher = new DecimalTextWatcher(price);
            price.addTextChangedListener(decimalTextWatcher);
            price.setOnFocusChangeListener(decimalTextWatcher);
            price.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    OptionItemModel item = items.get(OptionItemAdapter.OptionItemViewHolder.this.getAdapterPosition());
                    item.setPrice(DecimalTextWatcher.toNumber(price.getText().toString()));
                }
            });

            this.delete = view.findViewById(R.id.button_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Common.confirm(context,
                            context.getString(R.string.msg_delete_confirm),
                            items.get(OptionItemAdapter.OptionItemViewHolder.this.getAdapterPosition()).getName(),
                            Common.AlertType.INFO, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        // Removes the entry at the position when the confirmation
                                        // is accepted, then redraws the whole list.
                                        items.remove(OptionItemAdapter.OptionItemViewHolder.this.getAdapterPosition());
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                }
            });
        }
    }
}
