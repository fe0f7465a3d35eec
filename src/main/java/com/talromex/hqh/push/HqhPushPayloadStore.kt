/*
 * Turns push notification intent extras into a payload map and keeps its title, summary, extra
 * map, source and timestamp in private SharedPreferences, so a later readAndClear call can hand
 * them back once. persistFromIntent flattens the Bundle with bundleToMap and normalizeValue, then
 * fills each field from a chain of candidate keys. When none of those keys gives a value, it falls
 * back to a previously stored payload, but only one written within the fresh window. A missing
 * extra map goes through resolveFallbackExtraMap, which builds JSON around any hqh or path value
 * it finds. Every outcome is logged through NativePushLogBridge.
 */
package com.talromex.hqh.push

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import org.json.JSONObject

object HqhPushPayloadStore {
    private const val PREFS_NAME = "hqh_push_receiver"
    private const val KEY_TITLE = "cold_start_title"
    private const val KEY_SUMMARY = "cold_start_summary"
    private const val KEY_EXTRA_MAP = "cold_start_extra_map"
    private const val KEY_TIMESTAMP = "cold_start_timestamp"
    private const val KEY_SOURCE = "cold_start_source"
    /**
     * A stored payload is reused only if it was written at most 15 s before this call.
     */
    private const val RECEIVER_PAYLOAD_FRESH_WINDOW_MS = 15 * 1000L

    /**
     * Returns null without touching storage when the intent is null or has no extras; otherwise
     * every call overwrites the stored payload, so a newer notification replaces an older one.
     */
    fun persistFromIntent(context: Context, intent: Intent?, source: String): HashMap<String, Any?>? {
        if (intent == null) {
            NativePushLogBridge.log(source, "persistFromIntent skipped because intent is null")
            return null
        }
        val extras = bundleToMap(intent.extras)
        if (extras.isEmpty()) {
            NativePushLogBridge.log(source, "persistFromIntent found no extras", mapOf(
                "action" to intent.action,
                "data" to intent.dataString
            ))
            return null
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Read before the write below, so the fallback values come from an earlier call, not this
        // one.
        val persisted = readFreshPersistedPayload(prefs)
        // Precedence is "title", then "description", then the fresh stored title, else an empty
        // string; blank values are skipped at each step.
        val title = extras["title"]?.toString()?.takeIf { it.isNotBlank() }
            ?: extras["description"]?.toString()?.takeIf { it.isNotBlank() }
            ?: persisted?.get(KEY_TITLE)?.toString().orEmpty()
        // "description" is also a summary candidate, so a push carrying only a description gets
        // the same text as title and summary.
        val summary = extras["summary"]?.toString()?.takeIf { it.isNotBlank() }
            ?: extras["content"]?.toString()?.takeIf { it.isNotBlank() }
            ?: extras["description"]?.toString()?.takeIf { it.isNotBlank() }
            ?: persisted?.get(KEY_SUMMARY)?.toString().orEmpty()
        // A String extraMap is used as is, and a nested Bundle (now a Map) is serialized to JSON;
        // any other type, or no key, moves on to "extras". Example: no extraMap, no extras and
        // hqh="x" gives {"hqh":"x"} from the fallback resolver.
        val extraMap = when (val value = extras["extraMap"]) {
            is String -> value.takeIf { it.isNotBlank() }
            is Map<*, *> -> JSONObject(value).toString().takeIf { it.isNotBlank() }
            else -> extras["extras"]?.toString()?.takeIf { it.isNotBlank() }
        } ?: resolveFallbackExtraMap(extras)
            ?: persisted?.get(KEY_EXTRA_MAP)?.toString().orEmpty()

        // The diagnostic flags go into a copy, so the flattened extras stay unchanged; this copy
        // is returned under rawExtras but is not persisted.
        val normalizedExtras = extras.toMutableMap().apply {
            if (extraMap.isNotBlank()) {
                this["resolvedExtraMap"] = extraMap
            }
            this["usedFreshPersistedPayload"] = persisted != null
            if (persisted != null) {
                this["persistedPayloadSource"] = persisted[KEY_SOURCE]
                this["persistedPayloadTimestamp"] = persisted[KEY_TIMESTAMP]
            }
        }
        val result = hashMapOf<String, Any?>(
            "title" to title,
            "summary" to summary,
            "extraMap" to extraMap,
            "source" to source,
            "timestamp" to System.currentTimeMillis(),
            "rawExtras" to normalizedExtras
        )

        // Empty strings are stored too, and readAndClear treats a payload whose three text fields
        // are all blank as absent.
        prefs.edit()
            .putString(KEY_TITLE, title)
            .putString(KEY_SUMMARY, summary)
            .putString(KEY_EXTRA_MAP, extraMap)
            .putString(KEY_SOURCE, source)
            .putLong(KEY_TIMESTAMP, result["timestamp"] as Long)
            .apply()

        NativePushLogBridge.log(source, "persistFromIntent resolved payload", mapOf(
            "title" to title,
            "summary" to summary,
            "extraMap" to extraMap,
            "rawExtras" to normalizedExtras,
            "usedFreshPersistedPayload" to (persisted != null)
        ))

        return result
    }

    /**
     * Hands back the stored payload once and wipes the preference file, so a second call returns
     * null until persistFromIntent writes again; unlike persistFromIntent, it applies no freshness
     * check.
     */
    fun readAndClear(context: Context): HashMap<String, Any?>? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val extraMap = prefs.getString(KEY_EXTRA_MAP, null)
        val title = prefs.getString(KEY_TITLE, "").orEmpty()
        val summary = prefs.getString(KEY_SUMMARY, "").orEmpty()

        if (extraMap.isNullOrBlank() && title.isBlank() && summary.isBlank()) {
            NativePushLogBridge.log("HqhPushPayloadStore.readAndClear", "No persisted cold-start payload available")
            return null
        }

        val result = hashMapOf<String, Any?>(
            "title" to title,
            "summary" to summary,
            "extraMap" to extraMap,
            "source" to prefs.getString(KEY_SOURCE, "persistedActivity"),
            "timestamp" to prefs.getLong(KEY_TIMESTAMP, System.currentTimeMillis())
        )

        // clear() removes every key in the file, so readFreshPersistedPayload finds nothing to
        // reuse afterwards.
        prefs.edit().clear().apply()

        NativePushLogBridge.log("HqhPushPayloadStore.readAndClear", "Read and cleared persisted cold-start payload", result)

        return result
    }

