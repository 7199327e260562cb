/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.obtalor.riderchat;

public final class RiderMentions$$ExternalSyntheticBackport1 {
}
