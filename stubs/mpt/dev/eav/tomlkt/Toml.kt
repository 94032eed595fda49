// Stub: a small replacement for dev.eav.tomlkt (not served by the registry), with only the members the project calls.
// It hands on to net.peanuuutz.tomlkt (tomlkt-jvm), so that the project's imports stay as written.
package dev.eav.tomlkt

import kotlinx.serialization.StringFormat
import kotlinx.serialization.serializer
import net.peanuuutz.tomlkt.TomlConfigBuilder
import net.peanuuutz.tomlkt.asTomlLiteral as servedAsTomlLiteral
import net.peanuuutz.tomlkt.toBoolean as servedToBoolean
import net.peanuuutz.tomlkt.toDouble as servedToDouble
import net.peanuuutz.tomlkt.toInt as servedToInt
import net.peanuuutz.tomlkt.toLong as servedToLong

typealias TomlElement = net.peanuuutz.tomlkt.TomlElement
typealias TomlNull = net.peanuuutz.tomlkt.TomlNull
typealias TomlLiteral = net.peanuuutz.tomlkt.TomlLiteral
typealias TomlArray = net.peanuuutz.tomlkt.TomlArray
typealias TomlTable = net.peanuuutz.tomlkt.TomlTable

/** A TOML format; `encodeToString<T>(value)` is a member here, so callers need no extra import. */
class Toml internal constructor(private val served: net.peanuuutz.tomlkt.Toml) : StringFormat by served {
    fun parseToTomlTable(string: String): TomlTable = served.parseToTomlTable(string)

    inline fun <reified T> encodeToString(value: T): String = encodeToString(serializersModule.serializer<T>(), value)
}

fun Toml(config: TomlConfigBuilder.() -> Unit): Toml = Toml(net.peanuuutz.tomlkt.Toml(config = config))

fun TomlLiteral(value: String): TomlLiteral = net.peanuuutz.tomlkt.TomlLiteral(value)
fun TomlLiteral(value: Boolean): TomlLiteral = net.peanuuutz.tomlkt.TomlLiteral(value)
fun TomlLiteral(value: Int): TomlLiteral = net.peanuuutz.tomlkt.TomlLiteral(value)
fun TomlLiteral(value: Long): TomlLiteral = net.peanuuutz.tomlkt.TomlLiteral(value)
fun TomlLiteral(value: Double): TomlLiteral = net.peanuuutz.tomlkt.TomlLiteral(value)

fun TomlArray(content: List<TomlElement>): TomlArray = net.peanuuutz.tomlkt.TomlArray(content)
fun TomlTable(content: Map<String, TomlElement>): TomlTable = net.peanuuutz.tomlkt.TomlTable(content)

fun TomlElement.asTomlLiteral(): TomlLiteral = servedAsTomlLiteral()
fun TomlLiteral.toBoolean(): Boolean = servedToBoolean()
fun TomlLiteral.toInt(): Int = servedToInt()
fun TomlLiteral.toLong(): Long = servedToLong()
fun TomlLiteral.toDouble(): Double = servedToDouble()
