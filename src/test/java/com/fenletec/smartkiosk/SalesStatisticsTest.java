/*
 * Puts one table group, two tables and nine sales, each with one product, straight into the app's
 * database. It then drives the manager's Orders list and Statistics screens as a user would:
 * through the date picker, the status and table dropdowns, taps and long presses on RecyclerView
 * rows, and the selection's action mode. Each check reads either the texts shown or the SALE
 * columns, so screen and database are both held to the fixture. Every test first calls openManager
 * (directly or through openSales), which also sets db for closeDatabase.
 */
package com.fenletec.smartkiosk;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The manager's sales list (as SUPERVISOR) and statistics, on sales of several statuses,
 * tables and days put into SALE / SALE_PRODUCT as fixture data.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesStatisticsTest {

    private MainActivity activity;
    private SQLiteDatabase db;

    @After
    public void closeDatabase() {
        // db is only set once openManager has run, hence the null check.
        if (db != null) db.close();
    }

    /** Starts the app, inserts the fixture and opens the manager's home (no PIN: Skip). */
    private void openManager() throws Exception {
        activity = Host.start().get();
        db = Host.db();
        // The fixture amounts are 1000 times a power of two, so any total identifies exactly which
        // sales were counted, e.g. 7,000 can only be S0 + S1 + S2.
        db.execSQL("INSERT INTO TABLE_GROUP (NAME, DISPLAY_ORDER) VALUES (?, ?)", new Object[]{"Hall", 1});
        db.execSQL("INSERT INTO TABLE_INFO (CODE, NAME, TABLE_GROUP, SLAVE_DEVICE_NAME) VALUES (?, ?, ?, ?)", new Object[]{"T1", "1", "Hall", ""});
        db.execSQL("INSERT INTO TABLE_INFO (CODE, NAME, TABLE_GROUP, SLAVE_DEVICE_NAME) VALUES (?, ?, ?, ?)", new Object[]{"T2", "2", "Hall", ""});
        // order code, table, amount, sale time, status, cash, card; S0-S5 on 2026-03-05 with status 0-5
        Object[][] sales = {
                {"S0", "T1", 1000, at(2026, 3, 5), 0, 0, 0},
                {"S1", "T2", 2000, at(2026, 3, 5), 1, 2000, 0},
                {"S2", "T1", 4000, at(2026, 3, 5), 2, 0, 4000},
                {"S3", "T2", 8000, at(2026, 3, 5), 3, 0, 0},
                {"S4", "T1", 16000, at(2026, 3, 5), 4, 16000, 0},
                {"S5", "T2", 32000, at(2026, 3, 5), 5, 0, 32000},
                {"D6", "T1", 64000, at(2026, 3, 6), 2, 64000, 0},
                {"M7", "T1", 128000, at(2026, 4, 5), 4, 0, 128000},
                {"Y8", "T1", 256000, at(2025, 3, 5), 0, 0, 0},
        };
        for (Object[] s : sales) {
            // A sale counts as paid only when cash plus card is above zero, and then its pay time
            // is its sale time. So S0, S3 and Y8 get PAY_DTIME 0, while S1, for example, gets its
            // sale time.
            long payDtime = ((Integer) s[5]) + ((Integer) s[6]) > 0 ? (Long) s[3] : 0;
            db.execSQL("INSERT INTO SALE (ORDER_CODE, TABLE_CODE, SALE_AMOUNT, MEMO, SALE_DTIME, DISCOUNT, CASH, CARD, PAY_INFO, PAY_DTIME,"
                    + " ORDER_DEVICE_NAME, ORIGIN_ORDER_CODE, STATUS, STATUS_DTIME) VALUES (?, ?, ?, '', ?, 0, ?, ?, '', ?, 'kiosk', '', ?, ?)",
                    new Object[]{s[0], s[1], s[2], s[3], s[5], s[6], payDtime, s[4], s[3]});
            db.execSQL("INSERT INTO SALE_PRODUCT (ORDER_CODE, SEQ, PRODUCT_CODE, PRODUCT_NAME, PRICE, OPTION_PRICE, OPTION_INFO, QUANTITY)"
                    + " VALUES (?, 0, ?, ?, ?, 0, '', 1)", new Object[]{s[0], "P" + s[0], "Dish " + s[0], s[2]});
        }
        Host.openManager(activity);
    }

    private void openSales() throws Exception {
        openManager();
        activity.findViewById(R.id.button_sales).performClick();
        Host.idle();
    }

    /**
     * Calendar months are 0-based, hence month - 1. clear() zeroes seconds and milliseconds, so
     * every fixture sale falls at exactly 12:00 local time, well inside its day.
     */
    private static long at(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0);
        return calendar.getTimeInMillis();
    }

    /** Clicks the date input and sets the date in the picker dialog it opens (month 1-12). */
    private void pickDate(int year, int month, int day) {
        activity.findViewById(R.id.input_date).performClick();
        Host.idle();
        DatePickerDialog dialog = (DatePickerDialog) Host.dialog();
        // The picker's month is 0-based too; the positive button then applies the date as the
        // dialog's listener receives it.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Opens the dropdown and taps the entry at position in its list. */
    private void choose(int dropdownId, int position) {
        ((AutoCompleteTextView) activity.findViewById(dropdownId)).showDropDown();
        Host.idle();
        ListView options = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // performItemClick needs the child view, whose index is the adapter position minus the
        // first visible position.
        options.performItemClick(options.getChildAt(position - options.getFirstVisiblePosition()), position, options.getItemIdAtPosition(position));
        Host.idle();
    }

    private RecyclerView saleList() {
        RecyclerView list = activity.findViewById(R.id.list_sale);
        // Rows exist as child views only after a layout pass. A 6000-pixel height is tall enough
        // that every row of this fixture becomes a child, which shownOrders and row then read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    /** The order codes the sale list shows, top to bottom. */
    private List<String> shownOrders() {
        RecyclerView list = saleList();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            codes.add(((TextView) list.getChildAt(i).findViewById(R.id.text_order_code)).getText().toString());
        }
        return codes;
    }

    private View row(String orderCode) {
        RecyclerView list = saleList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (orderCode.equals(((TextView) row.findViewById(R.id.text_order_code)).getText().toString())) return row;
        }
        // Failing here names the missing order instead of leaving a null row to the caller.
        throw new AssertionError(orderCode + " not shown");
    }

    private void longPress(String orderCode) {
        row(orderCode).performLongClick();
        Host.idle();
    }

    private View actionModeBar() {
        return activity.findViewById(androidx.appcompat.R.id.action_context_bar);
    }

    /** Picks an item of the selection's action mode menu (action bar or its overflow). */
    private void selectionAction(int itemId) {
        // performIdentifierAction returns false when no menu item has that id, so a missing action
        // fails here. It reaches items in the overflow as well.
        assertTrue(Host.find(actionModeBar(), ActionMenuView.class).getMenu().performIdentifierAction(itemId, 0));
        Host.idle();
    }

    private String column(String orderCode, String column) {
        try (Cursor cursor = db.rawQuery("SELECT " + column + " FROM SALE WHERE ORDER_CODE = ?", new String[]{orderCode})) {
            // Gives null when no SALE row has the code. Numeric columns come back as text, e.g.
            // STATUS 3 as "3".
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private int count(String table, String orderCode) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE ORDER_CODE = ?", new String[]{orderCode})) {
            // COUNT(*) always yields one row, so moveToFirst needs no check.
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void managerListsSalesOfADayOpensOneAndChangesSelectedOnes() throws Exception {
        openSales();
        assertEquals("Orders", activity.getSupportActionBar().getTitle());

        pickDate(2026, 3, 5);
        assertEquals("2026-03-05", text(R.id.input_date));
        // The list starts filtered to one status; on 2026-03-05 only S0 (status 0) matches it.
        assertEquals(Arrays.asList("S0"), shownOrders());

        row("S0").performClick();
        Host.idle();
        Dialog dialog = Host.dialog();
        assertTrue(dialog instanceof SaleInfoDialog);
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains("Dish S0"));
        assertEquals("S0", text(dialog, R.id.output_order_code));
        assertEquals("Order", text(dialog, R.id.output_status));
        assertEquals("Confirm", text(dialog, R.id.button_confirm));
        dialog.findViewById(R.id.button_confirm).performClick();
        Host.idle();
        // Confirm moves S0 from status 0 to 1, so it drops out of the still-filtered list.
        assertEquals("1", column("S0", "STATUS"));
        assertEquals(Arrays.asList(), shownOrders());

        choose(R.id.dropdown_status, 6);
        assertEquals("All", text(R.id.dropdown_status));
        // Position 6 of the status dropdown is All; the six sales of the day, all at the same
        // time, are listed S5 first.
        assertEquals(Arrays.asList("S5", "S4", "S3", "S2", "S1", "S0"), shownOrders());

        longPress("S3");
        row("S1").performClick();
        Host.idle();
        // The long press on S3 starts the selection and the tap on S1 adds to it, so the bar shows
        // a count of 2.
        assertTrue(Host.texts(actionModeBar()).contains("2"));
        selectionAction(R.id.action_hold);
        assertEquals("3", column("S3", "STATUS"));
        assertEquals("3", column("S1", "STATUS"));
        assertEquals("2", column("S2", "STATUS"));
        assertEquals("Hold", ((TextView) row("S1").findViewById(R.id.text_status)).getText().toString());
        // After the action the selection ends and its bar is no longer visible; S2, never
        // selected, keeps status 2.
        assertNotEquals(View.VISIBLE, actionModeBar().getVisibility());
    }

    @Test
    public void managerSeesTheFiguresOfAMonth() throws Exception {
        openManager();
        activity.findViewById(R.id.button_statistics).performClick();
        Host.idle();

        activity.findViewById(R.id.radio_momthly).performClick();
        Host.idle();
        pickDate(2026, 3, 20);

        assertEquals("2026-03", text(R.id.input_date));
        // March 2026 covers S0 to S5 and D6: 63,000 + 64,000 = 127,000. M7 (April) and Y8 (2025)
        // fall outside.
        assertEquals("7", text(R.id.output_total_count));
        assertEquals("127,000", text(R.id.output_total_amount));
        assertEquals("4", text(R.id.output_net_count));
        // Net counts statuses 0 to 2: S0, S1, S2 and D6 give 1,000 + 2,000 + 4,000 + 64,000 =
        // 71,000.
        assertEquals("71,000", text(R.id.output_net_amount));
        assertEquals("3", text(R.id.output_cash_count));
        // Cash counts sales with cash above zero, whatever their status: S1, S4 and D6 give 2,000
        // + 16,000 + 64,000 = 82,000.
        assertEquals("82,000", text(R.id.output_cash_amount));
    }

    @Test
    public void statusAndTableFiltersListOnlyMatchingSalesOfTheDay() throws Exception {
        openSales();
        pickDate(2026, 3, 5);
        for (int status = 0; status < 6; status++) {
            // Dropdown positions 0 to 5 match statuses 0 to 5, and the fixture has one sale of
            // each status that day.
            choose(R.id.dropdown_status, status);
            assertEquals(Arrays.asList("S" + status), shownOrders());
        }
        choose(R.id.dropdown_status, 6);
        assertEquals(Arrays.asList("S5", "S4", "S3", "S2", "S1", "S0"), shownOrders());

        // the table dropdown: T1, T2, then "all"
        choose(R.id.dropdown_table, 0);
        // Table position 0 is T1, whose sales that day are S0, S2 and S4.
        assertEquals(Arrays.asList("S4", "S2", "S0"), shownOrders());
        choose(R.id.dropdown_status, 2);
        assertEquals(Arrays.asList("S2"), shownOrders());
        choose(R.id.dropdown_status, 3);
        // S3 has status 3 but sits at T2, so status 3 with T1 lists nothing.
        assertEquals(Arrays.asList(), shownOrders());
        choose(R.id.dropdown_table, 2);
        assertEquals(Arrays.asList("S3"), shownOrders());

        choose(R.id.dropdown_status, 6);
        pickDate(2026, 3, 6);
        // With status back on All, the next day lists only D6.
        assertEquals(Arrays.asList("D6"), shownOrders());
    }

    @Test
    public void statisticsSumEachStatusOfTheChosenDayAndYear() throws Exception {
        openManager();
        activity.findViewById(R.id.button_statistics).performClick();
        Host.idle();

        pickDate(2026, 3, 5);
        assertEquals("2026-03-05", text(R.id.input_date));
        int[] ids = {R.id.output_total_count, R.id.output_total_amount, R.id.output_hold_count, R.id.output_hold_amount,
                R.id.output_cancel_count, R.id.output_cancel_amount, R.id.output_refund_count, R.id.output_refund_amount,
                R.id.output_net_count, R.id.output_net_amount, R.id.output_cash_count, R.id.output_cash_amount,
                R.id.output_card_count, R.id.output_card_amount};
        List<String> figures = new ArrayList<>();
        for (int id : ids) figures.add(text(id));
        // For the day: hold is S3 (8,000), cancel is S4 (16,000) and refund is S5 (32,000). Net is
        // S0 to S2 (7,000), cash is S1 + S4 (18,000) and card is S2 + S5 (36,000).
        assertEquals(Arrays.asList("6", "63,000", "1", "8,000", "1", "16,000", "1", "32,000", "3", "7,000", "2", "18,000", "2", "36,000"), figures);

        activity.findViewById(R.id.radio_yearly).performClick();
        Host.idle();
        pickDate(2026, 1, 1);
        assertEquals("2026", text(R.id.input_date));
        figures.clear();
        for (int id : ids) figures.add(text(id));
        // The year adds M7 (status 4, card 128,000), so cancel becomes 144,000 and card 164,000.
        // Y8, from 2025, is left out.
        assertEquals(Arrays.asList("8", "255,000", "1", "8,000", "2", "144,000", "1", "32,000", "4", "71,000", "3", "82,000", "3", "164,000"), figures);
    }

    @Test
    public void saleDialogStepsOrderToConfirmToServingAndNoFurther() throws Exception {
        openSales();
        pickDate(2026, 3, 5);
        choose(R.id.dropdown_status, 6);
        for (String expected : new String[]{"Confirm", "Serving"}) {
            row("S0").performClick();
            Host.idle();
            Dialog dialog = Host.dialog();
            // The button's label is the step it will take: Confirm takes S0 from status 0 to 1,
            // and Serving takes it from 1 to 2.
            assertEquals(expected, text(dialog, R.id.button_confirm));
            dialog.findViewById(R.id.button_confirm).performClick();
            Host.idle();
            assertEquals(expected, ((TextView) row("S0").findViewById(R.id.text_status)).getText().toString());
        }
        assertEquals("2", column("S0", "STATUS"));
        for (String code : new String[]{"S0", "S3"}) {
            row(code).performClick();
            Host.idle();
            Dialog dialog = Host.dialog();
            // At status 2 (S0) and status 3 (S3) the confirm button is gone, so cancel closes the
            // dialog without changing the status.
            assertEquals(View.GONE, dialog.findViewById(R.id.button_confirm).getVisibility());
            dialog.findViewById(R.id.button_cancel).performClick();
            Host.idle();
        }
        assertEquals("2", column("S0", "STATUS"));
        assertEquals("3", column("S3", "STATUS"));
    }

    @Test
    public void eachSelectionActionUpdatesEverySelectedSale() throws Exception {
        openSales();
        pickDate(2026, 3, 5);
        choose(R.id.dropdown_status, 6);

        // The actions are ordered so that the one at index n sets status n. The loop re-selects S1
        // and S4 each round, because every action ends the selection.
        int[] statusActions = {R.id.action_order, R.id.action_confirm, R.id.action_offer, R.id.action_hold, R.id.action_cancel_order, R.id.action_refund};
        for (int status = 0; status < statusActions.length; status++) {
            longPress("S1");
            longPress("S4");
            selectionAction(statusActions[status]);
            assertEquals(String.valueOf(status), column("S1", "STATUS"));
            assertEquals(String.valueOf(status), column("S4", "STATUS"));
        }
        assertEquals("2", column("S2", "STATUS"));

        longPress("S0");
        longPress("S3");
        selectionAction(R.id.action_pay);
        // S0 and S3 started with PAY_DTIME 0; paying sets a nonzero time.
        assertNotEquals("0", column("S0", "PAY_DTIME"));
        assertNotEquals("0", column("S3", "PAY_DTIME"));

        longPress("S4");
        longPress("S5");
        selectionAction(R.id.action_cancel_payment);
        for (String code : new String[]{"S4", "S5"}) {
            assertEquals("0", column(code, "PAY_DTIME"));
            // Parsed as a float, so the check holds whether the stored zero reads back as an
            // integer or a real.
            assertEquals(0, Float.parseFloat(column(code, "CASH")), 0);
            assertEquals(0, Float.parseFloat(column(code, "CARD")), 0);
            assertEquals("", column(code, "PAY_INFO"));
            assertEquals("Not paid", ((TextView) row(code).findViewById(R.id.text_pay_dtime)).getText().toString());
        }
        // S1 was not selected, so its 2,000 in cash is left as it was.
        assertEquals(2000, Float.parseFloat(column("S1", "CASH")), 0);

        // deselecting the last selected row ends the selection; a tap then opens the sale
        longPress("S2");
        assertEquals(View.VISIBLE, actionModeBar().getVisibility());
        row("S2").performClick();
        Host.idle();
        // Tapping the only selected row deselects it and closes the bar; only the next tap opens
        // the sale dialog.
        assertNotEquals(View.VISIBLE, actionModeBar().getVisibility());
        row("S2").performClick();
        Host.idle();
        assertTrue(Host.dialog() instanceof SaleInfoDialog);
        Host.dialog().findViewById(R.id.button_cancel).performClick();
        Host.idle();

        longPress("S5");
        longPress("S3");
        selectionAction(R.id.action_delete);
        for (String code : new String[]{"S5", "S3"}) {
            assertEquals(0, count("SALE", code));
            assertEquals(0, count("SALE_PRODUCT", code));
        }
        // Deleting S5 and S3 removes their product rows too, while S4's single product row stays.
        assertEquals(1, count("SALE_PRODUCT", "S4"));
        assertEquals(Arrays.asList("S4", "S2", "S1", "S0"), shownOrders());
        for (String code : new String[]{"S4", "S2", "S1", "S0"}) {
            // Each remaining row still shows its own product, so the adapter's rows did not shift
            // onto other sales after the delete.
            assertEquals("Dish " + code, ((TextView) row(code).findViewById(R.id.text_products)).getText().toString());
        }
    }
}
