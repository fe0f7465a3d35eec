/*
 * Acts as a trampoline activity for push-notification clicks: it collects the push payload, logs
 * it, forwards it to MainActivity and finishes. Clicks enter through onCreate, onNewIntent, or
 * onSysNoticeOpened, which builds a synthetic intent from the title, summary and extra map the
 * push SDK parsed. All three pass through handleLaunchIntent, which persists the payload through
 * HqhPushPayloadStore and reads back normalised fields for the forwarded intent. The non-push and
 * parse-failure callbacks only log.
 */
package com.talromex.hqh

import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.alibaba.sdk.android.push.AndroidPopupActivity
import com.talromex.hqh.push.HqhPushPayloadStore
import com.talromex.hqh.push.NativePushLogBridge

import org.json.JSONObject

class HqhPushManagerActivity : AndroidPopupActivity() {

    companion object {
        private const val TAG = "PushColdStart"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleLaunchIntent(intent, "HqhPushManagerActivity.onCreate")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest intent for any later reads.
        setIntent(intent)
        handleLaunchIntent(intent, "HqhPushManagerActivity.onNewIntent")
    }

    override fun onSysNoticeOpened(title: String, summary: String, extMap: Map<String, String>) {
        // JSONObject builds a JSON object from the map. If that fails, Map.toString is used
        // instead, giving a form such as {k=v}.
        val extraJson = try {
            JSONObject(extMap).toString()
        } catch (_: Throwable) {
            extMap.toString()
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("title", title)
            putExtra("summary", summary)
            putExtra("extraMap", extraJson)
            // Copied as its own extra so that handleLaunchIntent can read it with getStringExtra,
            // as it does for real launch intents.
            extMap["AndroidExtParameters"]?.let { value ->
                putExtra("AndroidExtParameters", value)
            }
            action = Intent.ACTION_VIEW
        }

        handleLaunchIntent(intent, "HqhPushManagerActivity.onSysNoticeOpened")
    }

    override fun onNotPushData(intent: Intent?) {
        super.onNotPushData(intent)
        NativePushLogBridge.log(
            source = "HqhPushManagerActivity.onNotPushData",
            message = "[PCS] manager activity received non-push intent",
            fields = mapOf(
                "action" to intent?.action,
                "data" to intent?.dataString,
                "hasExtras" to (intent?.extras != null)
            )
        )
    }

    override fun onParseFailed(intent: Intent?) {
        super.onParseFailed(intent)
        NativePushLogBridge.log(
            source = "HqhPushManagerActivity.onParseFailed",
            message = "[PCS] manager activity parse failed",
            fields = mapOf(
                "action" to intent?.action,
                "data" to intent?.dataString,
                "hasExtras" to (intent?.extras != null)
            )
        )
    }

    private fun handleLaunchIntent(sourceIntent: Intent?, stage: String) {
        // A missing payload or missing key becomes an empty string, and empty values are not
        // forwarded below.
        val payload = HqhPushPayloadStore.persistFromIntent(this, sourceIntent, stage)
        val title = payload?.get("title")?.toString().orEmpty()
        val summary = payload?.get("summary")?.toString().orEmpty()
        val extraMap = payload?.get("extraMap")?.toString().orEmpty()
        // These two are read straight from the intent extras, not from the stored payload.
        val androidExtParameters = sourceIntent?.getStringExtra("AndroidExtParameters").orEmpty()
        val keyMessage = sourceIntent?.getStringExtra("key_message").orEmpty()

        Log.i(
            TAG,
            "$stage received payload=$payload"
        )
        NativePushLogBridge.log(
            source = stage,
            message = "Push manager activity received notification click",
            fields = mapOf(
                "action" to sourceIntent?.action,
                "data" to sourceIntent?.dataString,
                "payload" to payload,
                "normalizedTitle" to title,
                "normalizedSummary" to summary,
                "normalizedExtraMap" to extraMap,
                "androidExtParameters" to androidExtParameters,
                "keyMessage" to keyMessage
            )
        )

        val forwardIntent = Intent(this, MainActivity::class.java).apply {
            // Together with CLEAR_TOP, SINGLE_TOP delivers the click to an existing MainActivity
            // at the top of the stack through onNewIntent instead of creating a second instance.
            // NEW_TASK lets it start a task when none exists.
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
            // All original extras are copied first, then overwritten by the normalised values. A
            // blank normalised value leaves the original extra of that name in place.
            sourceIntent?.extras?.let { putExtras(it) }
            sourceIntent?.data?.let { data = it }
            // Keeps the source action and falls back to ACTION_VIEW when the source intent or its
            // action is null.
            action = sourceIntent?.action ?: Intent.ACTION_VIEW
            if (title.isNotBlank()) {
                putExtra("title", title)
            }
            if (summary.isNotBlank()) {
                putExtra("summary", summary)
            }
            if (extraMap.isNotBlank()) {
                putExtra("extraMap", extraMap)
            }
            if (androidExtParameters.isNotBlank()) {
                putExtra("AndroidExtParameters", androidExtParameters)
            }
            if (keyMessage.isNotBlank()) {
                putExtra("key_message", keyMessage)
            }
        }

        NativePushLogBridge.log(
            source = stage,
            message = "Forwarding notification click to MainActivity",
            fields = mapOf(
                "forwardAction" to forwardIntent.action,
                "forwardData" to forwardIntent.dataString,
                "hasForwardExtras" to (forwardIntent.extras != null),
                "forwardTitle" to forwardIntent.getStringExtra("title"),
                "forwardSummary" to forwardIntent.getStringExtra("summary"),
                "forwardExtraMap" to forwardIntent.getStringExtra("extraMap"),
                "forwardAndroidExtParameters" to forwardIntent.getStringExtra("AndroidExtParameters")
            )
        )

        startActivity(forwardIntent)
        // Finishing here keeps the trampoline out of the back stack after every forward.
        finish()
    }
}
