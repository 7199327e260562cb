/*
 * An empty public final class that declares no fields, methods or constructors.
 */
package com.obtalor.riderchat;

public final class RiderP2pSignalClient$$ExternalSyntheticBackport0 {
}
