package com.obtalor.riderchat.shared.platform

/**
 * Android implementation of the expect declaration; returns a fixed lowercase identifier.
 */
actual fun platformName(): String = "android"
