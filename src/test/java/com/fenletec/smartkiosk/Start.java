package com.fenletec.smartkiosk;

import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric as Android would and shows what it shows: the action bar's
 * title and the texts on screen are printed, and a picture of the window is written to
 * target/start.png. The host's print spooler and PdfDocument are the stand-ins of this folder.
 * It asserts nothing and is not a test; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PrintSpoolerStandIn.class, PdfDocumentStandIn.class})
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.start().get();
        View window = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (String text : Host.texts(window)) System.out.println("  " + text);
        Host.writePicture(window, "target/start.png");
        System.out.println("Picture: target/start.png");
    }
}
