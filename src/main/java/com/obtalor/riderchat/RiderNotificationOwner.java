/*
 * Reports whether a non-empty recipient id equals the current account id.
 */
package com.obtalor.riderchat;

final class RiderNotificationOwner {
    static boolean matches(String recipient, String current) {
        return recipient != null && !recipient.isEmpty() && recipient.equals(current);
    }
}
