/*
 * Receives push SDK callbacks and relays each one to Flutter as a method call of the same name,
 * through the AliyunPushPlugin instance. The two notification-click callbacks also save the click
 * payload to SharedPreferences and log it before relaying, so it can be read after a cold start.
 * Every relay is wrapped so a failure is only logged and never crashes the receiver.
 */
package com.talromex.hqh.push

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.aliyun.ams.push.AliyunPushPlugin

/**
 * 集中处理阿里云推送在 Android 侧的转发逻辑。
 */
class HqhAliyunPushReceiver : MessageReceiver() {

    override fun onNotification(
        context: Context,
        title: String,
        summary: String,
        extraMap: MutableMap<String, String>
    ) {
        // Arrives with the extras as a map, unlike the click callbacks below, which get them as a
        // string.
        forwardToFlutter(
            method = "onNotification",
            arguments = mapOf(
                "title" to title,
                "summary" to summary,
                "extraMap" to extraMap
            )
        )
    }

    override fun onNotificationReceivedInApp(
        context: Context,
        title: String,
        summary: String,
        extraMap: MutableMap<String, String>,
        openType: Int,
        openActivity: String,
        openUrl: String
    ) {
        // Every SDK argument is forwarded unchanged, including the open type and targets.
        forwardToFlutter(
            method = "onNotificationReceivedInApp",
            arguments = mapOf(
                "title" to title,
                "summary" to summary,
                "extraMap" to extraMap,
                "openType" to openType,
                "openActivity" to openActivity,
                "openUrl" to openUrl
            )
        )
    }

    /**
     * Flutter receives the message id under the key "msgId", not "messageId".
     */
    override fun onMessage(context: Context, cPushMessage: CPushMessage) {
        // 转发 CPushMessage 的各字段
        forwardToFlutter(
            method = "onMessage",
            arguments = mapOf(
                "title" to cPushMessage.title,
                "content" to cPushMessage.content,
                "msgId" to cPushMessage.messageId,
                "appId" to cPushMessage.appId,
                "traceInfo" to cPushMessage.traceInfo
            )
        )
    }

    override fun onNotificationOpened(
        context: Context,
        title: String,
        summary: String,
        extraMap: String
    ) {
        // The payload is saved first, so it is stored even when the Flutter relay further down
        // fails.
        persistColdStartPayload(context, title, summary, extraMap, "onNotificationOpened")
        NativePushLogBridge.log(
            source = "HqhAliyunPushReceiver.onNotificationOpened",
            message = "Notification opened callback received",
            fields = mapOf(
                "title" to title,
                "summary" to summary,
                "extraMap" to extraMap
            )
        )
        forwardToFlutter(
            method = "onNotificationOpened",
            arguments = mapOf(
                "title" to title,
                "summary" to summary,
                "extraMap" to extraMap
            )
        )
    }

    /**
     * 阿里云推送额外暴露该回调，用于处理“点击通知但未设置自定义行为”的场景。
     */
    override fun onNotificationClickedWithNoAction(
        context: Context,
        title: String,
        summary: String,
        extraMap: String
    ) {
        // Same flow as onNotificationOpened; only the source tag differs, so the saved payload
        // records which callback fired.
        persistColdStartPayload(context, title, summary, extraMap, "onNotificationClickedWithNoAction")
        NativePushLogBridge.log(
            source = "HqhAliyunPushReceiver.onNotificationClickedWithNoAction",
            message = "Notification click-with-no-action callback received",
            fields = mapOf(
                "title" to title,
                "summary" to summary,
                "extraMap" to extraMap
            )
        )
        forwardToFlutter(
            method = "onNotificationClickedWithNoAction",
            arguments = mapOf(
                "title" to title,
                "summary" to summary,
                "extraMap" to extraMap
            )
        )
    }

    override fun onNotificationRemoved(context: Context, messageId: String) {
        // Uses the same "msgId" key as onMessage.
        forwardToFlutter(
            method = "onNotificationRemoved",
            arguments = mapOf("msgId" to messageId)
        )
    }

    /**
     * 将通知点击载荷持久化，供冷启动后读取。
     */
    private fun persistColdStartPayload(
        context: Context,
        title: String,
        summary: String,
        extraMap: String,
        source: String
    ) {
        // Holds a single slot, so each click overwrites the previous payload and the latest one
        // wins. apply updates memory at once and writes to disk in the background. The timestamp
        // is in epoch milliseconds.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TITLE, title)
            .putString(KEY_SUMMARY, summary)
            .putString(KEY_EXTRA_MAP, extraMap)
            .putString(KEY_SOURCE, source)
            .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
            .apply()

        // Writes the full extras string to logcat under the shared tag.
        Log.i(TAG, "Persisted cold-start payload from $source, extraMap=$extraMap")
        NativePushLogBridge.log(
            source = "HqhAliyunPushReceiver.$source",
            message = "Persisted cold-start payload from receiver",
            fields = mapOf(
                "title" to title,
                "summary" to summary,
                "extraMap" to extraMap
            )
        )
    }

    /**
     * runCatching catches any exception from reaching the plugin instance or from the call, and
     * logs it as a warning.
     */
    private fun forwardToFlutter(method: String, arguments: Map<String, Any?>) {
        // 通过 AliyunPushPlugin 伴生对象中的实例转发给 Flutter
        runCatching { AliyunPushPlugin.sInstance.callFlutterMethod(method, arguments) }
            .onFailure {
                // Flutter 通道不可用时仅记录日志
                Log.w(TAG, "Flutter channel unavailable for $method: ${it.message}")
            }
    }

    /**
     * Preference file name and keys for the saved click payload; TAG matches the tag used by
     * PushPopupActivity, so both files log together.
     */
    companion object {
        private const val PREFS_NAME = "hqh_push_receiver"
        private const val KEY_TITLE = "cold_start_title"
        private const val KEY_SUMMARY = "cold_start_summary"
        private const val KEY_EXTRA_MAP = "cold_start_extra_map"
        private const val KEY_SOURCE = "cold_start_source"
        private const val KEY_TIMESTAMP = "cold_start_timestamp"
        private const val TAG = "PushColdStart"
    }
}
