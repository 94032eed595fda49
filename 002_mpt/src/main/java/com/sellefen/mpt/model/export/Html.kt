/*
 * Renders parsed MPT modules and their declarations as one standalone HTML page styled with Bulma,
 * with markdown documentation turned into HTML by the intellij-markdown GFM parser. htmlFullPage
 * writes the page shell, then a table of contents from generateToc, then one section per module
 * from generateHTMLModule. Each module section delegates types and operations to the html
 * extension functions, which use TypeExpression.html and the parameter table and list builders.
 * The ids written on sections, categories and declarations match the data-target and "toc-" ids
 * written in the table of contents, and the embedded script depends on that match for filtering,
 * click navigation and scroll highlighting.
 */
package com.sellefen.mpt.model.export

import com.sellefen.mpt.model.MptParsedUnit
import com.sellefen.mpt.model.documentation.Documentation
import com.sellefen.mpt.model.documentation.documentation
import com.sellefen.mpt.model.parser.AnnotationDeclaration
import com.sellefen.mpt.model.parser.ConstantDeclaration
import com.sellefen.mpt.model.parser.ConstrainedType
import com.sellefen.mpt.model.parser.Declaration
import com.sellefen.mpt.model.parser.EnumType
import com.sellefen.mpt.model.parser.FieldOrParameter
import com.sellefen.mpt.model.parser.Module
import com.sellefen.mpt.model.parser.OperationDeclaration
import com.sellefen.mpt.model.parser.OperationType
import com.sellefen.mpt.model.parser.Structure
import com.sellefen.mpt.model.parser.TypeDeclaration
import com.sellefen.mpt.model.parser.TypeExpression
import com.sellefen.mpt.model.parser.TypeReference
import com.sellefen.mpt.model.parser.UserTypeDeclaration
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.html.HtmlGenerator
import org.intellij.markdown.parser.MarkdownParser

/**
 * Each pair holds a parsed unit and the declarations to show for it. The table of contents and the
 * body apply the same showModule test, so every visible TOC entry has a matching section. When
 * filtered is false, a module whose only content is documentation categories still appears.
 */
fun List<Pair<MptParsedUnit, List<Declaration>>>.htmlFullPage(filtered: Boolean): String {
    return buildString {
        appendLine("<!DOCTYPE html>")
        appendLine("<html lang=\"en\">")
        appendLine("<head>")
        appendLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
        appendLine("<meta charset=\"UTF-8\">")
        appendLine("<title>MPT Module Documentation</title>")
        // The stylesheet and script are inlined into the head, so the page needs nothing else to
        // work apart from the Bulma stylesheet it links.
        append(allCs())
        appendLine(allJs())
        appendLine("</head>")
        appendLine("<body>")
        appendLine("<div class=\"columns\">")

        append(generateToc(filtered, this@htmlFullPage))

        // "main" is the scroll container that installScroll watches. The navbar, the filter input
        // and all module sections are written after it, and the two closing div tags at the end
        // close it and the "columns" wrapper.
        appendLine("<div id=\"main\" class=\" column\" style=\"overflow: scroll; max-height: 100vh;\" />")

        appendLine("<nav class=\"navbar\" role=\"navigation\">")
        appendLine("<div class=\"navbar-brand\"><a class=\"navbar-item title\">MPT Module Documentation</a></div>")
        // installNavigation binds a click handler to every element with data-target, this burger
        // included. Its target "mainNavBar" exists, so a click unhides that menu and scrolls to
        // it.
        appendLine("<div class=\"navbar-burger burger\" data-target=\"mainNavBar\">${"<span></span>".repeat(3)}</div>")
        appendLine("<div id=\"mainNavBar\" class=\"navbar-menu\"><div class=\"navbar-end\"></div></div>\n")
        appendLine("</nav>")

        // installFiltering looks this input up by the id "filter", and every keystroke re-runs the
        // filter.
        appendLine("<input id=\"filter\" class=\"input is-rounded is-info\" type=\"text\" placeholder=\"Filter operations\">")

        this@htmlFullPage.filter { (module, founds) -> showModule(filtered, module, founds) }.forEach { (unit, declarations) ->
            append(generateHTMLModule(unit, declarations))
        }

        appendLine("</div>")
        appendLine("</div>")
        appendLine("</body>")
        appendLine("</html>")
    }
}

/**
 * The source string is passed to HtmlGenerator as well as the tree, because the tree's nodes only
 * hold positions in that text. The last argument false leaves source-position attributes out of
 * the output.
 */
