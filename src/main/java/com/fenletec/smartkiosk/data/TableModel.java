/*
 * Describes one table: code, name, group and device name fixed at construction, plus mutable
 * content and a notice status. TableAdapter shows the content only when it is a SaleModel, and it
 * uses the status to pick a notice message and card color.
 */
package com.fenletec.smartkiosk.data;

public class TableModel {
    /**
     * Notice states read by TableAdapter. Any value other than STATUS_NORMAL makes it show a
     * notice.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_ORDER_NOTICE = 1;
    public static final int STATUS_CALL_NOTICE = 9;

    private String code;
    private String name;
    private String tableGroup;
    private String slaveDeviceName;
    private Object content;
    private int status;

    public TableModel(String code, String name, String tableGroup, String slaveDeviceName) {
        this.code = code;
        this.name = name;
        this.tableGroup = tableGroup;
        this.slaveDeviceName = slaveDeviceName;
        content = null;
        status = STATUS_NORMAL;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public String getSlaveDeviceName() {
        return slaveDeviceName;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object obj) {
        this.content = obj;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Joins group and name with a hyphen, with no check for an empty or null group.
     */
    @Override
    public String toString() {
        return this.tableGroup + "-" + this.name;
    }

}
