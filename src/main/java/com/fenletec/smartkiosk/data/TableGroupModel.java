package com.fenletec.smartkiosk.data;

/**
 * A group of tables. The name is the key of the TABLE_GROUP row, and tabs are sorted by
 * displayOrder.
 */
public class TableGroupModel {

    private String name;
    private int displayOrder;

    public TableGroupModel(String name, int displayOrder) {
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
