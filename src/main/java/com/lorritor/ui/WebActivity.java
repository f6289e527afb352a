/*
 * Shows a web page under a title bar: getIntent packs the url and title extras, and onCreate reads
 * them back, sets the title, closes on the back icon and loads the url into the WebView.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorritor.R;

/**
 * 帮助与协议页面
 */
public class WebActivity extends Activity {

    /**
     * Callers should start the activity with this intent, because onCreate reads the extras by
     * exactly these keys.
     */
    public static Intent getIntent(Context context, String url, String title) {
        return new Intent(context, WebActivity.class).putExtra("url", url).putExtra("title", title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udcredit_activity_web);
        ((TextView) findViewById(R.id.udcredit_toolbar_tv_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.udcredit_toolbar_image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((WebView) findViewById(R.id.udcredit_web_view)).loadUrl(getIntent().getStringExtra("url"));
    }
}
