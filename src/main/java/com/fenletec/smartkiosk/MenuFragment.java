/*
 * Lets the manager edit the menu: category tabs come from CATEGORY in DISPLAY_ORDER, and the list
 * shows the PRODUCT rows of the selected category. The add-category button and the floating button
 * open CategoryEditDialog and ProductEditDialog for new entries. Tapping a product opens it for
 * editing, and reselecting a tab edits that category. Each dialog reports back through a close
 * callback, which rebuilds the tabs or the list from the database.
 */
package com.fenletec.smartkiosk;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.fenletec.smartkiosk.data.CategoryModel;
import com.fenletec.smartkiosk.data.ProductAdapter;
import com.fenletec.smartkiosk.data.ProductModel;
import com.fenletec.smartkiosk.lib.Common;
import com.fenletec.smartkiosk.lib.DbHelper;

public class MenuFragment extends Fragment implements View.OnClickListener, CategoryEditDialog.DialogListener, ProductEditDialog.DialogListener, TabLayout.OnTabSelectedListener {
    /**
     * Opened writable once per fragment instance in onViewCreated and closed in onDestroy.
     */
    private DbHelper dbHelper;
    /**
     * Kept so that a repeated tap does not open a second dialog while one is showing, and so that
     * onDestroy can dismiss it.
     */
    private CategoryEditDialog categoryEditDialog;
    private ProductEditDialog productEditDialog;
    private TabLayout tabsCategory;
    private RecyclerView listProduct;
    private ProductAdapter productAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(dbHelper == null) {
            dbHelper = new DbHelper(getContext());
            dbHelper.openWritable();
        }

        tabsCategory = view.findViewById(R.id.tabs_category);
        // The tabs must exist before the adapter, because setProductAdapter reads the selected
        // tab.
        setCategoryList();

        listProduct = view.findViewById(R.id.list_product);
        setProductAdapter();

        view.findViewById(R.id.button_add_category).setOnClickListener(this);
        view.findViewById(R.id.fab).setOnClickListener(this);
    }

    /**
     * Any open editor is dismissed, so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        dbHelper.close();

        if(productEditDialog != null) {
            productEditDialog.dismiss();
        }

        if(categoryEditDialog != null) {
            categoryEditDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));

        switch(v.getId()) {
            case R.id.button_add_category:
                if(categoryEditDialog == null || !categoryEditDialog.isShowing()) {
                    categoryEditDialog = new CategoryEditDialog(getContext(), this);
                    categoryEditDialog.show();
                }

                break;
            case R.id.fab:
                // A product needs a category, so with no tabs only a warning is shown. Otherwise
                // the new product is preset to the selected tab's category.
                if(tabsCategory.getTabCount() == 0) {
                    Common.alert(getContext(), getContext().getString(R.string.manager_alert_label), getContext().getString(R.string.msg_required_category), Common.AlertType.WARNING, null);
                    return;
                }

                String categoryName = tabsCategory.getTabAt(tabsCategory.getSelectedTabPosition()).getText().toString();
                if(productEditDialog == null || !productEditDialog.isShowing()) {
                    productEditDialog = new ProductEditDialog(getContext(), getActivity(), categoryName, this);
                    productEditDialog.show();
                }

                break;
        }
    }

    @Override
    public void onCategoryEditClose(DialogInterface dialogInterface, boolean changed) {
        // Only a change rebuilds the tabs and then the list, because setCategoryList detaches the
        // listener and does not reload products itself.
        if(changed) {
            setCategoryList();
            setProductAdapter();
        }
    }

    @Override
    public void onProductEditClose(DialogInterface dialogInterface, boolean changed, String category) {
        if(changed) {
            // Selects the tab whose text equals category, so the edited product's category is shown.
            for (int i = 0; i < tabsCategory.getTabCount(); i++) {
                if(tabsCategory.getTabAt(i).getText().toString().equals(category)) {
                    if(i != tabsCategory.getSelectedTabPosition()) {
                        tabsCategory.getTabAt(i).select();
                    }
                    break;
                }
            }
        }

        // The list is reloaded after every close, changed or not. When a different tab was
        // selected above, onTabSelected has already reloaded it once.
        setProductAdapter();
    }

    /**
     * Rebuilds the category tabs. The listener is detached while adding, because the first added
     * tab becomes selected and would otherwise reload products in the middle of the rebuild.
     */
    public void setCategoryList() {
        tabsCategory.removeAllTabs();
        tabsCategory.removeOnTabSelectedListener(this);

        Cursor cursor = dbHelper.selectAll("CATEGORY", "DISPLAY_ORDER ASC");
        while(cursor.moveToNext()) {
            CategoryModel category = new CategoryModel(
                    cursor.getString(cursor.getColumnIndex("NAME")),
                    cursor.getInt(cursor.getColumnIndex("DISPLAY_ORDER"))
            );
            tabsCategory.addTab(tabsCategory.newTab().setText(category.getName()).setTag(category));
        }
        cursor.close();

        tabsCategory.addOnTabSelectedListener(this);
    }

    /**
     * Lists all products by code when no tab is selected, as when no category exists, and
     * otherwise the products whose CATEGORY equals the selected tab's text. Tapping an item edits
     * it unless an editor is already showing; a long press does nothing.
     */
    public void setProductAdapter() {
        if(tabsCategory.getSelectedTabPosition() == TabLayout.Tab.INVALID_POSITION) {
            productAdapter = new ProductAdapter(dbHelper.selectAll("PRODUCT", "CODE ASC"), getContext());
        } else {
            String categoryName = tabsCategory.getTabAt(tabsCategory.getSelectedTabPosition()).getText().toString();
            productAdapter = new ProductAdapter(dbHelper.getDatabase().query("PRODUCT", null, "CATEGORY = ?", new String[] {categoryName}, null, null, "CODE ASC"), getContext());
        }

        productAdapter.setOnClickListener(new ProductAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, ProductModel item, int position) {
                if(productEditDialog == null || !productEditDialog.isShowing()) {
                    productEditDialog = new ProductEditDialog(getContext(), getActivity(), item, MenuFragment.this);
                    productEditDialog.show();
                }
            }

            @Override
            public void onItemLongClick(View view, ProductModel item, int position) {
            }
        });
        listProduct.setAdapter(productAdapter);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        setProductAdapter();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Reselecting the current tab edits its category. The product count passed is the current
     * list's size, which holds that category's products.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if(categoryEditDialog == null || !categoryEditDialog.isShowing()) {
            categoryEditDialog = new CategoryEditDialog(getContext(), (CategoryModel)tab.getTag(), productAdapter.getItemCount(), this);
            categoryEditDialog.show();
        }
    }
}
