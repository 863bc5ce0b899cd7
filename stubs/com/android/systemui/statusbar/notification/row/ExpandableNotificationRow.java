/*
 * Stand-in for SystemUI's ExpandableNotificationRow, under its package name: a row that draws an
 * opaque rounded card inset from its bounds, holds its NotificationEntry in a field and answers
 * canEntryBeDismissed().
 */
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.android.systemui.statusbar.notification.collection.NotificationEntry;

public class ExpandableNotificationRow extends View {
    static final float INSET = 8f;
    static final float CORNER_RADIUS = 24f;

    private final NotificationEntry mEntry;
    private final boolean mDismissible;
    private final Paint mCardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ExpandableNotificationRow(Context context, NotificationEntry entry, boolean dismissible) {
        super(context);
        mEntry = entry;
        mDismissible = dismissible;
        mCardPaint.setColor(Color.rgb(0x2B, 0x5C, 0x9E));
    }

    public NotificationEntry getEntry() {
        return mEntry;
    }

    public boolean canEntryBeDismissed() {
        return mDismissible;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(INSET, INSET, getWidth() - INSET, getHeight() - INSET,
                CORNER_RADIUS, CORNER_RADIUS, mCardPaint);
    }
}
