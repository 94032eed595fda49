/*
 * Derives every text style, code-highlighting span and Markdown setting from one base TextStyle
 * and one ThemeColors instance, so all sizes scale with the base font size. Material typography,
 * the syntax and diagnostic spans, and the Markdown colours, typography and annotator reuse the
 * same derived styles and colour fields. All values are computed once, at construction. Only
 * padding() needs a running composition. Severities map to icons with the same thresholds that
 * ThemeColors.severityColor uses for colours.
 */
package com.sellefen.widget.theme

import androidx.compose.material.Typography
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.mikepenz.markdown.annotator.AnnotatorSettings
import com.mikepenz.markdown.annotator.DefaultAnnotatorSettings
import com.mikepenz.markdown.model.DefaultMarkdownColors
import com.mikepenz.markdown.model.DefaultMarkdownTypography
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.MarkdownPadding
import com.mikepenz.markdown.model.MarkdownTypography
import com.mikepenz.markdown.model.ReferenceLinkHandlerImpl
import com.mikepenz.markdown.model.markdownAlertColors
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.model.markdownPadding

/** Span styles for the diagnostics shown in code. */
class CodeStyles(val error: SpanStyle, val warning: SpanStyle, val info: SpanStyle)

/**
 * Colours and text styles of the widgets, all derived from [textStyle] (its font size gives the
 * text height).
 */
class Theme(val textStyle: TextStyle = TextStyle(fontSize = 14.sp)) {
    val colors = ThemeColors()

    /**
     * An unspecified size falls back to 14 sp, so the multiplications below never operate on
     * Unspecified. For example, TextStyle() yields 14.sp here and a textHeader of 17.5 sp.
     */
    private val fontSize: TextUnit = if (textStyle.fontSize == TextUnit.Unspecified) 14.sp else textStyle.fontSize

    val text: TextStyle = textStyle.copy(fontSize = fontSize)
    /**
     * This is the bare number of the size with its unit dropped: 14f for 14.sp, and 1.2f for
     * 1.2.em.
     */
    val textHeight: Float = fontSize.value
    val textBold = text.copy(fontWeight = FontWeight.Bold)
    /**
     * failure is the same colour as error in ThemeColors, so this is bold text in the error
     * colour.
     */
    val textBoldFailure = textBold.copy(color = colors.failure)
    val textItalic = text.copy(fontStyle = FontStyle.Italic)
    /**
     * The base size times 1.25 (14 sp gives 17.5 sp), the same size as the Markdown h4 below.
     */
    val textHeader = textBold.copy(fontSize = fontSize * 1.25)
    /**
     * The base size times 0.85: 14 sp gives 11.9 sp.
     */
    val smallText = text.copy(fontSize = fontSize * 0.85)
    val monospaceText = text.copy(fontFamily = FontFamily.Monospace)
    /**
     * Built on textItalic, so changed text is italic as well as drawn in the warning colour.
     */
    val textChanged = textItalic.copy(color = colors.warning)
    val link = text.copy(color = colors.primary, textDecoration = TextDecoration.Underline)

    /**
     * Body texts and subtitle2 use the plain style, buttons and subtitle1 the bold one, and
     * captions the small one. Material slots not named here keep their library defaults.
     */
    val typography = Typography(
        body1 = text,
        body2 = text,
        button = textBold,
        caption = smallText,
        subtitle1 = textBold,
        subtitle2 = text,
    )

    /**
     * toSpanStyle keeps only the character-level attributes of the style, such as colour, font and
     * decoration, and drops paragraph attributes like alignment and line height.
     */
    fun span(style: TextStyle): SpanStyle = style.toSpanStyle()

    /**
     * The thresholds are 0 or below for outlined info, 1 for filled info and 2 for warning;
     * everything above 2 is error. So -1 gives outlined info and 7 gives error.
     */
    fun severityIcon(severity: Int): ImageVector = when {
        severity <= 0 -> Icons.Outlined.Info
        severity == 1 -> Icons.Filled.Info
        severity == 2 -> Icons.Filled.Warning
        else -> Icons.Filled.Error
    }

