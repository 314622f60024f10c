/*
 * Robolectric tests of the screens behind MainActivity's manager action: PIN registration and
 * entry, category and product editing, table group and table editing, and option groups that
 * travel from the product dialog to the order screen. Each test starts the app with Host.start and
 * works the screens through the private step helpers, which let the main looper run after every
 * tap or entry. Outcomes are checked in SQLite rows via Host.rows, in tab texts, and in list item
 * counts. Dialog helpers act on ShadowDialog's latest dialog, so the order in which dialogs open
 * decides which one a step reaches. assertAlert checks an alert and then closes it with its
 * positive button.
 */
package com.fenletec.smartkiosk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.data.OptionModel;
import com.fenletec.smartkiosk.data.OptionsModel;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manager's PIN, menu editing and table editing, from MainActivity's manager action. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    /**
     * Set from Host.start at the start of each test. Every non-static step helper reads it.
     */
    private MainActivity a;

    @Test
    public void registerPinThenEnterWithIt() throws Exception {
        a = Host.start().get();
        manager();
        assertTrue(current() instanceof AuthorityFragment);
        // With no PIN stored, the authority screen offers registration. Typing the same PIN twice
        // stores it in manager_password and opens the manager's home.
        click(R.id.button_register);
        type(R.id.input_new_password, "1234");
        type(R.id.input_confirm_password, "1234");
        click(R.id.button_ok);
        assertTrue(current() instanceof ManagerFragment);
        assertEquals("1234", pin());

        // Popping the whole back stack leaves the manager's screens, so the next manager action
        // asks for the PIN again.
        a.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager();
        // Once a PIN exists, the registration part is hidden and only the password entry stays.
        assertEquals(View.GONE, a.findViewById(R.id.layout_authority).getVisibility());
        type(R.id.input_password, "1234");
        click(R.id.button_ok);
        assertTrue(current() instanceof ManagerFragment);
    }

    @Test
    public void menuCategoryAndProductAreEdited() throws Exception {
        a = Host.start().get();
        open(R.id.button_menu);
        click(R.id.button_add_category);
        Dialog d = Host.dialog();
        type(d, R.id.input_code, "Drinks");
        type(d, R.id.input_display_order, "2");
        click(d, R.id.button_ok);
        assertEquals("Drinks", tabs(R.id.tabs_category).getTabAt(0).getText());
        // Rows come back as one list whose toString adds the brackets: "[Drinks|2]".
        assertEquals("[Drinks|2]", rows("SELECT NAME, DISPLAY_ORDER FROM CATEGORY"));

        click(R.id.fab);
        d = Host.dialog();
        type(d, R.id.input_code, "D1");
        type(d, R.id.input_name, "Cola");
        type(d, R.id.input_description, "Cold");
        type(d, R.id.input_price, "1500");
        // Status choice 1 is stored as STATUS 1, as the row check below shows.
        choose(d.findViewById(R.id.dropdown_status), 1);
        pickImage(d.findViewById(R.id.image_product), 800, 700);
        click(d, R.id.button_add_option);
        Dialog o = Host.dialog();
        type(o, R.id.input_option_name, "Size");
        addItem(o, "Small", "0");
        addItem(o, "Large", "500");
        click(o, R.id.button_ok);
        // The new option group shows up at once in the product dialog's dropdown, before the
        // product is saved.
        assertEquals("Size", ((AutoCompleteTextView) d.findViewById(R.id.dropdown_options)).getAdapter().getItem(0));
        click(d, R.id.button_ok);

        assertEquals("[D1|Cola|Cold|1500|Drinks|1]", rows("SELECT CODE, NAME, DESCRIPTION, PRICE, CATEGORY, STATUS FROM PRODUCT"));
        byte[] png = blob("SELECT IMAGE FROM PRODUCT WHERE CODE = 'D1'");
        // Bytes 1 to 3 of a PNG signature spell "PNG", which shows the image is stored as PNG
        // whatever was picked.
        assertEquals("PNG", new String(png, 1, 3));
        Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The 800 × 700 pick is stored as 685 × 600. Scaling by 600/700 gives a width of 685.7,
        // which comes out as 685.
        assertEquals(685, stored.getWidth());
        assertEquals(600, stored.getHeight());
        assertEquals("[Size: Small(+0), Large(+500)]", options("D1"));
        assertTrue(texts(R.id.list_product).contains("Cola"));

        clickItem(R.id.list_product, 0);
        d = Host.dialog();
        type(d, R.id.input_name, "Cola Zero");
        // Keys are appended one by one as typing would add them, onto a field already showing
        // "1,500". The field keeps its grouping ("1,500.05"), while the database stores 1500.05.
        for (String key : new String[]{".", "0", "5"}) ((EditText) d.findViewById(R.id.input_price)).append(key);
        assertEquals("1,500.05", text(d, R.id.input_price));
        click(d, R.id.button_ok);
        assertEquals("[Cola Zero|1500.05]", rows("SELECT NAME, PRICE FROM PRODUCT"));
        assertTrue(texts(R.id.list_product).contains("Cola Zero"));

        clickItem(R.id.list_product, 0);
        click(Host.dialog(), R.id.button_delete);
        // Deleting asks for confirmation, and the positive button carries it out.
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[]", rows("SELECT CODE FROM PRODUCT"));
        // The list adapter is empty afterwards as well as the table.
        assertEquals(0, count(R.id.list_product));

        // The category, now empty, is reselected to edit: a new display order, then deleted.
        select(R.id.tabs_category, 0);
        d = Host.dialog();
        type(d, R.id.input_display_order, "5");
        click(d, R.id.button_ok);
        assertEquals("[Drinks|5]", rows("SELECT NAME, DISPLAY_ORDER FROM CATEGORY"));
        select(R.id.tabs_category, 0);
        click(Host.dialog(), R.id.button_delete);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[]", rows("SELECT NAME FROM CATEGORY"));
        assertEquals(0, tabs(R.id.tabs_category).getTabCount());
    }

    @Test
    public void tableGroupAndTableAreEdited() throws Exception {
        a = Host.start().get();
        open(R.id.button_table);
        // Table groups work like categories: a code and a display order, shown as a tab.
        click(R.id.button_add_table_group);
        Dialog d = Host.dialog();
        type(d, R.id.input_code, "Hall");
        type(d, R.id.input_display_order, "1");
        click(d, R.id.button_ok);
        assertEquals("Hall", tabs(R.id.tabs_table_group).getTabAt(0).getText());

        click(R.id.fab);
        d = Host.dialog();
        type(d, R.id.input_code, "T1");
        type(d, R.id.input_name, "Window");
        // The device name is stored per table in SLAVE_DEVICE_NAME.
        type(d, R.id.input_slave_device_name, "kiosk-1");
        click(d, R.id.button_ok);
        assertEquals("[T1|Window|Hall|kiosk-1]", rows("SELECT CODE, NAME, TABLE_GROUP, SLAVE_DEVICE_NAME FROM TABLE_INFO"));
        assertTrue(texts(R.id.list_table).contains("Window"));

        clickItem(R.id.list_table, 0);
        d = Host.dialog();
        type(d, R.id.input_name, "Door");
        click(d, R.id.button_ok);
        assertEquals("[T1|Door]", rows("SELECT CODE, NAME FROM TABLE_INFO"));
        clickItem(R.id.list_table, 0);
        click(Host.dialog(), R.id.button_delete);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[]", rows("SELECT CODE FROM TABLE_INFO"));

        select(R.id.tabs_table_group, 0);
        click(Host.dialog(), R.id.button_delete);
        // With no tables left in it, the group can be deleted, and its tab disappears.
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[]", rows("SELECT NAME FROM TABLE_GROUP"));
        assertEquals(0, tabs(R.id.tabs_table_group).getTabCount());
    }

    @Test
    public void pinIsCheckedRegisteredSkippedAndChanged() throws Exception {
        a = Host.start().get();
        manager();
        click(R.id.button_register);
        type(R.id.input_new_password, "1234");
        // A confirmation that differs raises an alert. The screen stays on the authority screen
        // and nothing is stored.
        type(R.id.input_confirm_password, "4321");
        click(R.id.button_ok);
        assertAlert(R.string.error_confirm_password_mismatch);
        assertTrue(current() instanceof AuthorityFragment);
        assertEquals("", pin());
        // Skipping enters the manager's home without storing any PIN.
        click(R.id.button_ignore);
        assertTrue(current() instanceof ManagerFragment);
        assertEquals("", pin());

        // With a PIN, a wrong one warns (the right one: registerPinThenEnterWithIt).
        Host.prefs().edit().putString("manager_password", "1234").commit();
        manager();
        type(R.id.input_password, "9999");
        click(R.id.button_ok);
        assertAlert(R.string.error_password_mismatch);
        assertTrue(current() instanceof AuthorityFragment);

        // The POS screen's change form needs the old PIN.
        Host.prefs().edit().putBoolean("master_device", true).putBoolean("using_pos", true).commit();
        // Restarting with master_device and using_pos set makes PosFragment the first screen
        // shown.
        a = Host.start().get();
        assertTrue(current() instanceof PosFragment);
        click(R.id.button_change_password);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_check_password).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_register_password).getVisibility());
        type(R.id.input_password, "0000");
        type(R.id.input_new_password, "5678");
        type(R.id.input_confirm_password, "5678");
        click(R.id.button_ok);
        // A wrong old PIN refuses the change and leaves "1234" stored.
        assertAlert(R.string.error_password_mismatch);
        assertEquals("1234", pin());
        // The new and confirm fields still hold 5678, so retyping only the old PIN completes the
        // change.
        type(R.id.input_password, "1234");
        click(R.id.button_ok);
        assertTrue(current() instanceof ManagerFragment);
        assertEquals("5678", pin());
    }

    @Test
    public void renamesCarryProductsAndDuplicatesWarn() throws Exception {
        a = Host.start().get();
        exec("INSERT INTO CATEGORY VALUES ('Drinks', 1), ('Food', 2)");
        exec("INSERT INTO PRODUCT (CODE, NAME, PRICE, CATEGORY, STATUS, IMAGE) VALUES ('D1', 'Cola', 1500, 'Drinks', 0, ''), ('D2', 'Tea', 1000, 'Drinks', 0, '')");
        open(R.id.button_menu);
        select(R.id.tabs_category, 0);
        Dialog d = Host.dialog();
        // Delete is disabled while products still belong to the category.
        assertFalse(d.findViewById(R.id.button_delete).isEnabled());
        type(d, R.id.input_code, "Beverages");
        click(d, R.id.button_ok);
        // Renaming a category also rewrites CATEGORY on each of its products, and the list still
        // shows both of them.
        assertEquals("[Beverages, Beverages]", rows("SELECT CATEGORY FROM PRODUCT"));
        assertEquals("Beverages", tabs(R.id.tabs_category).getTabAt(0).getText());
        assertEquals(2, count(R.id.list_product));

        select(R.id.tabs_category, 1);
        // The first call selects tab 1 and the second reselects it. A reselect is what opens the
        // edit dialog here, as it did for tab 0, which was already selected.
        select(R.id.tabs_category, 1);
        d = Host.dialog();
        type(d, R.id.input_code, "Beverages");
        click(d, R.id.button_ok);
        assertAlert(R.string.error_duplicated_category);
        // After the duplicate-name alert, the category table is left unchanged.
        assertEquals("[Beverages, Food]", rows("SELECT NAME FROM CATEGORY ORDER BY NAME"));
        // The edit dialog stays open behind the alert, so it is cancelled explicitly.
        click(d, R.id.button_cancel);

        select(R.id.tabs_category, 0);
        // Item 1 is Tea (D2). Changing its code to D1 collides with Cola.
        clickItem(R.id.list_product, 1);
        d = Host.dialog();
        type(d, R.id.input_code, "D1");
        click(d, R.id.button_ok);
        assertAlert(R.string.error_duplicated_product_code);
        click(d, R.id.button_cancel);
        // Adding a new product under an existing code is refused in the same way.
        click(R.id.fab);
        d = Host.dialog();
        type(d, R.id.input_code, "D1");
        type(d, R.id.input_name, "Juice");
        click(d, R.id.button_ok);
        assertAlert(R.string.error_duplicated_product_code);
        assertEquals("[D1|Cola, D2|Tea]", rows("SELECT CODE, NAME FROM PRODUCT ORDER BY CODE"));
    }

    @Test
    public void renamesCarryTablesAndDuplicatesWarn() throws Exception {
        a = Host.start().get();
        exec("INSERT INTO TABLE_GROUP VALUES ('Hall', 1), ('Terrace', 2)");
        exec("INSERT INTO TABLE_INFO VALUES ('T1', 'Window', 'Hall', ''), ('T2', 'Door', 'Hall', '')");
        open(R.id.button_table);
        select(R.id.tabs_table_group, 0);
        Dialog d = Host.dialog();
        // As with categories, Delete is disabled while the group still holds tables.
        assertFalse(d.findViewById(R.id.button_delete).isEnabled());
        type(d, R.id.input_code, "Room");
        click(d, R.id.button_ok);
        // Renaming the group carries over to every table in it.
        assertEquals("[Room, Room]", rows("SELECT TABLE_GROUP FROM TABLE_INFO"));
        assertEquals(2, count(R.id.list_table));

        select(R.id.tabs_table_group, 1);
        select(R.id.tabs_table_group, 1);
        d = Host.dialog();
        type(d, R.id.input_code, "Room");
        click(d, R.id.button_ok);
        assertAlert(R.string.error_duplicated_table_group);
        assertEquals("[Room, Terrace]", rows("SELECT NAME FROM TABLE_GROUP ORDER BY NAME"));
        click(d, R.id.button_cancel);

        select(R.id.tabs_table_group, 0);
        clickItem(R.id.list_table, 1);
        d = Host.dialog();
        type(d, R.id.input_code, "T1");
        click(d, R.id.button_ok);
        assertAlert(R.string.error_duplicated_table_code);
        click(d, R.id.button_cancel);
        click(R.id.fab);
        d = Host.dialog();
        type(d, R.id.input_code, "T2");
        click(d, R.id.button_ok);
        assertAlert(R.string.error_duplicated_table_code);
        // The duplicate attempts leave both tables as they were.
        assertEquals("[T1|Window, T2|Door]", rows("SELECT CODE, NAME FROM TABLE_INFO ORDER BY CODE"));
    }

    @Test
    public void optionsAreEditedStoredAndReadBackOnTheOrderScreen() throws Exception {
        a = Host.start().get();
        exec("INSERT INTO CATEGORY VALUES ('Drinks', 1)");
        open(R.id.button_menu);
        click(R.id.fab);
        Dialog d = Host.dialog();
        type(d, R.id.input_code, "C1");
        type(d, R.id.input_name, "Coffee");
        type(d, R.id.input_price, "3000");

        click(d, R.id.button_add_option);
        Dialog o = Host.dialog();
        type(o, R.id.input_option_name, "Size");
        addItem(o, "S", "0");
        addItem(o, "M", "500");
        addItem(o, "L", "1000");
        RecyclerView list = o.findViewById(R.id.list_item);
        ItemTouchHelper.Callback touch = touchCallback(list);
        // Dragging row 0 to row 2 shifts the rows, so S, M, L becomes M, L, S. Row 0 is then M, so
        // the swipe removes it and leaves L, S.
        touch.onMove(list, holder(list, 0), holder(list, 2));   // drag S below L
        Host.idle();
        touch.onSwiped(holder(list, 0), ItemTouchHelper.END);   // swipe M away
        Host.idle();
        click(o, R.id.button_ok);

        click(d, R.id.button_add_option);
        o = Host.dialog();
        type(o, R.id.input_option_name, "Extra");
        addItem(o, "Shot", "300");
        addItem(o, "Syrup", "200");
        // Row 1 is Syrup, so confirming its delete leaves only Shot in the Extra group.
        Host.click(holder(o.findViewById(R.id.list_item), 1).itemView.findViewById(R.id.button_delete));
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        click(o, R.id.button_ok);

        click(d, R.id.button_add_option);
        o = Host.dialog();
        type(o, R.id.input_option_name, "Temp");
        // A group with a name but no items is still added as the third dropdown entry.
        click(o, R.id.button_ok);

        // Options chosen in the dropdown open through its end icon: one is renamed, one deleted.
        choose(d.findViewById(R.id.dropdown_options), 0);
        Host.click(d.findViewById(R.id.layout_options).findViewById(R.id.text_input_end_icon));
        o = Host.dialog();
        // Opening the chosen entry loads that group's name into the options dialog.
        assertEquals("Size", text(o, R.id.input_option_name));
        type(o, R.id.input_option_name, "Cup");
        click(o, R.id.button_ok);
        choose(d.findViewById(R.id.dropdown_options), 2);
        Host.click(d.findViewById(R.id.layout_options).findViewById(R.id.text_input_end_icon));
        o = Host.dialog();
        assertEquals("Temp", text(o, R.id.input_option_name));
        click(o, R.id.button_delete);
        Host.answer(AlertDialog.BUTTON_POSITIVE);
        click(d, R.id.button_ok);
        // The final order is Cup (renamed from Size, with its dragged order kept) and then Extra.
        // Temp is gone, and prices show with grouping, so "+1,000".
        assertEquals("[Cup: L(+1,000), S(+0), Extra: Shot(+300)]", options("C1"));

        // The order screen reads the stored options into its choice dialog.
        a.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        click(R.id.button_begin_order);
        clickItem(R.id.list_product, 0);
        Dialog c = Host.dialog();
        ListView groups = c.findViewById(R.id.list_option);
        // Two option groups reach the order screen's choice dialog, in the stored order.
        assertEquals(2, groups.getAdapter().getCount());
        AutoCompleteTextView cup = groups.getChildAt(0).findViewById(R.id.dropdown_select_option);
        AutoCompleteTextView extra = groups.getChildAt(1).findViewById(R.id.dropdown_select_option);
        assertArrayEquals(new String[]{"L(+1,000)", "S(+0)"}, labels(cup));
        choose(cup, 0);
        choose(extra, 0);
        Host.click(c.findViewById(R.id.button_ok));
        List<String> line = texts(R.id.list_sale_product);
        // The chosen labels are joined into one line. The option total is 1000 + 300 = 1,300, and
        // with the 3000 price the line comes to 4,300.
        assertTrue(line.toString(), line.contains("L(+1,000), Shot(+300)") && line.contains("1,300") && line.contains("4,300"));
    }

    // ---- steps

    private Fragment current() {
        // The fragment currently shown in frame_content, used to tell which screen the app is on.
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    private void manager() {
        // Acts as a tap on the manager's menu item, then lets the looper run.
        shadowOf(a).clickMenuItem(R.id.action_manager);
        Host.idle();
    }

    private static String pin() {
        // Returns "" when no PIN has been stored.
        return Host.prefs().getString("manager_password", "");
    }

    /** The manager's home with no PIN (Skip), then one of its buttons. */
    private void open(int button) {
        manager();
        click(R.id.button_ignore);
        Host.click(a.findViewById(button));
    }

    private void click(int id) {
        Host.click(a.findViewById(id));
    }

    private static void click(Dialog d, int id) {
        Host.click(d.findViewById(id));
    }

    private void type(int id, String text) {
        type(a.findViewById(id), text);
    }

    private static void type(Dialog d, int id, String text) {
        type(d.findViewById(id), text);
    }

    private static void type(View input, String text) {
        // Focus is given first, as a tap would give it, before the whole text is replaced. The
        // looper then runs so listeners on the field can act.
        input.requestFocus();
        ((EditText) input).setText(text);
        Host.idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private TabLayout tabs(int id) {
        return a.findViewById(id);
    }

    private void select(int tabs, int position) {
        tabs(tabs).getTabAt(position).select();
        Host.idle();
    }

    private int count(int list) {
        return ((RecyclerView) a.findViewById(list)).getAdapter().getItemCount();
    }

    private List<String> texts(int id) {
        return Host.texts(a.findViewById(id));
    }

    private void clickItem(int list, int position) {
        Host.click(holder(a.findViewById(list), position).itemView);
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Returns null for a position that has no laid-out holder, so callers let the looper run
        // first.
        return list.findViewHolderForAdapterPosition(position);
    }

    /** A dropdown choice as the popup makes it: the text is replaced and the item listener told. */
    private static void choose(AutoCompleteTextView dropdown, int position) {
        // Passing false to setText keeps the dropdown from filtering on the new text.
        dropdown.setText(dropdown.getAdapter().getItem(position).toString(), false);
        AdapterView.OnItemClickListener listener = dropdown.getOnItemClickListener();
        // The listener receives no parent or view, and the position is passed again as the id.
        if (listener != null) listener.onItemClick(null, null, position, position);
        Host.idle();
    }

    private static String[] labels(AutoCompleteTextView dropdown) {
        String[] labels = new String[dropdown.getAdapter().getCount()];
        // One label per adapter item, taken from its toString, in adapter order.
        for (int i = 0; i < labels.length; i++) labels[i] = dropdown.getAdapter().getItem(i).toString();
        return labels;
    }

    private static void addItem(Dialog options, String name, String price) {
        Host.click(options.findViewById(R.id.button_add_item));
        RecyclerView list = options.findViewById(R.id.list_item);
        // The row added last is at the end of the adapter. Its holder exists because Host.click
        // let the looper run.
        View row = holder(list, list.getAdapter().getItemCount() - 1).itemView;
        type(row.findViewById(R.id.input_option_item), name);
        type(row.findViewById(R.id.input_option_price), price);
    }

    /** The ItemTouchHelper attached to the list (its item decoration) and the callback it calls on drag and swipe. */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        // ItemTouchHelper keeps its callback in a private field, which is read by reflection. The
        // helper is taken to be the list's first item decoration.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
    }

    /** The image chooser: a gallery resolves the intent and answers with a PNG file's uri. */
    private void pickImage(View image, int width, int height) throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        File file = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap of the requested size is written as PNG, so the stored
            // result can be checked against known dimensions.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Host.click(image);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The image tap must start its activity for result with
        // ProductEditDialog.REQUEST_MENU_IMAGE_GET.
        assertEquals(ProductEditDialog.REQUEST_MENU_IMAGE_GET, started.requestCode);
        // Delivers RESULT_OK with the file's uri, as a gallery would answer.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.idle();
    }

    private void assertAlert(int message) {
        Dialog alert = Host.dialog();
        // The latest dialog must be a showing AlertDialog whose texts include the expected
        // message. It is then closed with its positive button.
        assertTrue(alert instanceof AlertDialog && alert.isShowing());
        assertTrue(Host.texts(alert.getWindow().getDecorView()).contains(a.getString(message)));
        Host.answer(AlertDialog.BUTTON_POSITIVE);
    }

    // ---- the database

    private void exec(String sql) {
        // Opens the database read-write for one statement and closes it afterwards.
        try (SQLiteDatabase db = Host.db()) {
            db.execSQL(sql);
        }
    }

    /** Each row's columns joined with "|". */
    private String rows(String sql) {
        // The list's toString, with brackets and ", " between rows, as the assertions above
        // compare.
        return Host.rows(sql).toString();
    }

    private byte[] blob(String sql) {
        try (SQLiteDatabase db = Host.db(); Cursor cursor = db.rawQuery(sql, null)) {
            // Fails unless the query returns at least one row. Only column 0 of the first row is
            // read.
            assertTrue(cursor.moveToNext());
            return cursor.getBlob(0);
        }
    }

    /** PRODUCT.OPTIONS of one product, read back as the app reads it. */
    private String options(String code) {
        // The OPTIONS blob is decoded in the default charset and parsed by OptionsModel. Each
        // group is then written as its name followed by its item labels, joined with ", ".
        OptionsModel options = OptionsModel.deserializing(new String(blob("SELECT OPTIONS FROM PRODUCT WHERE CODE = '" + code + "'")));
        List<String> groups = new ArrayList<>();
        for (OptionModel option : options.getList()) groups.add(option.getName() + ": " + String.join(", ", option.getAdapter()));
        return groups.toString();
    }
}
