/*
 * Reuses the web screen for sign-in by writing the Title and URL extras into the launching intent
 * before super.onCreate, so they are in place when the superclass starts.
 */
package com.welnerio.cl.fh.view.activity;

import android.os.Bundle;

import com.welnerio.cl.fh.R;

/**
 * 登录界面：在网页界面中打开登录页
 */
public class SignInActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("Title", getString(R.string.load)).putExtra("URL", "https://shop.example//login");
        super.onCreate(savedInstanceState);
    }
}
