package com.sellefen.mpt.ui.model

/**
 * A pending file or directory choice ([FilePicker], [DirectoryPicker]).
 */
interface Picker
