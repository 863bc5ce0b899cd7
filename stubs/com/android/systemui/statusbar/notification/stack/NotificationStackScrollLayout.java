/*
 * Stand-in for SystemUI's NotificationStackScrollLayout, under its package name: the shade, a
 * vertical layout of notification rows. clearNotifications() first hands the call to the hooks
 * that the stand-in XposedBridge recorded, then removes the rows that are clearable and
 * dismissible, as Clear all does.
 */
package com.android.systemui.statusbar.notification.stack;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow;

import de.robv.android.xposed.XposedBridge;

public class NotificationStackScrollLayout extends LinearLayout {
    public NotificationStackScrollLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void clearNotifications(int selection, boolean closeShade) {
        try {
            XposedBridge.callHooks(NotificationStackScrollLayout.class.getDeclaredMethod(
                    "clearNotifications", int.class, boolean.class), this,
                    new Object[]{selection, closeShade});
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof ExpandableNotificationRow
                    && ((ExpandableNotificationRow) child).canEntryBeDismissed()
                    && ((ExpandableNotificationRow) child).getEntry().isClearable()) {
                removeViewAt(i);
            }
        }
    }
}
