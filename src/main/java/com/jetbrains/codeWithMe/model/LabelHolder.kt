package com.jetbrains.codeWithMe.model

/**
 * A text with an optional label, under either pair of names: each implementor overrides one pair and the
 * other pair answers with it.
 */
interface LabelHolder {
    val text: String get() = name
    val tag: String? get() = label
    val name: String get() = text
    val label: String? get() = tag
}
