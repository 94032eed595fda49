/*
 * Turns a `FormattedText` tree into a Compose `AnnotatedString`. Each `TextAttribute` is mapped to
 * a `SpanStyle`, and leaves and composed nodes are walked recursively with nested `withStyle`
 * scopes. Three entry points give the same result to Kotlin and JVM callers.
 */
package com.sellefen.ui.mpt

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.sellefen.mpt.exe.ComposedText
import com.sellefen.mpt.exe.FormattedText
import com.sellefen.mpt.exe.LeafText
import com.sellefen.mpt.exe.TextAttribute

/**
 * `when` is used as an expression here, so it must cover every `TextAttribute`. `None` gives an
 * empty style that changes nothing.
 */
private val TextAttribute.span: SpanStyle
    get() = when (this) {
        TextAttribute.None -> SpanStyle()
        TextAttribute.Bold -> SpanStyle(fontWeight = FontWeight.Bold)
        TextAttribute.Underline -> SpanStyle(textDecoration = TextDecoration.Underline)
        TextAttribute.Italic -> SpanStyle(fontStyle = FontStyle.Italic)
        TextAttribute.Red -> SpanStyle(color = Color(0xFFC62828))
        TextAttribute.Yellow -> SpanStyle(color = Color(0xFFB07800))
        TextAttribute.Green -> SpanStyle(color = Color(0xFF2E7D32))
    }

/**
 * A composed node opens its style and then appends its children inside it. For example, a `Bold`
 * node holding an `Italic` leaf gives bold italic text for that leaf. The recursion goes as deep
 * as the nesting.
 */
private fun AnnotatedString.Builder.appendFormatted(text: FormattedText) {
    when (text) {
        is LeafText -> withStyle(text.attribute.span) { append(text.text) }
        is ComposedText -> withStyle(text.attribute.span) { text.children.forEach { appendFormatted(it) } }
    }
}

/** The text with its attributes as span styles; nested attributes add up. */
@get:JvmName("annotatedOf")
val FormattedText.annotated: AnnotatedString
    get() = buildAnnotatedString { appendFormatted(this@annotated) }

/**
 * The property getter, this function and the one below would all compile to
 * `getAnnotated(FormattedText)` in the same JVM class. The `JvmName`s keep those three signatures
 * apart.
 */
@JvmName("annotatedOfReceiver")
fun FormattedText.getAnnotated(): AnnotatedString = annotated

/**
 * The same result in plain function form.
 */
fun getAnnotated(text: FormattedText): AnnotatedString = text.annotated
