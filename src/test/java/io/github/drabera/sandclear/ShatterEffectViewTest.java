/*
 * Tests the shatter effect in two ways. Some tests run play on a real shade laid out in a
 * Robolectric activity. Others call its geometry helpers directly on fixed shapes with known
 * answers. The static helpers here are shared with SandClearModuleTest and the example: showShade
 * builds a fresh shade, addRow adds a row of a chosen kind, layOut and idleFor step the paused
 * main looper, and overlays and log read back what play left.
 */
package io.github.drabera.sandclear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.systemui.statusbar.notification.collection.NotificationEntry;
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow;
import com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShatterEffectViewTest {
    /**
     * The row draws its card 8 px in from each edge, so a row of this height gives a card 84 px
     * tall.
     */
    static final int ROW_HEIGHT = 100;

    Activity activity;
    NotificationStackScrollLayout shade;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shade = showShade(activity);
    }

    /**
     * Resets the view's one-shot field cache and the log, and shows a new shade in activity.
     * Frames then come in time, as on a device, instead of all at once when the looper idles.
     */
    static NotificationStackScrollLayout showShade(Activity activity) {
        // With the choreographer paused, frames arrive only as idleFor advances the clock, so a
        // test can look at the animation partway through.
        ShadowChoreographer.setPaused(true);
        // These fields are static, so a value resolved in one test would otherwise carry into the
        // next.
        ShatterEffectView.sEntryResolved = false;
        ShatterEffectView.sEntryField = null;
        ShatterEffectView.sSbnResolved = false;
        ShatterEffectView.sSbnField = null;
        ShadowLog.clear();
        NotificationStackScrollLayout shade = new NotificationStackScrollLayout(activity);
        activity.setContentView(shade);
        return shade;
    }

    static StatusBarNotification sbn(int flags) {
        Notification n = new Notification();
        n.flags = flags;
        // Only the flags matter: StatusBarNotification.isClearable is false when
        // FLAG_ONGOING_EVENT or FLAG_NO_CLEAR is set, and that is how rows are made non-clearable.
        return new StatusBarNotification("com.example", "com.example", 1, null, 0, 0, n,
                Process.myUserHandle(), null, 0L);
    }

    static ExpandableNotificationRow addRow(ViewGroup shade, int flags, boolean dismissible, int height) {
        ExpandableNotificationRow row = new ExpandableNotificationRow(shade.getContext(),
                new NotificationEntry(sbn(flags)), dismissible);
        // The shade is a vertical LinearLayout, so rows stack in the order they are added, each
        // taking the given height once laid out.
        shade.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return row;
    }

    static void layOut() {
        // Idling 100 ms runs the pending measure, layout and draw, so rows have real sizes before
        // play captures them.
        idleFor(100);
    }

    static void idleFor(int millis) {
        // Moves the main looper's clock forward by millis and runs everything that comes due,
        // including paused choreographer frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<ShatterEffectView> overlays(Activity activity) {
        // Only direct children of the decor view are searched, so an overlay attached anywhere
        // deeper would not be found.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        List<ShatterEffectView> found = new ArrayList<>();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof ShatterEffectView) found.add((ShatterEffectView) decor.getChildAt(i));
        }
        return found;
    }

    static String log() {
        StringBuilder sb = new StringBuilder();
        // Reads only the "Xposed" tag, the one XposedBridge.log writes under, and ends each
        // message with a newline.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void playShattersClearableRowsIntoOneOverlay() {
        ExpandableNotificationRow a = addRow(shade, 0, true, ROW_HEIGHT);
        ExpandableNotificationRow b = addRow(shade, 0, true, ROW_HEIGHT);
        layOut();

        ShatterEffectView.play(shade);

        assertEquals(View.INVISIBLE, a.getVisibility());
        assertEquals(View.INVISIBLE, b.getVisibility());
        List<ShatterEffectView> overlays = overlays(activity);
        assertEquals(1, overlays.size());
        ShatterEffectView v = overlays.get(0);
        assertEquals(2, v.mCards.size());
        // For two cards the test allows up to 140 shards, that is 70 per card.
        assertTrue(v.mShards.size() > 0 && v.mShards.size() <= 2 * 70);
        boolean[] hit = new boolean[2];
        // Each card must own at least one shard, so both entries must end up true.
        for (ShatterEffectView.Shard s : v.mShards) hit[s.cardIndex] = true;
        assertTrue(hit[0] && hit[1]);
        // The capture was trimmed to the inset card, not the row's bounds.
        Rect r = v.mCards.get(0).r;
        // The row's card is 8 px inside each edge, so a capture trimmed to the card is smaller
        // than the row in both directions.
        assertTrue(r.width() < a.getWidth() && r.height() < a.getHeight());
        assertTrue(v.mCards.get(0).radius > 0);
    }

    @Test
    public void playLeavesWhatClearAllKeeps() {
        ExpandableNotificationRow clearable = addRow(shade, 0, true, ROW_HEIGHT);
        ExpandableNotificationRow ongoing = addRow(shade, Notification.FLAG_ONGOING_EVENT, true, ROW_HEIGHT);
        // FLAG_NO_CLEAR makes this row non-clearable; the next row is kept because it is not
        // dismissible.
        ExpandableNotificationRow noClear = addRow(shade, Notification.FLAG_NO_CLEAR, true, ROW_HEIGHT);
        ExpandableNotificationRow pinned = addRow(shade, 0, false, ROW_HEIGHT);
        ExpandableNotificationRow gone = addRow(shade, 0, true, ROW_HEIGHT);
        // Hidden before play, so it is expected to stay hidden and to give no card.
        gone.setVisibility(View.INVISIBLE);
        // A 20 px row leaves only 4 px of card inside the 8 px insets; the test expects play to
        // leave it visible and make no card of it.
        ExpandableNotificationRow tiny = addRow(shade, 0, true, 20);
        View footer = new View(activity);
        footer.setBackgroundColor(Color.GRAY);
        // A plain View is not a notification row, so play must leave it as it is.
        shade.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        layOut();

        ShatterEffectView.play(shade);

        assertEquals(View.INVISIBLE, clearable.getVisibility());
        for (View kept : new View[]{ongoing, noClear, pinned, tiny, footer}) {
            assertEquals(View.VISIBLE, kept.getVisibility());
        }
        assertEquals(View.INVISIBLE, gone.getVisibility());
        // Only the first clearable row gives a card; none of the kept rows and not the hidden one.
        assertEquals(1, overlays(activity).get(0).mCards.size());
    }

    @Test
    public void playAddsNoOverlayWhenNothingIsClearable() {
        ExpandableNotificationRow ongoing = addRow(shade, Notification.FLAG_ONGOING_EVENT, true, ROW_HEIGHT);
        ExpandableNotificationRow pinned = addRow(shade, 0, false, ROW_HEIGHT);
        layOut();

        ShatterEffectView.play(shade);

        // With nothing to shatter, no overlay is added at all.
        assertTrue(overlays(activity).isEmpty());
        assertEquals(View.VISIBLE, ongoing.getVisibility());
        assertEquals(View.VISIBLE, pinned.getVisibility());
    }

    @Test
    public void animationEndRemovesOverlayAndRestoresAttachedRows() {
        ExpandableNotificationRow kept = addRow(shade, 0, true, ROW_HEIGHT);
        ExpandableNotificationRow removed = addRow(shade, 0, true, ROW_HEIGHT);
        layOut();

        ShatterEffectView.play(shade);
        ShatterEffectView v = overlays(activity).get(0);
        // Removing a row mid-animation does what clearNotifications does after the hook.
        shade.removeView(removed);
        // A third of the duration is far enough in for shards to be in flight while the animation
        // is still running.
        idleFor(ShatterEffectView.DURATION_MS / 3);

        // Midway the overlay is still up and draws the flying shards.
        assertSame(activity.getWindow().getDecorView(), v.getParent());
        Bitmap frame = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(frame));
        int drawn = 0;
        // Samples every fourth pixel on both axes and counts samples with any alpha; more than 100
        // means shards are actually being drawn.
        for (int y = 0; y < frame.getHeight(); y += 4) {
            for (int x = 0; x < frame.getWidth(); x += 4) if (Color.alpha(frame.getPixel(x, y)) > 0) drawn++;
        }
        assertTrue("drawn " + drawn, drawn > 100);

        // In total 4/3 of DURATION_MS have now passed, beyond the end, so the end-of-animation
        // cleanup has run.
        idleFor(ShatterEffectView.DURATION_MS);

        assertTrue(overlays(activity).isEmpty());
        assertNull(v.getParent());
        assertEquals(View.VISIBLE, kept.getVisibility());
        // The removed row is no longer attached, so it is not restored and keeps the INVISIBLE
        // state that play gave it.
        assertEquals(View.INVISIBLE, removed.getVisibility());
        for (ShatterEffectView.Card k : v.mCards) assertTrue(k.bmp.isRecycled());
    }

    @Test
    public void playLogsItsStepsAndOnlyLogsAFailure() {
        addRow(shade, 0, true, ROW_HEIGHT);
        layOut();

        ShatterEffectView.play(shade);
        // A null shade makes play fail inside; the test expects play to catch that and log it
        // rather than throw.
        ShatterEffectView.play(null);

        String log = log();
        assertTrue(log, log.contains("[SandClear] play: childCount=1"));
        assertTrue(log, log.contains("[SandClear] captured cards=1"));
        assertTrue(log, log.contains("[SandClear] overlay added, shards="));
        assertTrue(log, log.contains("[SandClear] play error: java.lang.NullPointerException"));
    }

    @Test
    public void visibleBoundsTrimsTransparentMargins() {
        Bitmap clear = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A fully transparent bitmap has no visible pixel, so null is expected.
        assertNull(ShatterEffectView.visibleBounds(clear));

        Bitmap inset = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColor(Color.BLUE);
        new Canvas(inset).drawRect(10, 6, 90, 54, p);
        int[] vb = ShatterEffectView.visibleBounds(inset);
        assertNotNull(vb);
        // The blue rectangle spans x 10 to 90 and y 6 to 54; these four values are what
        // visibleBounds must return for it.
        assertEquals(8, vb[0]);
        assertEquals(4, vb[1]);
        assertEquals(90, vb[2]);
        assertEquals(54, vb[3]);
    }

    @Test
    public void clipHalfAreaAndCentroidOnASquare() {
        float[] square = {0, 0, 10, 0, 10, 10, 0, 10};
        // A 10 by 10 square has area 100 and its centroid at (5, 5).
        assertEquals(100f, ShatterEffectView.area(square), 1e-3f);
        float[] c = ShatterEffectView.centroid(square);
        assertEquals(5f, c[0], 1e-3f);
        assertEquals(5f, c[1], 1e-3f);

        // With (1, 0, 4) the kept part is x at most 4, a 4 by 10 strip with area 40 and centroid
        // (2, 5).
        float[] left = ShatterEffectView.clipHalf(square, 1, 0, 4);
        assertNotNull(left);
        // Math.abs keeps the check independent of the winding of the clipped polygon.
        assertEquals(40f, Math.abs(ShatterEffectView.area(left)), 1e-3f);
        float[] lc = ShatterEffectView.centroid(left);
        assertEquals(2f, lc[0], 1e-3f);
        assertEquals(5f, lc[1], 1e-3f);

        // No point of the square has x at most -1, so nothing is left and null is expected.
        assertNull(ShatterEffectView.clipHalf(square, 1, 0, -1));
    }

    @Test
    public void shardsOfOneCardCoverItsArea() {
        ShatterEffectView v = new ShatterEffectView(activity);
        ShatterEffectView.Card k = new ShatterEffectView.Card();
        // A 300 by 84 px card, area 25200 px².
        k.r = new Rect(20, 40, 320, 124);
        v.mCards.add(k);

        v.buildShards();

        float sum = 0;
        for (ShatterEffectView.Shard s : v.mShards) sum += s.area;
        float cardArea = 300f * 84f;
        assertTrue(v.mShards.size() >= 6 && v.mShards.size() <= 28);
        assertTrue("sum " + sum, sum <= cardArea + 1f);
        // The upper bound allows 1 px² of rounding; the lower bound lets each of up to 28 shards
        // lose 45 px²: 25200 − 1260 = 23940.
        assertTrue("sum " + sum, sum >= cardArea - 45f * 28);
    }

    @Test
    public void buildShardsKeepsToTheTotalBudget() {
        ShatterEffectView v = new ShatterEffectView(activity);
        for (int i = 0; i < 10; i++) {
            ShatterEffectView.Card k = new ShatterEffectView.Card();
            // Ten stacked cards of 1000 by 200 px, enough area to press against the total budget.
            k.r = new Rect(0, i * 200, 1000, i * 200 + 200);
            v.mCards.add(k);
        }

        v.buildShards();

        assertTrue(v.mShards.size() <= ShatterEffectView.TOTAL_SHARD_BUDGET);
        // More than 70 in total, so on average over 7 per card: the budget must cap the count
        // without starving the cards.
        assertTrue(v.mShards.size() > 10 * 14 / 2);
    }
}
