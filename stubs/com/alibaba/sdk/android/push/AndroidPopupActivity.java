// Stand-in for the Aliyun push SDK's AndroidPopupActivity (the push service, not served here). A
// vendor notification click opens it with one JSON string extra, EXTRA_PUSH:
// {"title": ..., "summary": ..., "ext": {key: value, ...}}.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {
    public static final String EXTRA_PUSH = "com.alibaba.sdk.android.push.extra.PUSH";
    private static final String TAG = "AndroidPopupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String push = intent == null ? null : intent.getStringExtra(EXTRA_PUSH);
        if (push == null) {
            onNotPushData(intent);
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(push);
        } catch (JSONException e) {
            onParseFailed(intent);
            return;
        }
        onSysNoticeOpened(json.optString("title"), json.optString("summary"),
                MessageReceiver.toMap(json.optString("ext")));
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);

    protected void onNotPushData(Intent intent) {
        Log.i(TAG, "not a push: " + intent);
    }

    protected void onParseFailed(Intent intent) {
        Log.w(TAG, "push cannot be parsed: " + intent);
    }
}
