/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.obtalor.riderchat;

public final class DirectPeerMedia$Session$$ExternalSyntheticBackport1 {}
