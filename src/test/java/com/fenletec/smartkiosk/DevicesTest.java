/*
 * Robolectric tests that run a kiosk and a master MainActivity in one process, sharing one SQLite
 * database and one preference store, and drive their exchange of orders, staff calls, searches,
 * echoes and database files over the loopback address. Each test starts the app with Host.start,
 * seeds tables and a menu, starts a master on PORT, and gives the kiosk a device name and table
 * through kioskSettings before acting on it. Results are read back from SALE and SALE_PRODUCT
 * rows, from the texts and colours of the master's table cards, and from the device screen's log.
 * Since network replies come on background threads, each check waits with waitFor and a timeout.
 */
package com.fenletec.smartkiosk;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.lib.RemoteHandler;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.fenletec.smartkiosk.DevicesSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * The date part of every order code, as yyyyMMdd in the default time zone. It is fixed once
     * when the class loads, and the code patterns below are built from it.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * reset runs both before and after every test, so each test starts from the same point and
     * leaves it behind for the next.
     */
    @Before
    public void setUp() throws Exception {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * The view must be a CardView, or the cast throws. getDefaultColor reads the colour of the
     * default state, which is compared with a plain colour resource.
     */
    private static int cardColor(View card) {
        return ((CardView) card).getCardBackgroundColor().getDefaultColor();
    }

    /**
     * Resolves a colour resource through the activity, so it compares as the same ARGB int the
     * card reports.
     */
    private static int color(MainActivity activity, int id) {
        return ContextCompat.getColor(activity, id);
    }

    @Test
    public void masterBoardShowsAKioskOrderAndStepsIt() throws Exception {
        // Written before Host.start, so the activity created there already sees skin index 1.
        Host.prefs().edit().putInt("application-skin-index", 1).commit();
        MainActivity kiosk = Host.start().get();
        stockTablesAndMenu();
        MainActivity master = startMaster();
        kioskSettings("K1", "T1");
        Dialog sale = orderFirstProduct(kiosk);
        // Two SALE rows mean that both the kiosk's copy and the master's M-prefixed copy are
        // stored, as kioskSendsItsOrderAndCallToTheMaster spells out.
        assertTrue(waitFor(() -> !sale.isShowing() && Host.rows("SELECT * FROM SALE").size() == 2, 15000));
        // The kiosk keeps its copy of the order in its own database, which here is the master's too.
        SQLiteDatabase db = Host.db();
        // Leaves only the master's M-prefixed rows, so the ORDER_CODE lookup below finds exactly
        // one order.
        db.execSQL("DELETE FROM SALE WHERE ORDER_CODE NOT LIKE 'M%'");
        db.execSQL("DELETE FROM SALE_PRODUCT WHERE ORDER_CODE NOT LIKE 'M%'");
        db.close();

        assertTrue(waitFor(() -> Host.texts(tableCard(master, "T1")).contains("New order"), 10000));
        String masterCode = Host.rows("SELECT ORDER_CODE FROM SALE WHERE ORDER_CODE LIKE 'M%'").get(0);
        // Element 5 is copied from the card itself because its value is not fixed in advance. The
        // amount appears with grouping, so 3000 shows as "3,000".
        assertEquals(Arrays.asList("T1", "Window", "Order", "Paid", masterCode, Host.texts(tableCard(master, "T1")).get(5), "3,000", "K1", "Coffee", "New order"),
                Host.texts(tableCard(master, "T1")));
        assertEquals(color(master, R.color.colorCallBackground), cardColor(tableCard(master, "T1")));
        TabLayout tabs = master.findViewById(R.id.tabs_table_group);
        assertEquals("Hall", tabs.getTabAt(0).getText().toString());
        // The group tab carries a badge counting the marked tables, which is 1 here.
        assertEquals(1, tabs.getTabAt(0).getBadge().getNumber());

        // A tap clears the mark, the next opens the table's orders to pay.
        tableCard(master, "T1").performClick();
        Host.idle();
        assertFalse(Host.texts(tableCard(master, "T1")).contains("New order"));
        assertEquals(color(master, R.color.colorOrderBackground), cardColor(tableCard(master, "T1")));
        tableCard(master, "T1").performClick();
        Host.idle();
        assertEquals(master.getString(R.string.sales_fragment_label), master.getSupportActionBar().getTitle());
        master.onBackPressed();
        Host.idle();

        // Long presses: order -> confirm -> serving; a paid sale then leaves the board.
        tableCard(master, "T1").performLongClick();
        Host.idle();
        // The first long press moves the master's sale from STATUS 0 to 1. The second, below,
        // moves it to 2.
        assertEquals(Collections.singletonList("1"), Host.rows("SELECT STATUS FROM SALE WHERE ORDER_CODE = '" + masterCode + "'"));
        assertTrue(Host.texts(tableCard(master, "T1")).contains("Confirm"));
        assertEquals(color(master, R.color.colorConfirmBackground), cardColor(tableCard(master, "T1")));
        tableCard(master, "T1").performLongClick();
        Host.idle();
        assertEquals(Collections.singletonList("2"), Host.rows("SELECT STATUS FROM SALE WHERE ORDER_CODE = '" + masterCode + "'"));
        // At STATUS 2 the card keeps only code, name and device name, which is the three-text form
        // a table with no open order shows.
        assertEquals(Arrays.asList("T1", "Window", "K1"), Host.texts(tableCard(master, "T1")));

        // Back from the orders screen the board listens again; then an empty table opens a new order.
        shadowOf(kiosk).clickMenuItem(R.id.action_call);
        // The call reaching the board after the return from the orders screen shows that the
        // master took up its socket again.
        assertTrue(waitFor(() -> Host.texts(tableCard(master, "T1")).contains("Staff call"), 10000));
        tableCard(master, "T1").performClick();
        Host.idle();
        tableCard(master, "T1").performClick();
        Host.idle();
        // The check uses endsWith because the title carries more text before the order screen's
        // label.
        assertTrue(master.getSupportActionBar().getTitle().toString().endsWith(master.getString(R.string.order_fragment_label)));
    }

    @Test
    public void kioskSendsItsOrderAndCallToTheMaster() throws Exception {
        Host.prefs().edit().putInt("application-skin-index", 1).commit();
        MainActivity kiosk = Host.start().get();
        stockTablesAndMenu();
        MainActivity master = startMaster();
        kioskSettings("K1", "T1");

        Dialog sale = orderFirstProduct(kiosk);
        assertTrue(waitFor(() -> !sale.isShowing() && Host.rows("SELECT * FROM SALE").size() == 2, 15000));
        // Columns are joined with "|". Sorting by ORDER_CODE puts the kiosk's digit-led code
        // before the master's "M" code, so row 0 is the kiosk's copy.
        List<String> sales = Host.rows("SELECT ORDER_CODE, TABLE_CODE, SALE_AMOUNT, ORDER_DEVICE_NAME, ORIGIN_ORDER_CODE FROM SALE ORDER BY ORDER_CODE");
        String kioskCode = sales.get(0).split("\\|")[0];
        String masterCode = sales.get(1).split("\\|")[0];
        assertTrue(kioskCode, kioskCode.matches(TODAY + "-\\d{8}"));
        assertTrue(masterCode, masterCode.matches("M" + TODAY + "-\\d{8}"));
        // Each copy names the other in ORIGIN_ORDER_CODE. In the database the amount stays
        // unformatted, as 3000.
        assertEquals(Arrays.asList(kioskCode + "|T1|3000|K1|" + masterCode, masterCode + "|T1|3000|K1|" + kioskCode), sales);
        assertEquals(Arrays.asList(kioskCode + "|Coffee|1", masterCode + "|Coffee|1"),
                Host.rows("SELECT ORDER_CODE, PRODUCT_NAME, QUANTITY FROM SALE_PRODUCT ORDER BY ORDER_CODE"));
        // After a successful sale the kiosk is back on its begin-order screen.
        assertTrue(kiosk.findViewById(R.id.button_begin_order).isShown());

        // The tap clears the "New order" mark first, so the "Staff call" text found below comes
        // from the call alone.
        tableCard(master, "T1").performClick();
        Host.idle();
        shadowOf(kiosk).clickMenuItem(R.id.action_call);
        assertTrue(waitFor(() -> Host.texts(tableCard(master, "T1")).contains("Staff call"), 10000));
        // No alert on the kiosk means the master accepted the call.
        assertNull(alertMessage());
    }

    @Test
    public void masterTakesCashForADiscountedOrder() throws Exception {
        Host.start();
        stockTablesAndMenu();
        SQLiteDatabase db = Host.db();
        // A seeded unpaid sale: amount 3000 with DISCOUNT 500, no payment yet, and PAY_DTIME 0.
        db.execSQL("INSERT INTO SALE (ORDER_CODE, TABLE_CODE, SALE_AMOUNT, SALE_DTIME, DISCOUNT, CASH, CARD, PAY_DTIME, STATUS, STATUS_DTIME)"
                + " VALUES ('S1', 'T2', 3000, 1, 500, 0, 0, 0, 0, 1)");
        db.execSQL("INSERT INTO SALE_PRODUCT VALUES ('S1', 0, 'P1', 'Coffee', 3000, 0, '', 1)");
        db.close();
        // A master on a port of its own, so that no kiosk's order reaches it.
        Host.prefs().edit().putBoolean("master_device", true).putString("master_connection_port", "0").commit();
        // Built directly rather than through Host.start, so the data folder link and broadcast
        // address set at the top stay as they are.
        MainActivity master = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        tableCard(master, "T2").performClick();
        Host.idle();
        ((RecyclerView) master.findViewById(R.id.list_sale)).getChildAt(0).performClick();
        Host.idle();
        Host.click(Host.dialog().findViewById(R.id.button_cash));
        // Cash takes the discounted amount, 3000 - 500 = 2500, and CARD stays 0. In SQLite,
        // "PAY_DTIME > 1" yields 1 once a real time is written over the seeded 0.
        assertEquals(Arrays.asList("2500|0|1"), Host.rows("SELECT CASH, CARD, PAY_DTIME > 1 FROM SALE"));
    }

    @Test
    public void kioskFindsTheMasterAndGetsTheEcho() throws Exception {
        MainActivity kiosk = Host.start().get();
        startMaster();
        kioskSettings("K1", "T1");
        // Index 2 of the device screen's tabs holds the find-master and send-test buttons.
        openDeviceTab(kiosk, 2);

        kiosk.findViewById(R.id.button_find_master).performClick();
        // A trailing newline marks a complete log entry. Waiting for it avoids reading a line that
        // is half written.
        assertTrue(waitFor(() -> log(kiosk).contains("\n"), 10000));
        assertEquals("Receive message: ACKN:Master Device: /127.0.0.1:" + PORT + " \n", log(kiosk));
        kiosk.findViewById(R.id.button_send_test).performClick();
        assertTrue(waitFor(() -> log(kiosk).contains("\n"), 10000));
        assertEquals("Receive message: ECHO:" + kiosk.getString(R.string.msg_echo_back) + "\n", log(kiosk));
    }

    @Test
    public void masterSendsItsDatabaseWithoutSalesAndTheKioskUsesIt() throws Exception {
        MainActivity kiosk = Host.start().get();
        stockTablesAndMenu();
        MainActivity master = startMaster();
        kioskSettings("K1", "T1");
        Dialog sale = orderFirstProduct(kiosk);
        assertTrue(waitFor(() -> !sale.isShowing() && Host.rows("SELECT * FROM SALE").size() == 2, 15000));

        // One process holds both devices' folders, so each side meets the other's RemoteHandler
        // working in a folder of its own. First the master's screen sends to the kiosk's receiver.
        Host.prefs().edit().putBoolean("master_device", true).commit();
        openDeviceTab(master, 1);
        File kioskFolder = new File(master.getCacheDir(), "kiosk");
        kioskFolder.mkdirs();
        File received = new File(kioskFolder, DeviceFragment.TRANSFER_DATABASE);
        Progress receiver = new Progress();
        RemoteHandler.receiveFile(master, PORT + 1, received, receiver);
        assertTrue(waitFor(() -> !portFree(PORT + 1), 10000));
        master.findViewById(R.id.button_send_file).performClick();
        assertTrue(waitFor(() -> log(master).contains(master.getString(R.string.msg_send_complete)), 15000));
        // Sending does not touch the master's own two SALE rows.
        assertEquals(2, Host.rows("SELECT * FROM SALE").size());
        String counts = "SELECT (SELECT COUNT(*) FROM TABLE_INFO), (SELECT COUNT(*) FROM SALE), (SELECT COUNT(*) FROM SALE_PRODUCT)";
        // The receiver's text must match "Stoped Server." exactly as it is written.
        assertTrue(waitFor(() -> receiver.text.toString().contains("Stoped Server."), 10000));
        assertTrue(receiver.text.toString(), receiver.text.toString().contains("File receive completed."));
        // The file received holds both tables but no SALE or SALE_PRODUCT rows: "2|0|0".
        assertEquals(Collections.singletonList("2|0|0"), rows(received.getPath(), counts));

        // Then the kiosk, whose database has its own sale and no menu, receives it on its screen.
        SQLiteDatabase db = Host.db();
        // Removing the menu and table T2 makes the effect of the import visible below.
        db.execSQL("DELETE FROM PRODUCT");
        db.execSQL("DELETE FROM TABLE_INFO WHERE CODE = 'T2'");
        db.close();
        // Reapplied after master_device was set true above, so the kiosk's device screen is shown
        // again.
        kioskSettings("K1", "T1");
        openDeviceTab(kiosk, 1);
        assertTrue(kiosk.findViewById(R.id.button_receive_file).isShown());
        kiosk.findViewById(R.id.button_receive_file).performClick();
        assertTrue(waitFor(() -> !portFree(PORT + 1), 10000));
        // The file captured earlier is sent back from the test side, which here plays the master.
        RemoteHandler.sendFile(kiosk, PORT + 1, received, null);
        assertTrue(waitFor(() -> log(kiosk).contains(kiosk.getString(R.string.msg_receive_complete)), 15000));
        // The import replaces the kiosk's own sale as well: SALE ends up empty and T2 is back.
        assertEquals(Collections.emptyList(), Host.rows("SELECT * FROM SALE"));
        assertEquals(Arrays.asList("T1", "T2"), Host.rows("SELECT CODE FROM TABLE_INFO ORDER BY CODE"));
        // Three back presses return the kiosk to its home screen, where ordering can begin.
        for (int i = 0; i < 3; i++) kiosk.onBackPressed();
        Host.idle();
        kiosk.findViewById(R.id.button_begin_order).performClick();
        Host.idle();
        assertTrue(Host.texts(kiosk.findViewById(R.id.list_product)).contains("Coffee"));
    }

    @Test
    public void kioskWithoutMasterGetsTheTimeOut() throws Exception {
        Host.prefs().edit().putInt("application-skin-index", 1).commit();
        MainActivity kiosk = Host.start().get();
        stockTablesAndMenu();
        kioskSettings("K1", "T1");
        String timeOut = kiosk.getString(R.string.error_connection_timeout);

        Dialog sale = orderFirstProduct(kiosk);
        // With no master started, the order waits until the connection times out and shows that
        // message in an alert.
        assertTrue(waitFor(() -> timeOut.equals(alertMessage()), 15000));
        // A failed order leaves nothing in SALE.
        assertEquals(Collections.emptyList(), Host.rows("SELECT * FROM SALE"));
        dismissAlert();
        // Closed by the back key after the failure, the dialog leaves the order screen open.
        sale.onBackPressed();
        Host.idle();
        assertNotNull(kiosk.findViewById(R.id.button_order));
        kiosk.onBackPressed();
        Host.idle();

        shadowOf(kiosk).clickMenuItem(R.id.action_call);
        assertTrue(waitFor(() -> timeOut.equals(alertMessage()), 15000));
        dismissAlert();

        openDeviceTab(kiosk, 2);
        kiosk.findViewById(R.id.button_find_master).performClick();
        assertTrue(waitFor(() -> log(kiosk).length() > 0, 15000));
        // A failed search is logged as "Error: true : " followed by the timeout message, without a
        // trailing newline. That is why the wait above checks only for a non-empty log.
        assertEquals("Error: true : " + timeOut, log(kiosk));
    }

    @Test
    public void masterAnswersNoTelegramItCannotRead() throws Exception {
        MainActivity kiosk = Host.start().get();
        startMaster();
        kioskSettings("K1", "T1");
        openDeviceTab(kiosk, 2);

        // Another connection password: the master cannot read the kiosk's echo and stays silent.
        Host.prefs().edit().putString("connection_password", "other").commit();
        kiosk.findViewById(R.id.button_send_test).performClick();
        assertTrue(waitFor(() -> log(kiosk).length() > 0, 15000));
        assertEquals("Error: true : " + kiosk.getString(R.string.error_connection_timeout), log(kiosk));
        // Nor does it answer the kiosk's search for it.
        kiosk.findViewById(R.id.button_find_master).performClick();
        assertTrue(waitFor(() -> log(kiosk).length() > 0, 15000));
        assertEquals("Error: true : " + kiosk.getString(R.string.error_connection_timeout), log(kiosk));

        // A length field that does not match, and a telegram shorter than its header.
        try (DatagramSocket socket = new DatagramSocket()) {
            // Any reply within one second fails the test. The expected SocketTimeoutException is
            // caught and dropped.
            socket.setSoTimeout(1000);
            for (String telegram : new String[] {"000099SYNCAAAA", "000099SYNCAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA", "SYNC"}) {
                socket.send(new DatagramPacket(telegram.getBytes(), telegram.length(), InetAddress.getByName("127.0.0.1"), PORT));
                try {
                    socket.receive(new DatagramPacket(new byte[100], 100));
                    fail("answered " + telegram);
                } catch (SocketTimeoutException expected) {
                }
            }
        }

        // The master still listens: with the same password the echo comes back.
        Host.prefs().edit().putString("connection_password", "").commit();
        kiosk.findViewById(R.id.button_send_test).performClick();
        assertTrue(waitFor(() -> log(kiosk).contains("\n"), 10000));
        // The echo coming back after the bad telegrams shows that none of them stopped the
        // master's listener.
        assertEquals("Receive message: ECHO:" + kiosk.getString(R.string.msg_echo_back) + "\n", log(kiosk));
    }

    @Test
    public void masterRejectsOrdersAndCallsItCannotPlace() throws Exception {
        Host.prefs().edit().putInt("application-skin-index", 1).commit();
        MainActivity kiosk = Host.start().get();
        stockTablesAndMenu();
        MainActivity master = startMaster();
        // A table the kiosk's database holds and the master's board, read at its start, does not.
        SQLiteDatabase db = Host.db();
        // Inserted after startMaster, so the master's board, read at its start, has no T9 card.
        db.execSQL("INSERT INTO TABLE_INFO VALUES ('T9', 'Terrace', 'Hall', '')");
        db.close();

        kioskSettings("K2", "T1");
        Dialog sale = orderFirstProduct(kiosk);
        assertTrue(waitFor(() -> !sale.isShowing() && alertMessage() != null, 10000));
        // The parentheses show the name the master holds for the table (K1) and then the one the
        // kiosk sent (K2).
        assertEquals(master.getString(R.string.error_device_name_mismatch) + " (K1 : K2)", alertMessage());
        dismissAlert();

        kioskSettings("K1", "T9");
        Dialog sale2 = orderFirstProduct(kiosk);
        assertTrue(waitFor(() -> !sale2.isShowing() && alertMessage() != null, 10000));
        assertEquals(master.getString(R.string.error_table_code_not_found) + " (T9)", alertMessage());
        dismissAlert();

        shadowOf(kiosk).clickMenuItem(R.id.action_call);
        assertTrue(waitFor(() -> alertMessage() != null, 10000));
        assertEquals(master.getString(R.string.error_table_code_not_found) + " (T9)", alertMessage());

        // Neither rejected request leaves a master order, a mark on a card, or a badge on the
        // group tab.
        assertEquals(Collections.emptyList(), Host.rows("SELECT * FROM SALE WHERE ORDER_CODE LIKE 'M%'"));
        for (String code : new String[] {"T1", "T2"}) {
            assertFalse(Host.texts(tableCard(master, code)).contains("New order"));
            assertFalse(Host.texts(tableCard(master, code)).contains("Staff call"));
        }
        assertNull(((TabLayout) master.findViewById(R.id.tabs_table_group)).getTabAt(0).getBadge());

        // Back from the manager's screens, the board shows the new table and takes its call.
        dismissAlert();
        Host.openManager(master);
        // Going into the manager's screens and back makes the board read its tables again, so T9
        // now has a card.
        for (int i = 0; i < 2; i++) master.onBackPressed();
        Host.idle();
        shadowOf(kiosk).clickMenuItem(R.id.action_call);
        assertTrue(waitFor(() -> Host.texts(tableCard(master, "T9")).contains("Staff call"), 10000));
    }

    @Test
    public void masterOrderCodesCountUpAndRestartAfterADay() throws Exception {
        Host.start();
        // The MasterFragment in frame_content hands out order codes from sequence_no and
        // sequence_date in the default preferences.
        MasterFragment board = (MasterFragment) startMaster().getSupportFragmentManager().findFragmentById(R.id.frame_content);
        long now = System.currentTimeMillis();

        // Each call counts up by one, padded to eight digits.
        assertEquals("M" + TODAY + "-00000001", board.getMasterOrderCode());
        assertEquals("M" + TODAY + "-00000002", board.getMasterOrderCode());

        // One minute short of a full day, the stored sequence continues: 41 + 1 = 42. The code
        // keeps the stored date's day, not today's.
        long underADay = now - 86400000L + 60000;
        Host.prefs().edit().putLong("sequence_date", underADay).putLong("sequence_no", 41).commit();
        assertEquals("M" + new SimpleDateFormat("yyyyMMdd").format(new Date(underADay)) + "-00000042", board.getMasterOrderCode());

        // Just over 86,400,000 ms after sequence_date, the count restarts at 1 under today's date.
        // The stored number then follows it, reaching 2.
        Host.prefs().edit().putLong("sequence_date", now - 86400000L - 60000).putLong("sequence_no", 41).commit();
        assertEquals("M" + TODAY + "-00000001", board.getMasterOrderCode());
        assertEquals("M" + TODAY + "-00000002", board.getMasterOrderCode());
        assertEquals(2, Host.prefs().getLong("sequence_no", 0));
    }
}
