package com.fenletec.smartkiosk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for the host's PdfDocument, which Robolectric does not implement (its pages
 * fail with "document is closed!"). Each page draws on a Bitmap-backed canvas that also keeps the
 * texts drawn; writeTo writes those texts, page by page, as plain text (not a PDF), and keeps the
 * pages written for the tests ({@link #written}).
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    /** One page drawn: its bitmap and the texts drawn on it, in order. */
    public static class DrawnPage extends Canvas {
        public final Bitmap bitmap;
        public final List<String> texts = new ArrayList<>();

        DrawnPage(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    /** The pages of the last document written. */
    public static List<DrawnPage> written = new ArrayList<>();

    private final List<DrawnPage> pages = new ArrayList<>();
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (closed) throw new IllegalStateException("document is closed!");
        DrawnPage canvas = new DrawnPage(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888));
        canvas.drawColor(0xFFFFFFFF);
        pages.add(canvas);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            text.append("page ").append(i + 1).append('\n');
            for (String line : pages.get(i).texts) text.append(line).append('\n');
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        written = new ArrayList<>(pages);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Resetter
    public static void reset() {
        written = new ArrayList<>();
    }
}
