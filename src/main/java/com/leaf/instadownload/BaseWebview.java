/*
 * WebView that loads a page with a desktop user agent, injects a script once the page has
 * finished, and receives the page's image and video sources back through a JavaScript bridge.
 * loadUrl(String, boolean) registers each URL in mLoadStateMap as not yet parsed. onPageFinished
 * injects the script once per registered URL, and only when that URL is also the last one
 * onPageStarted reported. The script reports a JSON string to onResult, which is parsed on a
 * background executor into VideoBean items, deduplicated by download URL, and passed to
 * VideoManager as success or failure.
 */
package com.leaf.instadownload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.leaf.instadownload.bean.VideoBean;
import com.leaf.instadownload.parse.ParseUtils;
import com.leaf.instadownload.share.ExecutorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseWebview extends WebView {

    private WebSettings webSettings;
    /**
     * Maps each URL given to loadUrl(String, boolean) to whether its finish has been handled; URLs
     * missing from the map are never parsed.
     */
    private Map<String, Boolean> mLoadStateMap = new HashMap<>();
    /**
     * Last URL reported by onPageStarted; a finish for a different URL is marked handled but not
     * parsed.
     */
    private String startLoadingUrl = null;
    private String loadingUrl = null;
    /**
     * Main-looper handler that delays script injection; it is nulled on detach and rebuilt in
     * onPageFinished when needed.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public BaseWebview(Context context) {
        this(context, null);
    }

    public BaseWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebview();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebview() {
        webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDatabaseEnabled(true);
        // Exposes InJavaScriptLocalObj to page scripts as window.java_obj; the injected script
        // calls its onResult and getContent.
        this.addJavascriptInterface(new InJavaScriptLocalObj(), "java_obj");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUserAgentString(ParseUtils.getPcUserAgent());
        this.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.i("－－－－－－InJavaScriptLocalObj shouldOverrideUrlLoading= " + url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Kept so onPageFinished can ignore finishes for any URL other than the last one
                // started.
                startLoadingUrl = url;
                LogUtils.i("InJavaScriptLocalObj onPageStarted= " + url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            public void onPageFinished(final WebView mWebView, final String url) {
                super.onPageFinished(mWebView, url);
                LogUtils.i("－－－－－－InJavaScriptLocalObj onPageFinished= " + url +" progress ="+mWebView.getProgress());
                // Handles a finish once per registered URL: progress must reach 100, the URL must
                // have come through loadUrl(String, boolean), and its flag must still be false.
                // Because the flag is set before the start-URL check, a mismatching finish also
                // uses it up.
                if (mWebView.getProgress() >= 100 && mLoadStateMap.containsKey(url) && !mLoadStateMap.get(url)) {
                    mLoadStateMap.put(url, true);
                    if (!TextUtils.equals(startLoadingUrl, url)) {
                        LogUtils.i("InJavaScriptLocalObj url not equal loadingUrl " + startLoadingUrl);
                        return;
                    }
                    // mHandler is nulled in onDetachedFromWindow, so a finish that arrives later
                    // rebuilds it here.
                    if(mHandler == null){
                        mHandler = new Handler(Looper.getMainLooper());
                    }
                    // Cancels any injection still pending from an earlier finish, so only the
                    // latest one runs.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mWebView != null){
                                // Defines parseResult and its helpers in the page. If an element
                                // with the first queried class exists, the page is treated as
                                // multi: it collects the matching images and videos, then clicks
                                // the right-chevron element every 40 ms and collects again until
                                // no chevron remains. Otherwise it collects once as single.
                                // convertData keeps only sources that start with http, tagging
                                // images 0 and videos 1 with their poster. A slide seen on several
                                // steps is collected each time.
                                String execute = "javascript:function parseResult() {\n" +
                                        "\n" +
                                        "        var datas = [];\n" +
                                        "        var result = {};\n" +
                                        "\n" +
                                        "        result[\"title\"] = document.getElementsByTagName(\"title\")[0].innerText;\n" +
                                        "\n" +
                                        "        if (document.querySelector('.YlNGR')) {\n" +
                                        "            result['type'] = \"multi\";\n" +
                                        "            var imgs = document.getElementsByClassName('FFVAD');\n" +
                                        "            var videos = document.getElementsByClassName('tWeCl');\n" +
                                        "            convertData(imgs, 0, datas);\n" +
                                        "            convertData(videos, 1, datas);\n" +
                                        "\n" +
                                        "            result['isize'] = imgs.length;\n" +
                                        "            result['vsize'] = videos.length;\n" +
                                        "\n" +
                                        "            if (document.querySelector('.coreSpriteRightChevron')) {\n" +
                                        "                document.querySelector('.coreSpriteRightChevron').click();\n" +
                                        "                setTimeout(function () {\n" +
                                        "                    executeParse(result, datas)\n" +
                                        "                }, 40);\n" +
                                        "            } else {\n" +
                                        "                result[\"datas\"] = datas;\n" +
                                        "                window.java_obj.onResult(JSON.stringify(result));\n" +
                                        "            }\n" +
                                        "            result[\"datas\"] = datas;\n" +
                                        "\n" +
                                        "        } else {\n" +
                                        "            result[\"type\"] = \"single\";\n" +
                                        "            var imgs = document.getElementsByClassName('FFVAD');\n" +
                                        "            var videos = document.getElementsByClassName('tWeCl');\n" +
                                        "\n" +
                                        "            convertData(imgs, 0, datas);\n" +
                                        "            convertData(videos, 1, datas);\n" +
                                        "            result[\"datas\"] = datas;\n" +
                                        "            window.java_obj.onResult(JSON.stringify(result));\n" +
                                        "        }\n" +
                                        "\n" +
                                        "        var content = {};\n" +
                                        "        content['resultCode'] = 200;\n" +
                                        "        return JSON.stringify(content);\n" +
                                        "    }\n" +
                                        "\n" +
                                        "    function executeParse(result, datas) {\n" +
                                        "\n" +
                                        "        var tempImgs = document.getElementsByClassName(\"FFVAD\");\n" +
                                        "        var tempVideos = document.getElementsByClassName(\"tWeCl\");\n" +
                                        "        convertData(tempImgs, 0, datas);\n" +
                                        "        convertData(tempVideos, 1, datas);\n" +
                                        "        if (document.querySelector('.coreSpriteRightChevron')) {\n" +
                                        "            document.querySelector('.coreSpriteRightChevron').click();\n" +
                                        "            setTimeout(function () {\n" +
                                        "                executeParse(result, datas)\n" +
                                        "            }, 40);\n" +
                                        "        } else {\n" +
                                        "            result[\"datas\"] = datas;\n" +
                                        "            var resultStr = JSON.stringify(result);\n" +
                                        "            window.java_obj.onResult(resultStr);\n" +
                                        "        }\n" +
                                        "\n" +
                                        "    }\n" +
                                        "\n" +
                                        "    function convertData(items, type, datas) {\n" +
                                        "        if (items.length > 0) {\n" +
                                        "            for (var i = 0; i < items.length; i++) {\n" +
                                        "                var item = items[i];\n" +
                                        "                if (item.src.substring(0, 4) == \"http\") {\n" +
                                        "                    var bean = {};\n" +
                                        "                    bean[\"src\"] = item.src;\n" +
                                        "                    bean[\"type\"] = type;\n" +
                                        "                    if (type == 1) {\n" +
                                        "                        bean[\"poster\"] = item.poster;\n" +
                                        "                    }\n" +
                                        "                    datas.push(bean);\n" +
                                        "                }\n" +
                                        "            }\n" +
                                        "        }\n" +
                                        "    }";
                                // The first load only defines the functions. The second load runs
                                // parseResult and passes its status JSON to getContent, while the
                                // media list arrives separately through onResult, in multi mode
                                // after the 40 ms steps.
                                mWebView.loadUrl(execute);
                                // The URL is embedded through toJsStringLiteral, so quotes or
                                // other special characters in it cannot break the javascript:
                                // string.
                                mWebView.loadUrl("javascript:window.java_obj.getContent(parseResult(" + toJsStringLiteral(url) + "));");
                            }
                        }
                    },120);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogUtils.i("onReceivedError error");
            }
        });

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                LogUtils.i("newProgress =" + newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                LogUtils.i("onReceivedTitle =" + title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }
        });

    }


    private static String toJsStringLiteral(String value) {
        String quoted = JSONObject.quote(value == null ? "" : value);
        return quoted.replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public void loadUrl(String mWebUrl, boolean isTiktok) {
        if (loadingUrl == null) {
            loadingUrl = mWebUrl;
        }
        // Loading the same URL again resets its flag, so it is parsed again after its next finish.
        mLoadStateMap.put(mWebUrl, false);
        this.loadUrl(mWebUrl);
    }


    public final class InJavaScriptLocalObj {

        @JavascriptInterface
        public void onResult(final String result) {
            // Methods marked @JavascriptInterface are called on a WebView background thread; the
            // parsing is handed to the shared executor.
            ExecutorUtils.getInstance().executor(new Runnable() {
                @Override
                public void run() {
                    LogUtils.i("InJavaScriptLocalObj ----- onResult =" + result);
                    // A null or empty result reports neither success nor failure.
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            List<VideoBean> downloadList = new ArrayList<>();
                            if (jsonObject != null) {
                                String mTitle = jsonObject.optString("title");
                                String title = null;
                                // Uses the text between the curly double quotes in the page title
                                // when both are present.
                                if (mTitle.indexOf("“") >= 0 && mTitle.indexOf("”") >= 2) {
                                    title = mTitle.substring(mTitle.indexOf("“") + 1, mTitle.indexOf("”"));
                                }
                                // If no quoted text was found, or it was empty, the whole title is
                                // used.
                                if (TextUtils.isEmpty(title)) {
                                    title = mTitle;
                                }
                                JSONArray videoDatas = jsonObject.optJSONArray("datas");
                                if (videoDatas != null && videoDatas.length() > 0) {
                                    LogUtils.i("InJavaScriptLocalObj  downloadList videoDatas =" + videoDatas.length());
                                    for (int i = 0; i < videoDatas.length(); i++) {
                                        // An array element that is not an object makes this cast
                                        // throw, and the catch reports failure for the whole
                                        // result.
                                        JSONObject itemObject = (JSONObject) videoDatas.get(i);
                                        VideoBean vBean = new VideoBean();
                                        vBean.downloadUrl = itemObject.optString("src");
                                        vBean.type = itemObject.optInt("type");
                                        // Videos (type 1) use their poster as the icon; images use
                                        // their own source.
                                        if (vBean.type == 1) {
                                            vBean.iconUrl = itemObject.optString("poster");
                                        } else {
                                            vBean.iconUrl = vBean.downloadUrl;
                                        }
                                        vBean.title = title;
                                        if (!TextUtils.isEmpty(vBean.downloadUrl)) {
                                            downloadList.add(vBean);
                                        }
                                    }
                                }
                                List<String> downloadUrl = new ArrayList<>();
                                // Keeps the first item for each download URL in order, so an image
                                // collected on two carousel steps is reported once.
                                List<VideoBean> mDownloadItems = new ArrayList<>(); //去重
                                for (VideoBean bean : downloadList) {
                                    if (!downloadUrl.contains(bean.downloadUrl)) {
                                        downloadUrl.add(bean.downloadUrl);
                                        mDownloadItems.add(bean);
                                    }
                                }
                                LogUtils.i("InJavaScriptLocalObj_check totalSize= " + downloadList.size() + " downloadSize= " + mDownloadItems.size());
                                // Success is judged on the list before deduplication, which gives
                                // the same outcome because deduplication keeps at least one item
                                // from any non-empty list.
                                if (downloadList.size() > 0) {
                                    VideoManager.getInstance().onFireSuccess(mDownloadItems);
                                } else {
                                    VideoManager.getInstance().onFireFailed(null, "parse useInfo error userId=");
                                }
                            }
                        } catch (Exception e) {
                            // Any error, including malformed JSON, is reported as a failure
                            // carrying the exception text.
                            VideoManager.getInstance().onFireFailed(null, e.toString());
                            LogUtils.i("InJavaScriptLocalObj JSONException =" + e.toString());
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void getContent(String result) {
            LogUtils.i("InJavaScriptLocalObj getContent result= " + result);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a pending injection once the view leaves the window; a later qualifying finish
        // recreates the handler.
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
