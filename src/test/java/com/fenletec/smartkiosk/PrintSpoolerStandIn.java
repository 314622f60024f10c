package com.fenletec.smartkiosk;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;

/**
 * A plain stand-in for the host's print spooler, which Robolectric does not have (its
 * PrintManager.print never calls the adapter). Like a spooler, print() later calls, on the main
 * thread, the adapter's onStart, onLayout with the attributes completed by a printer's defaults
 * (ISO A4, 300 dpi, no margins, color), onWrite of all pages into a temporary file, and onFinish.
 * The last job is kept for the tests ({@link #lastJob}). It returns no PrintJob.
 */
@Implements(PrintManager.class)
public class PrintSpoolerStandIn {

    /** What the spooler saw of one job; failure is set when the adapter reports a failed write. */
    public static class Job {
        public String name;
        public PrintAttributes attributes;
        public PrintDocumentInfo info;
        public File file;
        public PageRange[] writtenPages;
        public CharSequence failure;
    }

    public static Job lastJob;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        Job job = new Job();
        job.name = printJobName;
        job.attributes = complete(attributes);
        lastJob = job;
        new Handler(Looper.getMainLooper()).post(() -> {
            documentAdapter.onStart();
            documentAdapter.onLayout(null, job.attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    job.info = info;
                    write(job, documentAdapter);
                }
            }, new Bundle());
        });
        return null;
    }

    private static void write(Job job, PrintDocumentAdapter documentAdapter) {
        try {
            job.file = File.createTempFile("print", ".out");
            documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                    ParcelFileDescriptor.open(job.file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE),
                    new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            job.writtenPages = pages;
                            documentAdapter.onFinish();
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            job.failure = String.valueOf(error);
                            documentAdapter.onFinish();
                        }
                    });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PrintAttributes complete(PrintAttributes given) {
        PrintAttributes.Builder builder = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("default", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR);
        if (given != null) {
            if (given.getMediaSize() != null) builder.setMediaSize(given.getMediaSize());
            if (given.getResolution() != null) builder.setResolution(given.getResolution());
            if (given.getMinMargins() != null) builder.setMinMargins(given.getMinMargins());
            if (given.getColorMode() != 0) builder.setColorMode(given.getColorMode());
        }
        return builder.build();
    }

    @Resetter
    public static void reset() {
        lastJob = null;
    }
}
