/*
 * Serves as the kiosk's device-management screen, with four tabs for backup, transfer, remote and
 * peripheral tools. Each tab shows only its own buttons. Backup and restore copy the live SQLite
 * file to or from a document the user picks through the system picker, and a restore then reloads
 * the order-number sequence into preferences. Transfer copies the database without its sales
 * tables to a file and sends or receives it through RemoteHandler on the configured port plus one.
 * RemoteHandler reports results and progress back through the Callback methods, which post their
 * text to the log view on the UI thread.
 */
package com.fenletec.smartkiosk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.fenletec.smartkiosk.data.SaleModel;
import com.fenletec.smartkiosk.data.SaleProductModel;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;
import com.fenletec.smartkiosk.lib.ReceiptPrintAdapter;
import com.fenletec.smartkiosk.lib.RemoteHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Acts as its own click, tab and RemoteHandler listener, so every button, tab change and network
 * result comes back into this one instance.
 */
public class DeviceFragment extends Fragment implements View.OnClickListener, TabLayout.OnTabSelectedListener, RemoteHandler.Callback {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a backup destination from a restore source.
     */
    public static final int REQUEST_EXPORT_DATABASE = 101;
    public static final int REQUEST_IMPORT_DATABASE = 102;
    /**
     * Name of the scratch copy kept in the app files directory; it holds the outgoing copy before
     * sending and the incoming copy before it replaces the live database.
     */
    public static final String TRANSFER_DATABASE = "transfer.db";

    private TabLayout tabsCategory;
    private TextView textLog;
    private Button buttonExportDatabase;
    private Button buttonImportDatabase;
    private Button buttonSendFile;
    private Button buttonReceiveFile;
    private Button buttonFindMaster;
    private Button buttonSendTest;
    private Button buttonSetupPrinter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Looks up every view once here; the click handlers and tab handler below use these fields
        // and assume they are non-null.
        tabsCategory = view.findViewById(R.id.tabs_category);
        textLog = view.findViewById(R.id.text_log);
        buttonExportDatabase = view.findViewById(R.id.button_export_database);
        buttonImportDatabase = view.findViewById(R.id.button_import_database);
        buttonSendFile = view.findViewById(R.id.button_send_file);
        buttonReceiveFile = view.findViewById(R.id.button_receive_file);
        buttonFindMaster = view.findViewById(R.id.button_find_master);
        buttonSendTest = view.findViewById(R.id.button_send_test);
        buttonSetupPrinter = view.findViewById(R.id.button_setup_printer);

        textLog.setMovementMethod(new ScrollingMovementMethod());

        tabsCategory.addOnTabSelectedListener(this);

