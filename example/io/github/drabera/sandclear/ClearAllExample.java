/*
 * Runs one Clear all from start to finish in Robolectric and prints what happened. It builds an
 * activity, shows the shade through the shared test helpers, loads the module and adds five rows
 * of mixed kinds. It then calls clearNotifications and steps the paused main looper to fixed
 * moments, drawing the decor view to a PNG at each. Rows are laid out before the press so they
 * have real sizes when it comes.
 */
package io.github.drabera.sandclear;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: does the Xposed framework's and SystemUI's part, and no more. Loads the
 * module named in xposed_init into "com.android.systemui", fills the shade, presses Clear all,
 * runs the animation, prints the log and the rows' states, and saves frames under target/frames.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearAllExample {
    Activity activity;
    NotificationStackScrollLayout shade;
    /**
     * A LinkedHashMap keeps the order the rows were added in, so both listings name them top to
     * bottom, as the shade stacks them.
     */
    final Map<String, View> rows = new LinkedHashMap<>();

    @Test
    public void clearAll() throws Throwable {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // showShade clears the log, so the module is loaded after it; otherwise the "hooked
        // clearNotifications" line would be wiped before printing.
        shade = ShatterEffectViewTest.showShade(activity);
        SandClearModuleTest.loadModule("com.android.systemui");
        addRow("message (clearable)", 0, true, 110);
        // The ongoing flag makes StatusBarNotification.isClearable false, so Clear all keeps this
        // row; the pinned row is kept because canEntryBeDismissed returns false.
        addRow("ongoing download", Notification.FLAG_ONGOING_EVENT, true, 90);
        addRow("email (clearable)", 0, true, 90);
        addRow("pinned (not dismissible)", 0, false, 90);
        addRow("reminder (clearable)", 0, true, 70);
        // Idles the looper 100 ms so the rows are measured, laid out and drawn before the press.
        ShatterEffectViewTest.layOut();
        printRows("before Clear all");

        File dir = new File("target/frames");
        dir.mkdirs();
        // The hook's before-callback runs first, then the method removes the three rows that are
        // both clearable and dismissible.
        shade.clearNotifications(0, true);
        int elapsed = 0;
        for (int at : new int[]{16, 96, 192, 320, 700}) {
            // idleFor takes a span, not a time, so each step advances by the difference: 16, 80,
            // 96, 128 and 380 ms, reaching exactly 16, 96, 192, 320 and 700.
            ShatterEffectViewTest.idleFor(at - elapsed);
            elapsed = at;
            // %03d pads to three digits, so file names sort by time, from frame-016ms.png to
            // frame-700ms.png.
            saveFrame(new File(dir, String.format("frame-%03dms.png", at)));
        }

        System.out.println("-- log");
        System.out.print(ShatterEffectViewTest.log());
        printRows("after the animation");
        System.out.println("frames: " + dir.getAbsolutePath());
    }

    void addRow(String label, int flags, boolean dismissible, int height) {
        rows.put(label, ShatterEffectViewTest.addRow(shade, flags, dismissible, height));
    }

    void printRows(String title) {
        System.out.println("-- rows " + title);
        for (Map.Entry<String, View> e : rows.entrySet()) {
            View row = e.getValue();
            // A row removed by Clear all has no parent; a row still attached is reported hidden if
            // it is INVISIBLE or GONE.
            System.out.println("  " + e.getKey() + ": "
                    + (row.getParent() == null ? "removed" : "in the shade, "
                    + (row.getVisibility() == View.VISIBLE ? "visible" : "hidden")));
        }
    }

    void saveFrame(File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; createBitmap throws on a zero width or
        // height, so the window must be laid out first.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
            // stream even if compress throws.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
