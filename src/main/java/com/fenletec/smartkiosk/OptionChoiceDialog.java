/*
 * Lets a customer pick one item from each option group of a product, set a quantity and confirm,
 * then reports the outcome to a listener. The picks are kept in selectedOptions, with one slot per
 * group in the order of the product's option list; the adapter gets that same array and
 * onItemClick fills it. Each change to the picks or the quantity goes back through showOrderInfo.
 * OK writes the quantity, option price, option text and picks onto the SaleProductModel, sets
 * dialogResult and dismisses. onStop then hands dialogResult, the product and the sale product to
 * the listener.
 */
package com.fenletec.smartkiosk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletec.smartkiosk.data.OptionChoiceAdapter;
import com.fenletec.smartkiosk.data.OptionItemModel;
import com.fenletec.smartkiosk.data.OptionModel;
import com.fenletec.smartkiosk.data.ProductModel;
import com.fenletec.smartkiosk.data.SaleProductModel;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;

public class OptionChoiceDialog extends Dialog implements View.OnClickListener, OptionChoiceAdapter.OnClickListener {

    private ProductModel product;
    private SaleProductModel saleProduct;
    /**
     * One slot per option group, indexed like product.getOptions().getList(); a null slot means
     * that group has no pick yet.
     */
    private OptionItemModel[] selectedOptions;
    private TextView textPrice, textOptionPrice, textTotal;
    private EditText inputQuantity;
    public ImageView imageProduct;
    private ListView listOption;
    private OptionChoiceAdapter optionsAdapter;
    private DialogListener dialogListener;
    /**
     * Set only by OK, Cancel or a confirmed delete, so if the dialog stops any other way the
     * listener receives null.
     */
    private Common.UpdateType dialogResult;
    /**
     * True for the first constructor, which builds a fresh sale product. False when an existing
     * sale product is being changed, which also keeps the delete button visible.
     */
    private boolean isNew = true;

    public OptionChoiceDialog(Context context, ProductModel product, DialogListener dialogListener) {
        super(context, R.style.AppTheme_Dialog);
        this.product = product;
        // A fresh sale product with the product's code, name and price; its option fields are
        // filled in only on OK.
        this.saleProduct = new SaleProductModel(product.getCode(), product.getName(), product.getPrice(), 0, "", 1);
        // Every slot starts null, so OK is refused until each group has a pick.
        this.selectedOptions = new OptionItemModel[product.getOptions().getList().size()];
        this.dialogListener = dialogListener;
    }

    public OptionChoiceDialog(Context context, ProductModel product, SaleProductModel saleProduct, DialogListener dialogListener) {
        super(context, R.style.AppTheme_Dialog);
        this.isNew = false;
        this.product = product;
        this.saleProduct = saleProduct;
        // An earlier pick is restored only if the sale product has one, as a copy that OK hands
        // back, so a cancelled change leaves it as it was. Otherwise every slot starts null, just
        // as for a new item.
        if(saleProduct.getSelectedOptions() != null) this.selectedOptions = saleProduct.getSelectedOptions().clone();
        else this.selectedOptions = new OptionItemModel[product.getOptions().getList().size()];
        this.dialogListener = dialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_option_choice);

        setTitle(product.getName());
        setCanceledOnTouchOutside(false);

        textPrice = getWindow().findViewById(R.id.text_price);
        textOptionPrice = getWindow().findViewById(R.id.text_option_price);
        inputQuantity = getWindow().findViewById(R.id.input_quantity);
        textTotal = getWindow().findViewById(R.id.text_total);
        imageProduct = getWindow().findViewById(R.id.image_product);
        listOption = getWindow().findViewById(R.id.list_option);
        // A new item has nothing to delete yet, so its delete button is taken out of the layout.
        if(isNew) getWindow().findViewById(R.id.button_delete).setVisibility(View.GONE);
        // The adapter receives the selectedOptions array itself, not a copy, so picks written by
        // onItemClick are in the array it holds.
        optionsAdapter = new OptionChoiceAdapter(getContext(), R.layout.item_dropdown, product.getOptions().getList(), selectedOptions);
        listOption.setAdapter(optionsAdapter);
        Common.setListViewHeight(listOption);

        DecimalTextWatcher decimalTextWatcher=new DecimalTextWatcher(inputQuantity);
        inputQuantity.addTextChangedListener(decimalTextWatcher);
        inputQuantity.setOnFocusChangeListener(decimalTextWatcher);

        optionsAdapter.setOnClickListener(this);
        getWindow().findViewById(R.id.button_decrease).setOnClickListener(this);
        getWindow().findViewById(R.id.button_increase).setOnClickListener(this);
        getWindow().findViewById(R.id.button_ok).setOnClickListener(this);
        getWindow().findViewById(R.id.button_cancel).setOnClickListener(this);
        getWindow().findViewById(R.id.button_delete).setOnClickListener(this);

        imageProduct.setImageBitmap(product.getImage());

