/*
 * Checks that a fresh start shows the intro, with the default title, the welcome string and a
 * visible begin-order button, and that starting creates the KioskDB.db database file.
 */
package com.fenletec.smartkiosk;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newInstallOpensTheIntroScreen() throws Exception {
        MainActivity activity = Host.start().get();

        assertEquals("Smart Kiosk", activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.welcome_main_page), ((TextView) activity.findViewById(R.id.textview_welcome)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_begin_order).getVisibility());
        // The database file exists after start even though nothing was written to it.
        assertTrue(new File(activity.getDatabasePath("KioskDB.db").getPath()).exists());
    }
}
