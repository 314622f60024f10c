/*
 * A modal form that creates or edits one row of the PRODUCT table. onCreate opens a writable
 * DbHelper, fills the category dropdown from the CATEGORY table, the status dropdown from
 * resources and the options dropdown from the model, then copies the model's values into the
 * fields. Button clicks go through onClick, which saves, deletes or opens the option and image
 * editors. Option edits come back through onOptionsEditClose and change the model's option list
 * directly. onStop closes the database and reports the outcome to the listener.
 */
package com.fenletec.smartkiosk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;
import com.fenletec.smartkiosk.data.OptionModel;
import com.fenletec.smartkiosk.data.ProductModel;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

import java.io.ByteArrayOutputStream;

public class ProductEditDialog extends Dialog implements View.OnClickListener,
        OptionsEditDialog.DialogListener {

    private DbHelper dbHelper;
    private DialogListener dialogListener;
    private OptionsEditDialog optionsEditDialog;
    private ProductModel model;
    /**
     * Stays false unless OK saves or a delete is confirmed; onStop passes it to the listener
     * whether the dialog was dismissed or cancelled.
     */
    private boolean dialogResult = false;
    /**
     * Static and reassigned by every onCreate, so it holds the image view of the most recently
     * created dialog; outside code can reach it through the class.
     */
    public static ImageView imageProduct;
    private EditText inputCode, inputName, inputDescription, inputPrice;
    private AutoCompleteTextView dropdownCategory, dropdownStatus, dropdownOptions;
    /**
     * Set only by the constructors; it disables the delete button and makes OK insert rather than
     * update.
     */
    private boolean isNew;
    /**
     * Request code for the image picker, which is started on parentActivity, so that activity's
     * result handling must check this value.
     */
    public static final int REQUEST_MENU_IMAGE_GET = 7777;
    /**
     * Pixel cap used when OK downscales the product image before storing it.
     */
    public static final int IMAGE_SIZE = 600;
    Activity parentActivity;

    /**
     * Gets the save result and the category text shown at close, for example so the caller can
     * reload that category.
     */
    public interface DialogListener {
        public void onProductEditClose(DialogInterface dialog, boolean result, String category);
    }

    public ProductEditDialog(Context context, Activity activity, ProductModel model, DialogListener listener) {
        super(context, R.style.AppTheme_Dialog);
        this.parentActivity = activity;
        this.model = model;
        this.isNew = false;
        this.dialogListener = listener;
    }

    /**
     * Builds a blank model preset to the given category; nothing is written until OK is pressed.
     */
    public ProductEditDialog(Context context, Activity activity, String category, DialogListener listener) {
        super(context, R.style.AppTheme_Dialog);
        this.parentActivity = activity;
        this.model = new ProductModel("", "", "", 0, category, null, 0, null);
        this.isNew = true;
        this.dialogListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_product);
        setTitle(getContext().getString(R.string.product_title));
        setCanceledOnTouchOutside(false);

        // The connection stays open for the dialog's whole life, and every click handler uses it;
        // onStop closes it.
        dbHelper = new DbHelper(getContext());
        dbHelper.openWritable();

        inputCode = getWindow().findViewById(R.id.input_code);
        inputName = getWindow().findViewById(R.id.input_name);
        inputDescription = getWindow().findViewById(R.id.input_description);
        inputPrice = getWindow().findViewById(R.id.input_price);
        imageProduct = getWindow().findViewById(R.id.image_product);
        dropdownCategory = getWindow().findViewById(R.id.dropdown_category);
        dropdownStatus = getWindow().findViewById(R.id.dropdown_status);
        dropdownOptions = getWindow().findViewById(R.id.dropdown_options);

        // A new product has no stored row yet, so there is nothing to delete.
        if(isNew) {
            getWindow().findViewById(R.id.button_delete).setEnabled(false);
        }

        // Category names come from the CATEGORY table, ordered by its DISPLAY_ORDER column.
        ArrayAdapter<String> adapterCategory = new ArrayAdapter<>(getContext(), R.layout.item_material_spinner,
                dbHelper.selectArray("CATEGORY", "DISPLAY_ORDER ASC"));
        dropdownCategory.setAdapter(adapterCategory);
        dropdownCategory.setOnDismissListener(new AutoCompleteTextView.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                dropdownCategory.clearFocus();
            }
        });

        // The position of each entry here is the STATUS value saved by OK, so the order of this
        // array defines the stored codes.
        ArrayAdapter<String> adapterStatus = new ArrayAdapter<>(getContext(), R.layout.item_material_spinner,
                getContext().getResources().getStringArray(R.array.product_status_entries));
        dropdownStatus.setAdapter(adapterStatus);
        dropdownStatus.setOnDismissListener(new AutoCompleteTextView.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                dropdownStatus.clearFocus();
            }
        });

        setOptionsAdapter();

        // The same watcher handles both text changes and focus changes of the price field.
        DecimalTextWatcher textWatcher = new DecimalTextWatcher(inputPrice);
        inputPrice.addTextChangedListener(textWatcher);
        inputPrice.setOnFocusChangeListener(textWatcher);

        getWindow().findViewById(R.id.button_add_option).setOnClickListener(this);
        getWindow().findViewById(R.id.button_ok).setOnClickListener(this);
        getWindow().findViewById(R.id.button_cancel).setOnClickListener(this);
        getWindow().findViewById(R.id.button_delete).setOnClickListener(this);
        imageProduct.setOnClickListener(this);
        ((TextInputLayout)getWindow().findViewById(R.id.layout_options)).setEndIconOnClickListener(this);

        imageProduct.setImageBitmap(model.getImage());
        inputCode.setText(model.getCode());
        inputName.setText(model.getName());
        inputDescription.setText(model.getDescription());
        inputPrice.setText(DecimalTextWatcher.toString(model.getPrice()));
        dropdownCategory.setText(model.getCategory(), false);
        // A status outside the array's range, such as -1, leaves the dropdown empty instead of
        // throwing.
        if(model.getStatus() > -1 && model.getStatus() < adapterStatus.getCount()) {
            dropdownStatus.setText(adapterStatus.getItem(model.getStatus()), false);
        }
    }

    @Override
    public void onStop() {
        // Closing the database first means the listener must not rely on this dialog's connection.
        dbHelper.close();
        if(dialogListener != null) {
            dialogListener.onProductEditClose(this, dialogResult, dropdownCategory.getText().toString());
        }
        if(optionsEditDialog != null) {
            optionsEditDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * Builds a new adapter each time the option list changes. Positions in this adapter are used
     * as indexes into the option list, so both must keep the same order.
     */
    public void setOptionsAdapter(){
        ArrayAdapter<String> adapterOptions = new ArrayAdapter<>(getContext(), R.layout.item_material_spinner,
                model.getOptions().getAdapter());
        dropdownOptions.setAdapter(adapterOptions);
        dropdownOptions.setOnDismissListener(new AutoCompleteTextView.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                dropdownOptions.clearFocus();
            }
        });
    }

    @Override
    public void onOptionsEditClose(DialogInterface dialog,Common.UpdateType updateType, int optionIndex, OptionModel model) {
        // NEW appends the option. UPDATE and DELETE use the index the options dialog was opened
        // with.
        if(updateType == Common.UpdateType.NEW){
            this.model.getOptions().getList().add(model);
            setOptionsAdapter();
        }else if(updateType == Common.UpdateType.UPDATE){
            this.model.getOptions().getList().set(optionIndex, model);
            setOptionsAdapter();
        }else if(updateType == Common.UpdateType.DELETE){
            this.model.getOptions().getList().remove(optionIndex);
            setOptionsAdapter();
        }
        // Clears the selection, which may name an option that was just changed or removed.
        dropdownOptions.setText("", false);
    }

    @Override
    public void onClick(View view) {
        // Every clicked view plays the bounce animation before its action runs.
        view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));
        switch(view.getId()){
            case R.id.button_add_option:
                if (optionsEditDialog == null || !optionsEditDialog.isShowing()) {
                    optionsEditDialog = new OptionsEditDialog(getContext(), this);
                    optionsEditDialog.show();
                }
                break;

            // Click on the options field's end icon: the option is found by its displayed text, so
            // empty or unknown text gives -1 and nothing opens. With duplicate labels, the first
            // match is used.
            case R.id.text_input_end_icon:
                int position = ((ArrayAdapter<String>)dropdownOptions.getAdapter()).getPosition(dropdownOptions.getText().toString());
                if(position >= 0) {
                    if (optionsEditDialog == null || !optionsEditDialog.isShowing()) {
                        optionsEditDialog = new OptionsEditDialog(getContext(), position, model.getOptions().getList().get(position), this);
                        optionsEditDialog.show();
                    }
                }
                break;

            case R.id.button_ok:
                ContentValues row = new ContentValues();
                row.put("CODE", inputCode.getText().toString());
                row.put("NAME", inputName.getText().toString());
                row.put("DESCRIPTION", inputDescription.getText().toString());
                // Re-parses the displayed price and stores it in the number's own string form.
                row.put("PRICE", DecimalTextWatcher.toNumber(inputPrice.getText().toString()).toString());
                row.put("CATEGORY", dropdownCategory.getText().toString());
                row.put("OPTIONS", model.getOptions().serializing());
                // Stores the index of the chosen status text, or -1 if the text matches no entry.
                row.put("STATUS", ((ArrayAdapter<String>)dropdownStatus.getAdapter()).getPosition(dropdownStatus.getText().toString()));
                Bitmap bitmap = ((BitmapDrawable)imageProduct.getDrawable()).getBitmap();
                // With no bitmap, the IMAGE column gets an empty string rather than bytes.
                if (bitmap == null) {
                    row.put("IMAGE", "");
                } else {
                    // Downscale large images to IMAGE_SIZE before storing them as PNG
                    if (bitmap.getWidth() > bitmap.getHeight()
                            && bitmap.getHeight() > IMAGE_SIZE) {
                        // Landscape images taller than the cap get their height set to it; for
                        // example, 1200x800 gives k = 0.75 and a 900x600 result.
                        float k = (float)IMAGE_SIZE / bitmap.getHeight();
                        bitmap = Bitmap.createScaledBitmap(
                                bitmap
                                , (int)(bitmap.getWidth() * k)
                                , IMAGE_SIZE
                                , true
                        );
                    } else if (bitmap.getWidth() > IMAGE_SIZE) {
                        // Any other image wider than the cap gets its width set to it; for
                        // example, 800x500 gives k = 0.75 and 600x375, and portrait 900x1200 gives
                        // 600x800. A portrait image at most 600 wide is left as it is.
                        float k = (float)IMAGE_SIZE / bitmap.getWidth();
                        bitmap = Bitmap.createScaledBitmap(
                                bitmap
                                , IMAGE_SIZE
                                , (int)(bitmap.getHeight() * k)
                                , true
                        );
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    row.put("IMAGE", stream.toByteArray());
                }
                try {
                    if (isNew) {
                        // DbHelper.insert would replace the product holding this code: a
                        // duplicate code has to throw and warn below.
                        dbHelper.getDatabase().insertOrThrow("PRODUCT", null, row);
                    } else {
                        // The row is found by the code the dialog opened with, so editing the code
                        // field changes that row's code. A constraint failure on this path also
                        // lands in the catch below.
                        dbHelper.update("PRODUCT", row, "CODE = ?",
                                new String[]{model.getCode()});
                    }
                } catch (SQLiteConstraintException e) {
                    Common.alert(getContext()
                            , getContext().getString(R.string.error_duplicated_product_code)
                            , e.getMessage(), Common.AlertType.WARNING, null);
                    // Returning keeps the dialog open with dialogResult unchanged, so the user can
                    // correct the code and try again.
                    return;
                }
                dialogResult = true;
                // dismiss leads to onStop, which reports true to the listener.
                dismiss();
                break;

            case R.id.button_cancel:
                dialogResult = false;
                // cancel also ends in onStop, which reports false.
                cancel();
                break;

            case R.id.image_product:
                // The picked image comes back to parentActivity, not to this dialog.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // If no app can pick content, the tap does nothing.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    parentActivity.startActivityForResult(intent, REQUEST_MENU_IMAGE_GET);
                }
                break;

            case R.id.button_delete:
                // Only the positive button deletes. It matches the row on the code the dialog
                // opened with, not on the text now in the code field.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            dbHelper.delete("PRODUCT", "CODE = ?", new String[]{model.getCode()});
                            dialogResult = true;
                            dismiss();
                        }
                    }
                };
                // The confirmation shows the product as "name (code)" from the model as it was
                // loaded.
                Common.confirm(getContext(), getContext().getString(R.string.msg_delete_confirm)
                        , model.getName() + " (" + model.getCode() + ")"
                        , Common.AlertType.INFO, listener);
                break;
        }
    }
}
