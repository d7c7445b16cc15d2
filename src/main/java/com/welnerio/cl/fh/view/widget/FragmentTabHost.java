/*
 * TabHost that draws only the tab indicators. Each tab's content is an empty zero-sized view, and
 * setup ignores its manager and container arguments. Pages therefore have to be shown by a
 * separate view that reacts to tab changes. Selecting the tab that is already current, by index or
 * by tag, is skipped.
 */
package com.welnerio.cl.fh.view.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

/**
 * 只管理标签的 TabHost：页面由容器（ViewPager）中的 Fragment 显示，标签切换时不再另建 Fragment
 */
public class FragmentTabHost extends TabHost {
    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        // Plain TabHost setup must run before any addTab call.
        setup();
    }

    /**
     * 与系统 TabHost 一致：切换到当前标签时不再通知监听
     */
    @Override
    public void setCurrentTab(int index) {
        if (index != getCurrentTab()) {
            super.setCurrentTab(index);
        }
    }

    @Override
    public void setCurrentTabByTag(String tag) {
        // tag must not be null here, or equals throws.
        if (!tag.equals(getCurrentTabTag())) {
            super.setCurrentTabByTag(tag);
        }
    }

    /**
     * 标签内容为空视图，页面由 containerId 的容器显示
     */
    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        // The Class and Bundle arguments are not used; every tab gets the same kind of blank view.
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                View view = new View(getContext());
                view.setMinimumWidth(0);
                view.setMinimumHeight(0);
                return view;
            }
        });
        addTab(tabSpec);
    }
}
