package com.fenletec.smartkiosk;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.fenletec.smartkiosk.lib.RemoteHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The POS screen of a master device with using_pos on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PrintSpoolerStandIn.class, PdfDocumentStandIn.class})
public class PosTest {

    static MainActivity startPos() throws Exception {
        // Both flags are committed before the activity starts, so it comes up as a POS master and
        // not as a plain kiosk.
        Host.prefs().edit()
                .putBoolean("master_device", true).putBoolean("using_pos", true).commit();
        return Host.start().get();
    }

    /** Every text textView2 shows, in order. */
    static List<String> shown(MainActivity activity) {
        // The list is filled by the watcher below and read by the caller while click runs the
        // looper, so it grows during the test.
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.textView2)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // afterTextChanged fires on every setText, even one with the same text, so a text can
            // be recorded several times in a row.
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    /** Clicks a button, then runs the main looper while telegrams come in, until a new one shows until. */
    static void click(MainActivity activity, int button, List<String> shown, String until) throws Exception {
        int before = shown.size();
        activity.findViewById(button).performClick();
        // At least 4 rounds (about 200 ms) always run; the loop then stops once a new text has
        // arrived and the last one equals until, or after 200 rounds (about 10 s). With until null
        // the equals test never holds, so the loop runs all 200 rounds. The size check comes
        // first, so get is never called on an empty list.
        for (int i = 0; i < 200 && (i < 4 || shown.size() == before || !shown.get(shown.size() - 1).equals(until)); i++) {
            Thread.sleep(50);
            Host.idle();
        }
    }

    @After
    public void stopListening() {
        // Closes the broadcast after each test so that the next test does not start with this
        // one's still open.
        RemoteHandler.closeBroadcast();
    }

    @Test
    public void masterShowsEachTelegramReceived() throws Exception {
        MainActivity activity = startPos();
        assertEquals("Smart Kiosk - POS", activity.getSupportActionBar().getTitle());
        // The port has not been set: the default one serves.
        Host.prefs().edit().remove("master_connection_port").commit();
        List<String> shown = shown(activity);
        // With until null this waits the full 200 rounds, giving the master time to start
        // listening before the slave clicks.
        click(activity, R.id.button_master, shown, null);

        // This device then calls as a slave device would: the master shows the call, the slave
        // the master's answer.
        Host.prefs().edit().putBoolean("master_device", false).commit();
        // Each slave click waits for the master's answer text; both clicks come after
        // master_device is turned off, so RemoteHandler treats this device as a slave.
        click(activity, R.id.button_slave, shown, "Remote: RETN:");
        click(activity, R.id.button_slave, shown, "Remote: RETN:");
        // When the master answers late (its sound loads slowly here), the slave calls again, and
        // the master shows that call too.
        List<String> calls = new ArrayList<>();
        // Collapses runs of the same text into one, so repeats of a single setText do not count as
        // extra telegrams, e.g. [call, call, RETN:] becomes [call, RETN:].
        for (String text : shown) if (calls.isEmpty() || !text.equals(calls.get(calls.size() - 1))) calls.add(text);
        String call = "Remote: CALL:Hello! This is your message from client.";
        // Two slave clicks give two call and answer pairs: the master shows the call and the slave
        // shows the answer.
        assertEquals(List.of(call, "Remote: RETN:", call, "Remote: RETN:"), calls);
    }

    @Test
    public void slaveOnTheMasterDeviceSendsNothing() throws Exception {
        MainActivity activity = startPos();
        List<String> shown = shown(activity);
        click(activity, R.id.button_master, shown, null);

        // RemoteHandler answers a master device at once, with no telegram, and sends nothing.
        click(activity, R.id.button_slave, shown, null);
        // An empty list means neither the master nor the slave button changed textView2.
        assertEquals(List.of(), shown);
    }

    @Test
    public void changePasswordOpensThePinChange() throws Exception {
        MainActivity activity = startPos();

        activity.findViewById(R.id.button_change_password).performClick();
        Host.idle();
        // The check layout is hidden and the register layout is shown, so no current PIN is asked
        // before the new one.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_check_password).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_register_password).getVisibility());
        ((EditText) activity.findViewById(R.id.input_new_password)).setText("4321");
        ((EditText) activity.findViewById(R.id.input_confirm_password)).setText("4321");
        activity.findViewById(R.id.button_ok).performClick();
        Host.idle();

        // The new PIN, typed twice, is stored under manager_password, and the manager's home with
        // button_device is then shown.
        assertEquals("4321", Host.prefs().getString("manager_password", ""));
        assertTrue(activity.findViewById(R.id.button_device).isShown());
    }

    @Test
    public void printPrintsTheSampleReceipt() throws Exception {
        MainActivity activity = startPos();

        activity.findViewById(R.id.button_print).performClick();
        Host.idle();

        assertEquals("Printing...", ShadowToast.getTextOfLatestToast());
        // The job name comes from the PrintDocumentInfo the adapter passed to onLayoutFinished,
        // and a null failure means onWriteFailed was never called.
        assertEquals("RECEIPT.pdf", PrintSpoolerStandIn.lastJob.info.getName());
        assertNull(PrintSpoolerStandIn.lastJob.failure);
        // Three pages were written; the receipt is the third, and its drawn texts are compared
        // through DeviceTest.page.
        assertEquals(3, PdfDocumentStandIn.written.size());
        assertEquals("RECEIPT|DATE|Table: |Order No.: 00001213|---|---|Sales|0|Tax|0|Total|0", DeviceTest.page(PdfDocumentStandIn.written.get(2)));
    }
}
