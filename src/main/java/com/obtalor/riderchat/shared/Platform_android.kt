/*
 * Supplies the platform name that is embedded in the shared core's engine info text.
 */
package com.obtalor.riderchat.shared

fun platformName(): String = "Android"
