/*
 * Holds one sale, with its amounts, times, payment details, status code and line items, and moves
 * it between three forms. getContentValues maps the header fields to SALE table columns, and
 * insertDatabase and deleteDatabase write or remove the SALE row together with its SALE_PRODUCT
 * rows. serializing turns the whole object graph, line items included, into a one-line Base64
 * string of Java serialization. deserializing reads such a string back and refuses classes outside
 * this package, java.lang and java.util.
 */
package com.fenletec.smartkiosk.data;

import android.content.ContentValues;
import android.util.Base64;

import com.fenletec.smartkiosk.lib.DbHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SaleModel implements Serializable
{
    /**
     * The same number as STATUS_SERVING, kept as a String.
     */
    public static final String HIGHEST_NORMAL_STATUS = "2";

    /**
     * Codes stored in the STATUS column. SaleAdapter uses them to index its label array and gives
     * the first three their own row colours.
     */
    public static final int STATUS_ORDER = 0;
    public static final int STATUS_CONFIRM = 1;
    public static final int STATUS_SERVING = 2;
    public static final int STATUS_HOLD = 3;
    public static final int STATUS_CANCEL = 4;
    public static final int STATUS_REFUND = 5;

    private String orderCode;
    private String tableCode;
    /**
     * The amounts are typed as Number: the constructor boxes 0 as an Integer and cursor reads box
     * Floats. All of them are written out as float.
     */
    private Number saleAmount;
    private String memo;
    private long saleDtime;
    private Number discount;
    private Number cash;
    private Number card;
    private String payInfo;
    /**
     * 0 means unpaid; any other value is read as a time in milliseconds.
     */
    private long payDtime;

    private String orderDeviceName;
    private String originOrderCode;

    private int status;
    private long statusDtime;

    private List<SaleProductModel> products;

    /**
     * Changing this value makes strings written earlier fail to read, so deserializing returns
     * null for them.
     */
    private static final long serialVersionUID = 1;

    /**
     * saleDtime starts at the current time and payDtime at 0. status stays 0, which is
     * STATUS_ORDER, while memo, payInfo and statusDtime keep their field defaults.
     */
    public SaleModel(String orderCode, String orderDeviceName) {
        this.orderCode = orderCode;
        this.tableCode = "";
        this.saleAmount = 0;
        this.saleDtime = System.currentTimeMillis();
        this.discount = 0;
        this.cash = 0;
        this.card = 0;
        this.payDtime = 0;
        this.products = new ArrayList<>();

        this.orderDeviceName = orderDeviceName;
        this.originOrderCode = null;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getTableCode() {
        return tableCode;
    }

    public void setTableCode(String tableCode) {
        this.tableCode = tableCode;
    }

    public Number getSaleAmount() {
        return saleAmount;
    }

    public void setSaleAmount(Number saleAmount) {
        this.saleAmount = saleAmount;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public long getSaleDtime() {
        return saleDtime;
    }

    public void setSaleDtime(long saleDtime) {
        this.saleDtime = saleDtime;
    }

    public Number getDiscount() {
        return discount;
    }

    public void setDiscount(Number discount) {
        this.discount = discount;
    }

    public Number getCash() {
        return cash;
    }

    public void setCash(Number cash) {
        this.cash = cash;
    }

    public Number getCard() {
        return card;
    }

    public void setCard(Number card) {
        this.card = card;
    }

    public String getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(String payInfo) {
        this.payInfo = payInfo;
    }

    public long getPayDtime() {
        return payDtime;
    }

    public void setPayDtime(long payDtime) {
        this.payDtime = payDtime;
    }

    public String getOrderDeviceName() { return orderDeviceName; }

    public void setOrderDeviceName(String orderDeviceName) { this.orderDeviceName = orderDeviceName; }

    public String getOriginOrderCode() { return originOrderCode; }

    public void setOriginOrderCode(String originOrderCode) { this.originOrderCode = originOrderCode; }

    public int getStatus() { return this.status; }

    public void setStatus(int status) { this.status = status; }

    public long getStatusDtime() { return statusDtime; }

    public void setStatusDtime(long statusDtime) { this.statusDtime = statusDtime; }

    public List<SaleProductModel> getProducts() { return products; }

    public void setProducts(List<SaleProductModel> products) { this.products = products; }

    /**
     * Line items are not included here; insertDatabase writes them as SALE_PRODUCT rows. The four
     * Number fields must be non-null, because floatValue is called on each of them.
     */
    public ContentValues getContentValues()
    {
        final ContentValues values = new ContentValues();
        values.put("ORDER_CODE", this.orderCode);
        values.put("TABLE_CODE", this.tableCode);
        values.put("SALE_AMOUNT", this.saleAmount.floatValue());
        values.put("MEMO", this.memo);
        values.put("SALE_DTIME", this.saleDtime);
        values.put("DISCOUNT", this.discount.floatValue());
        values.put("CASH", this.cash.floatValue());
        values.put("CARD", this.card.floatValue());
        values.put("PAY_INFO", this.payInfo);
        values.put("PAY_DTIME", this.payDtime);
        values.put("ORDER_DEVICE_NAME", this.orderDeviceName);
        values.put("ORIGIN_ORDER_CODE", this.originOrderCode);
        values.put("STATUS", this.status);
        values.put("STATUS_DTIME", this.statusDtime);
        return values;
    }

    /**
     * Each line adds price plus option price, times quantity, in float. For example, 3.5 plus 0.5
     * at quantity 2 adds 8.0, and an empty list gives 0.
     */
    public static Number calcTotal(List<SaleProductModel> products) {
        float total = 0;
        for(SaleProductModel product : products) {
            total += (product.getPrice().floatValue() + product.getOptionPrice().floatValue()) * product.getQuantity();
        }
        return total;
    }

    /**
     * Writes this object together with its products list. The NO_WRAP Base64 output has no line
     * breaks, so it fits in one text field.
     */
    public String serializing()
    {
        ObjectOutputStream objectOut = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = null;
        try
        {
            objectOut = new ObjectOutputStream(byteArrayOutputStream);
            objectOut.writeObject(this);
            buffer = byteArrayOutputStream.toByteArray();
            objectOut.close();
            byteArrayOutputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    /**
     * A null string gives null, and any failure while reading the object is printed and also gives
     * null.
     */
    public static SaleModel deserializing(final String s)
    {
        if (s == null)
            return null;

        ObjectInputStream objectIn = null;
        SaleModel object = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP));
        try
        {
            // Each class descriptor in the stream is checked before it is loaded, so
            // SaleProductModel, java.util.ArrayList and java.lang.Float pass. Dynamic proxy
            // classes are always refused.
            objectIn = new ObjectInputStream(byteArrayInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isDeserializableClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in sale data");
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Proxy classes are not supported in sale data");
                }
            };
            object = (SaleModel) objectIn.readObject();
            objectIn.close();
            byteArrayInputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return object;
    }

    private static boolean isDeserializableClass(String name) {
        int i = 0;
        while (i < name.length() && name.charAt(i) == '[')
            i++;
        if (i > 0) {
            if (name.length() == i + 1)
                return true;
            if (name.charAt(i) != 'L' || !name.endsWith(";"))
                return false;
            name = name.substring(i + 1, name.length() - 1);
        }
        return isInPackage(name, SaleModel.class.getPackage().getName())
                || isInPackage(name, "java.lang")
                || isInPackage(name, "java.util");
    }

    /**
     * Allows only direct members of pkg. java.util.ArrayList passes for java.util, but
     * java.util.concurrent.Semaphore does not. Nested classes use $, so java.util.HashMap$Node
     * passes.
     */
    private static boolean isInPackage(String name, String pkg) {
        return name.startsWith(pkg + ".") && name.indexOf('.', pkg.length() + 1) < 0;
    }

    /**
     * Writes the SALE row first and then one SALE_PRODUCT row per line item. Each item row carries
     * the order code and a SEQ that counts from 0 in list order.
     */
    public static void insertDatabase(final SaleModel model, final DbHelper dbHelper) {
        // sale
        dbHelper.insert("SALE", model.getContentValues());

        // sale product
        for (int i = 0; i < model.getProducts().size(); i++) {
            final ContentValues contentValues = model.getProducts().get(i).getContentValues();
            contentValues.put("ORDER_CODE", model.getOrderCode());
            contentValues.put("SEQ", i);
            dbHelper.insert("SALE_PRODUCT", contentValues);
        }
    }

    /**
     * Removes the line items before the sale row, matching both by order code alone.
     */
    public static void deleteDatabase(final SaleModel model, final DbHelper dbHelper) {
        // sale product
        dbHelper.delete("SALE_PRODUCT", "ORDER_CODE = ?", new String[] { model.getOrderCode() });

        // sale
        dbHelper.delete("SALE", "ORDER_CODE = ?", new String[] { model.getOrderCode() });
    }
}
