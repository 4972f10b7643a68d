/*
 * Wraps one name; data class equality and hashing compare only that name.
 */
package com.jetbrains.codeWithMe.model

data class Level(val name: String)
