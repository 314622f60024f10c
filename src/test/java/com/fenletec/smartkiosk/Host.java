package com.fenletec.smartkiosk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("broadcast_address", "127.0.0.1").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews (buttons and inputs included) under root, in layout order. */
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
