/*
 * Handles a tapped system notification that the push SDK hands to this popup activity and forwards
 * it to HqhPushManagerActivity. onSysNoticeOpened turns the extras map into a JSON string, logs
 * the click through NativePushLogBridge, then starts HqhPushManagerActivity with title, summary
 * and extras. The two fallback callbacks, for non-push intents and unparsable data, only log what
 * arrived. Each of the three callbacks ends with finish(), so this activity never stays on screen.
 */
package com.talromex.hqh

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.talromex.hqh.push.NativePushLogBridge
import org.json.JSONObject

class PushPopupActivity: AndroidPopupActivity() {
    companion object {
        private const val TAG = "PushColdStart"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onSysNoticeOpened(
        title: String,
        summary: String,
        extMap: MutableMap<String, String>,
    ) {
        // JSONObject(Map) builds an object from the entries, e.g. {"k":"v"}; if that throws, the
        // map's toString form {k=v} is used, so extra is always a string.
        val extra = runCatching { JSONObject(extMap).toString() }.getOrElse {
            extMap.toString()
        }
        NativePushLogBridge.log(
            source = "PushPopupActivity.onSysNoticeOpened",
            message = "[PCS] popup activity received notification click",
            fields = mapOf(
                "title" to title,
                "summary" to summary,
                "extMap" to extMap,
                "extraMapJson" to extra
            )
        )

        val intent = Intent(this, HqhPushManagerActivity::class.java).apply {
            // With CLEAR_TOP plus SINGLE_TOP, an existing HqhPushManagerActivity in the task has
            // the activities above it cleared and gets this intent through onNewIntent instead of
            // being recreated.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
            putExtra("title", title)
            putExtra("summary", summary)
            putExtra("extraMap", extra)
            // Added only when the key exists, as the raw string, next to the JSON form in
            // "extraMap".
            extMap["AndroidExtParameters"]?.let { originalExtParams ->
                putExtra("AndroidExtParameters", originalExtParams)
            }
            action = Intent.ACTION_VIEW
        }
        // A failed start, such as an unresolvable activity, is caught and logged, so finish()
        // below still runs.
        runCatching {
            startActivity(intent)
        }.onFailure { throwable ->
            Log.e(TAG, "PushPopupActivity forward failed", throwable)
            NativePushLogBridge.log(
                source = "PushPopupActivity.onSysNoticeOpened",
                message = "[PCS] popup activity forward failed",
                fields = mapOf("error" to (throwable.message ?: "unknown"))
            )
        }
        finish()
    }

    override fun onNotPushData(intent: Intent?) {
        // super runs first so the SDK's own handling happens before this activity logs and closes.
        super.onNotPushData(intent)
        NativePushLogBridge.log(
            source = "PushPopupActivity.onNotPushData",
            message = "[PCS] popup activity received non-push intent",
            fields = mapOf(
                "action" to intent?.action,
                "data" to intent?.dataString,
                "hasExtras" to (intent?.extras != null)
            )
        )
        finish()
    }

    override fun onParseFailed(intent: Intent?) {
        // The intent may be null; each logged field then becomes null and hasExtras becomes false.
        super.onParseFailed(intent)
        NativePushLogBridge.log(
            source = "PushPopupActivity.onParseFailed",
            message = "[PCS] popup activity parse failed",
            fields = mapOf(
                "action" to intent?.action,
                "data" to intent?.dataString,
                "hasExtras" to (intent?.extras != null)
            )
        )
        finish()
    }
}