private fun String.getMarkdownToHtml(): String {
    val flavour = GFMFlavourDescriptor()
    val parsedTree = MarkdownParser(flavour).buildMarkdownTreeFromString(this)
    return HtmlGenerator(this, parsedTree, flavour, false).generateHtml()
}

/**
 * The ampersand must be replaced first. Otherwise the entities produced by the later replacements
 * would be escaped again: "<" would become "&amp;lt;" instead of "&lt;". Double quotes are escaped
 * because every attribute built in this file is double-quoted.
 */
private fun String.getSafe(): String {
	return this
		.replace("&", "&amp;")
		.replace("<", "&lt;")
		.replace(">", "&gt;")
		.replace("\"", "&quot;")
}

/**
 * An empty Bulma "block" used as a vertical spacer after prototypes, tables and lists.
 */
private fun block() = """<div class="block"></div>"""

/**
 * letter goes into the markup unescaped, and every caller passes a fixed word. color becomes the
 * Bulma class has-background-<color>.
 */
private fun circled(letter: String, color: String): String {
	return """<span class="circle has-background-$color has-text-white m-2">$letter</span>"""
}

private fun smallCircled(color: String): String {
	return """<span class="smallcircle has-background-$color has-text-white m-2"></span>"""
}

/**
 * The icons are built once, when the file is loaded. The large labels go into headings and the
 * small dots into TOC entries. Each kind of declaration pairs one color at both sizes: danger for
 * constants, info for operations, warning for types and success for annotations.
 */
private val chapterSmallIcon = smallCircled("black")
private val cIcon = circled("constant", "danger")
private val mIcon = circled("module", "primary")
private val oIcon = circled("operation", "info")
private val tIcon = circled("type", "warning")
private val aIcon = circled("annotation", "success")

private val cSmallIcon = smallCircled("danger")
private val oSmallIcon = smallCircled("info")
private val tSmallIcon = smallCircled("warning")
private val aSmallIcon = smallCircled("success")

/**
 * hideElement hides the TOC entry too, when the element has a "toc-" twin. A module
 * is hidden when none of its ".declaration" children is visible. installScroll highlights the TOC
 * link of the id-bearing element whose top is nearest the viewport.
 */
private fun filterJs() = """
function hideElement(declaration, hidden) {
    declaration.classList.toggle("is-hidden", hidden)
    
    const toc = document.getElementById("toc-" + declaration.id)
    if (toc) {
        toc.classList.toggle("is-hidden", hidden)
    }
}
    
function installFiltering() {
    let filterInput = document.getElementById("filter")
    filterInput.oninput = function() {
        // filter declarations
        const filter = filterInput.value
        let filterRegex = null
        try {
            filterRegex = filter != null && filter.length > 0 ? new RegExp(filter, "i") : null
        } catch (e) {
            return
        }
        let declarations = document.querySelectorAll(".declaration")
        for (let declaration of declarations) {
            const prototype = declaration.querySelector("code.prototype")
            const documentation = declaration.querySelector("div.documentation")
            const hidden = !(
                filterRegex == null || 
                filterRegex.test(declaration.id) || 
                (prototype != null && filterRegex.test(prototype.innerText)) || 
                (documentation != null && filterRegex.test(documentation.innerText))
            )
            hideElement(declaration, hidden)
        }
        
        // show or hide module if no operation is show
        let modules = document.querySelectorAll(".module")
        for (let module of modules) {
            const innerDeclarations = module.querySelectorAll(".declaration")
            let hidden = filterRegex != null
            for (let declaration of innerDeclarations) {
                if (!declaration.classList.contains("is-hidden")) {
                    hidden = false
                    break
                }
            }
            hideElement(module, hidden)
        }
    }
}

function installNavigation() {
    const tocElements = document.querySelectorAll("[data-target]")
    for (let tocElement of tocElements) {
        tocElement.onclick = function() {
            const target = document.getElementById(tocElement.dataset.target)
            if (target) {
                hideElement(target, false)
                target.scrollIntoView()
            }
        }
    }
}

function installScroll() {
    const main = document.getElementById("main")
    main.onscroll = function(e) {
        const top = main.scrollTop
        const children = main.querySelectorAll("[id]")
        
        let smaller = Number.MAX_VALUE
        let active = null
        children.forEach(function(e) { 
            const y = Math.abs(e.getBoundingClientRect().y)
            if (y < smaller) {
                smaller = y
                active = e
            }
        })
        
        if (active) {
            const id = active.id
            const previousTocElement = document.querySelector("[data-target] > a.is-active, a.is-active[data-target]")
            const newTocElement = document.querySelector("[data-target='"+ id + "'] > a, a[data-target='"+ id + "']")
            if (previousTocElement != newTocElement) {
                if (newTocElement) {
                    newTocElement.classList.toggle("is-active", true)
                    newTocElement.scrollIntoView({ behavior: "smooth", block: "center", inline: "nearest" })
                }
                if (previousTocElement) {
                    previousTocElement.classList.toggle("is-active", false)
                }
            }
        }
    }
}""".trimIndent()

