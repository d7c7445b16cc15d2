/*
 * Bottom single-choice list with a title. It shows the value text of each DropItem and checks and
 * scrolls to the row at current when that index is in range. On a tap it dismisses and hands the
 * DropItem at that position to the listener. values is built in the same order as items, so row
 * positions index items directly.
 */
package com.welnerio.cl.fh.view.dialog;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.model.DropItem;
import com.welnerio.cl.fh.model.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的下拉单选列表：显示各选项的值，点一项后关闭并返回该选项
 */
public class DlistPickerPopupWindow extends BottomPopupWindow {

    public interface OnClickListener<T> {
        void onItemClick(T entity);
    }

    private DlistPickerPopupWindow(Context context, List<DropItem> items, int current, String name,
                                   OnClickListener<KeyValuePair> listener) {
        super(context);
        TextView title = shown(R.id.tv_popup_title);
        title.setText(name);
        List<String> values = new ArrayList<String>();
        for (DropItem item : items) {
            values.add(item.getValue());
        }
        ListView listView = shown(R.id.lv_popup);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, values));
        // A negative or too large current, such as -1, leaves nothing checked and the list at the
        // top.
        if (current >= 0 && current < values.size()) {
            listView.setItemChecked(current, true);
            listView.setSelection(current);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            // The listener is typed on KeyValuePair but receives a DropItem, so this compiles only
            // because DropItem is a KeyValuePair.
            listener.onItemClick(items.get(position));
        });
    }

    /**
     * current 为选中项的序号，name 为列表标题
     */
    public static DlistPickerPopupWindow getListWindow(Context context, List<DropItem> items, int current, String name,
                                                       OnClickListener<KeyValuePair> listener) {
        return new DlistPickerPopupWindow(context, items, current, name, listener);
    }
}
