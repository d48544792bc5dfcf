/*
 * Shows the about page. It sets the title, picks a WebView layer type by Android version, and
 * loads a bundled HTML asset with caching off, keeping any followed link inside the same WebView.
 */
package com.bradavan.romantoothbrush.activitys;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bradavan.romantoothbrush.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_about)
public class AboutActivity extends BaseActivity {

    @ViewById(R.id.title_text)
    TextView mTextView;
    @ViewById(R.id.webView)
    WebView mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @AfterViews
    void init(){
        mTextView.setText(R.string.about_us);
        // KitKat and newer get a hardware layer; older versions render the page in software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, enable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // older android version, disable hardware acceleration
            mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        WebSettings settings = mWebview.getSettings();
        //优先加载视图层的资源
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //设置不走网络缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The page is read from the APK's assets folder rather than from a remote URL.
        mWebview.loadUrl("file:///android_asset/about.html");
        //只允许在当前webview中跳转界面
        mWebview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation in this view instead of
                // handing the link to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Click(R.id.back_iv)
    void back(){
        // finish() is BaseActivity's override, so the closing slide animation runs.
        finish();
    }
}
