package com.obtalor.riderchat.shared.platform

/**
 * Returns the fixed lowercase identifier of this platform.
 */
fun platformName(): String = "android"
