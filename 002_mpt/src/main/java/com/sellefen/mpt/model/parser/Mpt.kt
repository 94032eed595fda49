/*
 * Reserved words of the language; each entry's text is its exact source spelling, including
 * camelCase forms such as assignableTo and implementedBy.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Keyword

/**
 * MptLexer.isKeyword checks tokens against these text values.
 */
enum class Mpt(override val text: String) : Keyword {
  AssignableTo("assignableTo"),
  Annotation("annotation"),
  And("and"),
  As("as"),
  Break("break"),
  Constrain("constrain"),
  Constant("constant"),
  Enum("enum"),
  Else("else"),
  False("false"),
  For("for"),
  Hosted("hosted"),
  If("if"),
  In("in"),
  Is("is"),
  Include("include"),
  ImplementedBy("implementedBy"),
  Not("not"),
  Null("null"),
  Operation("operation"),
  On("on"),
  Or("or"),
  Parameter("parameter"),
  Partial("partial"),
  Private("private"),
  Public("public"),
  Recursive("recursive"),
  True("true"),
  Type("type"),
  Unfold("unfold"),
  Use("use"),
  Replace("replace"),
  Variable("variable"),
  With("with"),
  When("when"),
  Where("where"),
  While("while");
}
