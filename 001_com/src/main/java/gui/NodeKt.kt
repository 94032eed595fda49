/*
 * Converts a Value into the concrete Node subtype named by its qualified name. The modifier and id
 * overrides and the matches__ callback pass unchanged to that subtype's converter, and the built
 * node is then reported to matches__.
 */
package gui

import com.sellefen.mpt.exe.value.Value

fun Value.toNode(
	modifier: Modifier? = null,
	id: String? = null,
	matches__: (value: Value, node: Any) -> Unit = { _, _ -> },
): Node {
	// Each branch compares the qualified name with one type's mptName. A name matching none of the
	// twelve listed types throws IllegalArgumentException, so a new node type needs its own branch
	// here.
	val node: Node = when (this.qualifiedName) {
		Text.mptName -> this.toText(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		Spacer.mptName -> this.toSpacer(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		Icon.mptName -> this.toIcon(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		Data.mptName -> this.toData(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		TextField.mptName -> this.toTextField(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		Button.mptName -> this.toButton(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		Column.mptName -> this.toColumn(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		Row.mptName -> this.toRow(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		Box.mptName -> this.toBox(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		Scrollable.mptName -> this.toScrollable(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		DropDown.mptName -> this.toDropDown(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		Split.mptName -> this.toSplit(
			modifier = modifier,
			id = id,
			matches__ = matches__
		)
		else -> throw IllegalArgumentException("Unknown Node type ${this.qualifiedName}")
	}
	// matches__ gets the source value and the finished node once conversion completes.
	return node.also {
		matches__(this, it)
	}
}
