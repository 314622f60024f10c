/*
 * Renders one sale as a three-page PDF for the Android print framework. The pages are an order
 * sheet of items and quantities, a bill with item prices and a total, and a receipt that adds
 * sale, tax and total lines. The framework calls onLayout first, which stores the chosen print
 * attributes and reports a fixed page count. It then calls onWrite, which builds a
 * PrintedPdfDocument from those attributes, has each print method draw one page, and writes the
 * result to the destination descriptor. The three print methods share the same header layout and
 * row spacing, and all of them read the stored context and sale model.
 */
package com.fenletec.smartkiosk.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import com.fenletec.smartkiosk.R;
import com.fenletec.smartkiosk.data.SaleModel;
import com.fenletec.smartkiosk.data.SaleProductModel;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Date;

/**
 * Each instance is bound to one sale and one receipt type, both fixed at construction.
 */
public class ReceiptPrintAdapter extends PrintDocumentAdapter {

    /**
     * Supplies the font asset and every label string drawn on the pages.
     */
    private Context context;
    /**
     * Set by onLayout and read by onWrite, so it stays null until the framework has laid out the
     * job at least once.
     */
    private PrintAttributes printAttributes;
    /**
     * Reported to the framework as the page count, and matches the three pages that onWrite
     * starts.
     */
    private int totalpages = 3;

    /**
     * Horizontal inset on both sides: left-aligned text starts at x 20, right-aligned text ends at
     * page width minus 20.
     */
    private static int LEFT_MARGIN = 20;
    /**
     * Baseline y of each page title; every later row is drawn at an offset added to it.
     */
    private static int TOP_MARGIN = 50;

    public enum ReceiptType {
        ORDER_SHEET,
        BILL,
        RECEIPT,
    }

    /**
     * Only used to name the output file in onLayout; onWrite draws all three pages whatever the
     * type.
     */
    private ReceiptType receiptType;
    private PrintedPdfDocument pdfDocument;
    private SaleModel saleModel;

