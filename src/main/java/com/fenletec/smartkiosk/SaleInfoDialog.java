/*
 * Shows one sale in a full-screen dialog: its products, codes, times and amounts. Operators can
 * use it to record a payment or move the sale to its next status, and a customer can use it to
 * submit a new order. onCreate opens the database, chooses which buttons and detail groups show
 * from the operator and the sale's status, and works out the amount to pay, including earlier
 * unpaid orders at the same table. onClick sends each button to executeOrder, executePay or
 * changeStatus and records the outcome in dialogResult. onStop closes the database and then passes
 * that outcome and the sale to the listener, so every database write has to finish before the
 * dialog stops.
 */
package com.fenletec.smartkiosk;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.data.SaleModel;
import com.fenletec.smartkiosk.data.SaleProductAdapter;
import com.fenletec.smartkiosk.data.SaleProductModel;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;
import com.fenletec.smartkiosk.lib.RemoteHandler;

import java.util.Date;

/**
 * Acts as its own click listener for the buttons and the previous-order card, and as the product
 * adapter's listener, whose item clicks do nothing.
 */
public class SaleInfoDialog extends Dialog implements View.OnClickListener, SaleProductAdapter.OnClickListener {

    public enum ResultType {
        CASH, CARD, CONFIRM, CANCEL
    }

    public interface DialogListener {
        void onSaleInfoClose(DialogInterface dialogInterface, ResultType returnValue, SaleModel sale);
    }

    /**
     * Only stores its arguments; views and the database are not ready until onCreate runs.
     */
    public SaleInfoDialog(Context context, SaleModel sale, Common.OperatorType operator, boolean payMode, DialogListener dialogListener) {
        super(context, R.style.AppTheme_Dialog);  // Use a custom style
        saleModel = sale;
        this.payMode = payMode;
        this.operator = operator;
        this.dialogListener = dialogListener;
    }

    /**
     * Starts as CANCEL, so a dialog closed by the back key or without a successful button action
     * reports CANCEL to the listener.
     */
    private ResultType dialogResult = ResultType.CANCEL;
    private DialogListener dialogListener;

    /**
     * Opened in onCreate and closed in onStop; executeOrder's callback, executePay and
     * changeStatus all depend on it being open in between.
     */
    private DbHelper dbHelper;

    private SaleModel saleModel;
    private boolean payMode;
    private Common.OperatorType operator;
    private RecyclerView listSaleProduct;
    private EditText outputOrderCode, outputTableCode, outputSaleDtime, outputMemo;
    private CardView cardPreviousOrder, cardPayTotal;
    private TextView outputPreviousOrder, outputOrderTotal, outputPayTotal;
    private Button buttonCash, buttonCard;
    private Button buttonConfirm;
    private Button buttonCancel;

    private SaleProductAdapter saleProductAdapter;

