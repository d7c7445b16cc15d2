/*
 * Shows the names from the city_names array in a list and checks the row whose code matches the
 * incoming code extra. A tap returns that city as a JSON string with code and name under the
 * location extra. The code and name arrays are matched by index, so both resources must have the
 * same order and length. The back arrow closes without a result.
 */
package com.welnerio.cl.fh.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.log.AppLogger;
import com.welnerio.cl.fh.util.ActivityUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择城市：当前城市（code）打勾，选中后返回 location = {"code":…,"name":…}
 */
public class CitysActivity extends BaseBackActivity {

    private ImageView img_back;
    private ListView lv_citys;
    private String[] codes;
    private String[] names;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate, which runs findviews immediately.
        setContentView(R.layout.activity_citys);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findviews() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.citys_title);
        img_back = findViewById(R.id.iv_titlebar_left);
        img_back.setVisibility(View.VISIBLE);
        lv_citys = findViewById(R.id.lv_citys);
    }

    @Override
    protected void binddata() {
        codes = getResources().getStringArray(R.array.city_codes);
        names = getResources().getStringArray(R.array.city_names);
        lv_citys.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // A null or unknown code matches nothing, so no row is checked and the list stays at the
        // top.
        String code = getIntent().getStringExtra("code");
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code)) {
                lv_citys.setItemChecked(i, true);
                lv_citys.setSelection(i);
            }
        }
    }

    @Override
    protected void setlisteners() {
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtil.finish(CitysActivity.this);
            }
        });
        lv_citys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(position);
            }
        });
    }

    private void choose(int position) {
        JSONObject city = new JSONObject();
        try {
            // position indexes both arrays; for example, position 2 gives codes[2] and names[2].
            city.put("code", codes[position]);
            city.put("name", names[position]);
        } catch (JSONException e) {
            AppLogger.e(e);
            return;
        }
        // The result is a JSON string rather than an object, so the caller has to parse it.
        setResult(RESULT_OK, new Intent().putExtra("location", city.toString()));
        ActivityUtil.finish(this);
    }
}
