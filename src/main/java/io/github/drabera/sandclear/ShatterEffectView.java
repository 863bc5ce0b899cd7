/*
 * Captures each visible, dismissible notification row of a container into a bitmap, trims its
 * transparent margins, hides the row, and replaces it with a full-window overlay that animates the
 * captured pixels as flying polygon shards. play() drives the whole path: it filters rows through
 * the reflection helpers, builds Card records, attaches the overlay to the topmost ViewGroup,
 * calls buildShards() to cut each card into Voronoi cells, then start() runs the animator whose
 * progress onDraw reads. The looked-up NotificationEntry and StatusBarNotification fields are
 * cached in static state after the first lookup. Cards must exist before buildShards() runs, and
 * shards before start(), because drawing reads both lists and the impact point taken from the
 * first card. When the animator ends, the overlay removes itself, re-shows hidden rows that are
 * still attached, and recycles the card bitmaps that the shards share.
 */
package io.github.drabera.sandclear;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 「清空全部通知」碎裂动画：
 * 把当前可见、可清除的每张通知卡片截图后切成随机多边形碎片，碎片从随机击中点径向外扬，
 * 带阻尼、重力、自转与翻转飞散并淡出；开头在击中处叠加闪光与冰裂纹。
 * 动画结束后移除覆盖层，回收位图。
 */
public class ShatterEffectView extends View {

    // —— 参数 ——
    static final float GRAVITY = 1150f;     // 内容碎片重力（px/s²）
    /**
     * Also converts a shard's local progress into seconds in onDraw, so changing it changes both
     * how long the animation runs and how far shards travel.
     */
    static final int   DURATION_MS = 480;   // 总动画时长
    /**
     * Defined per 1/60 s step; onDraw uses the closed-form geometric sum of these steps, so
     * displacement does not depend on the real frame rate.
     */
    static final float DRAG = 0.92f;          // 每帧速度保留率（经帧率归一化）

    /** 反射字段缓存：按类型查找，只解析一次。 */
    static boolean sEntryResolved;
    /**
     * Stays null until a scan finds a matching field; only then is the resolved flag set, so a
     * view without the field (a header) does not stop the scan for later rows.
     */
    static Field sEntryField;
    /**
     * One-shot cache for the entry's StatusBarNotification field; its flag is set on the first
     * scan, whether or not a field is found.
     */
    static boolean sSbnResolved;
    static Field sSbnField;

    /** 每张被清除的通知卡片：位置 + 碎裂用的位图 + 轮廓 */
    static class Card {
        Rect   r;
        Bitmap bmp;
        float  radius;            // 原卡片圆角半径（px），由实际像素估出，供轮廓回退用
        Path   silhouette;        // 剔除透明边后的"实体轮廓"，裂纹与闪光都裁到它里面
    }

    /** 单个碎片：delay 顺着波纹同步，vx/vy 沿击中中心径向外扬，spin 自转，flip 边缘翻转仿透视 */
    static class Shard {
        /**
         * Index into mCards; onDraw uses it to draw each card's cracks inside that card's own
         * silhouette clip.
         */
        int   cardIndex;
        float cx, cy, bL, bT;      // 碎片质心与所属位图左上角（屏幕坐标）
        /**
         * delay is a fraction of overall progress, at most 0.15; area is the polygon area in px²,
         * never below 1; phase offsets the flip angle.
         */
        float delay, vx, vy, spin, flip, phase, scale, area;
        Path  path;                 // 本片轮廓（相对质心）
        Path  edgePath;             // 不含卡片外边框的内部断裂边（相对质心）
        Bitmap bmp;                 // 所属卡片的内容位图（共享引用，不拥有）
    }

    /**
     * Filled by play() in capture order; index 0 is the card that gets the impact flash.
     */
    final List<Card>   mCards = new ArrayList<>();
    final List<Shard>  mShards = new ArrayList<>();
    final List<View>   mHidden = new ArrayList<>(); // 被隐藏的源行，结束后还原(若已真正移除则保持隐藏)