/**
 * The handlers are installed on DOMContentLoaded because they query #filter, #main and the
 * [data-target] elements, and those must already be parsed.
 */
private fun allJs() = """
<script>
    
${filterJs()}
    
document.addEventListener('DOMContentLoaded', async function () {
    installFiltering()
    installNavigation()
    installScroll()
});
</script>
""".trimIndent()

/**
 * The circle and smallcircle classes give the icons their shape. The code rule overrides Bulma's
 * colored inline code so prototypes stay black.
 */
private fun allCs() = """<link href="https://cdn.jsdelivr.net/npm/bulma@0.9.4/css/bulma.min.css" rel="stylesheet">  
<style type="text/css">
    .circle {
        border-radius: 15px;
        padding: 0.2rem;
    }
    .smallcircle {
        border-radius: 50%;
        width: 0.8rem;
        height: 0.8rem;
        display: inline-block;
        vertical-align: middle;
    }
    code {
        color: black;
    }
</style>"""

// When not filtered, a module with documentation categories is shown even without declarations.
private fun showModule(filtered: Boolean, unit: MptParsedUnit, founds: List<Declaration>) = if ((!filtered && unit.model?.documentation?.categories?.isNotEmpty() == true) || founds.isNotEmpty()) true else false

/**
 * For each module that is shown, this writes a bold label targeting the module section, then one
 * entry per named category, then one per declaration. Each entry's id is "toc-" plus its target,
 * so hideElement can hide the entry together with its target.
 */
private fun generateToc(filtered: Boolean, allFounds: List<Pair<MptParsedUnit, List<Declaration>>>): String = buildString {
    appendLine("<div class=\"column is-2 m-4 menu\" style=\"overflow: scroll; max-height: 100vh;\">")
    allFounds.forEach { (unit, declarations) ->
        if (showModule(filtered, unit, declarations)) {
            appendLine("<a id=\"toc-${unit.name.getSafe()}\" data-target=\"${unit.name.getSafe()}\" class=\"menu-label has-text-weight-bold has-text-black\">${unit.name.getSafe()}</a>")
            appendLine("<ul class=\"menu-list\">")
            unit.model?.let { model ->
                model.documentation?.categories?.forEach { category ->
                    if (category.name != "<uncategorized>") {
                        // Category anchors use the model's name, not unit.name. generateHTMLModule
                        // builds its h2 ids the same way. For example, module "net" with category
                        // "Intro" gives the target "net/Intro", which must match the heading id
                        // written there.
                        val moduleName = model.name.name().getSafe()
                        val categoryName = category.name.toString().getSafe()
                        appendLine("<li id=\"toc-$moduleName/$categoryName\" data-target=\"$moduleName/$categoryName\">")
                        appendLine("<a style=\"padding: 0.2rem;\">$chapterSmallIcon$categoryName</a>")
                        appendLine("</li>")
                    }
                }
            }
            declarations.forEach { d ->
                appendLine("<li id=\"toc-${d.qualifiedName.toString().getSafe()}\" data-target=\"${d.qualifiedName.toString().getSafe()}\">")
                // A when used as an expression must be exhaustive, so this compiles without an
                // else only while these four cases cover Declaration. Adding a new Declaration
                // subtype needs a branch here.
                val icon = when (d) {
                    is ConstantDeclaration -> cSmallIcon
                    is OperationDeclaration -> oSmallIcon
                    is TypeDeclaration -> tSmallIcon
                    is AnnotationDeclaration -> aSmallIcon
                }
                // The entry shows the short name, while the id and target use the qualified name
                // that the declaration's box carries as its id.
                appendLine("<a style=\"padding: 0.2rem;\">$icon${d.name.name().getSafe()}</a>")
                appendLine("</li>")
            }
            appendLine("</ul>")
        }
    }
    appendLine("</div>")
}

