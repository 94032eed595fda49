/*
 * The categories a unit can fall into, as MptUnit assigns them.
 */
package com.sellefen.mpt.model

enum class MptUnitKind {
    NotMpt,
    Module,
    Included,
    TestModule,
    Script
}
