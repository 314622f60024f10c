/*
 * Holds a list of OptionModel and turns it into one line of text and back using Java serialization
 * and Base64 with NO_WRAP. getList creates the list on first use, so callers never get null, even
 * from a deserialized object whose list was null. deserializing returns null for null input, and
 * also when reading fails, because exceptions are caught and only printed.
 */
package com.fenletec.smartkiosk.data;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OptionsModel implements Serializable  {

    /**
     * Stored strings deserialize only while this matches the value they were written with.
     */
    private static final long serialVersionUID = 1L;

    private ArrayList<OptionModel> list;

    public ArrayList<OptionModel> getList() {
        if (list == null) list = new ArrayList<>();
        return list;
    }

    /**
     * Option names in list order, for use as dropdown entries; an empty list yields an empty
     * array.
     */
    public String[] getAdapter() {
        List<String> items = new ArrayList<>();
        for (OptionModel item : getList()) {
            items.add(item.getName());
        }

        String[] entries = new String[items.size()];
        items.toArray(entries);

        return entries;
    }

    public String serializing() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bytes = null;

        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this);
            bytes = byteArrayOutputStream.toByteArray();

            objectOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static OptionsModel deserializing(String data) {
        // Returning null here lets a missing stored value mean no options.
        if (data == null) return null;

        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        OptionsModel optionsModel = null;

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            optionsModel = (OptionsModel) objectInputStream.readObject();

            objectInputStream.close();
            byteArrayInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return optionsModel;
    }
}
