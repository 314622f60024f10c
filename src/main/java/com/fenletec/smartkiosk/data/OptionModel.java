package com.fenletec.smartkiosk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One option group of a product, such as a size, with the items to choose from. It is stored
 * inside OptionsModel's serialized text, so changing the fields or serialVersionUID can keep
 * earlier stored strings from being read back.
 */
public class OptionModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private ArrayList<OptionItemModel> items;

    public OptionModel(String name, ArrayList<OptionItemModel> items) {
        this.name = name;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<OptionItemModel> getItems() {
        return items;
    }

    /**
     * Item labels, in item order, for a dropdown adapter. A label is the item's toString(), so a
     * dropdown position is also the item's index.
     */
    public String[] getAdapter() {
        String[] entries = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            entries[i] = items.get(i).toString();
        }

        return entries;
    }
}
