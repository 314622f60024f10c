/*
 * Dialog that adds, renames or deletes a row in the CATEGORY table. The short constructor opens it
 * blank for an insert, and the longer one takes an existing category and its product count for
 * editing. onCreate fills the fields and opens a writable database that onStop closes. onClick
 * writes the changes, and onStop, reached on dismiss or cancel, reports through DialogListener
 * whether anything was saved.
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

import com.fenletec.smartkiosk.data.CategoryModel;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

public class CategoryEditDialog extends Dialog implements View.OnClickListener {

    private DialogListener dialogListener;

    /**
     * Stays false unless a save or delete succeeds; onStop passes it to the listener.
     */
    private boolean dialogResult = false;
    private boolean isNew = true;
    /**
     * Blank default for the insert case, so onCreate shows an empty name and a display order of
     * "0".
     */
    private CategoryModel model = new CategoryModel("", 0);
    private int productCount = 0;
    private DbHelper dbHelper;

    private EditText inputCategory;
    private EditText inputDisplayOrder;

    // コンストラクタ（新規登録用）
    public CategoryEditDialog(Context context, DialogListener dialogListener) {
        super(context, R.style.AppTheme_Dialog);

        this.dialogListener = dialogListener;
    }

    // コンストラクタ（編集用）
    public CategoryEditDialog(Context context, CategoryModel model, int productCount, DialogListener dialogListener) {
        super(context, R.style.AppTheme_Dialog);

        this.isNew = false;
        this.model = model;
        this.productCount = productCount;
        this.dialogListener = dialogListener;
    }

    // ダイアログ作成処理
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_edit_category);
        setTitle(this.getContext().getString(R.string.category_title));
        this.setCanceledOnTouchOutside(false);

        this.inputCategory = getWindow().findViewById(R.id.input_code);
        this.inputDisplayOrder = getWindow().findViewById(R.id.input_display_order);

        // Delete is offered only for an existing category with a product count of zero, so a
        // category still in use cannot be removed here.
        if (this.isNew || this.productCount > 0) {
            getWindow().findViewById(R.id.button_delete).setEnabled(false);
        }

        // The same watcher handles both text changes and focus changes of the display-order field.
        DecimalTextWatcher integerTextWatcher = new DecimalTextWatcher(this.inputDisplayOrder);
        this.inputDisplayOrder.addTextChangedListener(integerTextWatcher);
        this.inputDisplayOrder.setOnFocusChangeListener(integerTextWatcher);

        // コントロールイベント登録
        getWindow().findViewById(R.id.button_ok).setOnClickListener(this);
        getWindow().findViewById(R.id.button_cancel).setOnClickListener(this);
        getWindow().findViewById(R.id.button_delete).setOnClickListener(this);

        // コントロールに値を設定
        this.inputCategory.setText(this.model.getName());
        this.inputDisplayOrder.setText(String.valueOf(this.model.getDisplayOrder()));

        // データベースのオープン
        this.dbHelper = new DbHelper(this.getContext());
        // Opened here and closed in onStop, so every click handler works against this open
        // connection.
        this.dbHelper.openWritable();

        // カテゴリ名にフォーカスを設定
        this.inputCategory.requestFocus();
    }

    // ダイアログクローズ処理
    @Override
    public void onStop() {
        // データベースをクローズ
        this.dbHelper.close();

        if (this.dialogListener != null) {
            // Runs once the dialog stops, after the database is closed, so the listener gets the
            // final result of OK, cancel or delete.
            this.dialogListener.onCategoryEditClose(this, this.dialogResult);
        }
        super.onStop();
    }

    // コントロールクリックイベント
    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.bounce));
        switch (v.getId()) {
        case R.id.button_ok:
            ContentValues values = new ContentValues();
            values.put("NAME", this.inputCategory.getText().toString());
            // The field text goes through DecimalTextWatcher.toNumber and is stored as that
            // value's string form.
            values.put("DISPLAY_ORDER", DecimalTextWatcher.toNumber(this.inputDisplayOrder.getText().toString()).toString());

            try {
                if (this.isNew) { // 新規登録の場合
                    this.dbHelper.insert("CATEGORY", values);
                } else { // 更新の場合
                    // Rows are matched by the original name, because the name field may have been
                    // edited.
                    this.dbHelper.update("CATEGORY", values, "NAME = ?", new String[]{this.model.getName()});

                    ContentValues productValues = new ContentValues();
                    productValues.put("CATEGORY", this.inputCategory.getText().toString());
                    // Products that point at the old name are moved to the new one so they stay
                    // linked after a rename.
                    this.dbHelper.update("PRODUCT", productValues, "CATEGORY = ?", new String[]{this.model.getName()});
                }
            } catch (SQLiteConstraintException e) {
                // On a constraint failure, such as a duplicate name, the alert shows the database
                // message and the dialog stays open with dialogResult unchanged.
                Common.alert(this.getContext(), this.getContext().getString(R.string.error_duplicated_category),
                        e.getMessage(),
                        Common.AlertType.WARNING,
                        null);
                return;
            }
            this.dialogResult = true;
            this.dismiss();
            break;
        case R.id.button_cancel:
            this.dialogResult = false;
            // cancel() also dismisses, so onStop still reports false to the listener.
            this.cancel();
            break;
        case R.id.button_delete:
            // The message shows the edited name followed by the stored name in brackets; nothing
            // is deleted until the positive button is pressed.
            Common.confirm(this.getContext(), this.getContext().getString(R.string.msg_delete_confirm),
                    this.inputCategory.getText().toString() + " (" + this.model.getName() + ")",
                    Common.AlertType.INFO,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                // Deletes by the original name, not by the edited text.
                                dbHelper.delete("CATEGORY", "NAME = ?", new String[]{model.getName()});
                                dialogResult = true;
                                dismiss();
                            }
                        }
                    });
            break;
        }
    }

    /**
     * Called from onStop once the dialog closes; dialogResult is true only after a successful save
     * or delete.
     */
    public interface DialogListener {
        void onCategoryEditClose(DialogInterface dialog, boolean dialogResult);
    }
}
