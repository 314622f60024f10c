package com.fenletec.smartkiosk.data;

import android.graphics.Bitmap;

/**
 * One PRODUCT row. status is the position in product_status_entries, and 0 is on sale.
 */
public class ProductModel {

    private String code;
    private String name;
    private String description;
    private Number price;
    private String category;
    private OptionsModel options;
    private int status;
    private Bitmap image;

    /**
     * Null options, as for a new product or an OPTIONS value that cannot be read back, become an
     * empty OptionsModel, so getOptions() never returns null.
     */
    public ProductModel(String code, String name, String description, Number price, String category,
                        OptionsModel options, int status, Bitmap image) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.price = price;
        this.category = category;
        this.options = options != null ? options : new OptionsModel();
        this.status = status;
        this.image = image;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Number getPrice() {
        return price;
    }

    public String getCategory() {
        return category;
    }

    public OptionsModel getOptions() {
        return options;
    }

    public int getStatus() {
        return status;
    }

    public Bitmap getImage() {
        return image;
    }
}
