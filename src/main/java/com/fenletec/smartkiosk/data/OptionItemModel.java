package com.fenletec.smartkiosk.data;

import com.fenletec.smartkiosk.filter.DecimalTextWatcher;

import java.io.Serializable;

/**
 * One choice of an option group and its extra price. It is serialized inside OptionsModel and,
 * as a chosen option, inside SaleModel, whose reader accepts only classes of this package,
 * java.lang and java.util; the fields must stay within those.
 */
public class OptionItemModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Number price;

    public OptionItemModel(String name, Number price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Number getPrice() {
        return price;
    }

    public void setPrice(Number price) {
        this.price = price;
    }

    /**
     * The dropdown label, in the same form as the option info of a sale line: for example
     * "Large(+500)".
     */
    @Override
    public String toString() {
        return name + "(+" + DecimalTextWatcher.toString(price) + ")";
    }
}
