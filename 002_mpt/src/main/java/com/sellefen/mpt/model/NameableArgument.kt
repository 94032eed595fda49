/*
 * An argument that may carry a name; a null name marks it as positional.
 */
package com.sellefen.mpt.model

interface NameableArgument {
    val argumentName : String?
}