/**
 * The section id is unit.name, which matches the TOC label's data-target. The "module" class lets
 * the filter hide the whole section when none of its declarations stay visible.
 */
private fun generateHTMLModule(unit: MptParsedUnit, declarations: List<Declaration>): String {
    return buildString {
        appendLine("""<div id="${unit.name.getSafe()}" class="module section">""")
        appendLine("<div class=\"content\">")
        appendLine("<h1 class=\"title\">$mIcon${unit.name.getSafe()}</h1>")
        unit.model?.let { m ->
            appendLine("<div class=\"tags\">")
            // Dependency tags carry data-target with the dependency name, so clicking one scrolls
            // to that module's section if the page contains it. Implicit and declared dependencies
            // differ only in tag color.
            m.implicitDependencies.forEach { name ->
                appendLine("<a class=\"tag is-info is-light\" data-target=\"${name.getSafe()}\">${name.getSafe()}</a>")
            }
            m.declaredDependencies.forEach { name ->
                appendLine("<a class=\"tag is-success is-light\" data-target=\"${name.getSafe()}\">${name.getSafe()}</a>")
            }
            appendLine("</div>")

            appendLine("<div class=\"documentation\">")
            val moduleName = m.name.name().getSafe()
            // Categories are written in their stored order. Each named category gets an h2 whose
            // id is the "module/category" anchor the table of contents points to.
            m.documentation.categories.forEach { category ->
                appendLine("<div class=\"category\">")
                if (category.name != "<uncategorized>") {
                    val categoryName = category.name.toString().getSafe()
                    appendLine("<h2 id=\"$moduleName/$categoryName\" class=\"subtitle\">$categoryName</h2>")
                    appendLine()
                    // content is asserted non-null, so a category with null content makes page
                    // generation throw a NullPointerException.
                    appendLine(category.content!!.getMarkdownToHtml())
                } else {
                    appendLine(category.content!!.getMarkdownToHtml())
                }
                appendLine("</div>")
            }
            appendLine("</div>")
        }

        // Each branch smart-casts d and so calls a different html extension. Declarations of any
        // other kind add no markup.
        declarations.forEach { d ->
            when (d) {
                is UserTypeDeclaration -> {
                    append(d.html())
                }
                is OperationDeclaration -> {
                    append(d.html())
                }
                else -> {}
            }
        }
        // These close the "content" div and the module section opened at the top.
        appendLine("</div>")
        appendLine("</div>")
        appendLine()
    }
}

/**
 * The result is the name, then ": type" when a type exists, then " = default" only when
 * showDefault is true and an expression exists. For example, parameter x of type Int with default
 * 3 renders as "x: Int = 3", with the separators colored. parameterHtmlTable passes false because
 * it shows the default in its own column.
 */
private fun FieldOrParameter.html(showDefault: Boolean = true): String {
	return buildString {
		append("""<span>${name.name().getSafe()}</span>""")
		type?.let {
			append("""<span class="has-text-danger">:&nbsp;</span>""")
			append(it.html)
		}
		if (showDefault && expression != null) {
            append("""<span class="has-text-danger">&nbsp;=&nbsp;</span>""")
            append("""<span>${expression?.shortenText()?.getSafe()}</span>""")
		}
	}
}

/**
 * Returns an empty string when rawDocumentation is blank.
 */
fun Module.shortHtml(): String {
	return buildString {
		if (rawDocumentation.isNotBlank()) {
			appendLine("""<div class="documentation">""")
			appendLine(rawDocumentation.getMarkdownToHtml())
			appendLine("""</div>""")
		}
	}
}


/**
 * A compact form with no id, box or prototype: the documentation, then the parameter list. Either
 * part is skipped when empty, so both empty yields "".
 */
fun OperationDeclaration.shortHtml(): String {
	return buildString {
		if (rawDocumentation.isNotBlank()) {
			appendLine("""<div class="documentation">""")
			appendLine(rawDocumentation.getMarkdownToHtml())
			appendLine("""</div>""")
		}
		if (parameters.isNotEmpty()) {
			appendLine(parameters.parameterHtmlList())
		}
	}
}

/**
 * The box's id is the qualified name that the TOC entry targets. The "declaration" class is what
 * the filter scans. The id, the innerText of code.prototype and div.documentation are the three
 * texts the filter regex is tested against. With prototype false, the signature is left out but
 * the parameter table stays.
 */
