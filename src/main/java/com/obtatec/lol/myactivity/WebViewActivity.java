/*
 * Activity that loads the URL passed in the url intent extra into a WebView with JavaScript
 * enabled, shows a progress bar until the page finishes loading, and closes when the close icon is
 * tapped.
 */
package com.obtatec.lol.myactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec_itraining_juguang.lol.R;

public class WebViewActivity extends AppCompatActivity {

    ProgressBar progressBar;
    TextAwesome closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        WebView webView = findViewById(R.id.webView);
        //取得進度Bar
        progressBar = findViewById(R.id.webViewProgressBar);
        //設定Progress會顯示
        progressBar.setVisibility(View.VISIBLE);
        closeButton = findViewById(R.id.closeDialog);

        // Tapping the close icon only finishes this activity, returning to the previous screen.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebSettings webSettings = webView.getSettings();
        webView.setWebChromeClient(new WebChromeClient());

        //以下為WebViewClient
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the bar when a page finishes; nothing shows it again, so later navigations
                // in the same view run without it.
                progressBar.setVisibility(View.GONE);
            }
        };
        //設定WebViewClient
        webView.setWebViewClient(webViewClient);
        // Enabled before loadUrl so the first page can already run its scripts.
        webSettings.setJavaScriptEnabled(true);

        webView.loadUrl(url);
    }
}
