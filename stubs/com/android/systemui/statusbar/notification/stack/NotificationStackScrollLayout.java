/*
 * Stand-in for SystemUI's NotificationStackScrollLayout, under its package name: the shade, a
 * vertical layout of notification rows.
 */
package com.android.systemui.statusbar.notification.stack;

import android.content.Context;
import android.widget.LinearLayout;

public class NotificationStackScrollLayout extends LinearLayout {
    public NotificationStackScrollLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
