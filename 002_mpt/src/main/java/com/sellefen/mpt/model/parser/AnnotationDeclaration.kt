package com.sellefen.mpt.model.parser

import com.sellefen.parser.ast.Node

/**
 * la déclaration d'annotation
 *
 * @property name le nom de l'annotation
 * @property typeParameters la liste de type de paramètres
 * @property fields la liste des fields
 * @property constantConstrain la contrainte limitant l'utilisation aux constantes
 * @property operationConstrain la contrainte limitant l'utilisation aux fonctions
 * @property typeConstrain la contrainte limitant l'utilisation aux type
 * @property annotationConstrain la contrainte limitant l'utilisation aux annotations
 * @property parameterConstrain la contrainte limitant l'utilisation aux paramètres de fonction
 * @property fieldConstrain la contrainte limitant l'utilisation aux propriétés
 * @property fileConstrain la contrainte limitant l'utilisation à l'entête du fichier
 *
 */
class AnnotationDeclaration(

    /**
     * le nom complet du module
     */
    override val module: String,

    /**
     * les enfants
     */
    override val children: List<Node>,

    /**
     * la visibilité
     */
    override val visibility: Visibility,

    /**
     * le nom de l'annotation
     */
    override val name: Name,

    /**
     * la liste de paramètre de type
     */
    override val typeParameters: List<TypeParameter>,

    /**
     * la listes des fields
     */
    val fields: List<FieldOrParameter>,

    /**
     * la contrainte d'utilisation sur les constantes
     */
    val constantConstrain: TypeExpression?,

    /**
     * la contrainte d'utilisation sur les opérations / fonctions
     */
    val operationConstrain: TypeExpression?,

    /**
     * la contrainte d'utilisation sur les types
     */
    val typeConstrain: TypeExpression?,

    /**
     * la contrainte d'utilisation sur les annotations
     */
    val annotationConstrain: TypeExpression?,

    /**
     * la contrainte d'utilisation sur les paramètres de fonctions
     */
    val parameterConstrain: TypeExpression?,

    /**
     * la contrainte d'utilisation sur les propriétés
     */
    val fieldConstrain: TypeExpression?,

    /**
     * la contrainte d'utilisation sur le fichier uniquement
     */
    val fileConstrain: BooleanLiteral?,

    /**
     * les annotations
     */
    override val annotations: List<AnnotationUsage> = emptyList()

): ParametricDeclaration {

    /**
     * détermine la présence au moins
     * d'une contrainte
     */
    val hasConstrain: Boolean get() = constantConstrain != null || operationConstrain != null
        || typeConstrain != null || fileConstrain != null || parameterConstrain != null
        || fieldConstrain != null || annotationConstrain != null

    /**
     * indique que l'annotation est
     * applicable aux constantes
     */
    val appliesToConstant get() = constantConstrain != null || !hasConstrain

    /**
     * indique que l'annotation est
     * applicable aux fonctions
     */
    val appliesToOperation get() = operationConstrain != null || !hasConstrain

    /**
     * indique que l'annotation est
     * applicable aux types
     */
    val appliesToType get() = typeConstrain != null || !hasConstrain

    /**
     * indique que l'annotation est
     * applicable aux annotations
     */
    val appliesToAnnotation get() = annotationConstrain != null || !hasConstrain

    /**
     * indique que l'annotation est
     * applicable aux paramètres de fonctions
     */
    val appliesToParameter get() = parameterConstrain != null || !hasConstrain

    /**
     * indique que l'annotation est
     * applicable aux propriétés
     */
    val appliesToField get() = fieldConstrain != null || !hasConstrain

    /**
     * indique que l'annotation est
     * applicable aux fichiers
     */
    val appliesToFile get() = fileConstrain != null || !hasConstrain

}
