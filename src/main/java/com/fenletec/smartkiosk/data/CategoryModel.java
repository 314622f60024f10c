package com.fenletec.smartkiosk.data;

/**
 * A product category. The name is the key of the CATEGORY row, and tabs are sorted by
 * displayOrder.
 */
public class CategoryModel {

    private String name;
    private int displayOrder;

    public CategoryModel(String name, int displayOrder) {
        this.name = name;
        this.displayOrder = displayOrder;
    }

    public String getName() {
        return name;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }
}
