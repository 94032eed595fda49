package com.sellefen.mpt.ui.model

/**
 * The three tab sets of the main window.
 */
enum class TabPlace { West, Center, East }