    /**
     * A stored payload counts only if it has a non-blank extra map and a positive timestamp no
     * more than 15 s old. Example: written at 1000 and checked at 17000 gives ageMs 16000, over
     * 15000, so it returns null.
     */
    private fun readFreshPersistedPayload(prefs: SharedPreferences): Map<String, Any>? {
        val persistedExtraMap = prefs.getString(KEY_EXTRA_MAP, null)
        if (persistedExtraMap.isNullOrBlank()) {
            return null
        }

        val persistedTimestamp = prefs.getLong(KEY_TIMESTAMP, 0L)
        val ageMs = System.currentTimeMillis() - persistedTimestamp
        // A timestamp later than the current clock gives a negative age, which passes this check.
        if (persistedTimestamp <= 0L || ageMs > RECEIVER_PAYLOAD_FRESH_WINDOW_MS) {
            NativePushLogBridge.log("HqhPushPayloadStore.readFreshPersistedPayload", "Ignoring stale persisted receiver payload", mapOf(
                "persistedTimestamp" to persistedTimestamp,
                "ageMs" to ageMs,
                "source" to prefs.getString(KEY_SOURCE, "")
            ))
            return null
        }

        return mapOf(
            KEY_TITLE to prefs.getString(KEY_TITLE, "").orEmpty(),
            KEY_SUMMARY to prefs.getString(KEY_SUMMARY, "").orEmpty(),
            KEY_EXTRA_MAP to persistedExtraMap,
            KEY_SOURCE to prefs.getString(KEY_SOURCE, "").orEmpty(),
            KEY_TIMESTAMP to persistedTimestamp,
        )
    }

    /**
     * A null bundle gives an empty map, which persistFromIntent treats as having no extras.
     */
    private fun bundleToMap(bundle: Bundle?): HashMap<String, Any?> {
        val result = HashMap<String, Any?>()
        bundle?.keySet()?.forEach { key ->
            result[key] = normalizeValue(bundle[key])
        }
        return result
    }

    /**
     * Nested Bundles and ArrayLists are converted recursively, and a Float is widened to Double;
     * any other type, such as an array or a Parcelable, becomes its toString() text and loses its
     * structure.
     */
    private fun normalizeValue(value: Any?): Any? {
        return when (value) {
            null -> null
            is Bundle -> bundleToMap(value)
            is ArrayList<*> -> value.map { normalizeValue(it) }
            is Int, is Long, is Double, is Boolean, is String -> value
            is Float -> value.toDouble()
            is CharSequence -> value.toString()
            else -> value.toString()
        }
    }

    /**
     * Tries, in order, a top-level "hqh", then the JSON string "AndroidExtParameters" (its hqh
     * field rewrapped, or the whole object if it has a path), then a nested "extra" map with hqh
     * or path; returns null if none match.
     */
    private fun resolveFallbackExtraMap(extras: Map<String, Any?>): String? {
        val directHqh = extras["hqh"]
        if (directHqh != null) {
            return buildWrappedHqhJson(directHqh)
        }

        val androidExtParameters = extras["AndroidExtParameters"]?.toString()
        if (!androidExtParameters.isNullOrBlank()) {
            val parsedAndroidExt = parseJsonObject(androidExtParameters)
            if (parsedAndroidExt != null) {
                if (parsedAndroidExt.has("hqh")) {
                    // opt keeps the hqh value's own JSON type, whereas buildWrappedHqhJson always
                    // stores hqh as a string.
                    return JSONObject().put("hqh", parsedAndroidExt.opt("hqh")).toString()
                }
                if (parsedAndroidExt.has("path")) {
                    return parsedAndroidExt.toString()
                }
            }
        }

        val extra = extras["extra"]
        if (extra is Map<*, *>) {
            // If the key exists with a null value, buildWrappedHqhJson returns null and the path
            // check below is never tried.
            if (extra.containsKey("hqh")) {
                return buildWrappedHqhJson(extra["hqh"])
            }
            if (extra.containsKey("path")) {
                val normalized = linkedMapOf<String, Any?>()
                extra.forEach { (key, value) -> normalized[key.toString()] = value }
                return JSONObject(normalized).toString()
            }
        }

        return null
    }

    private fun parseJsonObject(value: String): JSONObject? {
        return runCatching { JSONObject(value) }.getOrNull()
    }

    /**
     * The hqh value is always put as a JSON string, so a map ends up as escaped text inside the
     * outer object, for example {"hqh":"{\"a\":1}"}; any exception gives null.
     */
    private fun buildWrappedHqhJson(hqhValue: Any?): String? {
        if (hqhValue == null) {
            return null
        }

        return runCatching {
            val hqhJson = when (hqhValue) {
                is String -> hqhValue
                is Map<*, *> -> {
                    val normalized = linkedMapOf<String, Any?>()
                    hqhValue.forEach { (key, value) -> normalized[key.toString()] = value }
                    JSONObject(normalized).toString()
                }
                else -> hqhValue.toString()
            }
            JSONObject().put("hqh", hqhJson).toString()
        }.getOrNull()
    }
}
