/*
 * Order-taking screen for one table: it lists active products by category, builds a cart of sale
 * lines and turns the cart into an order. Tapping a product either adds it straight to the cart or
 * opens an option dialog, whose close callback adds, updates or removes a cart line. Each of these
 * changes ends in calcOrderTotal, which also enables or disables the order button. A
 * code-to-category map lets a tapped cart line switch to its product's tab for editing. Pressing
 * order builds a SaleModel with a daily sequence code and hands it to SaleInfoDialog.
 */
package com.fenletec.smartkiosk;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.fenletec.smartkiosk.data.CategoryModel;
import com.fenletec.smartkiosk.data.ProductAdapter;
import com.fenletec.smartkiosk.data.ProductModel;
import com.fenletec.smartkiosk.data.SaleModel;
import com.fenletec.smartkiosk.data.SaleProductAdapter;
import com.fenletec.smartkiosk.data.SaleProductModel;
import com.fenletec.smartkiosk.filter.DecimalTextWatcher;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrderFragment extends Fragment implements View.OnClickListener,
        TabLayout.OnTabSelectedListener,
        ProductAdapter.OnClickListener,
        SaleProductAdapter.OnClickListener,
        OptionChoiceDialog.DialogListener {

    private DbHelper dbHelper;
    private ViewGroup layoutOrderPage;
    private TabLayout tabsCategory;
    private RecyclerView listProduct;
    private RecyclerView listSaleProduct;
    private TextView textOrderTotal;
    private Button buttonOrder;
    private ProductAdapter productAdapter;
    private SaleProductAdapter saleProductAdapter;
    private SaleInfoDialog saleInfoDialog;
    private OptionChoiceDialog optionChoiceDialog;
    /**
     * Maps each product code to its category name, loaded once in onViewCreated; onItemClick for a
     * cart line uses it to find the tab that holds the product.
     */
    private HashMap<String, String> productCategoryMap;
    private String tableCode;
    private SaleModel saleModel;
    /**
     * True only when order information is not sent and the skin index is 2 or higher; when false,
     * a new order is recorded as paid in cash at once.
     */
    private boolean payMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Hides every item the activity put in the menu, leaving only the up arrow enabled in
        // onViewCreated.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(Common.getPreferences().getString("business_place_name", getString(R.string.app_name)) + " - " + getString(R.string.order_fragment_label));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        // Requires the arguments bundle to be set; a missing TableCode becomes an empty string.
        tableCode = getArguments().getString("TableCode", "");
        // For example, send_order_information false and skin index 3 gives true, while skin index
        // 1 gives false whatever the other flag is.
        payMode = !Common.getPreferences().getBoolean("send_order_information", false) && Common.getPreferences().getInt("application-skin-index", 0) >= 2;

        // Opened here and closed in onDestroy; the cursors below and the product adapter's cursor
        // read through it.
        dbHelper = new DbHelper(getContext());
        dbHelper.open();

        layoutOrderPage = view.findViewById(R.id.layout_order_page);

        tabsCategory = view.findViewById(R.id.tabs_category);
        listProduct = view.findViewById(R.id.list_product);
        listSaleProduct = view.findViewById(R.id.list_sale_product);
        textOrderTotal = view.findViewById(R.id.text_order_total);
        buttonOrder = view.findViewById(R.id.button_order);

        // Covers every product regardless of STATUS, so a cart line can still be matched to its
        // category.
        Cursor productData = dbHelper.select("SELECT CODE, CATEGORY FROM PRODUCT", null);
        productCategoryMap = new HashMap<>();
        while (productData.moveToNext()) {
            productCategoryMap.put(productData.getString(productData.getColumnIndex("CODE")), productData.getString(productData.getColumnIndex("CATEGORY")));
        }
        productData.close();

        // Tabs must exist before setProductAdapter, which reads the selected tab to choose its
        // query.
        setCategoryList();
        setProductAdapter();

        saleProductAdapter = new SaleProductAdapter(new ArrayList<SaleProductModel>(), getContext(), R.layout.item_sale_product);
        saleProductAdapter.setOnClickListener(this);
        listSaleProduct.setAdapter(saleProductAdapter);

        buttonOrder.setOnClickListener(this);

        calcOrderTotal();

        Common.showHelp(getActivity(), view, R.string.help_long_click_explanation, Gravity.TOP | Gravity.END, Toast.LENGTH_LONG);
    }

    @Override
    public void onDestroy() {
        dbHelper.close();

        Common.clearHelp();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Asks for confirmation only when the cart has lines, since leaving discards them;
                // with an empty cart the screen is left at once.
                if (saleProductAdapter.getItems().size() > 0) {
                    Common.confirm(getContext(),
                            getContext().getString(R.string.customer_alert_label),
                            getContext().getString(R.string.msg_cancel_confirm),
                            Common.AlertType.INFO,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only the positive button leaves; any other choice keeps the
                                    // cart.
                                    if (DialogInterface.BUTTON_POSITIVE == i) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            }
                    );
                } else {
                    getActivity().onBackPressed();
                }
                return true;
        }

        return false;
    }

    @Override
    public void onClick(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));
        switch (view.getId()) {
            case R.id.button_order:
                // getOrderCode advances the stored sequence on every press, even if the dialog is
                // then cancelled.
                saleModel = new SaleModel(getOrderCode(), Common.getPreferences().getString("device_name", ""));
                saleModel.setProducts(saleProductAdapter.getItems());
                // The amount is summed from the same list that calcOrderTotal uses, so it matches
                // the total on screen.
                saleModel.setSaleAmount(SaleModel.calcTotal(saleModel.getProducts()));
                saleModel.setSaleDtime(System.currentTimeMillis());
                saleModel.setTableCode(tableCode);
                saleModel.setStatus(SaleModel.STATUS_ORDER);
                saleModel.setStatusDtime(System.currentTimeMillis());

                // Outside pay mode the order is settled at once: it is marked paid now, with cash
                // equal to the sale amount.
                if (!payMode) {
                    saleModel.setPayDtime(System.currentTimeMillis());
                    saleModel.setCash(saleModel.getSaleAmount());
                }

                // No new dialog is built while one is already showing, so a double tap does not
                // stack dialogs.
                if (saleInfoDialog == null || !saleInfoDialog.isShowing()) {
                    saleInfoDialog = new SaleInfoDialog(getContext(), saleModel, Common.OperatorType.CUSTOMER, payMode,
                            new SaleInfoDialog.DialogListener() {
                                @Override
                                public void onSaleInfoClose(DialogInterface dialog, SaleInfoDialog.ResultType resultType, SaleModel saleInfo) {
                                    // Any result except CANCEL leaves this screen; cancelling
                                    // returns to the unchanged cart.
                                    if (resultType != SaleInfoDialog.ResultType.CANCEL) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            }
                    );
                    saleInfoDialog.show();
                }
                break;
        }
    }

    /**
     * Builds "yyyyMMdd-NNNNNNNN" from the sequence_date and sequence_no preferences. Whole days
     * since sequence_date come from integer division. A result of one or more restarts the
     * sequence at the current time, and zero keeps the stored date and counter. For example, a
     * stored counter of 12 with 5 hours elapsed gives "-00000013". With 30 hours elapsed, days is
     * 1, so the number restarts at 1. With no stored date, the elapsed time is huge, so the first
     * call starts a sequence. synchronized stops two calls on this fragment from reading the same
     * counter.
     */
    public synchronized String getOrderCode() {
        SharedPreferences.Editor editor = Common.getPreferences().edit();

        int days = (int)((System.currentTimeMillis() - Common.getPreferences().getLong("sequence_date", 0)) / DateUtils.DAY_IN_MILLIS);
        long sequenceDate;
        long sequenceNo;
        if (days > 0) {
            sequenceDate = System.currentTimeMillis();
            sequenceNo = 0;
            editor.putLong("sequence_date", sequenceDate);
        } else {
            sequenceDate = Common.getPreferences().getLong("sequence_date", 0);
            sequenceNo = Common.getPreferences().getLong("sequence_no", 0);
        }
        sequenceNo++;
        editor.putLong("sequence_no", sequenceNo);
        // commit writes synchronously, so the new counter is stored before the code is returned.
        editor.commit();

        // The date part comes from sequenceDate, the moment the current sequence started, which is
        // not necessarily today.
        return String.format("%s-%08d", new SimpleDateFormat("yyyyMMdd").format(sequenceDate), sequenceNo);
    }

    public void setCategoryList() {
        // The listener is detached while tabs are rebuilt. Otherwise adding the first tab, which
        // TabLayout selects automatically, would reload the product list mid-rebuild; the caller
        // loads the products afterwards.
        tabsCategory.removeAllTabs();
        tabsCategory.removeOnTabSelectedListener(this);

        Cursor cursor = dbHelper.selectAll("CATEGORY", "DISPLAY_ORDER ASC");
        while (cursor.moveToNext()) {
            CategoryModel category = new CategoryModel(
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getInt(cursor.getColumnIndex("DISPLAY_ORDER")));
            tabsCategory.addTab(
                    tabsCategory.newTab()
                            .setText(category.getName())
                            .setTag(category)
            );
        }
        cursor.close();
        tabsCategory.addOnTabSelectedListener(this);
    }

    public void setProductAdapter() {
        // Lists only products with STATUS 0, ordered by code. With no selected tab, which happens
        // when there are no categories, every such product is listed. Otherwise the CATEGORY
        // column must equal the selected tab's text. The cursor goes to the new adapter and is not
        // closed here.
        Cursor cursor;
        if (tabsCategory.getSelectedTabPosition() == TabLayout.Tab.INVALID_POSITION) {
            cursor = dbHelper.getDatabase().query("PRODUCT", null,
                    "STATUS = ?", new String[]{"0"}, null, null, "CODE ASC"
            );
        } else {
            String category = tabsCategory.getTabAt(tabsCategory.getSelectedTabPosition()).getText().toString();
            cursor = dbHelper.getDatabase().query("PRODUCT", null,
                    "CATEGORY = ? AND STATUS = ?", new String[]{category, "0"}, null, null, "CODE ASC"
            );
        }

        productAdapter = new ProductAdapter(cursor, getContext());
        productAdapter.setOnClickListener(this);
        listProduct.setAdapter(productAdapter);
    }

    /**
     * Merges into an existing line when code, option price (compared as floats) and option info
     * all match, adding the quantity; otherwise it appends the item. Returns the line that now
     * holds the quantity, which is the existing line on a merge. Does not refresh the total, so
     * callers follow with calcOrderTotal.
     */
    public SaleProductModel addSaleProduct(SaleProductModel saleProductItem) {
        List<SaleProductModel> list = saleProductAdapter.getItems();
        for (SaleProductModel item : list) {
            if (item.getCode().equals(saleProductItem.getCode())
                    && item.getOptionPrice().floatValue() == saleProductItem.getOptionPrice().floatValue()
                    && item.getOptionInfo().equals(saleProductItem.getOptionInfo())) {
                int index = list.indexOf(item);
                item.addQuantity(saleProductItem.getQuantity());
                saleProductAdapter.notifyItemChanged(index);
                listSaleProduct.scrollToPosition(index);
                return item;
            }
        }

        saleProductAdapter.getItems().add(saleProductItem);
        saleProductAdapter.notifyDataSetChanged();
        listSaleProduct.scrollToPosition(listSaleProduct.getAdapter().getItemCount() - 1);

        return saleProductItem;
    }

    public void calcOrderTotal() {
        // A zero total, including an empty cart, disables and greys the order button; any non-zero
        // total enables it.
        Number total = SaleModel.calcTotal(saleProductAdapter.getItems());
        textOrderTotal.setText(DecimalTextWatcher.toString(total));

        if (total.floatValue() == 0) {
            buttonOrder.setEnabled(false);
            buttonOrder.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorDisableButton));
        } else {
            buttonOrder.setEnabled(true);
            buttonOrder.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each tab change replaces the product adapter with a fresh query for that category.
        setProductAdapter();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onItemClick(View view, ProductModel productItem, int pos) {
        // Products with options go through OptionChoiceDialog, whose close calls
        // onOptionChoiceClose; other products are added directly and merge with an identical line.
        if (productItem.getOptions().getList().size() > 0) {
            if (optionChoiceDialog == null || !optionChoiceDialog.isShowing()) {
                optionChoiceDialog = new OptionChoiceDialog(getContext(), productItem, this);
                optionChoiceDialog.show();
            }
        } else {
            addSaleProduct(new SaleProductModel(productItem.getCode(), productItem.getName(), productItem.getPrice(), 0, "", 1));
            calcOrderTotal();
        }
    }

    @Override
    public void onItemLongClick(View view, ProductModel productItem, int pos) {
        // A long press shows the description only when it is non-empty.
        if (productItem.getDescription() != null && productItem.getDescription().length() > 0) {
            Common.show(getContext(), productItem.getName(), productItem.getDescription());
        }
    }

    @Override
    public void onOptionChoiceClose(DialogInterface dialog, Common.UpdateType updateType, ProductModel productItem, SaleProductModel saleProductItem) {
        // NEW may still merge into an existing line through addSaleProduct. UPDATE means the given
        // line was changed in place, so only its row is redrawn, with the item as payload.
        if (updateType == Common.UpdateType.NEW) {
            addSaleProduct(saleProductItem);
        } else if (updateType == Common.UpdateType.UPDATE) {
            saleProductAdapter.notifyItemChanged(saleProductAdapter.getItems().indexOf(saleProductItem), saleProductItem);
        } else if (updateType == Common.UpdateType.DELETE) {
            // A new item deleted at quantity 0 was never added, so there may be nothing to remove.
            saleProductAdapter.getItems().remove(saleProductItem);
            saleProductAdapter.notifyDataSetChanged();
        }
        // Runs for every result, so quantity changes and removals show in the total and the button
        // state.
        calcOrderTotal();
    }

    @Override
    public void onItemClick(View view, SaleProductModel saleProductItem, int pos) {
        // Codes missing from the map, which was loaded when the view was created, are ignored.
        if (!productCategoryMap.containsKey(saleProductItem.getCode())) {
            return;
        }

        String category = productCategoryMap.get(saleProductItem.getCode());
        // Switching the tab rebuilds productAdapter through onTabSelected. That puts the product
        // into the list searched below, which holds only the current tab's products. With no
        // categories there is no tab, and the list holds every product.
        if (tabsCategory.getSelectedTabPosition() != TabLayout.Tab.INVALID_POSITION && !category.equals(tabsCategory.getTabAt(tabsCategory.getSelectedTabPosition()).getText().toString())) {
            for (int i = 0; i < tabsCategory.getTabCount(); i++) {
                if (category.equals(tabsCategory.getTabAt(i).getText().toString())) {
                    tabsCategory.selectTab(tabsCategory.getTabAt(i));
                    break;
                }
            }
        }

        // The product is looked up in the current product list, which only shows STATUS 0
        // products; if it is not found, no dialog opens. The dialog gets the existing cart line,
        // which the UPDATE and DELETE branches of onOptionChoiceClose act on.
        if (optionChoiceDialog == null || !optionChoiceDialog.isShowing()) {
            for (ProductModel product : productAdapter.getItems()) {
                if (product.getCode().equals(saleProductItem.getCode())) {
                    optionChoiceDialog = new OptionChoiceDialog(getContext(), product, saleProductItem, this);
                    optionChoiceDialog.show();
                    break;
                }
            }
        }
    }

    @Override
    public void onItemLongClick(View view, SaleProductModel saleProductItem, int pos) {
    }
}
