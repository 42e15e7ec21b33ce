// Stands in for the uni-app x runtime: JSON, handed on to Gson. Untyped results are UTSJSONObject,
// UTSArray<Any?>, String, Boolean, null and Number (whole numbers as Int or Long).
package io.dcloud.uts

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.Strictness
import com.google.gson.ToNumberStrategy
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import io.dcloud.uniapp.vue.IUTSReactive
import java.io.StringReader
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

object JSON {
    private val toNumber = ToNumberStrategy { r -> numberOf(r.nextString()) }

    val gson: Gson = GsonBuilder()
        .serializeNulls()
        .disableHtmlEscaping()
        .setStrictness(Strictness.STRICT)
        .setObjectToNumberStrategy(toNumber)
        .setNumberToNumberStrategy(toNumber)
        // The runtime's own fields (reactive flags and such) are no data.
        .setExclusionStrategies(object : ExclusionStrategy {
            override fun shouldSkipField(f: FieldAttributes) = f.declaringClass.name.startsWith("io.dcloud.")
            override fun shouldSkipClass(c: Class<*>) = false
        })
        .registerTypeAdapter(Double::class.javaObjectType, JsonSerializer<Double> { d, _, _ -> JsonPrimitive(norm(d)) })
        .registerTypeAdapter(Double::class.javaPrimitiveType, JsonSerializer<Double> { d, _, _ -> JsonPrimitive(norm(d)) })
        .registerTypeAdapter(UTSJSONObject::class.java, JsonDeserializer { e, _, _ -> valueOf(e) })
        // A reactive wrapper is written as the object it wraps.
        .registerTypeHierarchyAdapter(IUTSReactive::class.java, JsonSerializer<IUTSReactive<*>> { v, _, c -> c.serialize(v.__v_raw) })
        .create()

    private fun numberOf(s: String): Number = s.toIntOrNull() ?: s.toLongOrNull() ?: norm(s.toDouble())

    private fun valueOf(e: JsonElement?): Any? = when {
        e == null || e.isJsonNull -> null
        e.isJsonObject -> UTSJSONObject().also { o -> e.asJsonObject.entrySet().forEach { o[it.key] = valueOf(it.value) } }
        e.isJsonArray -> UTSArray<Any?>().also { a -> e.asJsonArray.forEach { a.add(valueOf(it)) } }
        e.asJsonPrimitive.isBoolean -> e.asBoolean
        e.asJsonPrimitive.isNumber -> numberOf(e.asString)
        else -> e.asString
    }

    /** The strict parse of a whole text; throws when it is no JSON. */
    private fun tree(text: String): JsonElement {
        val r = JsonReader(StringReader(text))
        r.strictness = Strictness.STRICT
        val e = JsonParser.parseReader(r)
        if (r.peek() != JsonToken.END_DOCUMENT) throw IllegalArgumentException("trailing text")
        return e
    }

    /** The value of a JSON text; null when it is no JSON. */
    fun parse(text: String): Any? = try {
        valueOf(tree(text))
    } catch (_: Exception) {
        null
    }

    @JvmName("parseTyped")
    inline fun <reified T> parse(text: String): T? = parseType(text, object : TypeToken<T>() {}.type)

    @Suppress("UNCHECKED_CAST")
    fun <T> parseType(text: String, type: Type): T? = try {
        val raw = TypeToken.get(type).rawType
        val elem = (type as? ParameterizedType)?.actualTypeArguments?.get(0)
        // Untyped targets get the plain values; UTSObject classes (and arrays of them) are filled by Gson.
        val untyped = raw == Any::class.java || raw == UTSJSONObject::class.java ||
            raw == UTSArray::class.java && (elem == null || elem == Any::class.java || elem is WildcardType)
        val v: Any? = if (untyped) valueOf(tree(text)) else gson.fromJson<Any?>(tree(text), type)
        if (raw.isInstance(v) && complete(v)) v as T else null
    } catch (_: Exception) {
        null
    }

    /** False when an object inside lacks a @JsonNotNull field. */
    private fun complete(v: Any?): Boolean = when (v) {
        is Collection<*> -> v.all { complete(it) }
        is UTSObject -> generateSequence<Class<*>>(v.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }.all { f ->
            if (Modifier.isStatic(f.modifiers)) return@all true
            f.isAccessible = true
            val x = f.get(v)
            if (x == null) !f.isAnnotationPresent(JsonNotNull::class.java) else complete(x)
        }
        else -> true
    }

    fun parseObject(text: String): UTSJSONObject? = parse(text) as? UTSJSONObject

    @Suppress("UNCHECKED_CAST")
    fun parseArray(text: String): UTSArray<Any?>? = parse(text) as? UTSArray<Any?>

    fun stringify(value: Any?): String = gson.toJson(value)
}
