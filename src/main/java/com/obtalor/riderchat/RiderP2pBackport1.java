/*
 * Declares an empty final class with no fields or methods.
 */
package com.obtalor.riderchat;

public final class RiderP2pBackport1 {}
