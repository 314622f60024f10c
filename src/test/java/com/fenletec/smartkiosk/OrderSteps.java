/*
 * Seeds the app's preferences and database rows in the form the app's own screens write them, then
 * drives the UI the way a customer would. The helpers tap buttons and list rows, pick entries in
 * option dropdowns, and read back the visible texts of the sale list, the total and dialogs. The
 * shared state is the app's preferences and database, reached through Host, and each database
 * helper closes its handle after writing. Steps that open a dialog return the one Host reports as
 * latest, so tests can go on clicking inside it.
 */
package com.fenletec.smartkiosk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.data.OptionItemModel;
import com.fenletec.smartkiosk.data.OptionModel;
import com.fenletec.smartkiosk.data.OptionsModel;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The manager's set-up, stored as the manager's screens store it, and the customer's steps. */
final class OrderSteps {

    private OrderSteps() {
    }

    /** Preferences as the settings and skin screens store them. */
    static void preferences(int skin, boolean tableSelection, String deviceTable) {
        // commit is synchronous, unlike apply, so the values are on disk before the activity reads
        // them at start.
        Host.prefs().edit().putInt("application-skin-index", skin).putBoolean("table_selection", tableSelection)
                .putString("device_table_code", deviceTable).commit();
    }

    /** Drinks: Coffee 3000 (described), Tea 2500 (Size: Regular +300, Large +500), Juice off sale; Food: Cake; table T1 in Hall. */
    static void addMenuAndTable(Activity activity) {
        SQLiteDatabase db = Host.db();
        // The finally block closes the handle even when one of the inserts throws.
        try {
            db.execSQL("INSERT INTO CATEGORY (NAME, DISPLAY_ORDER) VALUES ('Drinks', 1), ('Food', 2)");
            db.insert("PRODUCT", null, product("P1", "Coffee", "Hot and black", 3000, "Drinks", null, 0));
            db.insert("PRODUCT", null, product("P2", "Tea", "", 2500, "Drinks",
                    options(group("Size", "Regular", 300, "Large", 500)), 0));
            // Juice has STATUS 1, and the order page in the first test lists only Coffee and Tea,
            // so this status keeps a product off the menu.
            db.insert("PRODUCT", null, product("P3", "Juice", "", 2000, "Drinks", null, 1));
            db.insert("PRODUCT", null, product("P4", "Cake", "", 4000, "Food", null, 0));
            db.execSQL("INSERT INTO TABLE_GROUP (NAME, DISPLAY_ORDER) VALUES ('Hall', 1)");
            // The table NAME is '1', so with the group it shows as Hall-1.
            db.execSQL("INSERT INTO TABLE_INFO (CODE, NAME, TABLE_GROUP, SLAVE_DEVICE_NAME) VALUES ('T1', '1', 'Hall', '')");
        } finally {
            db.close();
        }
    }

    /**
     * Arrays.asList is fixed-size, so it is copied into an ArrayList to give a list that can still
     * grow.
     */
    static OptionModel group(String name, String first, int firstPrice, String second, int secondPrice) {
        return new OptionModel(name, new ArrayList<>(Arrays.asList(
                new OptionItemModel(first, firstPrice), new OptionItemModel(second, secondPrice))));
    }

    /**
     * Groups are serialized in the order given, and that order is the group index that choose and
     * orderWithOptions use for each dropdown.
     */
    static String options(OptionModel... groups) {
        OptionsModel options = new OptionsModel();
        options.getList().addAll(Arrays.asList(groups));
        return options.serializing();
    }

    /** A PRODUCT row as ProductEditDialog writes it. */
    static ContentValues product(String code, String name, String description, float price, String category, String options, int status) {
        ContentValues values = new ContentValues();
        values.put("CODE", code);
        values.put("NAME", name);
        values.put("DESCRIPTION", description);
        // price is a float parameter, so ContentValues stores it as a Float.
        values.put("PRICE", price);
        values.put("CATEGORY", category);
        // A product without options still gets a serialized empty OptionsModel, so the OPTIONS
        // column is never null.
        values.put("OPTIONS", options != null ? options : new OptionsModel().serializing());
        values.put("STATUS", status);
        values.put("IMAGE", new byte[0]);
        return values;
    }

    /**
     * Writes a single row straight into the app's database and closes the handle right after.
     */
    static void insert(Activity activity, String table, ContentValues values) {
        SQLiteDatabase db = Host.db();
        db.insert(table, null, values);
        db.close();
    }

    static void click(Activity activity, int id) {
        Host.click(activity.findViewById(id));
    }

    static void click(Dialog dialog, int id) {
        Host.click(dialog.findViewById(id));
    }

    static void tapRow(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must be on screen; the tall test screen keeps every row laid out.
        Host.click(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /**
     * A product without options is added to the order by the tap itself, so the returned dialog
     * means something only for products with option groups.
     */
    static Dialog tapProduct(Activity activity, int position) {
        tapRow(activity, R.id.list_product, position);
        return Host.dialog();
    }

    /** Picks a choice in the dropdown of an option group. */
    static void choose(Dialog dialog, int group, int position) {
        ListView groups = dialog.findViewById(R.id.list_option);
        // getChildAt counts laid-out children, so group is the visible index of the option group
        // row.
        AutoCompleteTextView dropdown = groups.getChildAt(group).findViewById(R.id.dropdown_select_option);
        dropdown.showDropDown();
        // Idling after showDropDown lets the popup build its list before the list is read.
        Host.idle();
        // AutoCompleteTextView does not expose its popup, so the private mPopup field is read by
        // reflection.
        ListView choices = ((ListPopupWindow) ReflectionHelpers.getField(dropdown, "mPopup")).getListView();
        choices.performItemClick(choices.getChildAt(position), position, position);
        Host.idle();
    }

    static void orderWithOptions(Activity activity, int product, int... choices) {
        Dialog dialog = tapProduct(activity, product);
        // choices[i] is the choice index for group i; for example, choices 1, 0 pick Large for
        // Size and Oat for Milk.
        for (int group = 0; group < choices.length; group++) choose(dialog, group, choices[group]);
        click(dialog, R.id.button_ok);
    }

    static List<String> lines(Activity activity) {
        return Host.texts(activity.findViewById(R.id.list_sale_product));
    }

    static String total(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_order_total)).getText().toString();
    }

    static List<String> texts(Dialog dialog) {
        return Host.texts(dialog.getWindow().getDecorView());
    }

    /** Presses OK on the latest alert; returns its texts. */
    static List<String> answerAlert() {
        // The texts are read before OK is pressed, while the alert is still showing.
        List<String> texts = texts(Host.dialog());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        return texts;
    }

    /** Begin order (or takeout), tap Coffee, Order: the sale dialog. */
    static SaleInfoDialog orderCoffee(Activity activity, int button) {
        // button is either begin order or takeout; Coffee sits at row 0 and has no options, so one
        // tap adds it.
        click(activity, button);
        tapRow(activity, R.id.list_product, 0);
        click(activity, R.id.button_order);
        return (SaleInfoDialog) Host.dialog();
    }
}