    /**
     * Sum of this table's other unpaid orders, or 0 when calcPreviousOrder skips the query or
     * finds none.
     */
    private float previousOrder;
    /**
     * The amount to settle: previousOrder plus this order's product total; for example, 12.00
     * earlier plus 8.00 now gives 20.00.
     */
    private float payTotal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sale_info);
        setTitle(R.string.sale_info_title);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Together with the MATCH_PARENT layout, this makes the dialog fill the screen and hide
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // obtain Database
        dbHelper = new DbHelper(getContext());
        dbHelper.openWritable();

        // set XML Layout
        listSaleProduct = getWindow().findViewById(R.id.list_sale_product);
        outputOrderCode = getWindow().findViewById(R.id.output_order_code);
        outputTableCode = getWindow().findViewById(R.id.output_table_code);
        outputSaleDtime = getWindow().findViewById(R.id.output_sale_dtime);
        outputMemo = getWindow().findViewById(R.id.output_memo);

        cardPreviousOrder = getWindow().findViewById(R.id.card_previous_order);
        outputPreviousOrder = getWindow().findViewById(R.id.text_previous_order);
        outputOrderTotal = getWindow().findViewById(R.id.text_order_total);
        cardPayTotal = getWindow().findViewById(R.id.card_pay_total);
        outputPayTotal = getWindow().findViewById(R.id.text_pay_total);

        buttonCash = getWindow().findViewById(R.id.button_cash);
        buttonCard = getWindow().findViewById(R.id.button_card);
        buttonConfirm = getWindow().findViewById(R.id.button_confirm);
        buttonCancel = getWindow().findViewById(R.id.button_cancel);

        // Show the Cash and Card buttons only for unpaid sales in pay mode
        if(payMode && saleModel.getPayDtime() <= 0) {
            buttonCash.setVisibility(View.VISIBLE);
            buttonCard.setVisibility(View.VISIBLE);
        } else {
            buttonCash.setVisibility(View.GONE);
            buttonCard.setVisibility(View.GONE);
        }

        // Customers can only submit a sale that is still in ORDER status. Other operators get a
        // label that depends on the current status, and the button is hidden once the sale is past
        // CONFIRM.
        if (this.operator == Common.OperatorType.CUSTOMER) {
            if(saleModel.getStatus() == SaleModel.STATUS_ORDER) buttonConfirm.setText(getContext().getString(R.string.sale_status_order));
            else buttonConfirm.setVisibility(View.GONE);
        } else {
            if(saleModel.getStatus() == SaleModel.STATUS_ORDER) buttonConfirm.setText(getContext().getString(R.string.sale_status_confirm));
            else if(saleModel.getStatus() == SaleModel.STATUS_CONFIRM) buttonConfirm.setText(getContext().getString(R.string.sale_status_serving));
            else buttonConfirm.setVisibility(View.GONE);
        }

        // set SaleProductAdapter
        saleProductAdapter = new SaleProductAdapter(saleModel.getProducts(), getContext(), R.layout.list_sale_product);
        saleProductAdapter.setOnClickListener(this);
        listSaleProduct.setAdapter(saleProductAdapter);

        // set listener
        cardPreviousOrder.setOnClickListener(this);
        buttonCash.setOnClickListener(this);
        buttonCard.setOnClickListener(this);
        buttonConfirm.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        // calculate
        previousOrder = calcPreviousOrder();

        float orderTotal = calcOrderTotal();
        // The product total is worked out again from the line items and compared with the stored
        // sale amount; a mismatch only raises a warning, and the dialog still opens using the
        // product total.
        if (orderTotal != saleModel.getSaleAmount().floatValue()) {
            Common.alert(getContext(), getContext().getString(R.string.customer_alert_label), getContext().getString(R.string.warning_difference_amount), Common.AlertType.WARNING, null);
        }

        payTotal = previousOrder + orderTotal;

        // bind variable to UI
        outputOrderCode.setText(saleModel.getOrderCode());
        outputTableCode.setText(saleModel.getTableCode());
        outputSaleDtime.setText(Common.DATE_FORMAT.format(new Date(saleModel.getSaleDtime())));
        outputMemo.setText(saleModel.getMemo());
        outputPayTotal.setText(DecimalTextWatcher.toString(payTotal));

        // Customers see only the basic order fields; payment, device, origin-order and status
        // details are shown to other operators only.
        if (this.operator == Common.OperatorType.CUSTOMER) {
            getWindow().findViewById(R.id.group_discount).setVisibility(View.GONE);
            getWindow().findViewById(R.id.group_cash).setVisibility(View.GONE);
            getWindow().findViewById(R.id.group_card).setVisibility(View.GONE);
            getWindow().findViewById(R.id.group_pay_info).setVisibility(View.GONE);
            getWindow().findViewById(R.id.group_pay_dtime).setVisibility(View.GONE);
            getWindow().findViewById(R.id.group_order_device_name).setVisibility(View.GONE);
            getWindow().findViewById(R.id.group_origin_order_code).setVisibility(View.GONE);
            getWindow().findViewById(R.id.group_status).setVisibility(View.GONE);
            getWindow().findViewById(R.id.group_status_dtime).setVisibility(View.GONE);
        } else {
            ((TextView) getWindow().findViewById(R.id.output_discount)).setText(DecimalTextWatcher.toString(saleModel.getDiscount()));
            ((TextView) getWindow().findViewById(R.id.output_cash)).setText(DecimalTextWatcher.toString(saleModel.getCash()));
            ((TextView) getWindow().findViewById(R.id.output_card)).setText(DecimalTextWatcher.toString(saleModel.getCard()));
            ((TextView) getWindow().findViewById(R.id.output_pay_info)).setText(saleModel.getPayInfo());
            // A pay time of exactly 0 is shown as the before-payment label; any other value is
            // formatted as a date.
            if (saleModel.getPayDtime() == 0) {
                ((TextView) getWindow().findViewById(R.id.output_pay_dtime)).setText(getContext().getString(R.string.before_payment));
            } else {
                ((TextView) getWindow().findViewById(R.id.output_pay_dtime)).setText(Common.DATE_FORMAT.format(new Date(saleModel.getPayDtime())));
            }
            ((TextView) getWindow().findViewById(R.id.output_order_device_name)).setText(saleModel.getOrderDeviceName());
            ((TextView) getWindow().findViewById(R.id.output_origin_order_code)).setText(saleModel.getOriginOrderCode());
            String[] statusList = getContext().getResources().getStringArray(R.array.sale_status_entries);
            // The status is an index into the status string array and is shown only when it is
            // within range; otherwise the field keeps its layout default.
            if (saleModel.getStatus() > -1 && saleModel.getStatus() < statusList.length)
                ((TextView) getWindow().findViewById(R.id.output_status)).setText(statusList[saleModel.getStatus()]);
            ((TextView) getWindow().findViewById(R.id.output_status_dtime)).setText(Common.DATE_FORMAT.format(new Date(saleModel.getStatusDtime())));
        }
        Common.clearHelp();
    }

    @Override
    public void onStop() {
        // The database is closed before the listener is called, so the listener cannot rely on
        // this dialog's DbHelper.
        dbHelper.close();

        // set Listener
        if (dialogListener != null) {
            dialogListener.onSaleInfoClose(this, dialogResult, saleModel);
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.bounce));
        switch (view.getId()) {

            case R.id.button_cash:
                // A customer's new order is broadcast first without closing the dialog; the
                // payment then runs once the sale is stored, and only a successful payment
                // dismisses it. The discount is not paid.
                if (operator == Common.OperatorType.CUSTOMER && saleModel.getStatus() == SaleModel.STATUS_ORDER) {
                    dialogResult = ResultType.CASH;
                    executeOrder(false);
                } else if (executePay(payTotal - saleModel.getDiscount().floatValue(), 0, "")) {
                    dialogResult = ResultType.CASH;
                    dismiss();
                }
                break;

            case R.id.button_card:
                if (operator == Common.OperatorType.CUSTOMER && saleModel.getStatus() == SaleModel.STATUS_ORDER) {
                    dialogResult = ResultType.CARD;
                    executeOrder(false);
                } else if (executePay(0, payTotal - saleModel.getDiscount().floatValue(), "VISA")) {
                    dialogResult = ResultType.CARD;
                    dismiss();
                }
                break;

            case R.id.button_confirm:
                // Confirm on a customer's new order submits it and closes once it is stored; for
                // everyone else it advances the status through changeStatus.
                if (operator == Common.OperatorType.CUSTOMER && saleModel.getStatus() == SaleModel.STATUS_ORDER) {
                    dialogResult = ResultType.CONFIRM;
                    executeOrder(true);
                } else {
                    if (changeStatus()) {
                        dialogResult = ResultType.CONFIRM;
                        dismiss();
                    }
                }
                break;

            case R.id.button_cancel:
                dialogResult = ResultType.CANCEL;
                dismiss();
                break;
        }
    }

    /**
     * 신규 매출내역을 생성하는 함수
     */
    public void executeOrder(boolean closeDialog){
        // Block touches and the back key until the broadcast answers, so that no dismiss closes
        // the database while the answer is stored
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Along with FLAG_NOT_TOUCHABLE this blocks further button presses, so the order cannot be
        // sent twice while the broadcast is pending.
        setCancelable(false);
        // The port is read from preferences as a string with a default of 50000; a value that is
        // not a number makes Integer.valueOf throw before anything is sent.
        RemoteHandler.sendBroadcast(this.getContext(), Integer.valueOf(Common.getPreferences().getString("master_connection_port", "50000")), "SALE", saleModel.serializing(), new RemoteHandler.Callback() {
            @Override
            public void onProgress(boolean complete, int percent, String message) {
            }
            @Override
            public String onReceive(RemoteHandler.Telegram telegram, final boolean error, final String errorMessage) {
                // The sale is stored before the UI step is posted, since a dismiss there closes
                // the database.
                if (!error) {
                    try {
                        // The reply message, when there is one, becomes the sale's origin order
                        // code before the sale is inserted.
                        if(telegram != null) saleModel.setOriginOrderCode(telegram.message);

                        dbHelper.beginTransaction();
                        SaleModel.insertDatabase(saleModel, dbHelper);
                        dbHelper.setTransactionSuccessful();
                    } finally {
                        dbHelper.endTransaction();
                    }
                }

                // UI changes are posted to the view's thread. Touch and the back key are restored
                // whether the broadcast failed or succeeded. A failed order is reported as CANCEL;
                // a stored one is paid here when the cash or card button sent it.
                listSaleProduct.post(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        setCancelable(true);
                        if(error) {
                            dialogResult = ResultType.CANCEL;
                            Common.alert(getContext(), getContext().getString(R.string.customer_alert_label), errorMessage, Common.AlertType.ERROR, null);
                        }
                        else if(closeDialog) dismiss();
                        else if(dialogResult == ResultType.CASH ? executePay(payTotal - saleModel.getDiscount().floatValue(), 0, "")
                                : executePay(0, payTotal - saleModel.getDiscount().floatValue(), "VISA")) dismiss();
                    }
                });
                return null;
            }
        });
    }

    /**
     * 결제정보를 생성하는 함수
     *
     * @param cash
     * @param card
     */
    public boolean executePay(float cash, float card, String info) {
        // Checks that discount plus the given amounts equals payTotal. For example, with payTotal
        // 20.00 and discount 2.00, the buttons pass cash 18.00 and 2.00 + 18.00 + 0 matches; any
        // other split is rejected with a warning and nothing is written.
        if(payTotal != saleModel.getDiscount().floatValue() + cash + card) {
            Common.alert(getContext(), getContext().getString(R.string.customer_alert_label), getContext().getString(R.string.warning_difference_amount), Common.AlertType.WARNING, null);
            return false;
        }
        try {
            dbHelper.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("PAY_DTIME", System.currentTimeMillis());
            // Earlier unpaid orders at the same table are marked paid using the same filter
            // calcPreviousOrder summed. At this point values holds only PAY_DTIME, so those rows
            // get a pay time but no cash, card or pay info.
            if (previousOrder > 0) {
                dbHelper.update(
                        "SALE",
                        values,
                        "ORDER_CODE <> ? AND STATUS <= ? AND TABLE_CODE = ? AND (PAY_DTIME IS NULL OR PAY_DTIME = 0)",
                        new String[]{
                                saleModel.getOrderCode(),
                                SaleModel.HIGHEST_NORMAL_STATUS,
                                saleModel.getTableCode()
                        }
                );
            }

            // These are added after the first update on purpose, so the full amount, including
            // earlier orders, is recorded on this sale's row alone.
            values.put("CASH", cash);
            values.put("CARD", card);
            values.put("PAY_INFO", info);
            // Both updates run in one transaction, so if either fails neither the earlier orders
            // nor this sale is marked paid.
            dbHelper.update(
                "SALE", values,
                "ORDER_CODE == ?",
                new String[]{
                    saleModel.getOrderCode()
                }
            );
            dbHelper.setTransactionSuccessful();
        } finally {
            dbHelper.endTransaction();
        }
        return true;
    }
    /**
     * Raises the stored status by one step and stamps the status time, but only for non-customer
     * operators and only below STATUS_SERVING. It returns true in every case, so the confirm
     * button always closes the dialog. The in-memory saleModel keeps its old status.
     */
    public boolean changeStatus() {
        if(operator != Common.OperatorType.CUSTOMER && saleModel.getStatus() < SaleModel.STATUS_SERVING) {
            ContentValues values = new ContentValues();
            values.put("STATUS", saleModel.getStatus() + 1);
            values.put("STATUS_DTIME", System.currentTimeMillis());
            dbHelper.update(
                "SALE", values,
                "ORDER_CODE == ?",
                new String[]{
                    saleModel.getOrderCode()
                }
            );
        }
        return true;
    }

    @Override
    public void onItemClick(View view, SaleProductModel item, int position) {
    }
    @Override
    public void onItemLongClick(View view, SaleProductModel item, int position) {
    }

    public float calcPreviousOrder(){
        float previousOrderAmount = 0;
        // The query runs only in pay mode, for an unpaid sale, at a table other than the takeout
        // one; in any other case the previous amount stays 0.
        if(payMode && saleModel.getPayDtime() == 0 && !getContext().getString(R.string.takeout_table_code).equals(saleModel.getTableCode())){
            // Adds up the sale amounts of other orders at the same table that have no pay time and
            // a status no higher than HIGHEST_NORMAL_STATUS, which is the same set of rows
            // executePay later marks paid.
            Cursor cursor = dbHelper.select(
                "SELECT SUM(SALE_AMOUNT) FROM SALE WHERE ORDER_CODE <> ? AND STATUS <= ? AND TABLE_CODE = ? AND (PAY_DTIME IS NULL OR PAY_DTIME = 0)",
                new String[]{
                    saleModel.getOrderCode(),
                    SaleModel.HIGHEST_NORMAL_STATUS,
                    saleModel.getTableCode()
                }
            );
            if(cursor.moveToFirst()){
                previousOrderAmount = cursor.getFloat(0);
                outputPreviousOrder.setText(DecimalTextWatcher.toString(previousOrderAmount));
            }
            cursor.close();
        }
        // Both the previous-order card and the pay-total card are shown only when there is a
        // previous amount to add; with none, the order total alone is what gets paid.
        if(previousOrderAmount == 0) {
            cardPreviousOrder.setVisibility(View.GONE);
            cardPayTotal.setVisibility(View.GONE);
        } else {
            cardPreviousOrder.setVisibility(View.VISIBLE);
            cardPayTotal.setVisibility(View.VISIBLE);
        }
        return previousOrderAmount;
    }

    public float calcOrderTotal() {
        // Totals the adapter's items, which are the same product list given from saleModel, and
        // shows the result as this order's total.
        Number total = SaleModel.calcTotal(saleProductAdapter.getItems());
        outputOrderTotal.setText(DecimalTextWatcher.toString(total));
        return total.floatValue();
    }
}
