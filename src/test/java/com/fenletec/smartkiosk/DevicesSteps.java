package com.fenletec.smartkiosk;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.lib.RemoteHandler;
import com.fenletec.smartkiosk.lib.SoundPlayer;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;


/**
 * Two devices in one process: the master and the kiosk are MainActivity instances started in
 * turn, each with its own settings, on one database and one preferences file.
 */
final class DevicesSteps {

    static final int PORT = 50000;

    private DevicesSteps() {
    }

    /** What the manager set up: table group Hall with T1 (kiosk K1) and T2 (any device), one product. */
    static void stockTablesAndMenu() {
        SQLiteDatabase db = Host.db();
        db.execSQL("INSERT INTO TABLE_GROUP VALUES ('Hall', 1)");
        db.execSQL("INSERT INTO TABLE_INFO VALUES ('T1', 'Window', 'Hall', 'K1')");
        db.execSQL("INSERT INTO TABLE_INFO VALUES ('T2', 'Door', 'Hall', '')");
        db.execSQL("INSERT INTO CATEGORY VALUES ('Drinks', 1)");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        db.execSQL("INSERT INTO PRODUCT (CODE, NAME, DESCRIPTION, PRICE, CATEGORY, OPTIONS, STATUS, IMAGE) VALUES ('P1', 'Coffee', '', 3000, 'Drinks', '', 0, ?)",
                new Object[] {image.toByteArray()});
        db.close();
    }

    /** The master device's app: master_device on, MasterFragment listens on PORT. */
    static MainActivity startMaster() {
        Host.prefs().edit().putBoolean("master_device", true).commit();
        MainActivity master = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        waitFor(() -> !portFree(PORT), 10000);
        // Robolectric's MediaPlayer takes over a second on its first use, longer than a kiosk waits
        // for the master's answer (1 s, then it sends again); a device prepares a short sound at once.
        SoundPlayer.play(master, R.raw.sound_success);
        return master;
    }

    /** Manager (no PIN yet: skip) -> Device screen, then the tab at position (1 transfer, 2 remote). */
    static void openDeviceTab(MainActivity activity, int position) {
        Host.openManager(activity);
        activity.findViewById(R.id.button_device).performClick();
        Host.idle();
        ((TabLayout) activity.findViewById(R.id.tabs_category)).getTabAt(position).select();
        Host.idle();
    }

    static String log(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_log)).getText().toString();
    }

    /** The message of the latest dialog (Common.alert), null if none shows. */
    static String alertMessage() {
        Dialog dialog = Host.dialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** From here on the settings are the kiosk's, which sendBroadcast reads when it sends. */
    static void kioskSettings(String deviceName, String tableCode) {
        Host.prefs().edit().putBoolean("master_device", false).putBoolean("send_order_information", true)
                .putString("device_name", deviceName).putString("device_table_code", tableCode).commit();
    }

    static ActivityController<MainActivity> startKiosk(String deviceName, String tableCode) {
        kioskSettings(deviceName, tableCode);
        ActivityController<MainActivity> kiosk = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        return kiosk;
    }

    /** On the kiosk's intro screen: begin order, tap the first product, order, confirm. */
    static Dialog orderFirstProduct(MainActivity kiosk) {
        kiosk.findViewById(R.id.button_begin_order).performClick();
        Host.idle();
        RecyclerView products = kiosk.findViewById(R.id.list_product);
        products.getChildAt(0).performClick();
        Host.idle();
        kiosk.findViewById(R.id.button_order).performClick();
        Host.idle();
        Dialog sale = Host.dialog();
        sale.findViewById(R.id.button_confirm).performClick();
        return sale;
    }

    static void dismissAlert() {
        Host.dialog().dismiss();
        Host.idle();
    }

    /** Whether no UDP socket is bound to port. It reads the kernel's tables: binding a probe could take the port from a listener that starts. */
    static boolean portFree(int port) {
        String local = String.format(":%04X", port);
        for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
            try {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length > 1 && fields[1].endsWith(local)) return false;
                }
            } catch (IOException ignored) {
                // the table is missing when the machine has no such protocol
            }
        }
        return true;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Host.idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The rows of a query on the database file at path, columns joined with "|". */
    static List<String> rows(String path, String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            return Host.rows(db, sql);
        }
    }

    /** The card of the table with this code on the master board. */
    static View tableCard(MainActivity master, String code) {
        ViewGroup list = master.findViewById(R.id.list_table);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(code)) return list.getChildAt(i);
        }
        return null;
    }

    /** What RemoteHandler tells a caller, one message a line. */
    static class Progress implements RemoteHandler.Callback {
        final StringBuffer text = new StringBuffer();

        @Override
        public String onReceive(RemoteHandler.Telegram telegram, boolean error, String errorMessage) {
            return "";
        }

        @Override
        public void onProgress(boolean completed, int percent, String message) {
            text.append(message).append('\n');
        }
    }

    /** Static state of the app that outlives one test's app: the master's table marks and listener. */
    static void reset() throws Exception {
        RemoteHandler.closeBroadcast();
        java.lang.reflect.Field tableMap = MasterFragment.class.getDeclaredField("tableMap");
        tableMap.setAccessible(true);
        tableMap.set(null, null);
    }
}
