package ru.miriza.app.pipeline

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Post-processing the pipeline runs on the model's JSON output.
 */
object PipelineJson {
    /** Keys whose non-blank string values must be verbatim quotes from the transcript. */
    private val QUOTE_KEYS = setOf("quote", "priceQuote", "agreementQuote", "evidence", "anchorQuote", "questionQuote", "answerQuote")

    /** Walks the whole tree and runs every string value through [Deidentifier.reidentify] with [map]. */
    fun reidentify(e: JsonElement, map: Map<String, String>): JsonElement =
        transform(e) { Deidentifier.reidentify(it, map) }

    /** Walks the whole tree and runs every string value through [d]. */
    fun deidentify(e: JsonElement, d: Deidentifier): JsonElement =
        transform(e) { d.process(it) }

    /**
     * Object keys are never passed to `f`; only string values change. Numbers, booleans and JSON
     * null are non-string primitives, so they come back as the same instance.
     */
    private fun transform(e: JsonElement, f: (String) -> String): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { transform(it.value, f) })
        is JsonArray -> JsonArray(e.map { transform(it, f) })
        is JsonPrimitive -> if (e.isString) JsonPrimitive(f(e.content)) else e
    }

    /**
     * Checks every quote-bearing string field for verbatim presence in [index]. A non-blank quote
     * not found verbatim is replaced with `""`; blank quotes and other values are left as they are.
     * Returns the resulting tree plus the count of such replacements.
     */
    fun recheckQuotes(e: JsonElement, index: TranscriptIndex): Pair<JsonElement, Int> {
        // This is counted inside the local `walk`, so each call starts again from zero.
        var violations = 0
        fun walk(node: JsonElement): JsonElement = when (node) {
            is JsonObject -> JsonObject(node.mapValues { (k, v) ->
                val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
                // Only a string value under a quote key is checked. A quote key holding an object
                // or array is walked like any other value. A replaced value is not walked further.
                if (k in QUOTE_KEYS && s != null && s.isNotBlank() && !index.isVerbatim(s)) {
                    violations++
                    JsonPrimitive("")
                } else walk(v)
            })
            is JsonArray -> JsonArray(node.map { walk(it) })
            else -> node
        }
        // The infix `to` reads `violations` only after `walk(e)` returns, so the pair carries the
        // final count. `mapValues` and `map` build eagerly, so no replacement is deferred past
        // this point.
        return walk(e) to violations
    }
}
