package com.fenletec.smartkiosk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.print.PageRange;


import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Device screen: backup and restore through the document chooser, and the printer test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PrintSpoolerStandIn.class, PdfDocumentStandIn.class})
public class DeviceTest {

    /** Manager (skipping the PIN), then Device, with a document chooser installed (the host's part). */
    static MainActivity openDeviceScreen() throws Exception {
        MainActivity activity = Host.start().get();
        ComponentName chooser = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_DOCUMENT);
        filter.addAction(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chooser, filter);
        Host.openManager(activity);
        activity.findViewById(R.id.button_device).performClick();
        Host.idle();
        return activity;
    }

    /** The chooser answers the request the screen started with the file's uri. */
    static Intent choose(MainActivity activity, File file) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Host.idle();
        return started.intent;
    }

    static String message() {
        return ((android.widget.TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A copy of the app's database with a category "Restored" and the given sales (code, sale time). */
    static File databaseWithSales(Context context, Object... sales) throws Exception {
        File file = new File(context.getCacheDir(), "restore.db");
        Files.copy(context.getDatabasePath("KioskDB.db").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO CATEGORY (NAME, DISPLAY_ORDER) VALUES ('Restored', 1)");
        for (int i = 0; i < sales.length; i += 2) {
            db.execSQL("INSERT INTO SALE (ORDER_CODE, TABLE_CODE, SALE_AMOUNT, SALE_DTIME, STATUS) VALUES (?, '01', 1000, ?, 0)", new Object[]{sales[i], sales[i + 1]});
        }
        db.close();
        return file;
    }

    @Test
    public void backupWritesTheDatabaseToTheChosenDocument() throws Exception {
        MainActivity activity = openDeviceScreen();
        File backup = new File(activity.getCacheDir(), "backup.db");

        activity.findViewById(R.id.button_export_database).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.msg_backup_confirm), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Intent request = choose(activity, backup);

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("application/vnd.sqlite3", request.getType());
        assertEquals("Done.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("KioskDB.db").toPath()), Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void restoreReplacesTheDatabaseAndTakesTheOrderSequence() throws Exception {
        MainActivity activity = openDeviceScreen();
        long day = 86400000L;
        File chosen = databaseWithSales(activity, "M20261215-00000042", 1765000000000L, "20261216-00000007", 1765000000000L + day);

        activity.findViewById(R.id.button_import_database).performClick();
        Host.idle();
        Intent request = choose(activity, chosen);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals(activity.getString(R.string.msg_restory_confirm), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Done.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("20261216-00000007", "M20261215-00000042"), Host.rows("SELECT ORDER_CODE FROM SALE ORDER BY ORDER_CODE"));
        assertEquals(List.of("Restored"), Host.rows("SELECT NAME FROM CATEGORY"));
        // The latest sale by time, not the highest code, gives the sequence.
        SharedPreferences preferences = Host.prefs();
        assertEquals(7L, preferences.getLong("sequence_no", -1));
        assertEquals(1765000000000L + day, preferences.getLong("sequence_date", -1));
    }

    @Test
    public void restoreKeepsTheSequenceWithoutSalesAndNothingOnDiscard() throws Exception {
        MainActivity activity = openDeviceScreen();
        SharedPreferences preferences = Host.prefs();
        preferences.edit().putLong("sequence_no", 5).putLong("sequence_date", 1234L).commit();

        // Discard: the database stays.
        File withSale = databaseWithSales(activity, "20261216-00000009", 1765000000000L);
        activity.findViewById(R.id.button_import_database).performClick();
        Host.idle();
        choose(activity, withSale);
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(), Host.rows("SELECT ORDER_CODE FROM SALE"));
        assertEquals(5L, preferences.getLong("sequence_no", -1));

        // A database without sales is restored; the sequence stays.
        File withoutSales = databaseWithSales(activity);
        activity.findViewById(R.id.button_import_database).performClick();
        Host.idle();
        choose(activity, withoutSales);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Done.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Restored"), Host.rows("SELECT NAME FROM CATEGORY"));
        assertEquals(5L, preferences.getLong("sequence_no", -1));
        assertEquals(1234L, preferences.getLong("sequence_date", -1));
    }

    static void printTest(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs_category)).getTabAt(3).select();
        Host.idle();
        activity.findViewById(R.id.button_setup_printer).performClick();
        Host.idle();
    }

    @Test
    public void printerTestPrintsThreePages() throws Exception {
        MainActivity activity = openDeviceScreen();
        printTest(activity);

        assertEquals("Printing...", ShadowToast.getTextOfLatestToast());
        PrintSpoolerStandIn.Job job = PrintSpoolerStandIn.lastJob;
        assertEquals("ORDER_SHEET.pdf 3", job.info.getName() + " " + job.info.getPageCount());
        assertNull(job.failure);
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, job.writtenPages);
        String written = new String(Files.readAllBytes(job.file.toPath()), "UTF-8");
        assertEquals(0, written.indexOf("page 1\nORDER\n"));
        assertTrue(written.contains("\npage 2\nBILL\n") && written.contains("\npage 3\nRECEIPT\n"));
    }

    /** A page's texts in order, the date and the separator line shortened. */
    static String page(PdfDocumentStandIn.DrawnPage page) {
        return String.join("|", page.texts).replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "DATE").replaceAll("-{10,}", "---");
    }

    @Test
    public void pagesHoldTheSaleLinesOptionsAndTotals() throws Exception {
        MainActivity activity = openDeviceScreen();
        printTest(activity);

        List<PdfDocumentStandIn.DrawnPage> pages = PdfDocumentStandIn.written;
        String header = "|DATE|Table: 01|Order No.: 00000001|---|";
        assertEquals("ORDER" + header + "바나나킥|2|양파링|2|핫도그|2|   - 핫소스 추가|토종닭|2|밀키스|2|---", page(pages.get(0)));
        String lines = "2 x 바나나킥|1,500|2 x 양파링|1,500|2 x 핫도그|2,100|   ( 핫소스 추가|100 )|2 x 토종닭|7,500|2 x 밀키스|1,200|---|";
        assertEquals("BILL" + header + lines + "Total|13,800", page(pages.get(1)));
        assertEquals("RECEIPT" + header + lines + "Sales|13,800|Tax|0|Total|13,800", page(pages.get(2)));
    }
}
