/*
 * Lists sales from the local database for one date, an order status and optionally one table, and
 * lets the user open an order's details or change many orders at once. The fragment arguments
 * Operator, PayMode, Status and TableCode set the role and the starting filters. Every filter
 * change calls setSaleAdapter, which builds a new query and replaces the list adapter. A tap loads
 * the order's SALE_PRODUCT lines and opens SaleInfoDialog. A long press, for supervisors only,
 * starts a selection mode whose menu updates or deletes the selected SALE rows in one transaction,
 * using the DbHelper opened in onViewCreated and closed in onDestroy.
 */
package com.fenletec.smartkiosk;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.smartkiosk.data.SaleAdapter;
import com.fenletec.smartkiosk.data.SaleModel;
import com.fenletec.smartkiosk.data.SaleProductModel;
import com.fenletec.smartkiosk.data.TableChoiceAdapter;
import com.fenletec.smartkiosk.data.TableModel;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SalesFragment extends Fragment implements
        View.OnClickListener, SaleAdapter.OnClickListener, DatePickerDialog.OnDateSetListener {

    private DbHelper dbHelper;

    /**
     * Role taken by position from Common.OperatorType.values(), using the "Operator" argument with
     * a default of 0. It decides which controls, queries and menu items are shown.
     */
    private Common.OperatorType operator;
    /**
     * When true for a MANAGER, setSaleAdapter ignores date and status and lists the table's orders
     * that are still unpaid, and the options panel is hidden.
     */
    private boolean payMode;
    private String status;
    /**
     * Empty means all tables. It is set by the table dropdown and passed on to OrderFragment by
     * the fab.
     */
    private String tableCode;

    private EditText inputDate;
    private AutoCompleteTextView dropdownStatus;
    private AutoCompleteTextView dropdownTable;
    private Button buttonSearch;

    private RecyclerView listSale;
    private SaleAdapter saleAdapter;
    /**
     * Kept so that a second tap while a dialog is showing does not open another one.
     */
    private SaleInfoDialog saleInfoDialog;

    private ActionModeCallback actionModeCallback;
    /**
     * Non-null only while selection mode is active. enableActionMode sets it and
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fragment 옵션메뉴 사용
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // 메인액티비티의 옵션메뉴 숨김 처리
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sales, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 액션바 타이틀 및 옵션 설정
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.sales_fragment_label);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionModeCallback = new ActionModeCallback();

        // 옵션 값
        operator = Common.OperatorType.values()[getArguments().getInt("Operator", 0)];
        payMode = getArguments().getBoolean("PayMode", false);
        status = getArguments().getString("Status", "");
        tableCode = getArguments().getString("TableCode", "");

        // 데이터베이스 오픈
        if (dbHelper == null) {
            dbHelper = new DbHelper(getContext());
            dbHelper.open();
        }

        // 화면 컨트롤 생성
        inputDate = view.findViewById(R.id.input_date);
        dropdownStatus = view.findViewById(R.id.dropdown_status);
        dropdownTable = view.findViewById(R.id.dropdown_table);
        buttonSearch = view.findViewById(R.id.button_search);
        listSale = view.findViewById(R.id.list_sale);

        // Only managers get the fab, which starts a new order for the current table.
        if (operator != Common.OperatorType.MANAGER) {
            view.findViewById(R.id.fab).setVisibility(View.GONE);
        }

        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(
                getContext(), R.layout.item_material_spinner,
                getContext().getResources().getStringArray(R.array.sale_status_dropdown_entries));

        // 주문 상태값 드롭다운 초기화
        dropdownStatus.setAdapter(statusAdapter);
        // Registered before the initial status text is set, so the setText calls further down
        // already run a query. That is why the date field is filled before them.
        dropdownStatus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setSaleAdapter();
            }
        });

        // 테이블 코드값 텍스트 및 드롭다운 초기화
        TableChoiceAdapter tableAdapter = new TableChoiceAdapter(
                getContext(), R.layout.item_material_spinner, new ArrayList<TableModel>(), dbHelper);
        // Leading "all" entry with an empty code. Choosing it sets tableCode to "", which
        // setSaleAdapter treats as no table filter.
        tableAdapter.add(new TableModel("", getString(R.string.all), "", ""));
        dropdownTable.setAdapter(tableAdapter);
        dropdownTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TableModel tableModel = (TableModel) parent.getAdapter().getItem(position);
                // The chosen row's code becomes the filter, and the list is reloaded right away.
                tableCode = tableModel.getCode();
                setSaleAdapter();
            }
        });

        // 청취자 등록
        view.findViewById(R.id.input_date).setOnClickListener(this);
        view.findViewById(R.id.button_search).setOnClickListener(this);
        view.findViewById(R.id.fab).setOnClickListener(this);

        // 초기 조회일자
        inputDate.setText(Common.getDateString(10));

        // 초기 주문 상태
        if (status != null && !"".equals(status)) {
            dropdownStatus.setText(status, false);
        } else {
            dropdownStatus.setText(statusAdapter.getItem(0), false);
        }

        // 테이블 코드값 지정 : 텍스트
        dropdownTable.setText(tableAdapter.getItem(tableAdapter.getPosition(tableCode)).getName(), false);

        // A manager in pay mode sees no filter panel at all, because that query ignores date and
        // status. Otherwise the manager keeps the starting date and status, with search and date
        // editing turned off.
        if (operator == Common.OperatorType.MANAGER) {
            if (payMode) {
                view.findViewById(R.id.layout_options).setVisibility(View.GONE);
            } else {
                buttonSearch.setVisibility(View.GONE);
                inputDate.setEnabled(false);
                view.findViewById(R.id.layout_status).setEnabled(false);
            }
        }

        // 주문목록 표시
        setSaleAdapter();

        // 도움말 표시
        if (operator == Common.OperatorType.SUPERVISOR) {
            Common.showHelp(getActivity(), view, R.string.help_long_click_features, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDestroy() {
        // 데이터베이스 닫기
        dbHelper.close();

        // Pairs with the Common.showHelp call made for supervisors in onViewCreated.
        Common.clearHelp();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onViewCreated behaves like the back button.
        if (id == android.R.id.home) {
            // 백버튼 처리
            getActivity().onBackPressed();

            return true;
        }

        return false;
    }

    // 이벤트 처리 : 버튼 선택
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.input_date:
                Calendar calendar = Calendar.getInstance();
                // The picker is seeded from the date currently shown. Calendar.MONTH is
                // zero-based, which is what DatePickerDialog expects.
                calendar.setTime(Common.getDate(((TextView) view).getText().toString()));
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

                datePickerDialog.setTitle(R.string.select_date_label);
                datePickerDialog.show();
                break;

            case R.id.button_search:
                setSaleAdapter();
                break;

            case R.id.fab:
                // Opens OrderFragment for the current table, which may be the empty "all" code.
                // The back stack entry returns the user to this list.
                OrderFragment orderFragment = new OrderFragment();
                Bundle arguments = new Bundle();
                arguments.putString("TableCode", tableCode);
                orderFragment.setArguments(arguments);

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_content, orderFragment)
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    // 이벤트 처리 : 등록 일자 선택
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // month arrives zero-based, so 1 is added. For example, month 0 and day 7 become "-01-07".
        inputDate.setText(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth));

        setSaleAdapter();
    }

    // 이벤트 처리 : 주문목록 항목 선택
    @Override
    public void onItemClick(View view, SaleModel saleModel, final int position) {
        // 아이템 길게클릭 후 아이템 선택 해제시 실행되지 않도록 처리
        if (saleAdapter.getSelectedItemCount() > 0) {
            enableActionMode(position);
        } else {
            // 주문정보 다이얼로그 창 표시
            if (saleModel.getProducts() == null || saleModel.getProducts().size() == 0) {
                String query = "SELECT * FROM SALE_PRODUCT WHERE ORDER_CODE = ? ORDER BY SEQ ASC";
                Cursor cursor = dbHelper.select(query, new String[]{saleModel.getOrderCode()});

                saleModel.setProducts(new ArrayList<>());
                while (cursor.moveToNext()) {
                    saleModel.getProducts().add(new SaleProductModel(
                            cursor.getString(cursor.getColumnIndex("PRODUCT_CODE")),
                            cursor.getString(cursor.getColumnIndex("PRODUCT_NAME")),
                            cursor.getFloat(cursor.getColumnIndex("PRICE")),
                            cursor.getFloat(cursor.getColumnIndex("OPTION_PRICE")),
                            cursor.getString(cursor.getColumnIndex("OPTION_INFO")),
                            cursor.getInt(cursor.getColumnIndex("QUANTITY"))));
                }
                cursor.close();
            }

            // 중복 호출 방어 : 다이얼로그 중복 호출에 의한 문제점 방지
            if (saleInfoDialog == null || !saleInfoDialog.isShowing()) {
                saleInfoDialog = new SaleInfoDialog(getContext(), saleModel, operator, payMode, new SaleInfoDialog.DialogListener() {
                    @Override
                    public void onSaleInfoClose(DialogInterface dialogInterface, SaleInfoDialog.ResultType result, SaleModel saleModel) {
                        // Any result other than CANCEL rebuilds the list from the database, so the
                        // saleAdapter checked below is already the new one.
                        if (result != SaleInfoDialog.ResultType.CANCEL) {
                            // 현재 목록 다시 표시
                            setSaleAdapter();
                        }

                        // 주방모드의 검색 화면에서 조회된 항목이 없을 경우 화면 닫기
                        if (operator == Common.OperatorType.MANAGER && saleAdapter.getItemCount() == 0) {
                            getActivity().onBackPressed();
                        }
                    }
                });

                saleInfoDialog.show();
            }
        }
    }

    // 이벤트 처리 : 주문목록 항목 길게선택
    @Override
    public void onItemLongClick(View view, SaleModel saleModel, int position) {
        // Long press is the only way into selection mode, so non-supervisors can never select
        // rows.
        if (operator == Common.OperatorType.SUPERVISOR) {
            enableActionMode(position);
        }
    }

    // 주문목록 표시
    public void setSaleAdapter() {
        // Builds the query from the date text, the status position and tableCode, then installs a
        // new SaleAdapter. Any row selection held by the old adapter is lost.
        String query;
        String[] queryParams;

        String saleDateString = inputDate.getText().toString();
        // The dropdown position is used directly as the STATUS value, so the entry at position 2
        // filters on STATUS = '2'. Position 6 drops the status condition.
        int orderStatus = ((ArrayAdapter) dropdownStatus.getAdapter()).getPosition(dropdownStatus.getText().toString());

        // 자기주문의 주문내역 조회
        if (tableCode != null && !"".equals(tableCode)) {
            // In pay mode the date and status are ignored. The list holds the table's orders with
            // STATUS below HIGHEST_NORMAL_STATUS, or equal to it with PAY_DTIME null or 0.
            if (payMode && operator == Common.OperatorType.MANAGER) {
                query = "SELECT S.*, (SELECT GROUP_CONCAT(PRODUCT_NAME) FROM SALE_PRODUCT SP WHERE SP.ORDER_CODE = S.ORDER_CODE) AS PRODUCTS FROM SALE S"
                        + " WHERE S.TABLE_CODE = ? AND (S.STATUS < ? OR (S.STATUS = ? AND (S.PAY_DTIME IS NULL OR S.PAY_DTIME = 0))) ORDER BY S.ORDER_CODE DESC";
                queryParams = new String[]{tableCode, SaleModel.HIGHEST_NORMAL_STATUS, SaleModel.HIGHEST_NORMAL_STATUS};
            } else {
                // SALE_DTIME is divided by 1000 and read as Unix seconds, then turned into a local
                // yyyy-MM-dd string for comparison. PRODUCTS joins the order's product names with
                // GROUP_CONCAT.
                query = "SELECT S.*, (SELECT GROUP_CONCAT(PRODUCT_NAME) FROM SALE_PRODUCT SP WHERE SP.ORDER_CODE = S.ORDER_CODE) AS PRODUCTS FROM SALE S"
                        + " WHERE STRFTIME('%Y-%m-%d', DATETIME(SALE_DTIME / 1000, 'unixepoch', 'localtime')) = ?";
                if (orderStatus == 6) {
                    query += " AND TABLE_CODE = ? ORDER BY ORDER_CODE DESC";
                    queryParams = new String[]{saleDateString, tableCode};
                } else {
                    query += " AND STATUS = ? AND TABLE_CODE = ? ORDER BY ORDER_CODE DESC";
                    queryParams = new String[]{saleDateString, String.valueOf(orderStatus), tableCode};
                }
            }
        }

        // 주방/홀 주문내역 조회
        else {
            // Same date and status filtering as above, without the TABLE_CODE condition, so every
            // table is included.
            query = "SELECT S.*, (SELECT GROUP_CONCAT(PRODUCT_NAME) FROM SALE_PRODUCT SP WHERE SP.ORDER_CODE = S.ORDER_CODE) AS PRODUCTS FROM SALE S"
                    + " WHERE STRFTIME('%Y-%m-%d', DATETIME(SALE_DTIME / 1000, 'unixepoch', 'localtime')) = ?";
            if (orderStatus == 6) {
                query += " ORDER BY ORDER_CODE DESC";
                queryParams = new String[]{saleDateString};
            } else {
                query += " AND STATUS = ? ORDER BY ORDER_CODE DESC";
                queryParams = new String[]{saleDateString, String.valueOf(orderStatus)};
            }
        }

        // The adapter runs the query itself against the shared dbHelper, and this fragment
        // receives its row clicks.
        saleAdapter = new SaleAdapter(getContext(), query, queryParams, dbHelper);
        saleAdapter.setOnClickListener(this);
        listSale.setAdapter(saleAdapter);
    }

    // 액션모드 활성화
    private void enableActionMode(int position) {
        // Starts the action mode only once, and later calls only toggle rows. The new mode's title
        // is set by toggleSelection.
        if (actionMode == null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        toggleSelection(position);
    }

    // 항목 선택 여부 설정 및 액션모드 제목 변경
    private void toggleSelection(int position) {
        saleAdapter.toggleSelection(position);
        int count = saleAdapter.getSelectedItemCount();

        // When the count drops to zero, finishing the mode triggers onDestroyActionMode. Otherwise
        // the title shows the count, for example "3".
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }

    // 액션모드 콜백: 메뉴생성
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // 상태표시줄 색상변경
            setStatusBarColor(getActivity(), R.color.colorActionStatusBar);

            mode.getMenuInflater().inflate(R.menu.menu_select, menu);

            // 아이콘 표시
            if (menu instanceof MenuBuilder) {
                try {
                    // MenuBuilder hides icons in overflow items by default. Its
                    // setOptionalIconsVisible is called by reflection, and any failure is rethrown
                    // as a RuntimeException.
                    Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                    method.setAccessible(true);
                    method.invoke(menu, true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // 옵션별 메뉴 처리
            if (operator == Common.OperatorType.SUPERVISOR) {
                menu.findItem(R.id.action_delete).setVisible(true);
            } else {
                menu.findItem(R.id.action_delete).setVisible(false);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is not changed on invalidate, which toggleSelection calls after each
            // change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_pay:
                case R.id.action_order:
                case R.id.action_confirm:
                case R.id.action_offer:
                case R.id.action_hold:
                case R.id.action_cancel_order:
                case R.id.action_cancel_payment:
                case R.id.action_refund:
                    // Every status or payment action fills one ContentValues object, and that
                    // object is written to each selected order by ORDER_CODE.
                    ContentValues values = new ContentValues();

                    // 테이블 컬럼값 업데이트
                    if (item.getItemId() == R.id.action_pay) {
                        // Pay stamps the current time. Cancel payment zeroes PAY_DTIME, CASH and
                        // CARD, so the pay-mode query lists that order as unpaid again.
                        values.put("PAY_DTIME", System.currentTimeMillis());
                    } else if (item.getItemId() == R.id.action_cancel_payment) {
                        values.put("PAY_DTIME", 0);
                        values.put("CASH", 0);
                        values.put("CARD", 0);
                        values.put("PAY_INFO", "");
                    } else if (item.getItemId() == R.id.action_order) {
                        // Each status action stores its STATUS constant and stamps STATUS_DTIME
                        // with the current time.
                        values.put("STATUS", SaleModel.STATUS_ORDER);
                        values.put("STATUS_DTIME", System.currentTimeMillis());
                    } else if (item.getItemId() == R.id.action_confirm) {
                        values.put("STATUS", SaleModel.STATUS_CONFIRM);
                        values.put("STATUS_DTIME", System.currentTimeMillis());
                    } else if (item.getItemId() == R.id.action_offer) {
                        values.put("STATUS", SaleModel.STATUS_SERVING);
                        values.put("STATUS_DTIME", System.currentTimeMillis());
                    } else if (item.getItemId() == R.id.action_hold) {
                        values.put("STATUS", SaleModel.STATUS_HOLD);
                        values.put("STATUS_DTIME", System.currentTimeMillis());
                    } else if (item.getItemId() == R.id.action_cancel_order) {
                        values.put("STATUS", SaleModel.STATUS_CANCEL);
                        values.put("STATUS_DTIME", System.currentTimeMillis());
                    } else if (item.getItemId() == R.id.action_refund) {
                        values.put("STATUS", SaleModel.STATUS_REFUND);
                        values.put("STATUS_DTIME", System.currentTimeMillis());
                    } else {
                        return false;
                    }

                    // 선택 항목 처리
                    List<Integer> selectedItemPositions = saleAdapter.getSelectedItemIndices();

                    // The success mark is reached only if every update returns without throwing.
                    // endTransaction runs in every case.
                    dbHelper.beginTransaction();

                    try {
                        for (int i = selectedItemPositions.size() - 1; i >= 0; i--) {
                            int selectedItemPosition = selectedItemPositions.get(i);
                            dbHelper.update("SALE", values, "ORDER_CODE = ?", new String[]{saleAdapter.getItem(selectedItemPosition).getOrderCode()});
                        }

                        dbHelper.setTransactionSuccessful();
                    } finally {
                        dbHelper.endTransaction();
                    }
                    // Reloads from the database and then finishes the mode. The mode's cleanup
                    // clears selections on the new adapter.
                    setSaleAdapter();
                    mode.finish();

                    return true;

                case R.id.action_delete:
                    // 선택 항목 처리
                    List<Integer> selectedItems = saleAdapter.getSelectedItemIndices();

                    dbHelper.beginTransaction();

                    try {
                        // Removing from the end keeps earlier positions valid. With positions [1,
                        // 3], row 3 goes first; removing row 1 first would shift the old row 3 to
                        // 2.
                        for (int i = selectedItems.size() - 1; i >= 0; i--) {
                            int selectedItemPosition = selectedItems.get(i);
                            SaleModel.deleteDatabase(saleAdapter.getItem(selectedItemPosition), dbHelper);
                            saleAdapter.removeItem(selectedItemPosition);
                        }
                        dbHelper.setTransactionSuccessful();
                    } finally {
                        dbHelper.endTransaction();
                    }
                    // Delete does not query again; the rows already removed from the adapter are
                    // redrawn.
                    saleAdapter.notifyDataSetChanged();
                    mode.finish();

                    return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing actionMode lets the next long press start a fresh mode through
            // enableActionMode.
            saleAdapter.clearSelections();
            actionMode = null;

            setStatusBarColor(getActivity(), R.color.colorPrimaryDark);
        }

        // 상태표시줄 색상변경
        private void setStatusBarColor(Activity activity, int id) {
            // Window.setStatusBarColor exists only from API 21. The bar must draw its own
            // background, and must not be translucent, for the color to show.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(activity.getResources().getColor(id));
            }
        }
    }
}
