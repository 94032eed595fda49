/*
 * Gathers the parts of an annotation declaration as a parser reads them, then turns them into an
 * AnnotationDeclaration. The builder is itself a list of nodes: each accepted annotation, type
 * parameter, field or visibility keyword is put both into its own typed list and into that node
 * list, so the order of calls sets the order of children. The constraint properties are set
 * directly, and build reads everything at the end.
 */
package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Builder
import com.sellefen.parser.ast.KeywordNode
import com.sellefen.parser.ast.Node
import com.sellefen.parser.ast.optional
import com.sellefen.parser.ast.property

class AnnotationDeclarationBuilder(
  val module: ModuleBuilder<*>
) : Builder, MutableList<Node> by mutableListOf() {

  private val annotationList = mutableListOf<AnnotationUsage>()
  private var visibility = Visibility.Protected
  var name : Name by property()
  private val typeParameterList = mutableListOf<TypeParameter>()
  var constantConstrain: TypeExpression? by optional()
  var operationConstrain : TypeExpression? by optional()
  var typeConstrain : TypeExpression? by optional()
  var annotationConstrain : TypeExpression? by optional()
  var parameterConstrain : TypeExpression? by optional()
  var fieldConstrain : TypeExpression? by optional()
  var fileConstrain : BooleanLiteral? by optional()
  private val fieldList = mutableListOf<FieldOrParameter>()

  /**
   * Gives true only for a non-null value, because apply returns the value itself. A null value
   * changes neither list.
   */
  fun annotation(value: AnnotationUsage?) = value.apply { value?.let {
    annotationList += it
    add(it)
  }} != null

  fun visibility(node: KeywordNode<Mpt>) {
    add(node)
    // Any keyword other than Private or Public maps to Protected. Protected is also the default
    // when this method is never called.
    visibility = when(node.keyword) {
      Mpt.Private -> Visibility.Private
      Mpt.Public -> Visibility.Public
      else -> Visibility.Protected
    }
  }

  fun typeParameter(value: TypeParameter?) = value.apply {
    value?.let {
      typeParameterList += it
      add(it)
    }
  } != null

  fun field(value: FieldOrParameter?) = value.apply {
    value?.let {
      fieldList += it
      add(it)
    }
  } != null

  /**
   * toList() passes a copy of the nodes gathered so far as the children.
   */
  override fun build() = AnnotationDeclaration(
    module.name,
    toList(),
    visibility,
    name,
    typeParameterList,
    fieldList,
    constantConstrain,
    operationConstrain,
    typeConstrain,
    annotationConstrain,
    parameterConstrain,
    fieldConstrain,
    fileConstrain,
    annotationList
  )

}
