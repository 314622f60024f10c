/*
 * Edits one option group: its name and an ordered list of items, which can be added, dragged into
 * a new order and swiped away. The list shown is a copy of the model's list, so changes reach the
 * caller only through OK, which builds a new OptionModel from the name field and the adapter's
 * list. Cancel and delete leave model as it came in. onStop reports dialogResult, the index and
 * the model to the listener.
 */
package com.fenletec.smartkiosk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.data.OptionItemAdapter;
import com.fenletec.smartkiosk.data.OptionItemModel;
import com.fenletec.smartkiosk.data.OptionModel;
import com.fenletec.smartkiosk.lib.Common;

import java.util.ArrayList;
import java.util.List;

public class OptionsEditDialog extends Dialog implements View.OnClickListener {

    private EditText inputOptionName;
    /**
     * A new group starts with an empty name and no items; the edit constructor replaces this with
     * the caller's model.
     */
    private OptionModel model = new OptionModel("", new ArrayList<>());
    private RecyclerView listItems;
    private OptionItemAdapter optionItemAdapter;
    private DialogListener dialogListener;
    /**
     * The group's position in the caller's list. It stays -1 for a new group and is passed back
     * unchanged.
     */
    private int index = -1;
    private boolean isNew = true;
    private Common.UpdateType dialogResult;

    public OptionsEditDialog(Context context, DialogListener dialogListener) {
        super(context, R.style.AppTheme_Dialog);
        this.dialogListener = dialogListener;

    }

    public OptionsEditDialog(Context context, int index, OptionModel model, DialogListener dialogListener) {
        super(context, R.style.AppTheme_Dialog);
        this.index = index;
        this.model = model;
        this.isNew = false;
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_options);

        setTitle(getContext().getString(R.string.options_title));
        setCanceledOnTouchOutside(false);

        inputOptionName = getWindow().findViewById(R.id.input_option_name);
        listItems = getWindow().findViewById(R.id.list_item);
        // A new group cannot be deleted, so its delete button stays visible but disabled.
        if(isNew) getWindow().findViewById(R.id.button_delete).setEnabled(false);

        // The adapter works on a copy, so cancelling leaves the caller's item list with its old
        // order and length.
        optionItemAdapter = new OptionItemAdapter((List<OptionItemModel>) model.getItems().clone(), getContext());
        listItems.setAdapter(optionItemAdapter);

        getWindow().findViewById(R.id.button_add_item).setOnClickListener(this);
        getWindow().findViewById(R.id.button_ok).setOnClickListener(this);
        getWindow().findViewById(R.id.button_cancel).setOnClickListener(this);
        getWindow().findViewById(R.id.button_delete).setOnClickListener(this);
        // A long press drags a row up or down, and a swipe left or right removes it. Both are
        // passed to the adapter with the rows' adapter positions.
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                final int drag_flags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                final int swipe_flags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(drag_flags, swipe_flags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return optionItemAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                optionItemAdapter.onItemDismiss(viewHolder.getAdapterPosition());
            }
        };

        ItemTouchHelper ith = new ItemTouchHelper(callback);
        ith.attachToRecyclerView(listItems);

        inputOptionName.setText(model.getName());


    }

    @Override
    public void onStop() {
        // Runs on every stop. dialogResult is null if the dialog closed without a button that sets
        // it, and model is a new one only after OK.
        if(dialogListener != null) dialogListener.onOptionsEditClose(this, dialogResult, index, model);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));
        switch (view.getId()) {
            case R.id.button_add_item:
                // A blank item with price 0 is appended straight to the adapter's own list, so the
                // view has to be told that the data changed.
                optionItemAdapter.getItems().add(new OptionItemModel("", 0));
                optionItemAdapter.notifyDataSetChanged();
                break;
            case R.id.button_ok:
                // Only the name is required; an empty item list is accepted.
                if(TextUtils.isEmpty(inputOptionName.getText().toString())) {
                    Common.confirm(getContext(), getContext().getString(R.string.manager_alert_label), getContext().getString(R.string.msg_data_empty), Common.AlertType.INFO, null);
                    break;
                }
                // The adapter's list is used as it is, not copied, including any added items in
                // whatever state the adapter left them.
                model = new OptionModel(inputOptionName.getText().toString(), (ArrayList<OptionItemModel>) optionItemAdapter.getItems());
                if(isNew) dialogResult = Common.UpdateType.NEW;
                else dialogResult = Common.UpdateType.UPDATE;
                dismiss();
                break;
            case R.id.button_cancel:
                dialogResult = Common.UpdateType.CANCEL;
                cancel();
                break;
            case R.id.button_delete:
                // The message shows the field's current text with the stored name in brackets; the
                // two differ if the name was edited before deleting.
                Common.confirm(getContext(), getContext().getString(R.string.msg_delete_confirm), inputOptionName.getText().toString() + " (" + model.getName() +")", Common.AlertType.INFO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialogResult = Common.UpdateType.DELETE;
                            dismiss();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Declares the move and dismiss hooks that the touch callback above calls on the adapter by
     * the same names.
     */
    public interface ItemTouchHelperAdapter {

        boolean onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    /**
     * Receives the result, the index given to the edit constructor or -1, and the model.
     */
    public interface DialogListener{ void onOptionsEditClose(DialogInterface dialog, Common.UpdateType result, int index, OptionModel option); }
}