        buttonExportDatabase.setOnClickListener(this);
        buttonImportDatabase.setOnClickListener(this);
        buttonSendFile.setOnClickListener(this);
        buttonReceiveFile.setOnClickListener(this);
        buttonFindMaster.setOnClickListener(this);
        buttonSendTest.setOnClickListener(this);
        buttonSetupPrinter.setOnClickListener(this);
        // Selects tab 1 and then tab 0 so that onTabSelected runs for tab 0 and sets the button
        // visibility. Tab 0 is already selected when the view is built, so selecting it directly
        // would only fire onTabReselected, which does nothing.
        TabLayout.Tab tab = tabsCategory.getTabAt(1);
        tab.select();
        tab = tabsCategory.getTabAt(0);
        tab.select();
    }

    @Override
    public void onDestroy() {
        // Shuts the broadcast channel that the Find Master and Send Test buttons open with this
        // fragment as callback, before the fragment goes away.
        RemoteHandler.closeBroadcast();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Backup result: the picked document is opened in write mode and the whole database file
        // is copied into it. Any IOException, including failure to open the URI, ends in a failure
        // toast instead of the completion toast.
        if (requestCode == REQUEST_EXPORT_DATABASE && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = resultData.getData();
                try (ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w")) {
                    copyFile(new FileInputStream(new File(DbHelper.DATABASE_PATH + File.separator + DbHelper.DATABASE_NAME)), new FileOutputStream(pfd.getFileDescriptor()));
                }
                Toast.makeText(getContext(), getContext().getString(R.string.msg_job_complete), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(getContext(), "Backup Failed: " + e.toString(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        } else if (requestCode == REQUEST_IMPORT_DATABASE && resultCode == Activity.RESULT_OK) {
            // Restore asks for confirmation only after the file has been picked. Nothing is
            // overwritten unless the positive button is pressed.
            Common.confirm(getContext(), getContext().getString(R.string.manager_alert_label), getContext().getString(R.string.msg_restory_confirm), Common.AlertType.INFO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        try {
                            Uri uri = resultData.getData();
                            try (ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "r")) {
                                // Overwrites the live database file in place with the picked
                                // file's bytes.
                                copyFile(new FileInputStream(pfd.getFileDescriptor()), new FileOutputStream(new File(DbHelper.DATABASE_PATH + File.separator + DbHelper.DATABASE_NAME)));
                            }
                            Toast.makeText(getContext(), getContext().getString(R.string.msg_job_complete), Toast.LENGTH_LONG).show();

                            // 임포트된 DB로부터 주문순번 설정값을 가져 와 SharedPreferences에 저장
                            DbHelper dbHelper = new DbHelper(getContext());
                            dbHelper.open();

                            // In SQLite, a bare column next to MAX() takes its value from the row
                            // that holds the maximum. So ORDER_CODE is the code of the latest
                            // sale, and the sequence can continue from it.
                            String query = "SELECT MAX(SALE_DTIME) AS SALE_DTIME, ORDER_CODE FROM SALE";
                            Cursor cursor = dbHelper.select(query, null);
                            if (cursor.getCount() > 0) {
                                cursor.moveToNext();
                                long date = cursor.getLong(cursor.getColumnIndex("SALE_DTIME"));
                                String orderCode = cursor.getString(cursor.getColumnIndex("ORDER_CODE"));
                                // 매출이 없는 DB는 집계 결과가 NULL인 행 하나를 돌려줌
                                if (orderCode != null) {
                                    // Keeps the digits after the last dash. For example,
                                    // "20101021-00000001" gives "00000001", which becomes 1 and is
                                    // stored as sequence_no together with that sale's timestamp.
                                    long number = Long.valueOf(orderCode.substring(orderCode.lastIndexOf("-") + 1));

                                    SharedPreferences.Editor preferencesEdit = Common.getPreferences().edit();
                                    preferencesEdit.putLong("sequence_date", date);
                                    preferencesEdit.putLong("sequence_no", number);

                                    preferencesEdit.commit();
                                }

                            }
                            cursor.close();
                            dbHelper.close();

                        } catch (IOException e) {
                            Toast.makeText(getContext(), "Import Failed: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Each press first bounces the button and clears the log. Output from the action that
        // follows then starts at the top of an empty log.
        int viewId = v.getId();
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));

        textLog.scrollTo(0, 0);
        textLog.setText("");

        switch (viewId) {
            case R.id.button_export_database:
                // Backup only opens the create-document picker after confirmation, and only if
                // some app can handle the intent. The real copy happens in onActivityResult.
                Common.confirm(getContext(), getContext().getString(R.string.manager_alert_label), getContext().getString(R.string.msg_backup_confirm), Common.AlertType.INFO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("application/vnd.sqlite3");
                            intent.putExtra(Intent.EXTRA_TITLE, DbHelper.DATABASE_NAME);
                            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                                startActivityForResult(intent, REQUEST_EXPORT_DATABASE);
                            }
                        }
                    }
                });
                break;
            case R.id.button_import_database:
                // 외부 저장소에서 파일을 불러 옴
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/vnd.sqlite3");
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_IMPORT_DATABASE);
                }
                break;
            case R.id.button_find_master:   // Internal IP대역 브로드 케스트
                // The port is stored as a string preference, with 50000 used when it is unset.
                // Broadcasts use that port as it is, while file transfer below uses the next port,
                // so the default gives 50001.
                int port = Integer.valueOf(Common.getPreferences().getString("master_connection_port", "50000"));
                RemoteHandler.sendBroadcast(getContext(), port, "SYNC", "", this);
                break;
            case R.id.button_send_test:
                port = Integer.valueOf(Common.getPreferences().getString("master_connection_port", "50000"));
                // Same broadcast as Find Master, but with the ECHO command and a text payload, so
                // the far side can answer with a reply that gets logged.
                RemoteHandler.sendBroadcast(getContext(), port, "ECHO", getString(R.string.msg_echo_back), this);
                break;
            case R.id.button_send_file: // 주문, 매출 정보를 제외하고 전송
                try {
                    // 백업본 발송 준비 작업
                    copyFile(new FileInputStream(new File(DbHelper.DATABASE_PATH + File.separator + DbHelper.DATABASE_NAME)), new FileOutputStream(new File(getContext().getFilesDir(), TRANSFER_DATABASE)));

                } catch (IOException e) {
                    Toast.makeText(getContext(), "Backup Failed: " + e.toString(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    // Leaves the switch when the copy fails, so a stale or partial transfer file
                    // is never sent.
                    break;
                }

                // Opens the scratch copy, not the live database, so deleting the SALE_PRODUCT and
                // SALE rows below leaves the device's own sales intact.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(getContext().getFilesDir().getPath() + File.separator + TRANSFER_DATABASE, null, SQLiteDatabase.OPEN_READWRITE);
                db.delete("SALE_PRODUCT", null, null);  // 주문, 매출 내용만 삭제함
                db.delete("SALE", null, null);
                db.close();

                port = Integer.valueOf(Common.getPreferences().getString("master_connection_port", "50000")) + 1;
                // The scratch file stays on disk until onReceive gets a SEND result and deletes
                // it.
                RemoteHandler.sendFile(getContext(), port, new File(getContext().getFilesDir(), TRANSFER_DATABASE), this);
                break;
            case R.id.button_receive_file:
                port = Integer.valueOf(Common.getPreferences().getString("master_connection_port", "50000")) + 1;
                // The received database lands in the scratch file first. It is only copied over
                // the live database in onReceive once the RECV result arrives without error.
                RemoteHandler.receiveFile(getContext(), port, new File(getContext().getFilesDir(), TRANSFER_DATABASE), this);
                break;
            case R.id.button_setup_printer:
                printTestDocument(v);
                break;
        }

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Hides every button first, so each branch below only needs to show the buttons for its
        // own tab.
        buttonExportDatabase.setVisibility(View.GONE);
        buttonImportDatabase.setVisibility(View.GONE);
        buttonSendFile.setVisibility(View.GONE);
        buttonReceiveFile.setVisibility(View.GONE);
        buttonFindMaster.setVisibility(View.GONE);
        buttonSendTest.setVisibility(View.GONE);
        buttonSetupPrinter.setVisibility(View.GONE);

        // On a device marked as master, the transfer tab offers Send and the remote tab shows no
        // buttons. Other devices get Receive, Find Master and Send Test. The help text for the tab
        // is shown in either case.
        boolean serverState = Common.getPreferences().getBoolean("master_device", false);
        if (tab.getPosition() == 0) {
            buttonExportDatabase.setVisibility(View.VISIBLE);
            buttonImportDatabase.setVisibility(View.VISIBLE);
            textLog.setText(getString(R.string.help_backup));
        } else if (tab.getPosition() == 1) {
            if (serverState) {
                buttonSendFile.setVisibility(View.VISIBLE);
            } else {
                buttonReceiveFile.setVisibility(View.VISIBLE);
            }
            textLog.setText(getString(R.string.help_transfer));
        } else if (tab.getPosition() == 2) {
            if (!serverState) {
                buttonFindMaster.setVisibility(View.VISIBLE);
                buttonSendTest.setVisibility(View.VISIBLE);
            }
            textLog.setText(getString(R.string.help_remote));
        } else if (tab.getPosition() == 3) {
            buttonSetupPrinter.setVisibility(View.VISIBLE);
            textLog.setText(getString(R.string.help_peripheral));
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public String onReceive(RemoteHandler.Telegram resultTelegram, boolean error, String errorMessage) {
        Log.d("#####", "onReceive.....");

        String responseMessage = "";
        if (resultTelegram != null && !error) {
            if ("SEND".equals(resultTelegram.command)) {  // 파일 전송
                // 전송이 완료됐으므로 전송용 디비를 지움
                (new File(getContext().getFilesDir(), TRANSFER_DATABASE)).delete();
                responseMessage = getString(R.string.msg_send_complete);
            } else if ("RECV".equals(resultTelegram.command)) {  // 파일 수신
                // 받은 파일을 현재 디비에 복사함
                try {
                    copyFile(new FileInputStream(new File(getContext().getFilesDir(), TRANSFER_DATABASE)), new FileOutputStream(new File(DbHelper.DATABASE_PATH + File.separator + DbHelper.DATABASE_NAME)));
                } catch (IOException e) {
                    Toast.makeText(getContext(), "Receive Failed: " + e.toString(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    // Returns before the scratch file is deleted, so a failed copy leaves the
                    // received file in place.
                    return responseMessage;
                }
                // 복사가 완료됐으므로 전송용 디비를 지움
                (new File(getContext().getFilesDir(), TRANSFER_DATABASE)).delete();
                responseMessage = getString(R.string.msg_receive_complete);
            }

            textLog.post(new Runnable() {
                @Override
                public void run() {
                    if (resultTelegram != null) {
                        textLog.setText(textLog.getText() + "Receive message: " + resultTelegram.command + ":" + resultTelegram.message + "\n");
                        // Distance from the bottom of the visible area to the bottom of the last
                        // text line. If the last line ends at 900 px, the view is scrolled to 200
                        // px and is 600 px tall, the amount is 100, so the log scrolls down to
                        // show the newest line.
                        int scrollAmount = textLog.getLayout().getLineBottom(textLog.getLineCount() - 1) - textLog.getScrollY() - textLog.getHeight();
                        if (scrollAmount > 0) {
                            textLog.scrollBy(0, scrollAmount);
                        }
                    }
                }
            });
            return responseMessage;
        }

        // Reached when the telegram is null or the error flag is set. The log is then replaced
        // with the error text instead of appended to.
        textLog.post(new Runnable() {
            @Override
            public void run() {
                if (resultTelegram == null) {
                    textLog.setText("Error: " + error + " : " + errorMessage);
                } else {
                    textLog.setText("Receive fail: " + resultTelegram.command + ":" + resultTelegram.message + "\nError: " + error + " : " + errorMessage);
                }
            }
        });

        return responseMessage;
    }

    @Override
    public void onProgress(boolean completed, int percent, String message) {
        // Formats each progress report as, for example, "Sending (40 %)" and appends it as a new
        // log line. The completed flag is not used.
        final String writeMessage = message + " (" + String.valueOf(percent) + " %)";
        textLog.post(new Runnable() {
            @Override
            public void run() {
                textLog.setText(textLog.getText() + writeMessage + "\n");
                int scrollAmount = textLog.getLayout().getLineBottom(textLog.getLineCount() - 1) - textLog.getScrollY() - textLog.getHeight();
                if (scrollAmount > 0) {
                    textLog.scrollBy(0, scrollAmount);
                }
            }
        });
    }

    /**
     * Copies the whole source into the target starting at position 0 through
     * FileChannel.transferFrom. Both channels are closed when the copy ends or fails, and closing
     * a channel also closes its stream.
     */
    public void copyFile(FileInputStream source, FileOutputStream target) throws IOException {
        try (FileChannel inChannel = source.getChannel(); FileChannel outChannel = target.getChannel()) {
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
    }

    /**
     * Builds a fixed sample order and sends it to the system print dialog as an order sheet, on A6
     * paper in color, so the printer setup can be checked.
     */
    public void printTestDocument(View v) {
        Toast.makeText(getContext(), "Printing...", Toast.LENGTH_LONG).show();

        PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
        String jobName = getString(R.string.app_name) + " Document";
        SaleModel saleModel = new SaleModel("20101021-00000001", "");
        saleModel.setTableCode("01");
        saleModel.setPayDtime(System.currentTimeMillis());
        Integer unitPrice = Integer.valueOf(1500);
        Integer noOptionPrice = Integer.valueOf(0);
        saleModel.getProducts().add(new SaleProductModel("0001", "바나나킥", unitPrice, noOptionPrice, "", 2));
        saleModel.getProducts().add(new SaleProductModel("0001", "양파링", unitPrice, noOptionPrice, "", 2));
        saleModel.getProducts().add(new SaleProductModel("0001", "핫도그", Integer.valueOf(2000), Integer.valueOf(100), "핫소스 추가", 2));
        saleModel.getProducts().add(new SaleProductModel("0001", "토종닭", Integer.valueOf(7500), noOptionPrice, "", 2));
        saleModel.getProducts().add(new SaleProductModel("0001", "밀키스", Integer.valueOf(1200), noOptionPrice, "", 2));
        // 13800 is the sum of one of each item at unit price plus option price: 1500 + 1500 + 2100
        // + 7500 + 1200.
        saleModel.setSaleAmount(13800);

        PrintAttributes printAttrs = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A6)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();

        printManager.print(jobName, new ReceiptPrintAdapter(getContext(), ReceiptPrintAdapter.ReceiptType.ORDER_SHEET, saleModel), printAttrs);

    }
}
