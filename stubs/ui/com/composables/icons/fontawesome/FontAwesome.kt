// Stub: a small replacement for the composables Font Awesome icon pack (com.composables.icons.fontawesome, not served
// by the registry), with only the members the project calls: the FontAwesome.Solid / FontAwesome.Regular receivers.
package com.composables.icons.fontawesome

object FontAwesome {
    object Solid
    object Regular
}
