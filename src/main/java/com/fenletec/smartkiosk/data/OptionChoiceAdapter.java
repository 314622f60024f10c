package com.fenletec.smartkiosk.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputLayout;
import com.fenletec.smartkiosk.R;

import java.util.List;

/**
 * Shows each OptionModel as a dropdown field, with the option name as its hint and the option's
 * choices as entries. The current choice is read from values at the same position. A selection is
 * passed to OnClickListener with the option and the index of the chosen entry.
 */
public class OptionChoiceAdapter extends ArrayAdapter<OptionModel> {

    public interface OnClickListener {
        void onItemClick(View view, OptionModel model, int position);
    }

    /**
     * The same list handed to super, so getItems returns the adapter's own backing list.
     */
    private final List<OptionModel> items;
    /**
     * Indexed in step with items; if it is null or shorter than items, the rows beyond it show no
     * choice.
     */
    private final OptionItemModel[] values;
    private Context context;
    // 클릭 이벤트
    private OptionChoiceAdapter.OnClickListener onClickListener = null;

    public OptionChoiceAdapter(Context context, int textViewResourceId, List<OptionModel> items,
                               final OptionItemModel values[]) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.values = values;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_dropdown, parent, false);
        }

        final OptionModel item = items.get(position);
        TextInputLayout textInputLayout = convertView.findViewById(R.id.layout_select_option);
        AutoCompleteTextView dropdownMenu = convertView.findViewById(R.id.dropdown_select_option);

        textInputLayout.setHint(item.getName());

        // Each bind builds a fresh choice adapter, so a reused row shows the entries of the option
        // it now holds.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(),
                R.layout.item_material_spinner, item.getAdapter());
        dropdownMenu.setAdapter(arrayAdapter);

        // Passing false to setText keeps the dropdown from filtering or popping open when the
        // current choice is shown. A row without a choice is cleared, since a reused view may
        // still show another option's choice.
        if (values != null && values.length > position && values[position] != null) {
            dropdownMenu.setText(values[position].toString(), false);
        } else {
            dropdownMenu.setText("", false);
        }

        // The listener is replaced on every bind, so a recycled view reports its current option.
        // clickPosition is the index within that option's choices, not the row position.
        dropdownMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int clickPosition, final long id) {
                if (onClickListener != null) {
                    onClickListener.onItemClick(view, item, clickPosition);
                }
            }
        });

        return convertView;
    }

    public List<OptionModel> getItems() {
        return items;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
