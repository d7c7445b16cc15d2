/*
 * Lets the user pick a location on a web map page and returns it to the caller as a JSON string.
 * binddata first checks that a network or GPS provider is on, then locate() gets a device fix,
 * either the last known one or the first update, asking for fine location permission when needed.
 * locate(Location) sends the fix to a remote coordinate service and loads the map page with the
 * converted values. It also reverse-geocodes the fix to remember a sub-locality in loc. When the
 * page navigates, MyWebViewClient parses the decoded URL into latitude, longitude and address, and
 * ok() hands them back with RESULT_OK.
 */
package com.welnerio.cl.fh.view.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnerio.cl.fh.R;
import com.welnerio.cl.fh.comm.network.http.HttpClientFactory;
import com.welnerio.cl.fh.log.AppLogger;
import com.welnerio.cl.fh.util.ActivityUtil;
import com.welnerio.cl.fh.util.StringUtil;
import com.welnerio.cl.fh.util.ToastUtil;
import com.welnerio.cl.fh.view.dialog.ConfirmDialog;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends BaseBackActivity implements View.OnClickListener {

    private ImageView img_back;

    private TextView txt_title;
    private TextView txt_right;
    /**
     * Sub-locality from the geocoder; it stays empty when none is found.
     */
    private String loc = "";
    private String citycode = "";
    /**
     * Last address built from a map page callback; this is the value written into the result JSON.
     */
    private String address = "";
    private WebView mwebview;
    private LocationManager locationManager = null;
    /**
     * Set from the device fix first, then overwritten by the converted coordinates when the
     * conversion succeeds.
     */
    private Double latitude, longitude;

    /**
     * Registered only when there is no last known location, so it serves just to get a first fix.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("Location", "onLocationChanged");
            Log.d("Location", "onLocationChanged Latitude" + location.getLatitude());
            Log.d("Location", "onLocationChanged location" + location.getLongitude());
            //注册监听器之后，第一次定位到时停止监听，按这个位置换算坐标
            locationManager.removeUpdates(this);
            locate(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("Location", "onProviderDisabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("Location", "onProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("Location", "onStatusChanged");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so any view lookup made during the superclass
        // call already finds this layout's views.
        setContentView(R.layout.activity_location);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void findviews() {
        txt_title = findViewById(R.id.tv_title);
        txt_title.setText(getString(R.string.my_location));
        txt_right = findViewById(R.id.tv_titlebar_right);
        txt_right.setVisibility(View.GONE);
        img_back = findViewById(R.id.iv_titlebar_left);
        img_back.setVisibility(View.VISIBLE);
        mwebview = findViewById(R.id.location_webview);
    }

    @Override
    protected void binddata() {
        mwebview.getSettings().setJavaScriptEnabled(true);
        mwebview.getSettings().setAllowFileAccess(true);
        mwebview.getSettings().setDomStorageEnabled(true);
        mwebview.setWebViewClient(new MyWebViewClient());
        mwebview.setWebChromeClient(new WebChromeClient());
        // Images load automatically only from KITKAT on; on older releases automatic image loading
        // starts switched off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mwebview.getSettings().setLoadsImagesAutomatically(true);
        } else {
            mwebview.getSettings().setLoadsImagesAutomatically(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // setLayerType only exists from HONEYCOMB, hence the check; from then on the WebView
            // renders in software.
            mwebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With both the network and GPS providers off no fix is possible, so the user is sent to
        // the system location settings and this screen closes without waiting for them to return.
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
                ActivityUtil.finish(this);

            } catch (Exception e) {
                // Reached when starting the settings screen throws; a toast asks the user to turn
                // location on, and the screen still closes.
                ToastUtil.showShortToast("请打开位置信息！");

                ActivityUtil.finish(this);
            }
            return;
        }

        locate();
    }

    /**
     * Gets a device fix from the best enabled provider, using its last known location if there is
     * one, or otherwise listening for updates every 2000 ms or 10 m. Without fine location
     * permission it requests it with code 100, and onRequestPermissionsResult calls this method
     * again once it is granted.
     */
    private void locate() {

        // The manager is null only until binddata has fetched the service.
        if (locationManager == null) {

            return;
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setSpeedRequired(false);

        // enabledOnly is true, so only a provider that is on right now can be chosen; coarse
        // accuracy, medium power and allowed cost let the network provider qualify.
        String provider = locationManager.getBestProvider(criteria, true);
        Log.d("Location", "provider: " + provider);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Location location = locationManager.getLastKnownLocation(provider);

            if (location == null) {
                locationManager.requestLocationUpdates(provider, 2000, 10, locationListener);
            } else {
                locate(location);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
        }
    }

    /**
     * Starts the coordinate conversion that leads to the map page, then reverse-geocodes the same
     * fix to fill loc.
     */
    private void locate(Location location) {

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        AppLogger.i("Latlng is " + latitude.toString() + "," + longitude.toString());
        // The query sends longitude before latitude. The request is asynchronous, so the geocoder
        // below works with the device coordinates, not the converted ones.
        HttpClientFactory.create().get("http://api.map.baidu.com/geoconv/v1/?coords=" + longitude + "," + latitude + "&from=1&to=5&ak=YOUR_BAIDU_AK", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    if (data.has("status")) {
                        int status = data.getInt("status");
                        // Only status 0 is acted on; any other status, or a missing result, leaves
                        // the map page unloaded and shows no message.
                        if (status == 0) {
                            if (data.has("result")) {
                                JSONArray result = data.getJSONArray("result");
                                // Only the first converted point is used; an empty array throws
                                // JSONException and shows the parse error toast. A missing x or y
                                // keeps the device value for that axis.
                                JSONObject map = result.getJSONObject(0);
                                if (map.has("x")) {
                                    longitude = map.getDouble("x");
                                }
                                if (map.has("y")) {
                                    latitude = map.getDouble("y");
                                }

                                // Example: a converted y of 39.9 and x of 116.4 load the page with
                                // lat=39.9&lng=116.4.
                                mwebview.loadUrl("http://maps.example/view/mml/map/location.html?lat=" + String.valueOf(latitude) + "&lng=" + String.valueOf(longitude));
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showShortToast(R.string.error_when_parsing);
                }
            }
        });


        Geocoder geocoder = new Geocoder(this);
        try {
            // Up to two addresses are requested, but only the first one's sub-locality is kept; a
            // null sub-locality leaves loc unchanged.
            List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 2);
            if (addressList != null && !addressList.isEmpty()) {
                String subLocality = addressList.get(0).getSubLocality();
                if (subLocality != null) {
                    loc = subLocality;
                }
            }
        } catch (IOException e) {
            // A failed lookup shows only the exception message, and loc keeps its previous value.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setlisteners() {
        img_back.setOnClickListener(this);
        txt_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_titlebar_left:
                ActivityUtil.finish(this);
                break;
            case R.id.tv_titlebar_right:
                // The right title view is hidden in findviews, so this case does nothing.
                break;
        }
    }

    /**
     * Treats any navigation from the map page as the picked result. It never lets the URL load and
     * always ends by returning data through ok().
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String callback = "";
            try {
                // If decoding fails, callback stays empty, so every search below finds nothing and
                // all result fields come out empty.
                callback = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                ToastUtil.showShortToast(getString(R.string.error));
                ActivityUtil.finish(LocationActivity.this);
            }

            String latlng = "";
            int latlngStartIndex = -1;
            int latlngEndIndex = -1;
            int addrStartIndex = -1;
            int nameStartIndex = -1;

            // The parsing expects latlng=, &name= and &addr= in that order. Example:
            // ?latlng=39.9,116.4&name=Park&addr=Road 1 gives latlng 39.9,116.4, lat 39.9, lng
            // 116.4, name Park and addr Road 1.
            latlngStartIndex = callback.indexOf("latlng=");
            latlngEndIndex = callback.indexOf("&name=");
            if (latlngStartIndex != -1 && latlngEndIndex != -1) {
                latlng = callback.substring(latlngStartIndex + "latlng=".length(), latlngEndIndex);
            }

            String lng = "";
            String lat = "";
            String[] strs = latlng.split("\\,");
            // Unless the text splits into exactly two parts on the comma, lat and lng both stay
            // empty.
            if (strs.length == 2) {
                lat = strs[0];
                lng = strs[1];
            }

            String name = "";
            nameStartIndex = callback.indexOf("&name=");
            addrStartIndex = callback.indexOf("&addr=");
            if (nameStartIndex != -1 && addrStartIndex != -1) {
                name = callback.substring(nameStartIndex + "&name=".length(), addrStartIndex);
            }

            String addr = "";
            addrStartIndex = callback.indexOf("&addr=");
            if (addrStartIndex != -1) {
                // addr runs to the end of the URL, so any parameter after it becomes part of the
                // address.
                addr = callback.substring(addrStartIndex + "&addr=".length(), callback.length());
            }

            // Prefix the sub-locality when the address has no district, county or city part
            if (addr.indexOf("区") != -1 || addr.indexOf("县") != -1 || addr.indexOf("市") != -1) {
                address = addr;
            } else {
                // Example: with loc Haidian and addr Road 1, the address becomes HaidianRoad 1,
                // with no separator; an empty loc leaves addr as it is.
                address = loc + addr;
            }

            // Builds {"latitude":…,"longitude":…,"address":…}. JSONObject.quote escapes quotes and
            // backslashes in each value, and empty values are written as empty strings.
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            if (StringUtil.isNotNullOrEmpty(lat)) {
                sb.append("\"latitude\":" + JSONObject.quote(lat) + ",");
            } else {
                sb.append("\"latitude\":\"\",");
            }

            if (StringUtil.isNotNullOrEmpty(lng)) {
                sb.append("\"longitude\":" + JSONObject.quote(lng) + ",");
            } else {
                sb.append("\"longitude\":\"\",");
            }

            if (StringUtil.isNotNullOrEmpty(address)) {
                sb.append("\"address\":" + JSONObject.quote(address));
            } else {
                sb.append("\"address\":\"\"");
            }
            sb.append("}");


            ok(sb.toString());
            return true;
        }
    }

    /**
     * Returns the JSON string to the caller under the location extra with RESULT_OK, then closes
     * this screen.
     */
    private void ok(String result) {
        Intent data = new Intent();

        data.putExtra("location", result);
        setResult(RESULT_OK, data);
        ActivityUtil.finish(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults is ignored, and only request code 100 from locate() is handled.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 100:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        // If the system still allows an explanation, a dialog offers to ask again
                        // with the same code. Otherwise only a toast explains the need, and no
                        // location is fetched.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.share_location_need_the_permission));
                            confirmDialog.setBtnOkLinstener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(LocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                                    dialog.dismiss();
                                }
                            });

                            confirmDialog.show();
                        } else {
                            ToastUtil.showLongToast(getString(R.string.share_location_need_the_permission));
                        }

                    } else {
                        // Permission is now granted, so the fix is fetched again from the start.
                        locate();
                    }
                    break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Stops updates in case the first fix never arrived, so the listener does not outlive the
        // activity.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }
}