fun OperationDeclaration.html(prototype: Boolean = true): String {
    return buildString {
	    appendLine("""<div id="${qualifiedName.toString().getSafe()}" class="operation declaration box">""")
	    appendLine("""<h2 class="label">$oIcon&nbsp;${name.name().getSafe()}</h2>""")
	    appendLine("""<div class="documentation mb-4">""")
	    appendLine(rawDocumentation.getMarkdownToHtml())
	    appendLine("""</div>""")

	    if (prototype) {
		    appendLine("""<code class="prototype has-text-black" style="display: block;">""")
		    appendLine("""<span class="has-text-link">operation</span>""")
		    appendLine("""<span>${name.name().getSafe()}</span>""")
		    appendLine("""<span class="has-text-danger">(</span>""")
		    if (parameters.isNotEmpty()) {
			    appendLine("<br/>")
			    // Each parameter sits on its own line behind four non-breaking spaces, and every
			    // parameter but the last gets a comma. For example, parameters a and b render as
			    // "operation f (", "a ,", "b", ")" on separate lines.
			    parameters.forEachIndexed { index, p ->
				    appendLine("""<span>${"&nbsp;".repeat(4)}</span>""")
				    appendLine(p.html())
				    if (index < parameters.count() - 1) {
					    appendLine("""<span class="has-text-danger">,</span>""")
				    }
				    appendLine("<br/>")
			    }
		    }
		    appendLine("""<span class="has-text-danger">)</span>""")
		    // The return type is optional, and the arrow is written as the entity -&gt; so it is
		    // not read as markup.
		    returnType?.let {
                appendLine("""<span class="has-text-danger">&nbsp;-&gt;</span>""")
                append(it.html)
		    }
		    appendLine("</code>")
		    appendLine(block())
	    }

	    if (parameters.isNotEmpty()) {
		    appendLine(parameters.parameterHtmlTable())
	    }
	    appendLine("""</div>""")
    }
}

/**
 * This recurses through nested type expressions, and the exhaustive when forces a branch for every
 * TypeExpression subtype. For a TypeReference, arguments are rendered recursively between escaped
 * angle brackets with commas between them, so a reference with arguments K and V yields name,
 * "&lt;", K, ",", V, "&gt;".
 */
val TypeExpression.html: String
	get() {
	return when(this) {
		is TypeReference -> {
			buildString {
				appendLine("""<span class="has-text-underlined">${shortenText().getSafe()}</span>""")
                if (typeArguments.isNotEmpty()) {
                    appendLine("""<span class="has-text-danger">&lt;</span>""")
                    typeArguments.forEachIndexed { index, a ->
                        append(a.html)
                        if (index < typeArguments.count() - 1) {
                            appendLine("""<span class="has-text-danger">,</span>""")
                        }
                    }
                    appendLine("""<span class="has-text-danger">&gt;</span>""")
                }
			}
		}
		is EnumType -> {
			buildString {
				append(shortenText().getSafe())
			}
		}
		is Structure -> {
			// Mixins come first, comma-separated, then the fields inside braces, each on its own
			// indented line with its default shown.
			buildString {
				mixins.forEachIndexed { index, mixin ->
					append(mixin.html)
					if (index < mixins.count() - 1) {
						appendLine("""<span class="has-text-danger">,</span>""")
					}
				}

				append("""<span class="has-text-danger">{</span>""")
				appendLine()
				appendLine("<br/>")

				fields.forEachIndexed { index, field ->
					appendLine("""<span>${"&nbsp;".repeat(4)}</span>""")
					append(field.html(true))
					if (index < fields.count() - 1) {
						appendLine("""<span class="has-text-danger">,</span>""")
					}
					appendLine("<br/>")
				}

				append("""<span class="has-text-danger">}</span>""")
				appendLine()
			}
		}
		is ConstrainedType -> {
			// The base type, then the optional parenthesized parameters with defaults, then
			// "where" and the shortened, escaped constraint text.
			buildString {
				append(type.html)
				
				if (parameters.isNotEmpty()) {
					appendLine("""<span class="has-text-danger">(</span>""")
					parameters.forEachIndexed { index, a ->
						append(a.html(true))
						if (index < parameters.count() - 1) {
							appendLine("""<span class="has-text-danger">,</span>""")
						}
					}
					appendLine("""<span class="has-text-danger">)</span>""")
				}

				appendLine("""<span class="has-text-link">where</span>""")
				append("""<span>${constrain.shortenText().getSafe()}</span>""")
			}
		}
		is OperationType -> {
			"""<span>${shortenText().getSafe()}</span>"""
		}
	}
}

