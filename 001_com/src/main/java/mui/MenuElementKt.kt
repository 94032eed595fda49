/*
 * Converts a structure value to the matching MenuElement kind by its qualified type name. The
 * label and experimental overrides and the callback are passed on to that kind's converter.
 */
@file:JvmName("MenuElementKt")

package mui

import com.sellefen.mpt.exe.value.Value

@Suppress("USELESS_CAST")
public fun Value.toMenuElement(
  label: String? = null,
  experimental: Boolean? = null,
  matches__: (Value, Any) -> Unit = { _, _ -> },
): MenuElement {
  // Dispatch on the concrete structure type of the value
  val result: MenuElement = when (qualifiedName) {
    // For example, a value named mui::MenuExtra goes to toMenuExtra, which reads id from the value
    // because no id override is passed from here.
    Menu.mptName -> toMenu(
      label = label,
      experimental = experimental,
      matches__ = matches__,
    )
    MenuDynamic.mptName -> toMenuDynamic(
      label = label,
      experimental = experimental,
      matches__ = matches__,
    )
    MenuAction.mptName -> toMenuAction(
      label = label,
      experimental = experimental,
      matches__ = matches__,
    )
    MenuState.mptName -> toMenuState(
      label = label,
      experimental = experimental,
      matches__ = matches__,
    )
    MenuService.mptName -> toMenuService(
      label = label,
      experimental = experimental,
      matches__ = matches__,
    )
    MenuSeparator.mptName -> toMenuSeparator(
      label = label,
      experimental = experimental,
      matches__ = matches__,
    )
    MenuExtra.mptName -> toMenuExtra(
      label = label,
      experimental = experimental,
      matches__ = matches__,
    )
    else -> throw IllegalArgumentException("Unknown MenuElement type ${this.qualifiedName}")
  }
  // The kind's converter already called matches__ with the same pair, so a callback passed here
  // runs twice per element.
  matches__(this, result)
  return result
}
