/*
 * Runs the manager's table board: table-group tabs, the tables of the selected group, and for each
 * table its latest open sale and any pending call or order mark. onViewCreated opens the database,
 * builds the tabs, loads the shared tableMap once, builds the adapter and starts listening for
 * broadcast telegrams; onDestroy releases these. onReceive stores incoming orders under a code
 * from getMasterOrderCode and marks the table, and notifyTableInfo carries each mark to the tab
 * badge and the list on the view's thread. Taps and long presses clear a mark, advance a sale's
 * status, or open the sales or order screen for the table.
 */
package com.fenletec.smartkiosk;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.fenletec.smartkiosk.data.SaleModel;
import com.fenletec.smartkiosk.data.SaleProductModel;
import com.fenletec.smartkiosk.data.TableAdapter;
import com.fenletec.smartkiosk.data.TableGroupModel;
import com.fenletec.smartkiosk.data.TableModel;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;
import com.fenletec.smartkiosk.lib.RemoteHandler;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class MasterFragment extends Fragment implements TabLayout.OnTabSelectedListener, TableAdapter.OnClickListener, RemoteHandler.Callback {
    /**
     * Maps each table code to a TableModel. It is static, so call and order marks outlive both
     * adapter rebuilds and this fragment's view. It is filled from TABLE_INFO only while null;
     * setTableAdapter adds tables created later.
     */
    private static HashMap<String, TableModel> tableMap = null;

    /**
     * Every query, the status update and the order transaction in onReceive go through this one
     * helper.
     */
    private DbHelper dbHelper;
    private TabLayout tabsTableGroup;
    private RecyclerView listTable;
    /**
     * Replaced by a new instance on each tab change, so posted runnables use whichever adapter is
     * current when they run.
     */
    private TableAdapter tableAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Of the four actions, only the manager action is visible on this screen.
        menu.findItem(R.id.action_manager).setVisible(true);
        menu.findItem(R.id.action_table_spinner).setVisible(false);
        menu.findItem(R.id.action_call).setVisible(false);
        menu.findItem(R.id.action_order_info).setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater , @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_master, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(Common.getPreferences().getString("business_place_name", getString(R.string.app_name)) + " - " + getString(R.string.master_fragment_label));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(R.drawable.ic_button_main);

        // One helper serves the fragment's views; onDestroy closes it.
        if(dbHelper == null) {
            dbHelper = new DbHelper(getContext());
            dbHelper.openWritable();
        }

        tabsTableGroup = view.findViewById(R.id.tabs_table_group);
        setTableGroupList();

        // Must be filled before setTableAdapter below, which copies every table's mark from this
        // map.
        if(tableMap == null) {
            tableMap = new HashMap<>();
            Cursor cursor = dbHelper.selectAll("TABLE_INFO", "CODE ASC");
            while(cursor.moveToNext()) {
                tableMap.put(cursor.getString(cursor.getColumnIndex("CODE")), new TableModel(cursor.getString(cursor.getColumnIndex("CODE")), cursor.getString(cursor.getColumnIndex("NAME")),
                        cursor.getString(cursor.getColumnIndex("TABLE_GROUP")), cursor.getString(cursor.getColumnIndex("SLAVE_DEVICE_NAME"))));
            }
            cursor.close();
        }

        listTable = view.findViewById(R.id.list_table);
        setTableAdapter();

        // The master_connection_port preference must hold a number; until it is set, the default port serves.
        RemoteHandler.listenBroadcast(getContext(), Integer.valueOf(Common.getPreferences().getString("master_connection_port", "50000")), this);

        Common.showHelp(getActivity(), view, R.string.help_long_click_features, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_SHORT);
    }

    /**
     * Releases the helper, the help hint and the broadcast listener opened in onViewCreated,
     * before the framework's own teardown.
     */
    @Override
    public void onDestroy() {
        dbHelper.close();
        Common.clearHelp();
        RemoteHandler.closeBroadcast();

        super.onDestroy();
    }

    /**
     * Reloads the tables of the newly selected group and clears that group's notice badge, because
     * its tables are now on screen.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        setTableAdapter();
        tab.removeBadge();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * A tap first acknowledges a pending mark, clearing it in both the shared map and the adapter
     * item. With no mark, a sale below serving or without a payment time opens SalesFragment in
     * manager pay mode. A served and paid sale, or no sale, opens OrderFragment for the table
     * code. Example: a served sale with PayDtime 0 goes to SalesFragment.
     */
    @Override
    public void onItemClick(View view, TableModel item, int position) {
        if(item.getStatus() > TableModel.STATUS_NORMAL) {
            tableMap.get(item.getCode()).setStatus(TableModel.STATUS_NORMAL);
            item.setStatus(TableModel.STATUS_NORMAL);

            tableAdapter.notifyItemChanged(position);
        } else if(item.getContent() != null && item.getContent() instanceof SaleModel) {
            SaleModel sale = (SaleModel) item.getContent();

            if(sale.getStatus() < SaleModel.STATUS_SERVING || sale.getPayDtime() == 0) {
                Fragment fragment = new SalesFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("Operator", Common.OperatorType.MANAGER.ordinal());
                bundle.putBoolean("PayMode", true);
                bundle.putString("TableCode", item.getCode());

                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).addToBackStack(null).commit();
            } else {
                Fragment fragment = new OrderFragment();

                Bundle bundle = new Bundle();
                bundle.putString("TableCode", item.getCode());

                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).addToBackStack(null).commit();
            }
        } else {
            Fragment fragment = new OrderFragment();

            Bundle bundle = new Bundle();
            bundle.putString("TableCode", item.getCode());

            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * A long press also clears a pending mark first. Otherwise, a sale below serving moves one
     * status step forward and is written to SALE by order code. A served but unpaid sale opens the
     * pay screen, a served and paid sale does nothing, and a table without a sale opens
     * OrderFragment.
     */
    @Override
    public void onItemLongClick(View view, TableModel item, int position) {
        if(item.getContent() != null && item.getContent() instanceof SaleModel) {
            SaleModel sale = (SaleModel) item.getContent();

            if(item.getStatus() > TableModel.STATUS_NORMAL) {
                tableMap.get(item.getCode()).setStatus(TableModel.STATUS_NORMAL);
                item.setStatus(TableModel.STATUS_NORMAL);
                tableAdapter.notifyItemChanged(position);
            } else if(sale.getStatus() < SaleModel.STATUS_SERVING) {
                sale.setStatus(sale.getStatus() + 1);

                ContentValues values = new ContentValues();
                values.put("STATUS", sale.getStatus());
                values.put("STATUS_DTIME", System.currentTimeMillis());

                dbHelper.update("SALE", values, "ORDER_CODE = ?", new String[] {sale.getOrderCode()});
                // Only a sale that is already paid frees the table when it reaches serving. An
                // unpaid one stays shown until it is paid.
                if(sale.getStatus() == SaleModel.STATUS_SERVING && sale.getPayDtime() > 0) {
                    item.setContent(null);
                }
                tableAdapter.notifyItemChanged(position);
            } else if(sale.getPayDtime() == 0) {
                Fragment fragment = new SalesFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("Operator", Common.OperatorType.MANAGER.ordinal());
                bundle.putBoolean("PayMode", true);
                bundle.putString("TableCode", item.getCode());

                fragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).addToBackStack(null).commit();
            }
        } else {
            Fragment fragment = new OrderFragment();

            Bundle bundle = new Bundle();
            bundle.putString("TableCode", item.getCode());

            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Called by RemoteHandler for each telegram or error. It returns the master order code given
     * to a stored order, and an empty string for errors, calls, unknown tables and device
     * mismatches. Alerts are posted to listTable so they run on the view's main thread. A CALL
     * message holds a table code; any other command holds a serialized sale.
     */
    @Override
    public String onReceive(RemoteHandler.Telegram telegram, boolean isError, String errorMessage) {
        String orderCode = "";

        if(isError) {
            listTable.post(new Runnable() {
                @Override
                public void run() {
                    Common.alert(getContext(), getString(R.string.manager_alert_label), errorMessage, Common.AlertType.ERROR, null);
                }
            });
        } else if(telegram == null) {
        } else if("CALL".equals(telegram.command) && tableMap.containsKey(telegram.message)) {
            TableModel table = tableMap.get(telegram.message);
            // The mark lives in the shared map entry, so it survives tab changes until a tap or
            // long press clears it.
            table.setStatus(TableModel.STATUS_CALL_NOTICE);

            notifyTableInfo(table);
        } else if("CALL".equals(telegram.command)) {
            listTable.post(new Runnable() {
                @Override
                public void run() {
                    Common.alert(getContext(), getString(R.string.manager_alert_label), getString(R.string.error_table_code_not_found) + " (" + telegram.message + ")", Common.AlertType.ERROR, null);
                }
            });
        } else {
            // Any other command carries a serialized SaleModel.
            // Begun before the try, so that the finally below always has a transaction to end.
            dbHelper.beginTransaction();
            try {
                SaleModel sale = SaleModel.deserializing(telegram.message);
                TableModel table = tableMap.get(sale.getTableCode());
                // The early returns below still pass through finally, which ends a transaction
                // that was never marked successful. Nothing has been written at that point.
                if(table == null) {
                    listTable.post(new Runnable() {
                        @Override
                        public void run() {
                            Common.alert(getContext(), getString(R.string.manager_alert_label), getString(R.string.error_table_code_not_found) + " (" + sale.getTableCode() + ")", Common.AlertType.ERROR, null);
                        }
                    });

                    return orderCode;
                } else if(table.getSlaveDeviceName() != null && table.getSlaveDeviceName().length() > 0 && !sale.getOrderDeviceName().equals(table.getSlaveDeviceName())) {
                    // A table bound to a slave device accepts only orders whose device name
                    // matches. A null or empty binding accepts any device.
                    listTable.post(new Runnable() {
                        @Override
                        public void run() {
                            Common.alert(getContext(), getString(R.string.manager_alert_label), getString(R.string.error_device_name_mismatch) + " (" + table.getSlaveDeviceName() + " : " + sale.getOrderDeviceName() + ")",
                                    Common.AlertType.ERROR, null);
                        }
                    });

                    return orderCode;
                }

                // The sender's code is kept as the origin code, and the sale is stored under the
                // next code from this master's own sequence.
                orderCode = getMasterOrderCode();
                sale.setOriginOrderCode(sale.getOrderCode());
                sale.setOrderCode(orderCode);
                if(!table.getCode().equals(sale.getTableCode())) {
                    sale.setMemo("Order Table Code: " + sale.getTableCode());
                    sale.setTableCode(table.getCode());
                }

                SaleModel.insertDatabase(sale, dbHelper);
                // Reached only after a successful deserialize, lookup and insert. An exception in
                // any of these skips this line before finally ends the transaction.
                dbHelper.setTransactionSuccessful();

                // Product names are added to the memo after the insert, so only the in-memory sale
                // shown in the list carries them. Example: memo "No ice" with products A and B
                // becomes "No ice A, B"; with no memo it becomes "A, B".
                if(sale.getProducts() != null && sale.getProducts().size() > 0) {
                    String memo = sale.getMemo() != null && sale.getMemo().length() > 0 ? sale.getMemo() + " " : "";
                    for (SaleProductModel product : sale.getProducts()) {
                        if(sale.getProducts().indexOf(product) + 1 == sale.getProducts().size()) {
                            memo += product.getName();
                        } else {
                            memo += product.getName() + ", ";
                        }
                    }
                    sale.setMemo(memo);
                }

                // The order mark is set on the map entry, and notifyTableInfo copies it to the
                // adapter item and raises the group's badge.
                table.setStatus(TableModel.STATUS_ORDER_NOTICE);
                // The adapter's items change on the view's thread, which also replaces the adapter.
                listTable.post(new Runnable() {
                    @Override
                    public void run() {
                        // The table is found by code in the current adapter. -1 means the table is
                        // on another group's tab, and setTableContent loads its sale when that tab
                        // is shown.
                        int position = tableAdapter.getPosition(sale.getTableCode());
                        if(position != -1) {
                            tableAdapter.getItem(position).setContent(sale);
                        }
                    }
                });
                notifyTableInfo(table);
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                dbHelper.endTransaction();
            }
        }

        return orderCode;
    }

    /**
     * Posted to the list's thread. The badge of the first tab whose text equals the table's group
     * grows by one, even when that tab is selected. If the table is in the current adapter, its
     * item takes the map's status and is redrawn; otherwise only the badge changes.
     */
    public void notifyTableInfo(TableModel table) {
        listTable.post(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < tabsTableGroup.getTabCount(); i++) {
                    if(table.getTableGroup().equals(tabsTableGroup.getTabAt(i).getText())) {
                        BadgeDrawable badge = tabsTableGroup.getTabAt(i).getOrCreateBadge();
                        badge.setNumber(badge.getNumber() + 1);
                        break;
                    }
                }

                int position = tableAdapter.getPosition(table.getCode());
                if(position != -1) {
                    tableAdapter.getItem(position).setStatus(table.getStatus());

                    tableAdapter.notifyItemChanged(position);
                }
            }
        });
    }

    @Override
    public void onProgress(boolean isFinish, int progress, String message) {
    }

    // Sequence restarts once a full day has passed since the stored sequence date
    public synchronized String getMasterOrderCode() {
        // Synchronized on this fragment, so concurrent callers here cannot read the same sequence
        // number. commit writes the preferences before the code is returned.
        SharedPreferences.Editor editor = Common.getPreferences().edit();
        long baseTimeMillis = Common.getPreferences().getLong("sequence_date", 0);
        long baseSequence = Common.getPreferences().getLong("sequence_no", 0);

        // Integer division makes any gap under 24 hours give 0, so the reset follows elapsed time
        // since the stored base, not the calendar day.
        if((System.currentTimeMillis() - baseTimeMillis) / DateUtils.DAY_IN_MILLIS > 0) {
            baseTimeMillis = System.currentTimeMillis();
            baseSequence = 0;

            editor.putLong("sequence_date", baseTimeMillis);
        }
        editor.putLong("sequence_no", ++baseSequence);
        editor.commit();

        // Example: with sequence_date 0, the gap exceeds a day, the base becomes now, and the
        // first code is "M", the base date as yyyyMMdd, then "-00000001". The date part stays the
        // base date until the next reset, even after midnight.
        return String.format("M%s-%08d", new SimpleDateFormat("yyyyMMdd").format(baseTimeMillis), baseSequence);
    }

    /**
     * Rebuilds the group tabs in DISPLAY_ORDER. The listener is detached while tabs are added,
     * because the first added tab becomes selected, and onTabSelected would otherwise rebuild the
     * adapter before listTable and tableMap are ready. Callers build the adapter themselves
     * afterwards.
     */
    public void setTableGroupList() {
        tabsTableGroup.removeAllTabs();
        tabsTableGroup.removeOnTabSelectedListener(this);

        Cursor cursor = dbHelper.selectAll("TABLE_GROUP", "DISPLAY_ORDER ASC");
        while(cursor.moveToNext()) {
            TableGroupModel tableGroup = new TableGroupModel(
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getInt(cursor.getColumnIndex("DISPLAY_ORDER"))
            );
            tabsTableGroup.addTab(tabsTableGroup.newTab().setText(tableGroup.getName()).setTag(tableGroup));
        }
        cursor.close();

        tabsTableGroup.addOnTabSelectedListener(this);
    }

    /**
     * Builds an adapter from TABLE_INFO ordered by code. It lists all tables when no tab is
     * selected, as when there are no groups, and otherwise the tables whose TABLE_GROUP equals the
     * selected tab's text.
     */
    public void setTableAdapter() {
        if(tabsTableGroup.getSelectedTabPosition() == TabLayout.Tab.INVALID_POSITION) {
            tableAdapter = new TableAdapter(dbHelper.selectAll("TABLE_INFO", "CODE ASC"), getContext());
        } else {
            String tableGroupName = tabsTableGroup.getTabAt(tabsTableGroup.getSelectedTabPosition()).getText().toString();
            tableAdapter = new TableAdapter(dbHelper.getDatabase().query("TABLE_INFO", null, "TABLE_GROUP = ?", new String[] {tableGroupName}, null, null, "CODE ASC"), getContext());
        }

        // Adapter items take their mark from tableMap, because the adapter is rebuilt on each tab
        // change. A table added after the map was filled enters it here, with no mark.
        for(TableModel table:tableAdapter.getItems()) {
            if(!tableMap.containsKey(table.getCode())) tableMap.put(table.getCode(), table);
            table.setStatus(tableMap.get(table.getCode()).getStatus());
        }

        tableAdapter.setOnClickListener(this);
        listTable.setAdapter(tableAdapter);

        // Content is attached after the adapter is set, because setTableContent finds items by
        // position in this adapter.
        setTableContent();
    }

    /**
     * Loads, for each table, its latest sale by SALE_DTIME if it is still open: status below
     * HIGHEST_NORMAL_STATUS, or at it with PAY_DTIME 0. The HAVING clause relies on SQLite taking
     * the bare STATUS and PAY_DTIME from the row that holds MAX(SALE_DTIME), so an older open sale
     * is hidden when a newer one is closed. PRODUCTS holds the product names joined by
     * GROUP_CONCAT's default comma.
     */
    public void setTableContent() {
        SaleModel sale;
        Cursor cursor = dbHelper.select("SELECT S2.*, (SELECT GROUP_CONCAT(PRODUCT_NAME) FROM SALE_PRODUCT SP WHERE SP.ORDER_CODE = S2.ORDER_CODE) AS PRODUCTS " +
                "FROM (SELECT TABLE_CODE, MAX(SALE_DTIME) as SALE_DTIME FROM SALE GROUP BY TABLE_CODE " +
                "HAVING STATUS < ? OR (STATUS = ? AND PAY_DTIME = 0)) S1 " +
                "INNER JOIN SALE S2 ON S2.TABLE_CODE = S1.TABLE_CODE AND S2.SALE_DTIME = S1.SALE_DTIME ORDER BY TABLE_CODE",
                new String[] {SaleModel.HIGHEST_NORMAL_STATUS, SaleModel.HIGHEST_NORMAL_STATUS});

        while(cursor.moveToNext()) {
            sale = new SaleModel(cursor.getString(cursor.getColumnIndex("ORDER_CODE")), cursor.getString(cursor.getColumnIndex("ORDER_DEVICE_NAME")));
            sale.setTableCode(cursor.getString(cursor.getColumnIndex("TABLE_CODE")));
            sale.setSaleAmount(cursor.getFloat(cursor.getColumnIndex("SALE_AMOUNT")));
            sale.setMemo(cursor.getString(cursor.getColumnIndex("MEMO")));
            sale.setSaleDtime(cursor.getLong(cursor.getColumnIndex("SALE_DTIME")));
            sale.setDiscount(cursor.getFloat(cursor.getColumnIndex("DISCOUNT")));
            sale.setCash(cursor.getFloat(cursor.getColumnIndex("CASH")));
            sale.setCard(cursor.getFloat(cursor.getColumnIndex("CARD")));
            sale.setPayInfo(cursor.getString(cursor.getColumnIndex("PAY_INFO")));
            sale.setPayDtime(cursor.getLong(cursor.getColumnIndex("PAY_DTIME")));
            sale.setOriginOrderCode(cursor.getString(cursor.getColumnIndex("ORIGIN_ORDER_CODE")));
            sale.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
            sale.setStatusDtime(cursor.getLong(cursor.getColumnIndex("STATUS_DTIME")));
            // Memo and product list are joined with a space. With no memo, only the product names
            // are shown; with no products, only the memo.
            if(!cursor.isNull(cursor.getColumnIndex("PRODUCTS")))
                sale.setMemo(sale.getMemo() != null && sale.getMemo().length() != 0 ? sale.getMemo() + " " + cursor.getString(cursor.getColumnIndex("PRODUCTS")) : cursor.getString(cursor.getColumnIndex("PRODUCTS")));

            // Sales of tables on other tabs find no position and are skipped.
            int position = tableAdapter.getPosition(sale.getTableCode());
            if(position != -1) {
                tableAdapter.getItem(position).setContent(sale);
            }
        }
        cursor.close();

        tableAdapter.notifyDataSetChanged();
    }
}