    public ReceiptPrintAdapter(Context context, ReceiptType receiptType, SaleModel saleModel) {
        this.context = context;
        this.receiptType = receiptType;
        this.saleModel = saleModel;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // Kept so that onWrite can size the PDF pages to the same paper and margins the user
        // picked.
        printAttributes = newAttributes;

        // The file name is the enum constant name, so BILL gives "BILL.pdf".
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(receiptType.name() + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(totalpages)
                .build();

        // The second argument reports a changed layout whenever the attributes differ, which makes
        // the framework request a fresh write; equal attributes let it keep the earlier output.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Order sheet, bill and receipt are always written as three pages
        pdfDocument = new PrintedPdfDocument(context, printAttributes);
        // Pages are drawn in a fixed order: order sheet, bill, receipt. The requested page ranges
        // and the cancellation signal are not consulted, and success is always reported as all
        // pages.
        try {

            // Start the page
            PdfDocument.Page page = pdfDocument.startPage(1);
            // Draw page content for printing
            printOrderSheet(page);
            // Rendering is complete, so page can be finalized.
            pdfDocument.finishPage(page);

            // Start the page
            page = pdfDocument.startPage(1);
            // Draw page content for printing
            printBill(page);
            // Rendering is complete, so page can be finalized.
            pdfDocument.finishPage(page);

            // Start the page
            page = pdfDocument.startPage(1);
            // Draw page content for printing
            printReceipt(page);
            // Rendering is complete, so page can be finalized.
            pdfDocument.finishPage(page);


            // Write PDF document to file
            try {
                // writeTo must run after the last finishPage and before close in the finally
                // block, or the pages would not reach the descriptor.
                pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (IOException e) {
                Log.e("######", "Error writing printed content", e);
                // An IOException is logged and reported to the framework with a null error
                // message.
                callback.onWriteFailed(null);
            }
        } finally {
            // The document is closed first, then the descriptor; an IOException from closing the
            // descriptor is swallowed so it cannot replace an earlier result.
            if (pdfDocument != null) {
                pdfDocument.close();
            }
            if (destination != null) {
                try {
                    destination.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    private void printOrderSheet(PdfDocument.Page page) {
        PdfDocument.PageInfo pageInfo = page.getInfo();
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Clockopia.ttf");
        paint.setTypeface(font);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20);
        canvas.drawText(context.getString(R.string.order_sheet_label),
                canvas.getWidth() / 2, TOP_MARGIN, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(12);
        String separator = "-";
        float width = paint.measureText(separator);
        // Counts how many dashes span the width between margins, e.g. a 300-wide page with a dash
        // measuring 4 gives (300 - 40) / 4 = 65 dashes.
        int bufferLength = Math.round((pageInfo.getPageWidth() - 2 * LEFT_MARGIN) / width);
        // A freshly allocated buffer is filled with NUL characters and has position 0, so toString
        // returns all bufferLength of them, and the replace turns each one into a dash.
        CharBuffer charBuffer = CharBuffer.allocate(bufferLength);
        String buffer = charBuffer.toString().replace('\0', '-');
        // The sale time is read as epoch milliseconds through Date(long).
        canvas.drawText(Common.DATE_FORMAT.format(new Date(saleModel.getSaleDtime())),
                LEFT_MARGIN, TOP_MARGIN + 40, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.format(context.getString(R.string.table_code_label) + ": %s", saleModel.getTableCode()),
                pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + 60, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        // Only the part after the first hyphen is shown, so "A-0042" prints "0042" and "A-0042-7"
        // also prints "0042"; a code with no hyphen throws ArrayIndexOutOfBoundsException.
        canvas.drawText(String.format(context.getString(R.string.order_code_label) + ": %s", saleModel.getOrderCode().split("-")[1]),
                LEFT_MARGIN, TOP_MARGIN + 60, paint);

        int row_count = 80;
        canvas.drawText(buffer, LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        // The order sheet shows each item's name and quantity but no prices.
        for(SaleProductModel item: saleModel.getProducts()) {
            row_count += 20;
            canvas.drawText(item.getName(),
                    LEFT_MARGIN, TOP_MARGIN + row_count, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(DecimalTextWatcher.toString(item.getQuantity()),
                    pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + row_count, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            // Options go on an extra smaller line only when the option text is non-empty; the size
            // is reset to 12 after each item so the next name is drawn at full size.
            if(item.getOptionInfo().length() > 0) {
                row_count += 16;
                paint.setTextSize(10);
                canvas.drawText("   - " + item.getOptionInfo(),
                        LEFT_MARGIN, TOP_MARGIN + row_count, paint);
            }
            paint.setTextSize(12);
        }
        row_count += 20;
        canvas.drawText(buffer, LEFT_MARGIN, TOP_MARGIN + row_count, paint);
    }

    /**
     * Same header and separators as the order sheet, but each item row reads "quantity x name"
     * with a price on the right, and a total row follows the closing separator.
     */
    private void printBill(PdfDocument.Page page) {
        PdfDocument.PageInfo pageInfo = page.getInfo();
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Clockopia.ttf");
        paint.setTypeface(font);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20);
        canvas.drawText(context.getString(R.string.bill_label),
                canvas.getWidth() / 2, TOP_MARGIN, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(12);
        String separator = "-";
        float width = paint.measureText(separator);
        int bufferLength = Math.round((pageInfo.getPageWidth() - 2 * LEFT_MARGIN) / width);
        CharBuffer charBuffer = CharBuffer.allocate(bufferLength);
        String buffer = charBuffer.toString().replace('\0', '-');
        canvas.drawText(Common.DATE_FORMAT.format(new Date(saleModel.getSaleDtime())),
                LEFT_MARGIN, TOP_MARGIN + 40, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.format(context.getString(R.string.table_code_label) + ": %s", saleModel.getTableCode()),
                pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + 60, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.format(context.getString(R.string.order_code_label) + ": %s", saleModel.getOrderCode().split("-")[1]),
                LEFT_MARGIN, TOP_MARGIN + 60, paint);

        int row_count = 80;
        canvas.drawText(buffer, LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        for(SaleProductModel item: saleModel.getProducts()) {
            row_count += 20;
            canvas.drawText(String.format("%d x %s", item.getQuantity(), item.getName()),
                    LEFT_MARGIN, TOP_MARGIN + row_count, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            // The price shown is the unit price plus the option price, not multiplied by quantity,
            // e.g. 3.5 and 0.5 print as 4 whatever the quantity.
            canvas.drawText(DecimalTextWatcher.toString(item.getPrice().floatValue() + item.getOptionPrice().floatValue()),
                    pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + row_count, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            if(item.getOptionInfo().length() > 0) {
                row_count += 16;
                paint.setTextSize(10);
                // Opens a parenthesis that the right-aligned option price closes on the same row.
                canvas.drawText("   ( " + item.getOptionInfo(),
                        LEFT_MARGIN, TOP_MARGIN + row_count, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(DecimalTextWatcher.toString(item.getOptionPrice()) + " )",
                        pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + row_count, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                // Restores left alignment and size 12 only inside the option branch, which is the
                // only place they were changed.
                paint.setTextSize(12);
            }
        }

        row_count += 20;
        canvas.drawText(buffer, LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        row_count += 20;
        canvas.drawText(context.getString(R.string.total_print_label),
                LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // The total comes from the sale model's stored amount, not from adding up the drawn item
        // prices.
        canvas.drawText(DecimalTextWatcher.toString(saleModel.getSaleAmount()),
                pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draws the same header and item rows as the bill, then three summary rows each 20 below the
     * last: sale amount, tax and total.
     */
    private void printReceipt(PdfDocument.Page page) {
        PdfDocument.PageInfo pageInfo = page.getInfo();
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        Typeface font = Typeface.createFromAsset(context.getAssets(), "Clockopia.ttf");
        paint.setTypeface(font);

        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(20);
        canvas.drawText(context.getString(R.string.receipt_label),
                canvas.getWidth() / 2, TOP_MARGIN, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(12);
        String separator = "-";
        float width = paint.measureText(separator);
        int bufferLength = Math.round((pageInfo.getPageWidth() - 2 * LEFT_MARGIN) / width);
        CharBuffer charBuffer = CharBuffer.allocate(bufferLength);
        String buffer = charBuffer.toString().replace('\0', '-');
        canvas.drawText(Common.DATE_FORMAT.format(new Date(saleModel.getSaleDtime())),
                LEFT_MARGIN, TOP_MARGIN + 40, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.format(context.getString(R.string.table_code_label) + ": %s", saleModel.getTableCode()),
                pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + 60, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(String.format(context.getString(R.string.order_code_label) + ": %s", saleModel.getOrderCode().split("-")[1]),
                LEFT_MARGIN, TOP_MARGIN + 60, paint);

        int row_count = 80;
        canvas.drawText(buffer, LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        for(SaleProductModel item: saleModel.getProducts()) {
            row_count += 20;
            canvas.drawText(String.format("%d x %s", item.getQuantity(), item.getName()),
                    LEFT_MARGIN, TOP_MARGIN + row_count, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(DecimalTextWatcher.toString(item.getPrice().floatValue() + item.getOptionPrice().floatValue()),
                    pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + row_count, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            if(item.getOptionInfo().length() > 0) {
                row_count += 16;
                paint.setTextSize(10);
                canvas.drawText("   ( " + item.getOptionInfo(),
                        LEFT_MARGIN, TOP_MARGIN + row_count, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(DecimalTextWatcher.toString(item.getOptionPrice()) + " )",
                        pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + row_count, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTextSize(12);
            }
        }

        row_count += 20;
        canvas.drawText(buffer, LEFT_MARGIN, TOP_MARGIN + row_count, paint);

        row_count += 20;
        canvas.drawText(context.getString(R.string.sale_print_label),
                LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(DecimalTextWatcher.toString(saleModel.getSaleAmount()),
                pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        row_count += 20;
        canvas.drawText(context.getString(R.string.tax_print_label),
                LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Tax is always drawn as zero, so the total row repeats the sale amount shown on the sale
        // row.
        canvas.drawText(DecimalTextWatcher.toString(0),
                pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        row_count += 20;
        canvas.drawText(context.getString(R.string.total_print_label),
                LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Left alignment is restored after this row to match the state the other print methods
        // leave the paint in.
        canvas.drawText(DecimalTextWatcher.toString(saleModel.getSaleAmount()),
                pageInfo.getPageWidth() - LEFT_MARGIN, TOP_MARGIN + row_count, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
