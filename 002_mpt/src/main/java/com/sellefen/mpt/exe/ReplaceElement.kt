/*
 * Internal sealed marker type implemented by replace elements such as ReplaceBacktrack.
 */
package com.sellefen.mpt.exe

internal sealed interface ReplaceElement
