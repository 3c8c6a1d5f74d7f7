package ru.miriza.app.weather

import java.net.URLEncoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/** Значение для query-строки URL (UTF-8). */
internal fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

/** Целое поле [key]; нет поля или не число — исключение. */
internal fun JsonObject.int(key: String): Int = getValue(key).jsonPrimitive.int

/** Дробное поле [key]; нет поля или не число — исключение. */
internal fun JsonObject.double(key: String): Double = getValue(key).jsonPrimitive.double

/** Строковое поле [key]; нет поля, null или не примитив — "". */
internal fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

/** Целое [i]-го элемента. */
internal fun JsonArray.intAt(i: Int): Int = this[i].jsonPrimitive.int

/** Дробное [i]-го элемента. */
internal fun JsonArray.doubleAt(i: Int): Double = this[i].jsonPrimitive.double