    /* Code */
    val background = colors.background
    /**
     * The gutter shares the medium background colour with the Markdown code backgrounds.
     */
    val gutter = colors.backgroundMedium
    val lineNumber = Color(0xFF8C959F)
    /**
     * The syntax colours are literals written here, not fields of ThemeColors.
     */
    val punctuation = SpanStyle(color = Color(0xFF57606A))
    val comment = SpanStyle(color = Color(0xFF6E7781), fontStyle = FontStyle.Italic)
    val keyword = SpanStyle(color = Color(0xFF8250DF), fontWeight = FontWeight.Bold)
    val literal = SpanStyle(color = Color(0xFF0A7F3F))
    val meta = SpanStyle(color = Color(0xFF953800))
    /**
     * Declarations and usages share a colour and differ only in the bold weight.
     */
    val declaration = SpanStyle(color = Color(0xFF0550AE), fontWeight = FontWeight.Bold)
    val usage = SpanStyle(color = Color(0xFF0550AE))
    val namespace = SpanStyle(color = Color(0xFF6639BA), fontStyle = FontStyle.Italic)
    /**
     * Diagnostics keep the text colour. They add an underline and a translucent background in the
     * severity's colour: 0.2 alpha for errors and warnings, and a fainter 0.12 for info.
     */
    val code = CodeStyles(
        error = SpanStyle(textDecoration = TextDecoration.Underline, background = colors.error.copy(alpha = 0.2f)),
        warning = SpanStyle(textDecoration = TextDecoration.Underline, background = colors.warning.copy(alpha = 0.2f)),
        info = SpanStyle(textDecoration = TextDecoration.Underline, background = colors.primary.copy(alpha = 0.12f)),
    )

    /* Markdown */
    val markdownColors: MarkdownColors = DefaultMarkdownColors(
        text = colors.onBackground,
        codeBackground = colors.backgroundMedium,
        inlineCodeBackground = colors.backgroundMedium,
        dividerColor = colors.backgroundDark,
        tableBackground = colors.background,
        alert = markdownAlertColors(),
        highlightText = colors.onBackground,
        highlightBackground = colors.warning.copy(alpha = 0.3f),
    )

    /**
     * Heading sizes are multiples of the base size. With 14 sp, h1 through h6 are 28, 23.8, 20.3,
     * 17.5 and 15.4 sp, and h6 is plain 14 sp bold.
     */
    val markdownTypography: MarkdownTypography = DefaultMarkdownTypography(
        h1 = textBold.copy(fontSize = fontSize * 2),
        h2 = textBold.copy(fontSize = fontSize * 1.7),
        h3 = textBold.copy(fontSize = fontSize * 1.45),
        h4 = textBold.copy(fontSize = fontSize * 1.25),
        h5 = textBold.copy(fontSize = fontSize * 1.1),
        h6 = textBold,
        text = text,
        code = monospaceText,
        inlineCode = monospaceText,
        quote = textItalic,
        paragraph = text,
        ordered = text,
        bullet = text,
        list = text,
        textLink = TextLinkStyles(span(link)),
        table = text,
        alertTitle = textBold,
    )

    /**
     * Links and inline code use the same link span and medium background as the typography and
     * colours above. The highlight background equals markdownColors' highlightBackground: warning
     * at 0.3 alpha.
     */
    val markdownAnnotator: AnnotatorSettings = DefaultAnnotatorSettings(
        linkTextSpanStyle = TextLinkStyles(span(link)),
        codeSpanStyle = span(monospaceText).copy(background = colors.backgroundMedium),
        annotator = markdownAnnotator(),
        referenceLinkHandler = ReferenceLinkHandlerImpl(),
        linkInteractionListener = null,
        highlightSpanStyle = SpanStyle(background = colors.warning.copy(alpha = 0.3f)),
    )

    /**
     * This is a function and not a val because markdownPadding is composable, so it must be called
     * from within a composition.
     */
    @Composable
    fun padding(): MarkdownPadding = markdownPadding()
}