/**
 * Same layout as OperationDeclaration.html: a box whose id is the qualified name, with a
 * documentation div and an optional code.prototype the filter can search.
 */
fun UserTypeDeclaration.html(prototype: Boolean = true): String {
    return buildString {
	    appendLine("""<div id="${qualifiedName.toString().getSafe()}" class="type declaration box">""")
	    appendLine("""<h2 class="label">$tIcon&nbsp;${name.name().getSafe()}</h2>""")
	    appendLine("""<div class="documentation mb-4">""")
	    appendLine(rawDocumentation.getMarkdownToHtml())
	    appendLine("""</div>""")
	    // Copying the property into a local val lets the is Structure check below smart-cast it.
	    // Kotlin does not smart-cast a property that it cannot prove stable.
	    val type = type
	    if (prototype) {
	    	appendLine("""<code class="prototype has-text-black" style="display: block;">""")
		    appendLine("""<span class="has-text-link">type</span>""")
		    appendLine("""<span>${name.name().getSafe()}</span>""")
	        appendLine("""<span class="has-text-danger">:&nbsp;</span>""")
		    append(type.html)
		    appendLine("</code>")
		    appendLine(block())
	    }
	    // Only structures have fields, so types of any other kind get no table.
	    if (type is Structure) {
		    appendLine(type.fields.parameterHtmlTable())
	    }
	    appendLine("</div>")
    }
}

/**
 * The documentation wrapper here has no "documentation" class, and a field table follows only for
 * structure types. The result is "" when neither part applies.
 */
fun UserTypeDeclaration.shortHtml(): String {
	return buildString {
		if (rawDocumentation.isNotBlank()) {
			appendLine("""<div>""")
			appendLine(rawDocumentation.getMarkdownToHtml())
			appendLine("""</div>""")
		}
		val type = type
		if (type is Structure) {
            appendLine(type.fields.parameterHtmlTable())
		}
	}
}

/**
 * Three columns per entry. The definition is rendered without its default, the default column
 * shows the shortened expression or "no default", and the documentation column uses getShortHtml.
 * A spacer block follows the table.
 */
fun List<FieldOrParameter>.parameterHtmlTable(): String {
	return buildString {
		appendLine("""<table class="table is-bordered is-narrow is-fullwidth">""")
        appendLine("""<thead><tr><th>Definition</th><th>Default value</th><th>Documentation</th></tr></thead>""")
		appendLine("<tbody>")

		for (p in this@parameterHtmlTable) {
			appendLine("<tr>")
			appendLine("""<td><code class="has-text-black">${p.html(false)}</code></td>""")
            appendLine("<td>")
            appendLine(
            	p.expression?.let {
		            """<code class="has-text-black">${it.shortenText().getSafe()} </code>"""
	            } ?: "no default"
            )
			appendLine("</td>")
			appendLine("<td>${p.documentation.getShortHtml()}</td>")
			appendLine("</tr>")
		}

		appendLine("</tbody>")
		appendLine("</table>")
		appendLine(block())
	}
}

/**
 * Unlike the table, each entry shows its default inline in the definition, followed by its short
 * documentation.
 */
fun List<FieldOrParameter>.parameterHtmlList(): String {
	return buildString {
		appendLine("""<ul>""")

		for (p in this@parameterHtmlList) {
			appendLine("<li>")
			appendLine("""<code class="has-text-black">${p.html(true)}</code>""")

			appendLine("""<div class="documentation">""")
			appendLine(p.documentation.getShortHtml())
			appendLine("""</div>""")

			appendLine("</li>")
		}

		appendLine("</ul>")
		appendLine(block())
	}
}

/**
 * Uses the "Description" category first, then "<uncategorized>", then the Documentation's own
 * toString. A category with null content falls through to the next choice. For example, with
 * categories "<uncategorized>" holding "Adds" and "Description" holding "Sum", "Sum" is chosen
 * even though it comes later.
 */
private fun Documentation.getShortHtml(): String {
	return buildString {
		val doc = this@getShortHtml
		appendLine((doc.categories.firstOrNull { it.name.equals("Description") }?.content ?: doc.categories.firstOrNull { it.name.equals("<uncategorized>") }?.content ?: doc.toString())!!.getMarkdownToHtml())
		appendLine()
	}
}
