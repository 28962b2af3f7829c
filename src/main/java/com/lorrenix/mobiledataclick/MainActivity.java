/*
 * Activity whose single tappable layout sends the user to the home screen and then opens a
 * mobile-data settings screen chosen by API level: the connectivity panel (for a result) on API 29
 * and up, or the data-usage screen on API 21 to 28. On first launch it posts the package name to a
 * counter endpoint, guarded by a flag in default preferences. The activity closes itself on an
 * ACTION_CLOSE broadcast, on restart, or when the panel returns.
 */
package com.lorrenix.mobiledataclick;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private WifiManager wifiManager;
    LinearLayout onoff;
    private SharedPreferences sharedPreferences;
    private Context mContext;
    private CloseReceiver closeReceiver;
    public static final String ACTION_CLOSE = "ACTION_CLOSE";
    int i;
    /**
     * Set from the "success" integer of the counter response; it stays 0 unless that response
     * parses.
     */
    int success = 0;
    /**
     * Single client instance for this activity, used by updatecounter for its asynchronous post.
     */
    AsyncHttpClient client_downloadcount = new AsyncHttpClient();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);


        onoff = findViewById(R.id.onoff);

        mContext = this;
        // Any exception from receiver registration or the counter step is swallowed, so onCreate
        // still goes on to set up the click handler.
        try {
            IntentFilter intentFilter = new IntentFilter(ACTION_CLOSE);
            closeReceiver = new CloseReceiver();
            registerReceiver(closeReceiver, intentFilter);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // This flag lives in the default preferences, not the activity-private file that holds
            // "newHigherThan20".
            boolean installCounted = sharedPreferences.getBoolean("install_pref_vd", false);
            if (!installCounted) {
                updatecounter();
                // The flag is written as soon as the request is queued, without waiting for its
                // response, so a failed post is not retried on a later launch.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("install_pref_vd", true);
                editor.apply();
            }
        } catch (Exception ee) {

        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The flag is written on every create from API 21 and is never cleared here; below API 21
        // it stays false, so a click there only goes home.
        if (higherThan20()) {
            setHigherThan20Andnew();
        }

        onoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                returnToHome();

                // The legacy settings screen opens only when the activity-scoped "newHigherThan20"
                // flag (set in onCreate from API 21) is true and the API level is 28 or lower.
                // Otherwise, on those versions, the click only goes home.
                if (getWhetherIsHigherThan20Andnew() && higherThan28() == false) {
                    startMobileData();
                }

                // API 29 and up takes this path regardless of the stored flag.
                if (higherThan28()) {
                    startMobileDataForAndroidQ();

                }
            }
        });

    }

    public void returnToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Bringing the launcher forward stops this activity, and onRestart then finishes it if the
        // user comes back.
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 555 is the request code used when launching the connectivity panel; the fallback screen
        // is started without a result, so it never reaches this branch.
        if (requestCode == 555) {
            finish();
            returnToHome();
        }
    }

    public MainActivity() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // get sharePref
        sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
    }

    @Override
    public void onRestart() {

        super.onRestart();
        // Returning to a stopped instance closes it rather than showing it again.
        finish();
    }

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate goes with the activity.
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    public boolean higherThan20() {
        // KITKAT_WATCH is API 20, so this is true from API 21; for example, SDK 20 gives false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {

            return true;
        } else {

            return false;
        }
    }


    public boolean higherThan28() {
        // P is API 28, so only SDK 29 and above return true; SDK 28 gives false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return true;
        } else {

            return false;
        }
    }

    private void setHigherThan20Andnew() {
        sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("newHigherThan20", true);
        editor.apply();
    }

    public boolean getWhetherIsHigherThan20Andnew() {
        sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);

        return sharedPreferences.getBoolean("newHigherThan20", false);

    }

    public void startMobileData() {
        try {
            Intent intent = new Intent();
            // Targets the settings app's data-usage activity by explicit component; if it cannot
            // be started, the exception falls through to roaming settings.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
            startActivity(intent);

        }
    }


    public void startMobileDataForAndroidQ() {
        try {
            // Settings.Panel exists from API 29, which is why only the higherThan28 path calls
            // this.
            Intent intent = new Intent(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
            startActivityForResult(intent, 555);

        } catch (Exception e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
            startActivity(intent);
        }
    }


    /**
     * Sends the package name as the form field "packagename"; the response handler runs later on
     * the client's callback, and failures are ignored.
     */
    public  void updatecounter() {

        RequestParams params = new RequestParams();
        params.put("packagename", "" + mContext.getPackageName());
        client_downloadcount.post("http://counter-service.example/localadservice/updatedownloadcount.php", params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("Response_count : ", response.toString());
                try {
                    success = response.getInt("success");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

        });
    }





    /**
     * An inner class, so finish() closes the enclosing activity; the filter registered in onCreate
     * already limits it to ACTION_CLOSE.
     */
    class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("CloseReceiver", "CloseReceiver");

            if (intent.getAction().equals(ACTION_CLOSE)) {
                finish();
            }
        }
    }

}
