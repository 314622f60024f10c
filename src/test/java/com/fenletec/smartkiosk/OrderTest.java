/*
 * Robolectric tests that start MainActivity with a given skin and table setting, seed the menu
 * through OrderSteps, and then drive ordering through the UI. Each test checks both the screen
 * texts and the rows written to SALE and SALE_PRODUCT. The first tests follow the customer's jobs:
 * building lines with option choices, storing a sale, paying under skin 2, and choosing a table
 * and viewing order info. The later tests pin down the rules behind those jobs: when lines merge,
 * how daily order codes count, and what a payment must match and covers.
 */
package com.fenletec.smartkiosk;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.lib.Common;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.fenletec.smartkiosk.OrderSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The kiosk's ordering jobs, then the rules they rest on. A tablet-sized screen shows every line. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class OrderTest {

    /**
     * Order codes are this date plus a dash and an eight-digit daily sequence, so the first order
     * of the day is TODAY + "-00000001".
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * The preferences are written before the activity starts so it reads them, and the menu is
     * added afterwards.
     */
    private MainActivity start(int skin, boolean tableSelection, String deviceTable) throws Exception {
        preferences(skin, tableSelection, deviceTable);
        MainActivity activity = Host.start().get();
        addMenuAndTable(activity);
        // The manager's screens end on the intro again, which rebuilds the action bar.
        activity.invalidateOptionsMenu();
        Host.idle();
        return activity;
    }

    @Test
    public void beginOrderBuildsTheOrderWithTapsAndTheOptionChoice() throws Exception {
        // Skin 0, no table selection, device bound to table T1.
        MainActivity activity = start(0, false, "T1");
        click(activity, R.id.button_begin_order);

        // The Drinks tab shows Coffee with its description and Tea but not Juice, which is off
        // sale, and the total starts at 0.
        assertEquals(Arrays.asList("Drinks", "Food", "Coffee", "Hot and black", "$ 3,000", "Tea", "$ 2,500", "Total", "0", "Order"),
                Host.texts(activity.findViewById(R.id.layout_order_page)));
        assertFalse(activity.findViewById(R.id.button_order).isEnabled());

        tapProduct(activity, 0);
        // Two taps on Coffee merge into one line: 2 × 3,000 = 6,000.
        tapProduct(activity, 0);
        assertEquals(Arrays.asList("Coffee", "2", "6,000"), lines(activity));

        Dialog options = tapProduct(activity, 1);
        // OK with no choice made raises an alert, and the options dialog stays open.
        click(options, R.id.button_ok);
        assertTrue(answerAlert().contains(activity.getString(R.string.msg_not_all_selected)));
        choose(options, 0, 1);
        click(options, R.id.button_increase);
        // Large adds 500 to the 2,500 price, so quantity 2 gives (2,500 + 500) × 2 = 6,000.
        assertEquals(Arrays.asList("Tea", "Price", "2,500", "Large(+500)", "Option price", "500", "Quantity", "-", "2", "+",
                "Total", "6,000", "Cancel", "OK"), texts(options));
        // The quantity can also be typed.
        ((EditText) options.findViewById(R.id.input_quantity)).setText("3");
        click(options, R.id.button_ok);
        assertFalse(options.isShowing());
        // The typed 3 replaces 2: 3 × 3,000 = 9,000, and the order total is 6,000 + 9,000 =
        // 15,000.
        assertEquals(Arrays.asList("Coffee", "2", "6,000", "Tea", "Large(+500)", "500", "3", "9,000"), lines(activity));
        assertEquals("15,000", total(activity));
        assertTrue(activity.findViewById(R.id.button_order).isEnabled());

        // OK at quantity 0 asks to delete; confirming leaves the list as it was.
        options = tapProduct(activity, 1);
        choose(options, 0, 0);
        // A new product dialog starts at quantity 1, so one decrease brings it to 0.
        click(options, R.id.button_decrease);
        click(options, R.id.button_ok);
        assertTrue(answerAlert().contains(activity.getString(R.string.msg_delete_confirm)));
        assertFalse(options.isShowing());
        assertEquals(Arrays.asList("Coffee", "2", "6,000", "Tea", "Large(+500)", "500", "3", "9,000"), lines(activity));
    }

    @Test
    public void orderStoresTheSaleAndGoesBackToTheIntro() throws Exception {
        MainActivity activity = start(0, false, "T1");
        click(activity, R.id.button_begin_order);
        tapProduct(activity, 0);
        // Tea with Regular (+300) becomes the second line.
        orderWithOptions(activity, 1, 0);

        // A line tapped while another tab shows reopens its option choice.
        ((TabLayout) activity.findViewById(R.id.tabs_category)).getTabAt(1).select();
        Host.idle();
        tapRow(activity, R.id.list_sale_product, 1);
        Dialog options = Host.dialog();
        // Unlike a new product, a reopened line offers Delete and keeps its choice: (2,500 + 300)
        // × 1 = 2,800.
        assertEquals(Arrays.asList("Tea", "Price", "2,500", "Regular(+300)", "Option price", "300", "Quantity", "-", "1", "+",
                "Total", "2,800", "Delete", "Cancel", "OK"), texts(options));
        click(options, R.id.button_increase);
        click(options, R.id.button_ok);
        // The reopened line is updated in place: 2 × 2,800 = 5,600.
        assertEquals(Arrays.asList("Coffee", "1", "3,000", "Tea", "Regular(+300)", "300", "2", "5,600"), lines(activity));

        click(activity, R.id.button_order);
        SaleInfoDialog sale = (SaleInfoDialog) Host.dialog();
        // The first 15 texts are the header, then per line its number, name, option and option
        // price, base price, quantity and amount, then the order code and the table.
        assertEquals(Arrays.asList("Order details", "1", "Coffee", "3,000", "1", "3,000", "2", "Tea", "Regular(+300)", "300",
                "2,500", "2", "5,600", TODAY + "-00000001", "T1"), texts(sale).subList(0, 15));
        assertTrue(texts(sale).containsAll(Arrays.asList("Order total", "8,600", "Order", "Close")));
        // Skin 0 has no cash button; Order alone stores the sale.
        assertEquals(View.GONE, sale.findViewById(R.id.button_cash).getVisibility());
        click(sale, R.id.button_confirm);

        assertFalse(sale.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_begin_order).getVisibility());
        List<String> sales = Host.rows("SELECT ORDER_CODE, TABLE_CODE, SALE_AMOUNT, STATUS, CASH, PAY_DTIME >= SALE_DTIME FROM SALE");
        // Under skin 0 the sale is stored with the full 8,600 as CASH and a pay time no earlier
        // than the sale time.
        assertEquals(Arrays.asList(TODAY + "-00000001|T1|8600|0|8600|1"), sales);
        // SEQ starts at 0, PRICE is the base price without the option, and a line without options
        // has an empty OPTION_INFO.
        assertEquals(Arrays.asList("0|P1|Coffee|3000|0||1", "1|P2|Tea|2500|300|Regular(+300)|2"),
                Host.rows("SELECT SEQ, PRODUCT_CODE, PRODUCT_NAME, PRICE, OPTION_PRICE, OPTION_INFO, QUANTITY FROM SALE_PRODUCT"));

        click(orderCoffee(activity, R.id.button_begin_order), R.id.button_confirm);
        // The second sale of the day takes the next sequence number.
        assertEquals(TODAY + "-00000002|T1", Host.rows("SELECT ORDER_CODE, TABLE_CODE FROM SALE ORDER BY ORDER_CODE").get(1));
    }

    @Test
    public void skinTwoOrdersTakeoutAndTakesPayment() throws Exception {
        MainActivity activity = start(2, false, "T1");

        SaleInfoDialog sale = orderCoffee(activity, R.id.button_begin_order);
        assertTrue(texts(sale).containsAll(Arrays.asList("Cash", "Card", "Order")));
        click(sale, R.id.button_confirm);
        // Under skin 2, Order alone leaves the sale unpaid, with PAY_DTIME 0.
        assertEquals(Arrays.asList("3000|0"), Host.rows("SELECT SALE_AMOUNT, PAY_DTIME FROM SALE"));

        sale = orderCoffee(activity, R.id.button_begin_order);
        List<String> shown = texts(sale);
        // The earlier unpaid 3,000 order on T1 is added to the new one: pay total 6,000.
        assertEquals(Arrays.asList("Previous orders", "3,000", "Order total", "3,000", "Pay total", "6,000"),
                shown.subList(shown.indexOf("Previous orders"), shown.indexOf("Pay total") + 2));
        click(sale, R.id.button_card);
        assertFalse(sale.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_takeout).getVisibility());
        List<String> paid = Host.rows("SELECT ORDER_CODE, CASH, CARD, PAY_INFO, PAY_DTIME > 0 FROM SALE ORDER BY ORDER_CODE");
        // Card payment stamps a pay time on the earlier order but leaves its amounts at 0; the new
        // sale carries the whole 6,000 as CARD along with the card info.
        assertEquals(Arrays.asList(TODAY + "-00000001|0|0|null|1", TODAY + "-00000002|0|6000|VISA|1"), paid);

        sale = orderCoffee(activity, R.id.button_takeout);
        // Takeout uses the takeout table code, so the earlier T1 orders are not offered for
        // payment.
        assertFalse(texts(sale).contains("Previous orders"));
        click(sale, R.id.button_cash);
        assertEquals(TODAY + "-00000003|" + activity.getString(R.string.takeout_table_code) + "|3000|0|1",
                Host.rows("SELECT ORDER_CODE, TABLE_CODE, CASH, CARD, PAY_DTIME > 0 FROM SALE ORDER BY ORDER_CODE").get(2));
    }

    @Test
    public void orderInfoTableChoiceAndProductDescription() throws Exception {
        // Table selection is on and no table is bound yet.
        MainActivity activity = start(0, true, "");
        insert(activity, "TABLE_INFO", table("T2"));
        // Rebuilding the action bar lets the table spinner pick up the newly inserted T2.
        activity.invalidateOptionsMenu();
        Host.idle();

        Spinner tables = Host.find(activity.getWindow().getDecorView(), Spinner.class);
        assertTrue(tables.isEnabled());
        // The spinner holds both tables, T1 and T2, so index 1 is T2.
        assertEquals(2, tables.getCount());
        tables.setSelection(1);
        Host.idle();
        // Choosing a table stores it as the device's table.
        assertEquals("T2", Common.getPreferences().getString("device_table_code", ""));

        click(activity, R.id.button_begin_order);
        ((RecyclerView) activity.findViewById(R.id.list_product)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Host.idle();
        assertEquals(Arrays.asList("Coffee", "Hot and black", "OK"), answerAlert());
        // Back leaves the order page so that Begin order can be pressed again.
        activity.onBackPressed();
        Host.idle();

        // Order 1 goes to T2, order 2 goes to T1, and then T2 is selected again.
        click(orderCoffee(activity, R.id.button_begin_order), R.id.button_confirm);
        tables.setSelection(0);
        Host.idle();
        click(orderCoffee(activity, R.id.button_begin_order), R.id.button_confirm);
        tables.setSelection(1);
        Host.idle();

        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_order_info));
        Host.idle();
        // Order info lists only the selected table's orders, so order 1 on T2 shows and order 2 on
        // T1 does not; Hall-2 is the group plus the table name.
        List<String> shown = Host.texts(activity.findViewById(R.id.list_sale));
        assertTrue(shown.contains(TODAY + "-00000001"));
        assertFalse(shown.contains(TODAY + "-00000002"));
        assertTrue(shown.containsAll(Arrays.asList("Hall-2", "Order", "3,000", "Coffee")));
    }

    @Test
    public void linesMergeOnlyWithTheSameProductOptionPriceAndOptionText() throws Exception {
        MainActivity activity = start(0, false, "T1");
        insert(activity, "PRODUCT", product("P5", "Latte", "", 4000, "Drinks",
                options(group("Size", "Regular", 300, "Large", 500), group("Milk", "Oat", 300, "Soy", 300)), 0));
        click(activity, R.id.button_begin_order);

        orderWithOptions(activity, 2, 1, 0);
        orderWithOptions(activity, 2, 1, 1);
        // Large + Oat twice merges into quantity 2, while Large + Soy stays a separate line even
        // though its option price is the same 800.
        orderWithOptions(activity, 2, 1, 0);
        orderWithOptions(activity, 1, 1);
        orderWithOptions(activity, 1, 0);
        orderWithOptions(activity, 1, 0);
        assertEquals(Arrays.asList("Latte", "Large(+500), Oat(+300)", "800", "2", "9,600",
                "Latte", "Large(+500), Soy(+300)", "800", "1", "4,800",
                "Tea", "Large(+500)", "500", "1", "3,000", "Tea", "Regular(+300)", "300", "2", "5,600"), lines(activity));
        // 9,600 + 4,800 + 3,000 + 5,600 = 23,000.
        assertEquals("23,000", total(activity));
    }

    @Test
    public void orderCodesCountUpWithinADayAndRestartAfterOne() throws Exception {
        MainActivity activity = start(0, false, "T1");
        long hourAgo = System.currentTimeMillis() - 3600000;
        // A stored sequence date one hour back with number 41 makes the next orders 42 and 43
        // under that date's day.
        Common.getPreferences().edit().putLong("sequence_date", hourAgo).putLong("sequence_no", 41).commit();
        click(orderCoffee(activity, R.id.button_begin_order), R.id.button_confirm);
        click(orderCoffee(activity, R.id.button_begin_order), R.id.button_confirm);

        // Moving the stored date back a further day makes the next order restart at 1 under
        // today's date.
        Common.getPreferences().edit().putLong("sequence_date", hourAgo - 86400000).commit();
        click(orderCoffee(activity, R.id.button_begin_order), R.id.button_confirm);

        String started = new SimpleDateFormat("yyyyMMdd").format(new Date(hourAgo));
        assertEquals(Arrays.asList(started + "-00000042", started + "-00000043", TODAY + "-00000001"),
                Host.rows("SELECT ORDER_CODE FROM SALE ORDER BY SALE_DTIME"));
        // Taking a number also moves the stored sequence date forward.
        assertTrue(Common.getPreferences().getLong("sequence_date", 0) > hourAgo);
    }

    @Test
    public void withoutCategoriesASaleLineReopensItsProduct() throws Exception {
        MainActivity activity = start(0, false, "T1");
        // SQLiteDatabase is Closeable, so try-with-resources closes it after the delete.
        try (SQLiteDatabase db = Host.db()) {
            db.execSQL("DELETE FROM CATEGORY");
        }
        click(activity, R.id.button_begin_order);
        tapProduct(activity, 0);
        // With the categories gone, tapping the sale line must still find Coffee and open its
        // dialog.
        tapRow(activity, R.id.list_sale_product, 0);
        assertEquals("Coffee", texts(Host.dialog()).get(0));
    }

    @Test
    public void payTotalMustMatchAndPaysOnlyThisTablesOpenOrders() throws Exception {
        MainActivity activity = start(2, false, "T1");
        // Earlier orders: open on T1 (status 0 and 2), cancelled on T1, open on T2, paid on T1.
        String[][] earlier = {{"A", "T1", "0", "0"}, {"B", "T1", "2", "0"}, {"C", "T1", "4", "0"}, {"D", "T2", "0", "0"}, {"E", "T1", "0", "5"}};
        for (String[] row : earlier) {
            ContentValues values = new ContentValues();
            values.put("ORDER_CODE", row[0]);
            values.put("TABLE_CODE", row[1]);
            values.put("SALE_AMOUNT", 1000);
            values.put("STATUS", row[2]);
            values.put("PAY_DTIME", row[3]);
            values.put("CASH", 0);
            insert(activity, "SALE", values);
        }

        SaleInfoDialog sale = orderCoffee(activity, R.id.button_begin_order);
        List<String> shown = texts(sale);
        // Previous orders 2,000 are A and B: open orders on T1 with status 0 or 2. C (status 4), D
        // (table T2) and E (already paid) are left out.
        assertEquals(Arrays.asList("Previous orders", "2,000", "Order total", "3,000", "Pay total", "5,000"),
                shown.subList(shown.indexOf("Previous orders"), shown.indexOf("Pay total") + 2));

        // 4,000 does not match the pay total of 5,000, so the payment is refused with a warning
        // and no row changes.
        assertFalse(sale.executePay(4000, 0, ""));
        Host.idle();
        assertTrue(answerAlert().contains(activity.getString(R.string.warning_difference_amount)));
        String before = "A|0|0, B|0|0, C|0|0, D|0|0, E|0|5";
        assertEquals(before, String.join(", ", Host.rows("SELECT ORDER_CODE, CASH, PAY_DTIME FROM SALE ORDER BY ORDER_CODE")));

        click(sale, R.id.button_cash);
        // The cash payment stores 5,000 on the new sale and stamps A and B; the CASE keeps E's
        // small pay time of 5 visible as it was.
        assertEquals(TODAY + "-00000001|5000|paid, A|0|paid, B|0|paid, C|0|0, D|0|0, E|0|5", String.join(", ", Host.rows(
                "SELECT ORDER_CODE, CASH, CASE WHEN PAY_DTIME > 5 THEN 'paid' ELSE PAY_DTIME END FROM SALE ORDER BY ORDER_CODE")));
    }

    /**
     * Builds a Hall table row whose name is the code without its first character, so T2 gets the
     * name 2.
     */
    private static ContentValues table(String code) {
        ContentValues values = new ContentValues();
        values.put("CODE", code);
        values.put("NAME", code.substring(1));
        values.put("TABLE_GROUP", "Hall");
        values.put("SLAVE_DEVICE_NAME", "");
        return values;
    }
}
