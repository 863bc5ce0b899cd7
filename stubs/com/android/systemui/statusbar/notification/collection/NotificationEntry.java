/*
 * Stand-in for SystemUI's NotificationEntry, under its package name: only what
 * ShatterEffectView reads. It holds a real StatusBarNotification in a field, and isClearable()
 * answers from that notification.
 */
package com.android.systemui.statusbar.notification.collection;

import android.service.notification.StatusBarNotification;

public final class NotificationEntry {
    private final StatusBarNotification mSbn;

    public NotificationEntry(StatusBarNotification sbn) {
        mSbn = sbn;
    }

    public boolean isClearable() {
        return mSbn.isClearable();
    }
}
