/*
 * Declares an empty final class containing no fields or methods.
 */
package com.obtalor.riderchat;

public final class GroupVoiceActivity$$ExternalSyntheticBackport0 {
}
