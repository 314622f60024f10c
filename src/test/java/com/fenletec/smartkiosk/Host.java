package com.fenletec.smartkiosk;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: what a device gives the app and Robolectric does not.
 */
final class Host {

    /** The app's data folder on a device, which DbHelper.DATABASE_PATH and DeviceFragment name. */
    static final Path DEVICE_DATA_DIR = Paths.get("/data/data/com.fenletec.smartkiosk");

    private Host() {
    }

    /** Points the device's data folder at the one Robolectric gave this run. */
    static void linkDataDir() throws IOException {
        Files.createDirectories(DEVICE_DATA_DIR.getParent());
        Files.deleteIfExists(DEVICE_DATA_DIR);
        Files.createSymbolicLink(DEVICE_DATA_DIR, RuntimeEnvironment.getApplication().getDataDir().toPath());
    }

    /**
     * Starts the app as its launcher would, after the host's part. Broadcasts go to this machine
     * alone.
     */
    static ActivityController<MainActivity> start() throws IOException {
        linkDataDir();
        prefs().edit().putString("broadcast_address", "127.0.0.1").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default preferences, which the settings screens write and the app reads. */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The app's database file, opened read-write; the caller closes it. */
    static SQLiteDatabase db() {
        return SQLiteDatabase.openDatabase(databasePath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** Where the app keeps its database, KioskDB.db. */
    static String databasePath() {
        return RuntimeEnvironment.getApplication().getDatabasePath("KioskDB.db").getPath();
    }

    /** The rows of a query on the app's database (opened read-only), columns joined with "|". */
    static List<String> rows(String sql, String... args) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return rows(db, sql, args);
        }
    }

    /** The rows of a query on an open database, columns joined with "|". */
    static List<String> rows(SQLiteDatabase db, String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Clicks the view, which must take the click, and lets the main looper run. */
    static void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** The manager's action, then Skip (no PIN yet): the manager's home. */
    static void openManager(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_manager);
        idle();
        click(activity.findViewById(R.id.button_ignore));
    }

    /** The dialog shown last. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the latest alert and lets the main looper run. */
    static void answer(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /** The texts of the shown TextViews (buttons and inputs included) under root, in layout order. */
    /** The first view of the given type in the tree under view, depth first; null if none. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Draws the view (a window's decor view) and writes it as a PNG. */
    static void writePicture(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
