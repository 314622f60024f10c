/*
 * Handles a dialog that adds a table group, edits its name and display order, or deletes it. The
 * listener-only constructor starts a blank new group, and the model constructor edits an existing
 * row keyed by its stored name. onCreate fills the form and opens its own DbHelper, and onStop
 * closes it and reports the result to the listener. A rename is also written into TABLE_INFO so
 * that tables follow their group.
 */
package com.fenletec.smartkiosk;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.fenletec.smartkiosk.data.TableGroupModel;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

public class TableGroupEditDialog extends Dialog
    implements View.OnClickListener {

    private DbHelper dbHelper;

    public interface DialogListener {
        void onTableGroupEditClose(DialogInterface dialog, boolean dialogResult);
    }

    /**
     * Stays false until a save or delete succeeds, and onStop passes it to the listener.
     */
    private boolean dialogResult = false;
    private boolean isNew = true;
    /**
     * Defaults for a new group, an empty name and display order 0, which prefill the form.
     */
    private TableGroupModel model = new TableGroupModel("", 0);
    /**
     * The number of tables in the edited group; a count above zero disables delete.
     */
    private int tableCount = 0;

    // -- 인터페이스를 받을 리스너
    private DialogListener dialogListener;

    private EditText inputTableGroup;
    private EditText inputDisplayOrder;

    public TableGroupEditDialog(@NonNull Context context, @NonNull DialogListener listener) {
        super(context, R.style.AppTheme_Dialog);
        this.dialogListener = listener;
    }

    public TableGroupEditDialog(@NonNull Context context, @NonNull TableGroupModel model,
                                int tableCount, @NonNull DialogListener listener) {
        super(context, R.style.AppTheme_Dialog);
        this.isNew = false;
        this.model = model;
        this.tableCount = tableCount;
        this.dialogListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_table_group);
        setTitle(getContext().getString(R.string.table_group_title));
        setCanceledOnTouchOutside(false);

        inputTableGroup = getWindow().findViewById(R.id.input_code);
        inputDisplayOrder = getWindow().findViewById(R.id.input_display_order);
        // Delete is allowed only for an existing group that has no tables, so deleting never
        // leaves tables pointing at a missing group.
        if (isNew || this.tableCount > 0) {
            getWindow().findViewById(R.id.button_delete).setEnabled(false);
        }

        // EditText Input Formatter
        DecimalTextWatcher decimalTextWatcher = new DecimalTextWatcher(inputDisplayOrder);
        inputDisplayOrder.addTextChangedListener(decimalTextWatcher);
        inputDisplayOrder.setOnFocusChangeListener(decimalTextWatcher);

        getWindow().findViewById(R.id.button_ok).setOnClickListener(this);
        getWindow().findViewById(R.id.button_cancel).setOnClickListener(this);
        getWindow().findViewById(R.id.button_delete).setOnClickListener(this);

        inputTableGroup.setText(model.getName());
        inputDisplayOrder.setText(String.valueOf(model.getDisplayOrder()));

        // Opened here and closed in onStop, so the helper lives only while the dialog is shown.
        dbHelper = new DbHelper(getContext());
        dbHelper.openWritable();

        inputTableGroup.requestFocus();
    }

    @Override
    public void onStop() {
        dbHelper.close();
        // Runs for both dismiss and cancel, so the listener hears every close, with true only
        // after a successful write.
        if (dialogListener != null) {
            dialogListener.onTableGroupEditClose(this, dialogResult);
        }
        super.onStop();
    }

    public void onClick(View view) {
        ContentValues values;
        view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));
        switch (view.getId()) {
            case R.id.button_ok:
                values = new ContentValues();
                values.put("NAME", inputTableGroup.getText().toString());
                // The formatted display-order text is parsed back to a number before it is stored.
                values.put("DISPLAY_ORDER",
                        DecimalTextWatcher.toNumber(inputDisplayOrder.getText().toString()).toString());

                try {
                    if (isNew) {
                        dbHelper.insert("TABLE_GROUP", values);
                    } else {
                        // The row is matched by its stored name, so changing the name in the form
                        // renames that row rather than adding a new one.
                        dbHelper.update("TABLE_GROUP", values,
                                "NAME = ?", new String[]{model.getName()});

                        // Tables filed under the old name are moved to the new one; renaming A to
                        // B changes every TABLE_INFO row with TABLE_GROUP A to B.
                        values = new ContentValues();
                        values.put("TABLE_GROUP", inputTableGroup.getText().toString());
                        dbHelper.update("TABLE_INFO", values,
                                "TABLE_GROUP = ?", new String[]{model.getName()});
                    }
                } catch (SQLiteConstraintException e) {
                    // On a constraint violation, return keeps the dialog open with the typed
                    // values and leaves dialogResult false.
                    Common.alert(getContext(),
                            getContext().getString(R.string.error_duplicated_table_group),
                            e.getMessage(), Common.AlertType.WARNING, null);
                    return;
                }

                dialogResult = true;
                this.dismiss();
                break;

            case R.id.button_cancel:
                dialogResult = false;
                this.cancel();
                break;

            case R.id.button_delete:
                // The message shows the typed name with the stored name in brackets, for example
                // "B (A)", while the delete itself uses the stored name.
                Common.confirm(getContext(),
                        getContext().getString(R.string.msg_delete_confirm),
                        inputTableGroup.getText().toString() + " (" + model.getName() + ")",
                        Common.AlertType.INFO, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    dbHelper.delete("TABLE_GROUP",
                                            "NAME = ?",
                                            new String[]{model.getName()});

                                    dialogResult = true;
                                    TableGroupEditDialog.this.dismiss();
                                }
                            }
                        });
                break;
        }
    }
}