    final Paint mBmpPaint   = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint mEdgePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);   // 同时复用于碎片边缘柔光描边
    final Paint mCrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Animator value from 0 to 1; onDraw draws nothing once it reaches 1.
     */
    float mProgress;
    final Paint mFlashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set only while building shards for card 0.
     */
    float mImpactX, mImpactY, mImpactMaxR; // 冰裂炸开中心（第一张卡，屏幕坐标）+ 最大扩散半径

    // 单次爆炸的碎片总量上限
    static final int TOTAL_SHARD_BUDGET = 420;

    public ShatterEffectView(Context ctx) {
        super(ctx);
        // Both paints only stroke outlines; mEdgePaint is switched between FILL and STROKE again
        // for each shard in onDraw.
        mEdgePaint.setStyle(Paint.Style.STROKE);
        mCrackPaint.setStyle(Paint.Style.STROKE);
    }

    /** 主入口：把 group 里每张可见且可清除的通知卡片截图并碎裂，覆盖层挂在最顶层容器上。 */
    public static void play(final ViewGroup group) {
        // Any failure here is only logged, so it never propagates into the caller that triggered
        // the clear.
        try {
            List<Card> cards = new ArrayList<>();
            List<View> shattered = new ArrayList<>();            // 本批被粉碎并隐藏的源行
            int n = group.getChildCount();
            XposedBridge.log("[SandClear] play: childCount=" + n);
            StringBuilder diag = new StringBuilder();
            // Only the first 8 visible rows get a diagnostic line; later rows pass a null builder
            // to shouldShatter.
            int limit = 8;
            int considered = 0;
            int skippedNonDismissible = 0;
            for (int i = 0; i < n; i++) {
                View row = group.getChildAt(i);
                // Rows that are not VISIBLE are neither counted as considered nor captured.
                if (row.getVisibility() != View.VISIBLE) continue;
                StringBuilder line = null;
                if (++considered <= limit) {
                    line = new StringBuilder();
                    line.append("  #").append(i).append(' ').append(row.getClass().getSimpleName());
                }
                boolean dismissible = shouldShatter(row, line);
                if (line != null) { diag.append(line).append(dismissible ? "  => SHATTER" : "  => SKIP").append('\n'); }
                // Only rows rejected by shouldShatter count as skipped; rows dropped later for
                // size or capture errors do not.
                if (!dismissible) { skippedNonDismissible++; continue; }
                int w = row.getWidth(), h = row.getHeight();
                // Rows shorter than 24 px are dropped; this test already covers zero or negative
                // sizes.
                if (w <= 0 || h <= 0 || h < 24) continue;        // 跳过太小的条目

                try {
                    // ARGB_8888 keeps unpainted margins at alpha 0, which the trimming and
                    // silhouette scans rely on.
                    Bitmap raw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(raw);
                    row.draw(c);
                    // 裁掉透明边缘，让卡片矩形贴合实际内容
                    int[] vb = visibleBounds(raw);
                    if (vb == null) { raw.recycle(); continue; } // 全透明，没什么可碎的
                    int vl = vb[0], vt = vb[1];
                    // visibleBounds returns inclusive edges, hence the +1. Example: {4, 2, 1075,
                    // 197} gives a 1072×196 crop.
                    int vw = vb[2] - vb[0] + 1, vh = vb[3] - vb[1] + 1;
                    if (vw < 8 || vh < 8) { raw.recycle(); continue; }
                    Bitmap bmp;
                    // If nothing was trimmed, the raw capture is used as is and not recycled.
                    if (vl == 0 && vt == 0 && vw == w && vh == h) {
                        bmp = raw;                               // 无透明边，省一次拷贝
                    } else {
                        bmp = Bitmap.createBitmap(raw, vl, vt, vw, vh);
                        raw.recycle();
                    }
                    int[] loc = new int[2];
                    // The rect is offset by the trimmed margins, so the bitmap's top-left
                    // coincides with r.left/r.top, which shards later use as their bitmap origin.
                    row.getLocationInWindow(loc);
                    Card k = new Card();
                    k.r = new Rect(loc[0] + vl, loc[1] + vt,
                            loc[0] + vl + vw, loc[1] + vt + vh);
                    k.bmp = bmp;
                    k.radius = estimateCornerRadius(bmp);
                    // The silhouette is built in window coordinates (offset by r.left/r.top), the
                    // same space the overlay draws in.
                    Path sil = buildSilhouette(bmp, k.r.left, k.r.top);
                    if (sil == null) {
                        k.silhouette = roundedRectPath(k.r, k.radius);
                        XposedBridge.log("[SandClear] silhouette fallback r=" + k.radius);
                    } else {
                        k.silhouette = sil;
                    }
                    cards.add(k);
                    // A row is hidden only after its capture succeeded; onAnimationEnd makes it
                    // visible again.
                    row.setVisibility(View.INVISIBLE); // 隐藏源行，由碎片顶替
                    shattered.add(row);
                } catch (Throwable t) {
                    XposedBridge.log("[SandClear] child " + i + " capture fail: " + t);
                }
            }
            XposedBridge.log("[SandClear] captured cards=" + cards.size() + " skipped=" + skippedNonDismissible + " considered=" + considered);
            if (diag.length() > 0) XposedBridge.log("[SandClear] children:\n" + diag);
            // With no cards, no overlay is created, and no row was hidden, because hiding only
            // follows a successful capture.
            if (cards.isEmpty()) return;

            // 沿父链找到最顶层的 ViewGroup，把覆盖层挂在它上面，
            // 这样 getLocationInWindow 得到的坐标可直接用于绘制。
            ViewGroup host = group;
            while (host.getParent() instanceof ViewGroup) host = (ViewGroup) host.getParent();

            // Cards and hidden rows are handed over and shards built before the view is attached,
            // so the first draw already has everything.
            final ShatterEffectView v = new ShatterEffectView(host.getContext());
            v.mCards.addAll(cards);
            v.mHidden.addAll(shattered);
            v.buildShards();
            ViewGroup.LayoutParams lp;
            try {
                lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } catch (Throwable tFrame) {
                lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            host.addView(v, lp);
            XposedBridge.log("[SandClear] overlay added, shards=" + v.mShards.size()
                    + " card0=" + cards.get(0).r.width() + "x" + cards.get(0).r.height() + " r=" + (int)cards.get(0).radius);
            // Starting after addView means the first animator frame invalidates an attached view.
            v.start();
        } catch (Throwable t) {
            XposedBridge.log("[SandClear] play error: " + t);
        }
    }

    /** 通过类名判断 */
    static boolean isNotificationRow(View row) {
        if (row == null) return false;
        // Walks the superclass chain, so a subclass of any class whose name contains the substring
        // also matches.
        for (Class<?> c = row.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().contains("NotificationRow")) return true;
        }
        return false;
    }

    /**
     * Returns the result of a no-arg method found anywhere up the hierarchy. getDeclaredMethod
     * ignores inherited methods, so each class is tried in turn, and the first declaring class
     * wins. Only NoSuchMethodException moves on to the superclass; any other failure, or a
     * non-Boolean result, gives null, as does a null target.
     */
    static Boolean invokeBool(Object o, String name) {
        if (o == null) return null;
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                Object r = m.invoke(o);
                return (r instanceof Boolean) ? (Boolean) r : null;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) { return null; }
        }
        return null;
    }

    /**
     * Same lookup as invokeBool but returns the raw result; null means no method, a failure, or a
     * method that returned null.
     */
    static Object invokeObj(Object o, String name) {
        if (o == null) return null;
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(o);
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) { return null; }
        }
        return null;
    }

    /** 判断一行是否应粉碎：canEntryBeDismissed 或 entry.isClearable 明确为 false、
     *  或 sbn 明确为进行中时跳过；三者都取不到值时按类名兜底。
     *  StringBuilder(line)：可选诊断输出，play() 只对前几行开一个。 */
    static boolean shouldShatter(View row, StringBuilder line) {
        // Each of the three signals is tri-state: TRUE, FALSE, or null when it cannot be read.
        Boolean dismissible = invokeBool(row, "canEntryBeDismissed");
        Object entry = entryOf(row);
        Boolean clearable = null, ongoing = null;
        if (entry != null) {
            clearable = invokeBool(entry, "isClearable");
            ongoing = sbnOngoing(sbnOf(entry));
        }
        if (line != null) line.append(" dismiss=").append(dismissible)
                .append(" clearable=").append(clearable).append(" ongoing=").append(ongoing);
        if (Boolean.FALSE.equals(dismissible) || Boolean.FALSE.equals(clearable)) return false;
        if (Boolean.TRUE.equals(ongoing)) return false;   // 进行中→不粉碎(跳过)
        return dismissible != null || clearable != null || ongoing != null || isNotificationRow(row);
    }

    /** 按类型扫描 NotificationEntry 字段（只解析一次并缓存），读取其值。 */
    static Object entryOf(Object o) {
        if (o == null) return null;
        // The field is resolved once, from the class of the first object passed that holds one.
        if (!sEntryResolved) {
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                Field hit = null;
                for (Field f : c.getDeclaredFields()) {
                    // Matches on the field's type name suffix, not on the field's own name.
                    if (f.getType().getName().endsWith("NotificationEntry")) {
                        try { f.setAccessible(true); hit = f; break; } catch (Throwable ignored) { }
                    }
                }
                if (hit != null) { sEntryField = hit; sEntryResolved = true; break; }
            }
        }
        Field cached = sEntryField;
        if (cached != null) {
            // If reading the field fails, null is returned, just as when no field was cached.
            try { return cached.get(o); } catch (Throwable ignored) { }
        }
        return null;
    }

    /** 从 entry 取其 StatusBarNotification 字段(按类型扫描 + 缓存). */
    static Object sbnOf(Object entry) {
        if (entry == null) return null;
        // One-shot resolution, keyed on the first entry's class.
        if (!sSbnResolved) {
            sSbnResolved = true;
            for (Class<?> c = entry.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                Field hit = null;
                for (Field f : c.getDeclaredFields()) {
                    if (f.getType().getName().endsWith("StatusBarNotification")) {
                        try { f.setAccessible(true); hit = f; break; } catch (Throwable ignored) { }
                    }
                }
                if (hit != null) { sSbnField = hit; break; }
            }
        }
        Field cached = sSbnField;
        if (cached != null) {
            try { return cached.get(entry); } catch (Throwable ignored) { }
        }
        return null;
    }

    /** sbn.isOngoing()；无此方法则回落读 notification.flags 的 FLAG_ONGOING_EVENT(0x2)/NO_CLEAR(0x20)。
     *  取不到返回 null. */
    static Boolean sbnOngoing(Object sbn) {
        // A readable isOngoing() result takes precedence; the flag bits are consulted only when it
        // is absent or not Boolean.
        Boolean o = invokeBool(sbn, "isOngoing");
        if (o != null) return o;
        Object notif = invokeObj(sbn, "getNotification");
        if (notif != null) {
            try {
                // getField reaches only public fields, including inherited ones.
                int flags = notif.getClass().getField("flags").getInt(notif);
                return ((flags & Notification.FLAG_ONGOING_EVENT) != 0) || ((flags & Notification.FLAG_NO_CLEAR) != 0);
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /** 把整张位图按 alpha 阈值收紧到"有实际内容的最小盒"。≥threshold 的像素算卡片内容。
     *  返回 {左,上,右,下}（含），全透明返回 null。 */
    static final int ALPHA_THRESHOLD = 96; // alpha ≥ 此值才算"有内容"(像素盒裁切 + 轮廓扫描共用)
    static int[] visibleBounds(Bitmap bmp) {
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        // The minimums start past the far edge and the maximums at -1, so a bitmap with no
        // qualifying sample leaves maxX < 0 and yields null.
        int minX = bw, minY = bh, maxX = -1, maxY = -1;
        // 行、列都按 2px 步长扫描；按行取像素，避免整块分配
        int[] row = new int[bw];
        for (int y = 0; y < bh; y += 2) {
            bmp.getPixels(row, 0, bw, 0, y, bw, 1);
            for (int x = 0; x < bw; x += 2) {
                // >>> 24 extracts the alpha byte as an unsigned 0–255 value.
                if ((row[x] >>> 24) < ALPHA_THRESHOLD) continue;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
        if (maxX < 0 || maxY < 0) return null;
        // 边界外扩 2px，把抗锯齿边缘和步长漏掉的像素也包进来
        int l = Math.max(0, minX - 2), t = Math.max(0, minY - 2);
        int r = Math.min(bw - 1, maxX + 2), b = Math.min(bh - 1, maxY + 2);
        return new int[]{l, t, r, b};
    }

    /**
     * 从卡片位图收出一张剔除透明边的闭合多边形 Path（坐标已加上 originX/originY 偏移），
     * 用作裂纹与闪光的裁剪轮廓。
     *
     * 方法：按步长逐行扫描，记录每行第一/最后一个"有内容"像素 → 左/右轮廓，末行单独补上；
     * 左轮廓自上而下、右轮廓自下而上拼成一圈闭合回路，圆角随 alpha 自然收进去。
     * 采样行数约 55 行，避免长通知点数过多。轮廓点不足 4 个返回 null。
     */
    static Path buildSilhouette(Bitmap bmp, int originX, int originY) {
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        if (bw < 4 || bh < 4) return null;
        final int maxPts = 55; // 采样行数上限
        // Example: bh = 200 gives step ceil(200/55) = 4, so rows 0, 4, …, 196 are sampled (50
        // rows), and row 199 is added below.
        int step = Math.max(2, (int) Math.ceil(bh / (double) maxPts));
        int[] row = new int[bw];
        List<float[]> left = new ArrayList<>();
        List<float[]> right = new ArrayList<>();
        for (int y = 0; y < bh; y += step) {
            bmp.getPixels(row, 0, bw, 0, y, bw, 1); // 按行取用，避免整块分配
            int l = -1, r = -1;
            for (int x = 0; x < bw; x++) if ((row[x] >>> 24) >= ALPHA_THRESHOLD) { l = x; break; }
            // Fully transparent rows add no points, so the outline hugs rows that have content.
            if (l < 0) continue;
            for (int x = bw - 1; x >= 0; x--) if ((row[x] >>> 24) >= ALPHA_THRESHOLD) { r = x; break; }
            left.add(new float[]{originX + l, originY + y});
            right.add(new float[]{originX + r, originY + y});
        }
        // 末行（扫描步长可能没到底）单独补上
        bmp.getPixels(row, 0, bw, 0, bh - 1, bw, 1);
        int l2 = -1, r2 = -1;
        for (int x = 0; x < bw; x++) if ((row[x] >>> 24) >= ALPHA_THRESHOLD) { l2 = x; break; }
        if (l2 >= 0) {
            for (int x = bw - 1; x >= 0; x--) if ((row[x] >>> 24) >= ALPHA_THRESHOLD) { r2 = x; break; }
            left.add(new float[]{originX + l2, originY + bh - 1});
            right.add(new float[]{originX + r2, originY + bh - 1});
        }
        // Fewer than 4 rows with content gives null, and play() then falls back to a rounded
        // rectangle.
        if (left.size() < 4) return null;                     // 几乎全透明，无轮廓可裁
        Path p = new Path();
        // 逐行左边缘(下行) → 逐行右边缘(上行)，收成一圈闭合回路
        p.moveTo(left.get(0)[0], left.get(0)[1]);
        for (int i = 1; i < left.size(); i++) p.lineTo(left.get(i)[0], left.get(i)[1]);
        for (int i = right.size() - 1; i >= 0; i--) p.lineTo(right.get(i)[0], right.get(i)[1]);
        p.close();
        return p;
    }

    /** 在顶部至多 16 行中找第一条有内容的行，取其左右透明边距的平均值近似圆角半径，
     *  上限为短边的一半。仅作稳定的近似，不求像素级精确。 */
    static float estimateCornerRadius(Bitmap bmp) {
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        // Example: a 1080×200 bitmap caps the radius at 100.
        int cap = Math.min(bw, bh) / 2;                       // 圆角不可能超过半径上限
        int[] row = new int[bw];                              // 按行取，避免整块分配
        for (int y = 0, n = Math.min(bh, 16); y < n; y++) {
            bmp.getPixels(row, 0, bw, 0, y, bw, 1);
            int l = -1, r = -1;
            for (int x = 0; x < bw; x++) if ((row[x] >>> 24) >= ALPHA_THRESHOLD) { l = x; break; }
            if (l < 0) continue;
            for (int x = bw - 1; x >= 0; x--) if ((row[x] >>> 24) >= ALPHA_THRESHOLD) { r = x; break; }
            if (r < 0) continue;
            // Example: first content at l = 12 and last at r = 1067 in a 1080-wide row gives (12 +
            // 12) / 2 = 12 px.
            float est = (l + (bw - 1 - r)) * 0.5f;
            if (Float.isNaN(est) || est < 0f) est = 0f;   // NaN/负 → 0
            return Math.min(est, cap);
        }
        return 0f;     // 前 16 行无内容，0 = 方角
    }

    static Path roundedRectPath(Rect r, float rr) {
        Path p = new Path();
        // Clamps the radius to between 0 and half the shorter side before building the rounded
        // rect.
        rr = Math.max(0f, Math.min(rr, Math.min(r.width(), r.height()) / 2f));
        p.addRoundRect(new RectF(r), rr, rr, Path.Direction.CW);
        return p;
    }

    /**
     * Turns each card into convex shards. It sizes a seed count from the card's area, scatters
     * seeds denser near a random impact point, and clips the card rect into each seed's Voronoi
     * cell. Each cell is stored with centroid-relative outlines and a radial launch velocity.
     */
    void buildShards() {
        Random rnd = new Random();
        int n = mCards.size();
        // 按面积估算每张卡片的碎片数（中等密度）
        int[] target = new int[n];
        int total = 0;
        for (int i = 0; i < mCards.size(); i++) {
            Card k = mCards.get(i);
            // One shard per 900 px², clamped to 26–70. Example: a 1000×200 card gives 222 and is
            // clamped to 70; a 300×60 card gives 20 and is raised to 26.
            int t = (int) ((float) k.r.width() * k.r.height() / 900f);
            if (t < 26) t = 26;
            if (t > 70) t = 70;
            target[i] = t;
            total += t;
        }
        if (total > TOTAL_SHARD_BUDGET) {
            float f = TOTAL_SHARD_BUDGET / (float) total;
            for (int i = 0; i < n; i++) target[i] = Math.max(14, (int) (target[i] * f));
        }
        for (int i = 0; i < mCards.size(); i++) {
            Card k = mCards.get(i);
            int W = k.r.width(), H = k.r.height();
            float oX = k.r.left, oY = k.r.top;

            // 每张卡片独立随机爆炸中心（落在中部区域，同时尽量不贴边）
            float ex = oX + W * (0.40f + rnd.nextFloat() * 0.20f);
            float ey = oY + H * (0.38f + rnd.nextFloat() * 0.16f);
            // 从爆炸中心到卡片远角的最大距离，作为冰裂扩散的归一化参考半径
            float maxR = 0f;
            // maxR is the distance to the farthest corner, so dn and near below always lie in 0–1.
            float[][] corners = {{oX, oY}, {oX + W, oY}, {oX, oY + H}, {oX + W, oY + H}};
            for (float[] c : corners) {
                float dd = (float) Math.hypot(c[0] - ex, c[1] - ey);
                if (dd > maxR) maxR = dd;
            }
            if (i == 0) { mImpactX = ex; mImpactY = ey; mImpactMaxR = maxR; }

            // 随机撒种子点，越靠近爆炸中心越密
            int count = target[i];
            float[][] pts = new float[count][2];
            int put = 0, guard = 0;
            // Rejection sampling: a candidate is kept with probability 1 − 0.62·dn, so about 1 at
            // the impact point and 0.38 at the farthest corner. The guard caps attempts at 300 per
            // requested seed.
            while (put < count && guard++ < count * 300) {
                float rx = oX + rnd.nextFloat() * W, ry = oY + rnd.nextFloat() * H;
                float d = (float) Math.hypot(rx - ex, ry - ey);
                float dn = Math.min(1f, d / (maxR + 1f));
                if (rnd.nextFloat() >= (1.0f - 0.62f * dn)) continue;
                pts[put][0] = rx; pts[put][1] = ry; put++;
            }
            // With fewer than 6 seeds the card produces no shards at all.
            if (put < 6) continue;
            // Trims the seed array to the seeds actually placed, so the Voronoi loop sees no unset
            // (0,0) entries.
            if (put < count) {
                float[][] d2 = new float[put][2];
                for (int q = 0; q < put; q++) { d2[q][0] = pts[q][0]; d2[q][1] = pts[q][1]; }
                pts = d2; count = put;
            }

            // 每个种子点的 Voronoi 单元：卡片矩形依次被与其他种子的垂直平分线裁剪
            for (int j = 0; j < count; j++) {
                // Each cell starts as the full card rect and only shrinks under clipping.
                float[] poly = new float[]{oX, oY, oX + W, oY, oX + W, oY + H, oX, oY + H};
                for (int o = 0; o < count && poly != null; o++) {
                    if (j == o) continue;
                    float dx = pts[o][0] - pts[j][0], dy = pts[o][1] - pts[j][1];
                    // A point p is at least as close to seed j as to seed o exactly when p·(po −
                    // pj) ≤ (|po|² − |pj|²)/2, which is the half-plane that clipHalf keeps.
                    float cc = (pts[o][0] * pts[o][0] + pts[o][1] * pts[o][1]
                            - pts[j][0] * pts[j][0] - pts[j][1] * pts[j][1]) * 0.5f;
                    poly = clipHalf(poly, dx, dy, cc);
                }
                if (poly == null || poly.length < 6) continue;

                float polyArea = Math.abs(area(poly));
                // Slivers under 45 px² are dropped, leaving small gaps rather than tiny shards.
                if (polyArea < 45) continue;
                float[] cen = centroid(poly);

                Shard s = new Shard();
                s.cardIndex = i;
                s.cx = cen[0]; s.cy = cen[1]; s.area = Math.max(1, polyArea);

                // 路径：相对质心，按剪刀多边形原样（凸，无需细分）
                Path sp = new Path();
                sp.moveTo(poly[0] - s.cx, poly[1] - s.cy);
                for (int v = 2; v < poly.length; v += 2) sp.lineTo(poly[v] - s.cx, poly[v + 1] - s.cy);
                sp.close();
                s.path = sp;

                // Only interior fracture edges go into edgePath; edges lying on the card rect
                // border are skipped, so no glint is drawn along the card's outer edge.
                Path ep = new Path();
                int m = poly.length / 2;
                for (int idx = 0; idx < m; idx++) {
                    // The modulo wraps the last vertex back to the first, so the closing edge is
                    // tested too.
                    int next = (idx + 1) % m;
                    float ax = poly[idx << 1], ay = poly[(idx << 1) + 1];
                    float bx = poly[next << 1], by = poly[(next << 1) + 1];
                    if (onCardBorder(ax, ay, bx, by, oX, oY, W, H)) continue;
                    ep.moveTo(ax - s.cx, ay - s.cy);
                    ep.lineTo(bx - s.cx, by - s.cy);
                }
                s.edgePath = ep;

                // 径向外扬：越靠近爆炸中心越快，面积越大越慢，并带少许随机偏转。
                float dx = s.cx - ex, dy = s.cy - ey;
                float len = (float) Math.hypot(dx, dy);
                if (len < 1f) len = 1f;
                // near is 1 at the impact point and falls to 0 at maxR.
                float near = 1f - Math.min(1f, len / (maxR + 1f));
                float speed = 120f + near * 380f + rnd.nextFloat() * 110f;
                // Larger shards fly slower. Example: a 3600 px² shard divides its speed by sqrt(4)
                // = 2; shards up to 900 px² keep full speed.
                speed /= (float) Math.sqrt(Math.max(1f, s.area / 900f));
                float jitterAngle = 0.82f + rnd.nextFloat() * 0.30f;
                float swirl = (rnd.nextFloat() - 0.5f) * 0.75f;
                // The radial unit vector is scaled by 0.82–1.12 and mixed with up to ±0.375 of its
                // perpendicular for swirl. vy also gets a fixed 70 px/s upward kick, since
                // negative y is up.
                s.vx = (dx / len * jitterAngle - dy / len * swirl) * speed;
                s.vy = (dy / len * jitterAngle + dx / len * swirl) * speed - 70f;
                s.spin = (rnd.nextFloat() - 0.5f) * 7f;
                // Flip rate is 2.5–13.5 rad/s with a random sign; spin above is within ±3.5 rad/s.
                s.flip = (2.5f + rnd.nextFloat() * 11f) * (rnd.nextBoolean() ? 1 : -1);
                s.phase = rnd.nextFloat() * 6.283f;
                s.scale = 0.93f + rnd.nextFloat() * 0.09f;
                // Shards nearer the impact point get up to 0.05 extra delay, on top of a random
                // 0–0.10.
                s.delay = near * 0.05f + rnd.nextFloat() * 0.10f;
                // The bitmap is shared with the card, so recycling the card's bitmap ends all of
                // its shards' drawing.
                s.bmp = k.bmp; s.bL = oX; s.bT = oY;
                mShards.add(s);
            }
        }
    }

    /**
     * An edge counts as border when both endpoints lie within 1.6 px of the same rect side; the
     * tolerance absorbs float error from repeated clipping.
     */
    static boolean onCardBorder(float ax, float ay, float bx, float by, float oX, float oY, int W, int H) {
        float r = oX + W, b = oY + H;
        float e = 1.6f;
        return (Math.abs(ax - oX) < e && Math.abs(bx - oX) < e) ||  // 左边缘
               (Math.abs(ax - r) < e && Math.abs(bx - r) < e) ||    // 右边缘
               (Math.abs(ay - oY) < e && Math.abs(by - oY) < e) ||  // 上边缘
               (Math.abs(ay - b) < e && Math.abs(by - b) < e);      // 下边缘
    }

    /** Sutherland–Hodgman 半平面裁剪：保留 dot(x,y)<=c 一侧。顶点不足 3 个返回 null。 */
    static float[] clipHalf(float[] poly, float dx, float dy, float c) {
        int n = poly.length / 2;
        if (n < 3) return null;
        float[] out = new float[poly.length + 6];
        int cnt = 0;
        for (int i = 0; i < n; i++) {
            float ax = poly[i << 1], ay = poly[(i << 1) + 1];
            float bx = poly[((i + 1) % n) << 1], by = poly[(((i + 1) % n) << 1) + 1];
            float da = dx * ax + dy * ay - c;
            float db = dx * bx + dy * by - c;
            // Vertices on the line (da == 0) are kept, and intersections are added only for strict
            // sign changes, so no duplicate points appear.
            if (da <= 0 && (cnt << 1) + 1 < out.length) { out[cnt << 1] = ax; out[(cnt << 1) + 1] = ay; cnt++; }
            if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                if ((cnt << 1) + 1 < out.length) {
                    // Signs differ, so tt lies strictly between 0 and 1. Example: da = −2 and db =
                    // 6 give tt = 0.25.
                    float tt = da / (da - db);
                    out[cnt << 1] = ax + (bx - ax) * tt; out[(cnt << 1) + 1] = ay + (by - ay) * tt; cnt++;
                }
            }
        }
        if (cnt < 3) return null;
        float[] r = new float[cnt << 1];
        System.arraycopy(out, 0, r, 0, r.length);
        return r;
    }

    /**
     * Shoelace formula; the sign follows the winding. Example: (0,0), (1,0), (1,1), (0,1) sums to
     * 2 and returns +1. The caller takes the absolute value.
     */
    static float area(float[] poly) {
        int n = poly.length / 2;
        float a = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            a += poly[i << 1] * poly[(j << 1) + 1] - poly[j << 1] * poly[(i << 1) + 1];
        }
        return a * 0.5f;
    }

    /**
     * Standard polygon centroid; for a near-zero area it falls back to the plain vertex average to
     * avoid dividing by about 0.
     */
    static float[] centroid(float[] poly) {
        int n = poly.length / 2;
        float aa = area(poly);
        if (Math.abs(aa) < 1e-4f) {
            float sx = 0, sy = 0;
            for (int i = 0; i < n; i++) { sx += poly[i << 1]; sy += poly[(i << 1) + 1]; }
            return new float[]{sx / n, sy / n};
        }
        float cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float cross = poly[i << 1] * poly[(j << 1) + 1] - poly[j << 1] * poly[(i << 1) + 1];
            cx += (poly[i << 1] + poly[j << 1]) * cross;
            cy += (poly[(i << 1) + 1] + poly[(j << 1) + 1]) * cross;
        }
        // Dividing by the signed 6A cancels the winding sign carried by the cross terms.
        float m = 6f * aa;
        return new float[]{cx / m, cy / m};
    }

    void start() {
        // No interpolator is set, so progress follows ValueAnimator's default
        // accelerate-decelerate curve rather than linear time.
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(DURATION_MS);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator va) {
                mProgress = (Float) va.getAnimatedValue();
                invalidate();
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // 动画结束：移除覆盖层；仍挂在父容器上的源行恢复可见；回收位图。
                try { ViewGroup p = (ViewGroup) getParent(); if (p != null) p.removeView(ShatterEffectView.this); } catch (Throwable ignored) {}
                // Rows that were detached in the meantime stay invisible.
                for (View h : mHidden) try { if (h.getParent() != null) h.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}
                mHidden.clear();
                for (Card k : mCards) if (k.bmp != null && !k.bmp.isRecycled()) k.bmp.recycle();
            }
        });
        a.start();
    }

    @Override protected void onDraw(Canvas canvas) {
        float t = mProgress;
        // Guards the last frame, when progress has reached 1 but the view may still be drawn.
        if (t >= 1f) return;

        // ① 击中点闪光：第一张卡片轮廓内的径向渐变，半径快速外扩并淡出。
        if (t < 0.14f && !mCards.isEmpty()) {
            // The flash occupies the first 14 % of progress.
            float ft = t / 0.14f;                       // 0→1
            float fl = 1f - ft;                           // 1→0
            // Quadratic fade. Example: t = 0.07 gives ft = 0.5 and alpha 0.25 × 190 = 47.
            int alpha = (int) (fl * fl * 190f);
            // The radius grows from 25 % to 80 % of the impact card's farthest-corner distance.
            float r = mImpactMaxR * (0.25f + ft * 0.55f); // 半径快速外扩
            if (alpha > 0 && r > 0) {
                canvas.save();
                // If clipping fails, the flash is drawn unclipped instead of aborting the frame.
                try { canvas.clipPath(mCards.get(0).silhouette); } catch (Throwable ignored) {}
                mFlashPaint.setShader(new RadialGradient(
                        mImpactX, mImpactY, r,
                        new int[]{Color.argb(alpha, 255, 255, 255), Color.argb(0, 255, 255, 255)},
                        null, Shader.TileMode.CLAMP));
                canvas.drawCircle(mImpactX, mImpactY, r, mFlashPaint);
                mFlashPaint.setShader(null);
                canvas.restore();
            }
        }
        // ② 冰裂纹：在各卡片轮廓内描出已开始的碎片边界，随进度淡出。
        if (t < 0.26f && !mCards.isEmpty()) {
            // Cracks occupy the first 26 % of progress and fade linearly from alpha 235.
            float ct = t / 0.26f;
            float crackAlpha = (1f - ct) * 235f;
            mCrackPaint.setColor(Color.WHITE);
            mCrackPaint.setAlpha((int) crackAlpha);
            mCrackPaint.setStrokeWidth(1.3f);
            for (int ci = 0; ci < mCards.size(); ci++) {
                canvas.save();
                try { canvas.clipPath(mCards.get(ci).silhouette); } catch (Throwable ignored) {}
                for (Shard s : mShards) {
                    if (s.cardIndex != ci) continue;
                    // A shard's outline appears once progress passes its delay, so cracks appear
                    // in step with each shard's launch; the silhouette clip hides the parts that
                    // fall outside the card's visible shape.
                    if (s.delay > t) continue;
                    canvas.save();
                    canvas.translate(s.cx, s.cy);
                    canvas.drawPath(s.path, mCrackPaint);
                    canvas.restore();
                }
                canvas.restore();
            }
        }

        // ③ 碎片：按初速度（带阻尼）+ 重力飞散，自转并绕轴翻转，后段淡出；叠一层淡色与断裂边描边。
        for (Shard s : mShards) {
            if (t < s.delay) continue;
            // Each shard's life is rescaled to run from 0 to 1 over the remaining progress.
            // Example: delay 0.1 at t = 0.55 gives lt = 0.5.
            float lt = (t - s.delay) / (1f - s.delay);   // 0→1
            if (lt >= 1f) continue;
            // A full life always maps to 0.48 s of physics time, so delayed shards run their
            // motion faster in real time.
            float time = DURATION_MS * lt / 1000f;
            // Sum of 60 Hz drag steps. Example: at 0.48 s, 0.92^28.8 ≈ 0.091, so disp ≈ 0.909 /
            // 0.08 / 60 ≈ 0.19 s, and a 500 px/s shard moves about 95 px instead of 240.
            float disp = (1f - (float) Math.pow(DRAG, time * 60f)) / (1f - DRAG) / 60f;
            // Non-finite or non-positive results fall back to undamped motion.
            if (Float.isNaN(disp) || Float.isInfinite(disp) || disp <= 0f) disp = time;
            float x = s.vx * disp;
            // Gravity is added without drag, so the fall keeps accelerating as velocity decays.
            float y = s.vy * disp + 0.5f * GRAVITY * time * time;
            // Full opacity until lt = 0.55, then a linear fade, with a further 15 % taper over
            // life. Example: lt = 0.775 gives 0.5 × 0.884 × 255 = 112.
            float alpha = Math.max(0, lt < 0.55f ? 1f : 1f - (lt - 0.55f) / 0.45f);
            int a = (int) (255 * alpha * (1f - lt * 0.15f));
            if (a <= 0) continue;

            float deg = (float) Math.toDegrees(s.spin * time);

            // 绕轴翻转：按 |cos| 压缩横向宽度模拟透视，侧面朝向时随之变暗
            float flipAngle = s.flip * time + s.phase;
            float squash = Math.abs((float) Math.cos(flipAngle));
            // The floor keeps an edge-on shard from collapsing to zero width.
            if (squash < 0.1f) squash = 0.1f;

            // Edge-on shards darken by up to 45 %. Example: squash 0.1 keeps 59.5 % of a.
            int contentAlpha = (int) (a * (1f - (1f - Math.min(1f, squash)) * 0.45f));
            if (contentAlpha <= 0) continue;

            canvas.save();
            canvas.translate(s.cx + x, s.cy + y);
            canvas.rotate(deg);
            // The squash is applied after rotate, so the compressed axis turns with the shard.
            canvas.scale(s.scale * squash, s.scale);
            canvas.clipPath(s.path);
            mBmpPaint.setAlpha(contentAlpha);
            // The bitmap is placed so each pixel stays at its original offset from the centroid,
            // showing exactly the content that was under this cell.
            canvas.drawBitmap(s.bmp, s.bL - s.cx, s.bT - s.cy, mBmpPaint);
            mEdgePaint.setShader(null);
            mEdgePaint.setStyle(Paint.Style.FILL);
            // A faint cool tint at 7 % of the content alpha is laid over the shard.
            mEdgePaint.setColor(Color.argb((int) (0.07f * contentAlpha), 235, 245, 255));
            canvas.drawPath(s.path, mEdgePaint);
            canvas.restore();

            // The glint pulses with the flip angle, between 30 % and 100 % of 0.62 × contentAlpha;
            // faint values are skipped.
            int edgeAlpha = (int) (contentAlpha * 0.62f * (Math.abs((float) Math.sin(flipAngle * 1.7f + s.phase)) * 0.7f + 0.3f));
            if (edgeAlpha > 3) {
                canvas.save();
                canvas.translate(s.cx + x, s.cy + y);
                canvas.rotate(deg);
                canvas.scale(s.scale * squash, s.scale);
                mEdgePaint.setStyle(Paint.Style.STROKE);
                // Stroke width is divided by squash so that horizontal compression does not thin
                // the outline, with the divisor floored at 0.35.
                mEdgePaint.setStrokeWidth(1.15f / Math.max(0.35f, squash));
                mEdgePaint.setColor(Color.argb(edgeAlpha, 245, 250, 255));
                canvas.drawPath(s.edgePath, mEdgePaint);
                canvas.restore();
            }
        }

    }
}
