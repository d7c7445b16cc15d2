/*
 * Bottom popup menu. addAction appends an item to both the actions list and the adapter's titles,
 * so list positions match indexes in actions. A tap first dismisses the popup, then reports the
 * item, its position and its title to the listener, if one is set.
 */
package com.welnerio.cl.fh.view.dialog;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.model.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的菜单，列出各项的标题，点一项后关闭并通知监听
 */
public class ContextMenuPopupWindow extends BottomPopupWindow {

    /**
     * Kept in step with the adapter's titles only because items are added through addAction.
     */
    private final List<ActionItem> actions = new ArrayList<ActionItem>();
    private final ArrayAdapter<String> adapter;
    private OnItemOnClickListener itemOnClickListener;

    public interface OnItemOnClickListener {
        void onItemClick(ActionItem item, int position, String title);
    }

    public ContextMenuPopupWindow(Context context) {
        super(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ListView listView = shown(R.id.lv_popup);
        listView.setAdapter(adapter);
        // 点击时才取监听：调用方在 show 之后才设置
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            ActionItem item = actions.get(position);
            if (itemOnClickListener != null) {
                itemOnClickListener.onItemClick(item, position, item.getTitle());
            }
        });
    }

    public void addAction(ActionItem action) {
        actions.add(action);
        adapter.add(action.getTitle());
    }

    public void setItemOnClickListener(OnItemOnClickListener listener) {
        itemOnClickListener = listener;
    }
}
