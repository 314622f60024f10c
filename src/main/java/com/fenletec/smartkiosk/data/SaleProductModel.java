/*
 * Holds one product line of a sale: code, name, unit price, option price and description, selected
 * options and quantity. The Cursor constructor of SaleProductAdapter builds it from query columns,
 * and getContentValues turns it back into column values for a database write.
 */
package com.fenletec.smartkiosk.data;

import android.content.ContentValues;

import java.io.Serializable;

public class SaleProductModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;
    private String name;
    /**
     * Stored as Number and read through floatValue() by getContentValues and the adapter, so both
     * prices must be non-null before binding or saving.
     */
    private Number price;
    private Number optionPrice;
    private String optionInfo;
    /**
     * Not set by the constructor and not written by getContentValues. It stays null until
     * setSelectedOptions is called.
     */
    private OptionItemModel[] selectedOptions;

    private int quantity;

    public SaleProductModel(String code, String name, Number price, Number optionPrice, String optionInfo, int quantity) {
        this.code = code;
        this.name = name;
        this.price = price;
        this.optionPrice = optionPrice;
        this.optionInfo = optionInfo;
        this.quantity = quantity;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Number getPrice() {
        return price;
    }

    public Number getOptionPrice() {
        return optionPrice;
    }

    public void setOptionPrice(Number optionPrice) {
        this.optionPrice = optionPrice;
    }

    public String getOptionInfo() {
        return optionInfo;
    }

    public void setOptionInfo(String optionInfo) {
        this.optionInfo = optionInfo;
    }

    public OptionItemModel[] getSelectedOptions() {
        return selectedOptions;
    }

    public void setSelectedOptions(OptionItemModel[] selectedOptions) {
        this.selectedOptions = selectedOptions;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Adds a signed delta and floors the result at zero. For example, quantity 2 plus -5 gives -3,
     * which is stored as 0.
     */
    public void addQuantity(int quantity) {
        this.quantity += quantity;
        if (this.quantity < 0) {
            this.quantity = 0;
        }
    }

    /**
     * The keys PRODUCT_CODE and PRODUCT_NAME differ from the CODE and NAME columns the adapter
     * reads. PRICE and OPTION_PRICE are written as floats.
     */
    public ContentValues getContentValues() {
        ContentValues args = new ContentValues();
        args.put("PRODUCT_CODE", code);
        args.put("PRODUCT_NAME", name);
        args.put("PRICE", price.floatValue());
        args.put("OPTION_PRICE", getOptionPrice().floatValue());
        args.put("OPTION_INFO", getOptionInfo());
        args.put("QUANTITY", quantity);
        return args;
    }
}
