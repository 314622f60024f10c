/*
 * Creates or edits one row of TABLE_INFO, keyed by CODE, in a dialog. The constructor chooses the
 * mode: passing an existing model allows update and delete, while passing a group name inserts a
 * blank model. onCreate opens a writable DbHelper and fills the group dropdown from TABLE_GROUP
 * ordered by DISPLAY_ORDER. The buttons write or delete the row and set dialogResult, and onStop
 * closes the helper and reports dialogResult and the dropdown's group text to the listener.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.fenletec.smartkiosk.data.TableModel;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

public class TableEditDialog extends Dialog implements View.OnClickListener {
    private boolean isNew;
    /**
     * Stays false unless a save or delete succeeded. onStop passes it to the listener, which is
     * also called on cancel or back.
     */
    private boolean dialogResult = false;
    /**
     * In edit mode its code is the key for update and delete, so the row is found by the code it
     * had when opened, even if the user edits the code field.
     */
    private TableModel model;
    private DialogListener dialogListener;

    private AutoCompleteTextView dropdownTableGroup;
    private EditText inputCode;
    private EditText inputName;
    private EditText inputSlaveDeviceName;

    private DbHelper dbHelper;

    /**
     * Notified when the dialog stops, with its result and the selected table group
     */
    public interface DialogListener {
        void onTableEditClose(DialogInterface dialog, boolean result, String tableGroupName);
    }

    public TableEditDialog(Context context, TableModel model, DialogListener listener) {
        super(context, R.style.AppTheme_Dialog);

        this.model = model;
        this.isNew = false;
        this.dialogListener = listener;
    }

    public TableEditDialog(Context context, String tableGroup, DialogListener listener) {
        super(context, R.style.AppTheme_Dialog);

        // Only the group is preset; code, name and slave device name start empty.
        this.model = new TableModel("", "", tableGroup, "");
        this.isNew = true;
        this.dialogListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_table);

        setTitle(getContext().getString(R.string.table_title));
        // Touching outside won't close the dialog; the buttons set dialogResult before closing it.
        setCanceledOnTouchOutside(false);

        dbHelper = new DbHelper(getContext());
        dbHelper.openWritable();

        dropdownTableGroup = getWindow().findViewById(R.id.dropdown_table_group);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.item_material_spinner, dbHelper.selectArray("TABLE_GROUP", "DISPLAY_ORDER ASC"));
        dropdownTableGroup.setAdapter(adapter);

        inputCode = getWindow().findViewById(R.id.input_code);
        inputName = getWindow().findViewById(R.id.input_name);
        inputSlaveDeviceName = getWindow().findViewById(R.id.input_slave_device_name);

        if (isNew)
            getWindow().findViewById(R.id.button_delete).setEnabled(false);

        getWindow().findViewById(R.id.button_ok).setOnClickListener(this);
        getWindow().findViewById(R.id.button_cancel).setOnClickListener(this);
        getWindow().findViewById(R.id.button_delete).setOnClickListener(this);

        inputCode.setText(model.getCode());
        inputName.setText(model.getName());
        // Passing false sets the text without filtering, so the suggestion list doesn't pop up.
        dropdownTableGroup.setText(model.getTableGroup(), false);
        inputSlaveDeviceName.setText(model.getSlaveDeviceName());
    }

    @Override
    public void onStop() {
        // The helper is closed before the listener runs, and the group text is passed even when
        // nothing was saved.
        dbHelper.close();

        if (dialogListener != null)
            dialogListener.onTableEditClose(this, dialogResult, dropdownTableGroup.getText().toString());

        super.onStop();
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));

        switch (v.getId()) {
            case R.id.button_ok:
                ContentValues values = new ContentValues();

                values.put("CODE", inputCode.getText().toString());
                values.put("NAME", inputName.getText().toString());
                values.put("TABLE_GROUP", dropdownTableGroup.getText().toString());
                values.put("SLAVE_DEVICE_NAME", inputSlaveDeviceName.getText().toString());

                // A constraint error raised here, such as a code already used by another table,
                // shows a warning and breaks out before dialogResult is set. The dialog then stays
                // open with the entered values.
                try {
                    if (isNew) // DbHelper.insert would replace the table holding this code
                        dbHelper.getDatabase().insertOrThrow("TABLE_INFO", null, values);
                    else
                        dbHelper.update("TABLE_INFO", values, "CODE = ?", new String[]{model.getCode()});
                } catch (SQLiteConstraintException e) {
                    Common.alert(getContext(), getContext().getString(R.string.error_duplicated_table_code), e.getMessage(), Common.AlertType.WARNING, null);
                    break;
                }

                dialogResult = true;
                dismiss();
                break;
            case R.id.button_cancel:
                dialogResult = false;
                cancel();
                break;
            case R.id.button_delete:
                // Deletes only after the positive button, matching the row by the model's original
                // code, and sets dialogResult so the listener sees a change.
                Common.confirm(getContext(), getContext().getString(R.string.msg_delete_confirm), model.getName() + " (" + model.getCode() + ")", Common.AlertType.INFO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            dbHelper.delete("TABLE_INFO", "CODE = ?", new String[]{model.getCode()});

                            dialogResult = true;
                            dismiss();
                        }
                    }
                });
                break;
        }
    }
}
