/*
 * Shows sale statistics for one year, month or day chosen by the user, split by sale status and by
 * payment type. The term radio group sets the format of the date text, and the picker dialog
 * writes a new value in that format. Each change calls selectSalesInfo, which binds the date text
 * into a query grouped by STATUS and writes the summed counts and amounts into fourteen text
 * views. The date text and the checked term must agree, because the query compares the text
 * against a STRFTIME pattern chosen by the term. The database helper opened with the view is
 * closed in onDestroy.
 */
package com.fenletec.smartkiosk;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenletec.smartkiosk.data.SaleModel;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

import java.util.Calendar;

public class StatisticsFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, RadioGroup.OnCheckedChangeListener {
    private EditText inputDate;
    private RadioGroup groupTerm;

    private TextView outputTotalCount;
    private TextView outputTotalAmount;
    private TextView outputHoldCount;
    private TextView outputHoldAmount;
    private TextView outputCancelCount;
    private TextView outputCancelAmount;
    private TextView outputRefundCount;
    private TextView outputRefundAmount;
    private TextView outputNetCount;
    private TextView outputNetAmount;
    private TextView outputCashCount;
    private TextView outputCashAmount;
    private TextView outputCardCount;
    private TextView outputCardAmount;

    /**
     * Opened once per fragment instance in onViewCreated and closed in onDestroy, so
     * selectSalesInfo must not run after onDestroy.
     */
    private DbHelper dbHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_statistics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A fragment instance can get its view created more than once, for example when it comes
        // back from the back stack; the null check keeps it from opening a second helper while the
        // first stays open until onDestroy.
        if (dbHelper == null) {
            dbHelper = new DbHelper(getContext());
            dbHelper.open();
        }

        inputDate = view.findViewById(R.id.input_date);
        groupTerm = view.findViewById(R.id.group_term);
        outputTotalCount = view.findViewById(R.id.output_total_count);
        outputTotalAmount = view.findViewById(R.id.output_total_amount);
        outputHoldCount = view.findViewById(R.id.output_hold_count);
        outputHoldAmount = view.findViewById(R.id.output_hold_amount);
        outputCancelCount = view.findViewById(R.id.output_cancel_count);
        outputCancelAmount = view.findViewById(R.id.output_cancel_amount);
        outputRefundCount = view.findViewById(R.id.output_refund_count);
        outputRefundAmount = view.findViewById(R.id.output_refund_amount);
        outputNetCount = view.findViewById(R.id.output_net_count);
        outputNetAmount = view.findViewById(R.id.output_net_amount);
        outputCashCount = view.findViewById(R.id.output_cash_count);
        outputCashAmount = view.findViewById(R.id.output_cash_amount);
        outputCardCount = view.findViewById(R.id.output_card_count);
        outputCardAmount = view.findViewById(R.id.output_card_amount);

        inputDate.setText(Common.getDateString(10));
        // The term is checked before the listener is attached, so this first check doesn't fire
        // onCheckedChanged; the first query is run explicitly below instead.
        groupTerm.check(R.id.radio_daily);
        view.findViewById(R.id.input_date).setOnClickListener(this);
        groupTerm.setOnCheckedChangeListener(this);

