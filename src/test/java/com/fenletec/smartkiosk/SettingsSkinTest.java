/*
 * Robolectric tests that drive MainActivity through its manager screens and check what the
 * settings and skin choices change. Settings tests cover the defaults, which switches turn others
 * on or off, the action bar title and welcome text, the window's keep-screen-on flag and which
 * fragment a restart opens. Skin tests cover the takeout button, the call menu item, the pay
 * buttons and a picked or cleared background. Steps navigates, and every check reads state after
 * Host.idle(). Stored preferences outlive an activity, so restart() builds a fresh MainActivity
 * that reads what earlier clicks saved, while the old settings fragment stays usable for more
 * clicks.
 */
package com.fenletec.smartkiosk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.data.OptionsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives decoded and drawn bitmaps real pixels, which the getPixel colour
 * checks and written pictures depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsSkinTest {

    @Test
    public void settingsMakeThisAMasterDeviceAndNameTheIntro() throws Exception {
        MainActivity activity = Host.start().get();
        PreferenceFragmentCompat settings = Steps.openSettings(activity);

        String[] keys = {"business_place_name", "welcome_message", "table_selection", "keep_screen_on", "using_tooltip",
                "device_name", "master_device", "using_pos", "send_order_information", "master_connection_port", "connection_password"};
        // Each key is the assertion message, so a failure names the missing preference.
        for (String key : keys) assertNotNull(key, settings.findPreference(key));
        assertEquals("Smart Kiosk", settings.findPreference("business_place_name").getSummary());
        // The port default is stored as the string "50000", not an int.
        assertEquals("50000", Host.prefs().getString("master_connection_port", null));
        assertTrue(Host.prefs().getBoolean("using_tooltip", false));

        Steps.typePreference(settings, "business_place_name", "Blue Cafe");
        Steps.typePreference(settings, "welcome_message", "Hello, order here");
        // Three back presses return from the settings screen to the intro, where the typed name
        // becomes the action bar title.
        Steps.back(activity);
        assertEquals("Blue Cafe", activity.getSupportActionBar().getTitle());
        assertEquals("Hello, order here", ((TextView) activity.findViewById(R.id.textview_welcome)).getText().toString());

        settings = Steps.openSettings(activity);
        // Turning master_device on also checks keep_screen_on and disables send_order_information.
        Steps.clickPreference(settings, "master_device");
        assertTrue(((SwitchPreferenceCompat) settings.findPreference("keep_screen_on")).isChecked());
        assertFalse(settings.findPreference("send_order_information").isEnabled());
        Host.writePicture(activity.getWindow().getDecorView(), "target/settings-master.png");

        // The new activity reads master_device as true and opens MasterFragment with the screen
        // kept on.
        MainActivity restarted = Steps.restart();
        assertTrue(Steps.screen(restarted) instanceof MasterFragment);
        assertTrue(Steps.keepsScreenOn(restarted));
        assertTrue(Host.prefs().getBoolean("master_device", false));
    }

    @Test
    public void skinAndBackgroundChangeTheIntro() throws Exception {
        MainActivity activity = Host.start().get();
        // The bundled background is decoded first so the shown background can be compared with it
        // after clearing.
        Bitmap asset = BitmapFactory.decodeStream(activity.getAssets().open("background.png"));
        Steps.openSkin(activity);
        // A new install starts on skin 0.
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.radio_skin_0)).isChecked());

        activity.findViewById(R.id.radio_skin_2).performClick();
        Host.idle();
        // The chosen radio index is stored as an int under this key, so skin 2 stores 2.
        assertEquals(2, Host.prefs().getInt("application-skin-index", -1));

        File picked = new File(activity.getCacheDir(), "picked.png");
        // A 16x9 all-red PNG; its centre (8, 4) is red, so pixel checks cannot hit an edge.
        Bitmap red = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without a registered activity answering image ACTION_GET_CONTENT, the button's intent
        // would have no handler in the package manager.
        Steps.registerImagePicker(activity);
        activity.findViewById(R.id.button_change_background).performClick();
        Host.idle();
        // Robolectric records the started intent instead of running it; request code 1111
        // identifies the background pick.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        assertEquals(1111, chooser.requestCode);
        // The result carries the picked file's Uri, as a gallery would return it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Host.idle();

        // The picture is copied into the app's private "files" directory as background.png; its
        // centre pixel must still be red.
        File saved = new File(activity.getDir("files", Context.MODE_PRIVATE), "background.png");
        assertEquals(Color.RED, BitmapFactory.decodeFile(saved.getPath()).getPixel(8, 4));
        assertEquals(Color.RED, Steps.backgroundPixel(activity));
        Host.writePicture(activity.getWindow().getDecorView(), "target/skin-picked.png");

        Steps.back(activity);
        // Back from the skin screen lands on IntroFragment, which shows the same red background.
        assertTrue(Steps.screen(activity) instanceof IntroFragment);
        assertEquals(Color.RED, Steps.backgroundPixel(activity));
        // Skin 2 shows both the takeout button and the call action.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_takeout).getVisibility());
        assertTrue(Steps.menu(activity).findItem(R.id.action_call).isVisible());
        Host.writePicture(activity.getWindow().getDecorView(), "target/intro-skin2.png");

        Steps.openSkin(activity);
        activity.findViewById(R.id.button_clear_background).performClick();
        Host.idle();
        // No picture is left there (Robolectric's BitmapFactory.decodeFile leaves an empty file
        // where it looked).
        assertNull(BitmapFactory.decodeFile(saved.getPath()));
        // The asset's top-left pixel is compared with the centre of the shown background.
        assertEquals(asset.getPixel(0, 0), Steps.backgroundPixel(activity));
    }

    @Test
    public void masterSwitchSetsTheSwitchesThatDependOnIt() throws Exception {
        MainActivity activity = Host.start().get();
        PreferenceFragmentCompat settings = Steps.openSettings(activity);
        SwitchPreferenceCompat send = settings.findPreference("send_order_information");
        SwitchPreferenceCompat keep = settings.findPreference("keep_screen_on");
        SwitchPreferenceCompat pos = settings.findPreference("using_pos");

        // send_order_information starts unchecked and can be turned on while master_device is off.
        Steps.clickPreference(settings, "send_order_information");
        assertTrue(send.isChecked());
        // Master on forces send off and disabled and keep on, and both values are written to
        // preferences, not just to the switches.
        Steps.clickPreference(settings, "master_device");
        assertFalse(send.isChecked());
        assertFalse(send.isEnabled());
        assertTrue(keep.isChecked());
        assertFalse(Host.prefs().getBoolean("send_order_information", true));
        assertTrue(Host.prefs().getBoolean("keep_screen_on", false));

        Steps.clickPreference(settings, "using_pos");
        assertTrue(pos.isChecked());
        // Master off re-enables send but leaves it unchecked, unchecks using_pos and leaves
        // keep_screen_on checked.
        Steps.clickPreference(settings, "master_device");
        assertTrue(send.isEnabled());
        assertFalse(send.isChecked());
        assertFalse(pos.isChecked());
        assertFalse(Host.prefs().getBoolean("using_pos", true));
        assertTrue(keep.isChecked());
    }

    @Test
    public void startOpensTheScreenTheSettingsChoose() throws Exception {
        MainActivity activity = Host.start().get();
        // A fresh install does not keep the screen on.
        assertFalse(Steps.keepsScreenOn(activity));
        PreferenceFragmentCompat settings = Steps.openSettings(activity);

        // keep_screen_on alone leaves the start screen as IntroFragment but sets the window flag.
        Steps.clickPreference(settings, "keep_screen_on");
        MainActivity restarted = Steps.restart();
        assertTrue(Steps.screen(restarted) instanceof IntroFragment);
        assertTrue(Steps.keepsScreenOn(restarted));

        // The same settings fragment keeps writing shared preferences; master plus using_pos makes
        // the next start open PosFragment.
        Steps.clickPreference(settings, "master_device");
        Steps.clickPreference(settings, "using_pos");
        assertTrue(Steps.screen(Steps.restart()) instanceof PosFragment);

        // Master off also unchecks using_pos, so the next start returns to IntroFragment.
        Steps.clickPreference(settings, "master_device");
        assertTrue(Steps.screen(Steps.restart()) instanceof IntroFragment);

        // The second click turns keep_screen_on off again, so a new start drops the flag.
        Steps.clickPreference(settings, "keep_screen_on");
        assertFalse(Steps.keepsScreenOn(Steps.restart()));
    }

    @Test
    public void skinShowsTakeoutAndCallOnTheIntro() throws Exception {
        MainActivity activity = Host.start().get();
        // Both tables are indexed by skin number: skin 1 shows only call, skin 2 shows both, skins
        // 0 and 3 show neither.
        boolean[] takeout = {false, false, true, false};
        boolean[] call = {false, true, true, false};
        // Skins are visited as 1, 2, 3, then 0, so the loop begins with a change from the default
        // and ends by checking the return to skin 0.
        for (int skin : new int[]{1, 2, 3, 0}) {
            Steps.chooseSkin(activity, skin);
            assertEquals("skin " + skin, takeout[skin], activity.findViewById(R.id.button_takeout).getVisibility() == View.VISIBLE);
            assertEquals("skin " + skin, call[skin], Steps.menu(activity).findItem(R.id.action_call).isVisible());
        }
    }

    @Test
    public void payModeFromSkin2WhenOrdersAreNotSent() throws Exception {
        MainActivity activity = Host.start().get();
        // One product row gives the product list a row at position 0 for orderShowsPayButtons to
        // tap.
        ContentValues product = new ContentValues();
        product.put("CODE", "P1");
        product.put("NAME", "Tea");
        product.put("DESCRIPTION", "");
        product.put("PRICE", 3);
        product.put("CATEGORY", "");
        product.put("OPTIONS", new OptionsModel().serializing());
        product.put("STATUS", 0);
        product.put("IMAGE", "");
        // Try-with-resources closes the database handle once the row is inserted.
        try (SQLiteDatabase db = Host.db()) {
            db.insertOrThrow("PRODUCT", null, product);
        }

        // While orders are not sent, skin 1 hides Cash and Card and skins 2 and 3 show them.
        Steps.chooseSkin(activity, 1);
        assertFalse(Steps.orderShowsPayButtons(activity));
        Steps.chooseSkin(activity, 2);
        assertTrue(Steps.orderShowsPayButtons(activity));
        Steps.chooseSkin(activity, 3);
        assertTrue(Steps.orderShowsPayButtons(activity));

        // Turning send_order_information on hides the pay buttons even on skin 3.
        Steps.clickPreference(Steps.openSettings(activity), "send_order_information");
        Steps.back(activity);
        assertFalse(Steps.orderShowsPayButtons(activity));
    }

    /**
     * Navigation helpers shared by the tests; each action is followed by Host.idle() before its
     * result is read.
     */
    static final class Steps {

        /** From a screen three steps in (authority, manager, one of its screens) back to the intro. */
        static void back(MainActivity activity) {
            for (int i = 0; i < 3; i++) {
                activity.onBackPressed();
                Host.idle();
            }
        }

        static void chooseSkin(MainActivity activity, int skin) {
            // Radio children are taken in index order, so child 2 is the skin stored as 2.
            openSkin(activity);
            ((android.widget.RadioGroup) activity.findViewById(R.id.group_skin)).getChildAt(skin).performClick();
            Host.idle();
            // After choosing, the helper returns to the intro so callers can check its views.
            back(activity);
        }

        /** Orders the first product from the intro; says whether the sale dialog offers Cash and Card. */
        static boolean orderShowsPayButtons(MainActivity activity) {
            activity.findViewById(R.id.button_begin_order).performClick();
            Host.idle();
            RecyclerView products = activity.findViewById(R.id.list_product);
            // findViewHolderForAdapterPosition returns null when no row is bound, so at least one
            // product must exist.
            products.findViewHolderForAdapterPosition(0).itemView.performClick();
            Host.idle();
            activity.findViewById(R.id.button_order).performClick();
            Host.idle();
            Dialog dialog = Host.dialog();
            boolean cash = dialog.findViewById(R.id.button_cash).getVisibility() == View.VISIBLE;
            // Cash and Card must share visibility, so the Cash result stands for both.
            assertEquals(cash, dialog.findViewById(R.id.button_card).getVisibility() == View.VISIBLE);
            // Cancelling the dialog and one back press leave the order screen before the next skin
            // is chosen.
            dialog.findViewById(R.id.button_cancel).performClick();
            activity.onBackPressed();
            Host.idle();
            return cash;
        }

        static Fragment screen(MainActivity activity) {
            return activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        }

        static PreferenceFragmentCompat openSettings(MainActivity activity) {
            Host.openManager(activity);
            activity.findViewById(R.id.button_settings).performClick();
            Host.idle();
            // The cast assumes the settings button shows a PreferenceFragmentCompat in
            // frame_content.
            return (PreferenceFragmentCompat) screen(activity);
        }

        static void openSkin(MainActivity activity) {
            Host.openManager(activity);
            activity.findViewById(R.id.button_skin).performClick();
            Host.idle();
        }

        /** Scrolls the preference into view and taps its row. */
        static void clickPreference(PreferenceFragmentCompat settings, String key) {
            RecyclerView list = settings.getListView();
            // The preference list's adapter maps a key to its row position.
            int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
            // Only bound rows have view holders, so the list scrolls before the row is looked up;
            // far keys such as connection_password would otherwise give null.
            list.scrollToPosition(position);
            Host.idle();
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            Host.idle();
        }

        /** Taps an EditTextPreference, types the text and presses OK. */
        static void typePreference(PreferenceFragmentCompat settings, String key, String text) {
            clickPreference(settings, key);
            ((EditText) Host.dialog().findViewById(android.R.id.edit)).setText(text);
            Host.answer(DialogInterface.BUTTON_POSITIVE);
        }

        static MainActivity restart() {
            // setup() runs create, start and resume, so the new activity reads the stored
            // preferences just as a fresh launch would.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.idle();
            return activity;
        }

        static boolean keepsScreenOn(Activity activity) {
            // Tests the single FLAG_KEEP_SCREEN_ON bit among the window's layout flags.
            return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        }

        static Menu menu(MainActivity activity) {
            // The menu belongs to the app bar toolbar found by the AppCompat action_bar id.
            return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        }

        /** The image picker is another app: one that answers ACTION_GET_CONTENT for images. */
        static void registerImagePicker(Activity activity) {
            ComponentName picker = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
            IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
            // Intent filters must carry CATEGORY_DEFAULT to match intents started without a
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                filter.addDataType("image/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                // addDataType throws a checked exception; a literal type that fails to parse ends
                // the test.
                throw new AssertionError(e);
            }
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);
        }

        /** A pixel of the background shown on the screen's image_intro (preview or intro). */
        static int backgroundPixel(MainActivity activity) {
            Bitmap bitmap = ((BitmapDrawable) activity.findViewById(R.id.image_intro).getBackground()).getBitmap();
            // Reads the centre pixel: for the 16x9 picture that is (8, 4).
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        }
    }
}
