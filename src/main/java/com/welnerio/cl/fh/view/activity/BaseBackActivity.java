/*
 * Template for the screens with a title bar. onCreate registers the activity with App, then calls
 * findviews, binddata and setlisteners in that order. Subclasses must call setContentView before
 * super.onCreate, because findviews looks views up at once.
 */
package com.welnerio.cl.fh.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.welnerio.cl.fh.App;

/**
 * 带标题栏的界面：子类先设置布局，super.onCreate 之后依次查找控件、绑定数据、设置监听
 */
public abstract class BaseBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().addActivity(this);
        findviews();
        binddata();
        setlisteners();
    }

    protected abstract void findviews();

    protected abstract void binddata();

    protected abstract void setlisteners();
}
