/*
 * Shows one web page in a WebView under a title bar with a back button. The page URL and the title
 * come from the launching intent's "url" and "title" extras. JavaScript is on and file access is
 * off. Link taps load inside the same WebView, and back walks the WebView history before leaving
 * the activity.
 */
package com.talromex.hqh

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class WebViewActivity : AppCompatActivity() {
    
    private lateinit var webView: WebView
    private lateinit var btnBack: ImageButton
    private lateinit var titleText: TextView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // White status bar; the light status bar flag makes its icons dark so they stay visible.
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 初始化视图
        webView = findViewById(R.id.webView)
        btnBack = findViewById(R.id.btn_back)
        titleText = findViewById(R.id.title_text)

        // 配置 WebView 设置
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        
        // 设置 WebView 客户端
        webView.webViewClient = object : WebViewClient() {
            // Every link loads in this WebView; returning true tells WebView the load was handled
            // here. A null url becomes an empty string.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url ?: "")
                return true
            }
        }

        // 从 Intent 中获取 URL 并加载
        val url = intent.getStringExtra("url")
        // A missing or empty url leaves the WebView blank.
        if (!url.isNullOrEmpty()) {
            webView.loadUrl(url)
        }

        // 设置标题
        val title = intent.getStringExtra("title")
        // Without a title extra, the text from the layout stays.
        if (!title.isNullOrEmpty()) {
            titleText.text = title
        }

        // 设置返回按钮点击事件
        btnBack.setOnClickListener {
            // Goes through onBackPressed so the button follows the same history rules as the
            // system back key.
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // 优先在 WebView 历史中后退
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