        showOrderInfo();
    }

    @Override
    public void onStop() {
        // Runs on every stop, so this is the one place the caller learns the outcome; the product
        // and the sale product are passed back even on cancel.
        if(dialogListener != null) dialogListener.onOptionChoiceClose(this, dialogResult, product, saleProduct);
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Every button gets the bounce animation, including the delete button when OK reaches it
        // through performClick.
        view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));
        switch (view.getId()) {
            case R.id.button_increase:
                // The model changes first and showOrderInfo then rewrites the field from it, so
                // text typed but not yet saved is replaced by the model's quantity plus or minus
                // one.
                saleProduct.addQuantity(+1);
                showOrderInfo();
                break;
            case R.id.button_decrease:
                saleProduct.addQuantity(-1);
                showOrderInfo();
                break;
            case R.id.button_ok:
                // Every group must have a pick; after the warning the dialog stays open.
                if(!isAllSelected()) {
                    Common.alert(getContext(), getContext().getString(R.string.customer_alert_label), getContext().getString(R.string.msg_not_all_selected), Common.AlertType.WARNING, null);
                    break;
                }
                // The quantity may also have been typed into its field.
                saleProduct.setQuantity(DecimalTextWatcher.toNumber(inputQuantity.getText().toString()).intValue());
                // A quantity of zero goes to the delete confirmation instead of being saved; if
                // that is declined the dialog stays open.
                if(saleProduct.getQuantity() == 0) {
                    getWindow().findViewById(R.id.button_delete).performClick();
                    break;
                }
                saleProduct.setOptionPrice(calcOptionPrice());
                saleProduct.setOptionInfo(makeOptionInfo());
                // The array itself is stored; the change constructor clones it before editing
                // again.
                saleProduct.setSelectedOptions(selectedOptions);
                if(isNew) dialogResult = Common.UpdateType.NEW;
                else dialogResult = Common.UpdateType.UPDATE;
                dismiss();
                break;
            case R.id.button_cancel:
                dialogResult = Common.UpdateType.CANCEL;
                cancel();
                break;
            case R.id.button_delete:
                Common.confirm(getContext(), getContext().getString(R.string.msg_delete_confirm), product.getName() + " (" + product.getCode() +")", Common.AlertType.INFO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes; any other answer leaves the dialog
                        // open and dialogResult as it was.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialogResult = Common.UpdateType.DELETE;
                            dismiss();
                        }
                    }
                });
                break;
            }
    }

    @Override
    public void onItemClick(View view, OptionModel option, int position) {
        // The group's slot is found by its place in the adapter's list, and position is the chosen
        // row within that group's items. For example, picking the second item of the third group
        // stores item 1 in slot 2.
        int index = optionsAdapter.getItems().indexOf(option);
        selectedOptions[index] = option.getItems().get(position);
        showOrderInfo();
    }

    /**
     * The quantity field is rewritten here, and that text goes through DecimalTextWatcher. Total =
     * (price + price of the chosen options) * quantity, in float. For example, (3000 + 500) * 2 = 7000.
     */
    public void showOrderInfo() {
        textPrice.setText(DecimalTextWatcher.toString(saleProduct.getPrice()));
        textOptionPrice.setText(DecimalTextWatcher.toString(calcOptionPrice()));
        inputQuantity.setText(DecimalTextWatcher.toString(saleProduct.getQuantity()));
        textTotal.setText(DecimalTextWatcher.toString((saleProduct.getPrice().floatValue() + calcOptionPrice().floatValue()) * saleProduct.getQuantity()));
    }

    public boolean isAllSelected() {
        // With no array there is nothing to choose, so the picks count as complete.
        if(selectedOptions == null) return true;
        for(OptionItemModel selectedOption : selectedOptions) if(selectedOption == null) return false;
        return true;
    }

    public Number calcOptionPrice() {
        // Empty slots add nothing, so the shown option price grows as picks are made: picks priced
        // 500 and 300 give 800.
        if(selectedOptions == null) return 0;
        float cost = 0;
        for(OptionItemModel selectedOption : selectedOptions) if(selectedOption != null) cost += selectedOption.getPrice().floatValue();
        return cost;
    }

    public String makeOptionInfo() {
        // OK calls this only after isAllSelected has passed, so no slot is null here. The picks
        // are joined with ", " as name(+price), in group order.
        if(selectedOptions == null) return "";
        String info = "";
        for(OptionItemModel selectedOption : selectedOptions) {
            if(!"".equals(info)) info += ", ";
            info += selectedOption.getName() + "(+" +  DecimalTextWatcher.toString(selectedOption.getPrice()) + ")";
        }
        return info;
    }

    /**
     * Called from onStop with NEW, UPDATE, CANCEL or DELETE, or null when no button set a result.
     */
    public interface DialogListener{ void onOptionChoiceClose(DialogInterface dialog, Common.UpdateType result, ProductModel product, SaleProductModel saleProduct); }
}