        selectSalesInfo();
    }

    @Override
    public void onDestroy() {
        dbHelper.close();

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.input_date) {
            Calendar cal = Calendar.getInstance();
            // Seeds the picker with the field's current text as parsed by Common.getDate, so the
            // dialog opens on the period already shown.
            cal.setTime(Common.getDate(((TextView)view).getText().toString()));

            if (groupTerm.getCheckedRadioButtonId() == R.id.radio_yearly) {
                DatePickerDialog dpd = new DatePickerDialog(getContext(), DatePickerDialog.THEME_HOLO_LIGHT, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                // Hides the platform day and month spinners, looked up by resource name in the
                // android package, and forces spinner mode with the calendar view off, so only the
                // year spinner is left.
                dpd.getDatePicker().findViewById(this.getResources().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
                dpd.getDatePicker().findViewById(this.getResources().getIdentifier("month", "id", "android")).setVisibility(View.GONE);
                dpd.getDatePicker().setSpinnersShown(true);
                dpd.getDatePicker().setCalendarViewShown(false);
                dpd.setTitle(R.string.select_year_label);

                dpd.show();
            } else if (groupTerm.getCheckedRadioButtonId() == R.id.radio_momthly) {
                DatePickerDialog dpd = new DatePickerDialog(getContext(), DatePickerDialog.THEME_HOLO_LIGHT, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                // Only the day spinner is hidden, leaving year and month.
                dpd.getDatePicker().findViewById(this.getResources().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
                dpd.getDatePicker().setSpinnersShown(true);
                dpd.getDatePicker().setCalendarViewShown(false);
                dpd.setTitle(R.string.select_month_label);

                dpd.show();
            } else if (groupTerm.getCheckedRadioButtonId() == R.id.radio_daily) {
                // Daily needs all three fields, so it uses the plain picker with the default
                // theme.
                DatePickerDialog dpd = new DatePickerDialog(getContext(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                dpd.setTitle(R.string.select_date_label);

                dpd.show();
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The text written here must match the STRFTIME pattern that selectSalesInfo picks for the
        // same term, or no rows match.
        if (groupTerm.getCheckedRadioButtonId() == R.id.radio_yearly) {
            // DatePicker months are zero-based, hence +1. The zero padding matches STRFTIME's
            // two-digit fields: monthOfYear 0 becomes 01 and day 5 becomes 05.
            inputDate.setText(String.format("%04d", year));
        } else if (groupTerm.getCheckedRadioButtonId() == R.id.radio_momthly) {
            inputDate.setText(String.format("%04d-%02d", year, monthOfYear + 1));
        } else if (groupTerm.getCheckedRadioButtonId() == R.id.radio_daily) {
            inputDate.setText(String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
        }

        selectSalesInfo();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The old date text fitted the previous term's pattern, so it is replaced before the new
        // query; otherwise the query would compare it against the new pattern.
        if (checkedId == R.id.radio_yearly) {
            inputDate.setText(Common.getDateString(4));
        } else if (checkedId == R.id.radio_momthly) {
            inputDate.setText(Common.getDateString(7));
        } else if (checkedId == R.id.radio_daily) {
            inputDate.setText(Common.getDateString(10));
        }

        selectSalesInfo();
    }

    /**
     * Rebuilds every figure from scratch from the checked term and the date text. It reads both
     * views, so it must only run after onViewCreated has assigned them.
     */
    public void selectSalesInfo() {
        int term = groupTerm.getCheckedRadioButtonId();
        // A CASE with no ELSE yields NULL when CASH or CARD isn't above zero, and COUNT skips
        // NULLs, so only positive payments are counted. A sale with both is counted in both, so
        // cash plus card counts can exceed the total.
        String query = "SELECT STATUS, COUNT(*) AS SALE_COUNT, SUM(SALE_AMOUNT) AS SALE_AMOUNT, COUNT(CASE WHEN CASH > 0 THEN 1 END) AS CASH_COUNT, SUM(CASH) AS CASH_AMOUNT, COUNT(CASE WHEN CARD > 0 THEN 1 END) AS CARD_COUNT, SUM(CARD) AS CARD_AMOUNT FROM SALE";

        if (term == R.id.radio_yearly) {
            // SALE_DTIME is divided by 1000 to treat it as milliseconds for 'unixepoch', and
            // 'localtime' makes period boundaries follow device local time. The single ? is bound
            // to the date text.
            query += ( " WHERE " +
                    " STRFTIME('%Y', DATETIME(SALE_DTIME / 1000, 'unixepoch', 'localtime')) = ? " +
                    " GROUP BY STATUS");
        } else if (groupTerm.getCheckedRadioButtonId() == R.id.radio_momthly) {
            query += ( " WHERE " +
                    " STRFTIME('%Y-%m', DATETIME(SALE_DTIME / 1000, 'unixepoch', 'localtime')) = ? " +
                    " GROUP BY STATUS");
        } else if (groupTerm.getCheckedRadioButtonId() == R.id.radio_daily) {
            query += ( " WHERE " +
                    " STRFTIME('%Y-%m-%d', DATETIME(SALE_DTIME / 1000, 'unixepoch', 'localtime')) = ? " +
                    " GROUP BY STATUS");
        }

        // If there are no sales in the period, the cursor has no rows and every figure below stays
        // 0.
        Cursor c = dbHelper.select(query, new String [] {inputDate.getText().toString()});

        int totalCount = 0;
        float totalAmount = 0;
        int holdCount = 0;
        float holdAmount = 0;
        int cancelCount = 0;
        float cancelAmount = 0;
        int refundCount = 0;
        float refundAmount = 0;
        int netCount = 0;
        float netAmount = 0;
        int cashCount = 0;
        float cashAmount = 0;
        int cardCount = 0;
        float cardAmount = 0;
        // Each row is one STATUS group. Total, cash and card figures add every status, hold,
        // cancel and refund included; only the per-status figures are split. Example: rows (hold,
        // 2, 30.0) and (another status, 5, 100.0) give total 7 / 130.0, hold 2 / 30.0 and net 5 /
        // 100.0.
        while (c.moveToNext()) {
            int status = c.getInt(c.getColumnIndex("STATUS"));

            totalCount += c.getInt(c.getColumnIndex("SALE_COUNT"));
            totalAmount += c.getFloat(c.getColumnIndex("SALE_AMOUNT"));
            cashCount += c.getInt(c.getColumnIndex("CASH_COUNT"));
            cashAmount += c.getFloat(c.getColumnIndex("CASH_AMOUNT"));
            cardCount += c.getInt(c.getColumnIndex("CARD_COUNT"));
            cardAmount += c.getFloat(c.getColumnIndex("CARD_AMOUNT"));

            // 3: hold, 4: cancel, 5: refund, anything else counts as net sales
            if (status == SaleModel.STATUS_HOLD) {
                holdCount += c.getInt(c.getColumnIndex("SALE_COUNT"));
                holdAmount += c.getFloat(c.getColumnIndex("SALE_AMOUNT"));
            } else if (status == SaleModel.STATUS_CANCEL) {
                cancelCount += c.getInt(c.getColumnIndex("SALE_COUNT"));
                cancelAmount += c.getFloat(c.getColumnIndex("SALE_AMOUNT"));
            } else if (status == SaleModel.STATUS_REFUND) {
                refundCount += c.getInt(c.getColumnIndex("SALE_COUNT"));
                refundAmount += c.getFloat(c.getColumnIndex("SALE_AMOUNT"));
            } else {
                netCount += c.getInt(c.getColumnIndex("SALE_COUNT"));
                netAmount += c.getFloat(c.getColumnIndex("SALE_AMOUNT"));
            }
        }
        c.close();

        outputTotalCount.setText(DecimalTextWatcher.toString(totalCount));
        outputTotalAmount.setText(DecimalTextWatcher.toString(totalAmount));
        outputHoldCount.setText(DecimalTextWatcher.toString(holdCount));
        outputHoldAmount.setText(DecimalTextWatcher.toString(holdAmount));
        outputCancelCount.setText(DecimalTextWatcher.toString(cancelCount));
        outputCancelAmount.setText(DecimalTextWatcher.toString(cancelAmount));
        outputRefundCount.setText(DecimalTextWatcher.toString(refundCount));
        outputRefundAmount.setText(DecimalTextWatcher.toString(refundAmount));
        outputNetCount.setText(DecimalTextWatcher.toString(netCount));
        outputNetAmount.setText(DecimalTextWatcher.toString(netAmount));
        outputCashCount.setText(DecimalTextWatcher.toString(cashCount));
        outputCashAmount.setText(DecimalTextWatcher.toString(cashAmount));
        outputCardCount.setText(DecimalTextWatcher.toString(cardCount));
        outputCardAmount.setText(DecimalTextWatcher.toString(cardAmount));
    }
}
