/*
 * Static helpers that build Android views and drawables in code, using a fixed palette of opaque
 * ARGB colours and sizes given in dp that dp() turns into pixels. The helpers build on each other:
 * roundStroke starts from round, card starts from column plus roundStroke, and button and
 * smallButton start from row plus text. gap applies margins at once when the view's layout params
 * support margins. Otherwise it parks them in the weak PENDING map and applies them when the view
 * is attached. Icon is a custom View that strokes one of sixteen line glyphs laid out on a 24-unit
 * grid and scaled to the view's shorter side.
 */
package com.renralia.sign;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

public class Ui {

    public static final int BG = 0xFFF4F7FD, CARD = 0xFFFFFFFF, STROKE = 0xFFE6EDF9;
    public static final int BLUE = 0xFF225BD2, BLUE_DARK = 0xFF1B4FC4, BLUE_SOFT = 0xFFEAF3FF;
    public static final int TEXT = 0xFF101828, SUB = 0xFF667085, MUTED = 0xFF98A2B3;
    public static final int OK = 0xFF12B76A, WARN = 0xFFF79009, ERR = 0xFFF04438;

    /**
     * Multiplies by the display density and rounds to the nearest pixel, so 16 dp at density 2.75
     * gives 44. Zero gives 0, and small values on low-density screens can also round to 0.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable round(int color, float radius, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // The radius is in dp and is converted on each call, so the same call gives a larger pixel
        // radius on denser screens.
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    public static GradientDrawable roundStroke(int color, float radius, int strokeColor, Context c) {
        GradientDrawable d = round(color, radius, c);
        // Math.max keeps the border at least one pixel wide, because dp(c, 1) rounds to 0 when the
        // density is below 0.5.
        d.setStroke(Math.max(1, dp(c, 1)), strokeColor);
        return d;
    }

    public static GradientDrawable pill(int color, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // A 100 dp radius gives semicircular ends to any view no taller than 200 dp, which is what
        // makes this a pill shape.
        d.setCornerRadius(dp(c, 100));
        return d;
    }

    public static GradientDrawable glass(Context c, float radius) {
        // The gradient runs from top-left to bottom-right, from white at alpha 0xE8 to white at
        // alpha 0xB8, so more of what lies behind shows toward the bottom-right.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xE8FFFFFF, 0xB8FFFFFF});
        d.setCornerRadius(dp(c, radius));
        // Unlike roundStroke, this border width is not held to at least one pixel.
        d.setStroke(dp(c, 1), 0x99FFFFFF);
        return d;
    }

    public static GradientDrawable glassPill(Context c) {
        // The same hue as BLUE at low alpha, so the pill tints whatever lies behind it rather than
        // covering it.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0x38225BD2, 0x1A225BD2});
        d.setCornerRadius(dp(c, 18));
        d.setStroke(dp(c, 1), 0x55225BD2);
        return d;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Rows centre their children vertically. button and smallButton replace this with full
        // CENTER.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = column(c);
        l.setBackground(roundStroke(CARD, 18, STROKE, c));
        int p = dp(c, 16);
        l.setPadding(p, p, p, p);
        // The 2 dp elevation casts a shadow from the outline of the rounded background set above.
        l.setElevation(dp(c, 2));
        return l;
    }

    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) {
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        }
        // Adds 3 dp of extra space between lines while leaving the multiplier at 1, so wrapped
        // text gets a fixed, density-scaled gap.
        t.setLineSpacing(dp(c, 3), 1);
        return t;
    }

    public static TextView title(Context c, String s) {
        return text(c, s, 16, TEXT, true);
    }

    public static TextView sub(Context c, String s) {
        return text(c, s, 12.5f, SUB, false);
    }

    public static LinearLayout button(Context c, String label, boolean primary, View.OnClickListener listener) {
        LinearLayout b = row(c);
        // Overrides the CENTER_VERTICAL gravity that row() set, so the label is centred on both
        // axes.
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setFocusable(true);
        // The 46 dp minimum height keeps the button at that size even when the label is a single
        // short line.
        b.setMinimumHeight(dp(c, 46));
        if (primary) {
            b.setBackground(round(BLUE, 14, c));
        } else {
            b.setBackground(roundStroke(CARD, 14, STROKE, c));
        }
        TextView t = text(c, label, 14.5f, primary ? 0xFFFFFFFF : TEXT, true);
        t.setGravity(Gravity.CENTER);
        // The label fills the button's width, so its own CENTER gravity is what centres the text.
        b.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setOnClickListener(listener);
        int p = dp(c, 12);
        b.setPadding(p, p, p, p);
        return b;
    }

    public static LinearLayout smallButton(Context c, String label, boolean primary, View.OnClickListener listener) {
        LinearLayout b = row(c);
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        b.setBackground(primary ? pill(BLUE, c) : pill(BLUE_SOFT, c));
        TextView t = text(c, label, 12, primary ? 0xFFFFFFFF : BLUE, true);
        t.setGravity(Gravity.CENTER);
        int ph = dp(c, 14), pv = dp(c, 7);
        // The padding sits on the label rather than the container, so the pill hugs the label and
        // has no minimum height.
        t.setPadding(ph, pv, ph, pv);
        b.addView(t);
        b.setOnClickListener(listener);
        return b;
    }

    public static LinearLayout kvRow(Context c, String k, String v, int dotColor) {
        LinearLayout r = row(c);
        int p = dp(c, 10);
        r.setPadding(0, p, 0, p);
        // A dotColor of 0 means no dot is drawn, so a fully transparent colour cannot be asked for
        // as a dot.
        if (dotColor != 0) {
            View dot = new View(c);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(dotColor);
            dot.setBackground(d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, 7), dp(c, 7));
            lp.rightMargin = dp(c, 8);
            r.addView(dot, lp);
        }
        // Width 0 with weight 1 lets the key take all leftover space, which pushes the value text
        // to the row's end.
        r.addView(text(c, k, 13.5f, SUB, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView vt = text(c, v, 13.5f, TEXT, true);
        vt.setGravity(Gravity.END);
        r.addView(vt);
        return r;
    }

    public static View divider(Context c) {
        View d = new View(c);
        d.setBackgroundColor(0xFFF0F4FB);
        // The height is at least one pixel, and the 6 dp margins above and below space the line
        // away from its neighbours.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 1)));
        lp.topMargin = dp(c, 6);
        lp.bottomMargin = dp(c, 6);
        d.setLayoutParams(lp);
        return d;
    }

    public static View space(Context c, float dp) {
        View v = new View(c);
        // A 1 px wide spacer of fixed height, meant for vertical columns where only its height
        // matters.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dp)));
        return v;
    }

    /**
     * Margins in pixels, ordered left, top, right, bottom, waiting for views whose layout params
     * could not yet take margins. Weak keys let a discarded view drop out of the map.
     */
    private static final WeakHashMap<View, int[]> PENDING = new WeakHashMap<>();

    /**
     * When the view already has margin-capable params, the margins apply at once and any pending
     * entry is cleared, so a later attach cannot overwrite them with older values.
     */
    public static void gap(View v, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(left, top, right, bottom);
            v.setLayoutParams(lp);
            PENDING.remove(v);
            return;
        }
        // A second call before attach replaces the stored margins, so the latest values win.
        PENDING.put(v, new int[]{left, top, right, bottom});
        // Each call down this path adds another listener. All of them read the same map entry, and
        // the first one to run consumes it.
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                applyGap(attached);
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
            }
        });
    }

    /**
     * The entry is removed before the params are checked. If the view still lacks margin-capable
     * params when it is attached, those margins are dropped for good.
     */
    private static void applyGap(View v) {
        int[] m = PENDING.remove(v);
        if (m == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(m[0], m[1], m[2], m[3]);
            v.setLayoutParams(lp);
        }
    }

    /**
     * Converts each side from dp separately, so each value is rounded to whole pixels on its own.
     */
    public static void gapDp(Context c, View v, float left, float top, float right, float bottom) {
        gap(v, dp(c, left), dp(c, top), dp(c, right), dp(c, bottom));
    }

    /**
     * The glyph is chosen by type and drawn as a stroked path on a 24 by 24 unit grid.
     */
    public static class Icon extends View {
        public static final int HOME = 1, BOX = 2, USER = 3, REFRESH = 4, SHIELD = 5,
                KEY = 6, DOWNLOAD = 7, OPEN = 8, COPY = 9, CHECK = 10, ALERT = 11,
                CHEVRON = 12, CLOSE = 13, PLUS = 14, FILE = 15, EXCHANGE = 16;

        private final int type;
        /**
         * SUB is only a starting value, because the constructor always overwrites it.
         */
        private int color = SUB;
        /**
         * One antialiased paint is reused for every draw, and only its colour changes in onDraw.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Icon(Context c, int type, int color, float sizeDp) {
            super(c);
            this.type = type;
            this.color = color;
            // Square params of sizeDp on each side. The parent replaces them if the caller adds
            // the view with other params.
            setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is fixed in dp and does not follow the scale s, so larger icons get
            // relatively thinner lines.
            paint.setStrokeWidth(dp(c, 1.7f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * invalidate() schedules a redraw so the new colour shows up.
         */
        public void setColor(int color) {
            this.color = color;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas g) {
            // One grid unit in pixels, taken from the shorter side. For a 44 by 44 px view, s is
            // about 1.83, so grid point (12, 4) maps to about (22, 7.3). A non-square view draws
            // from the top-left and is not centred on its longer side.
            float s = Math.min(getWidth(), getHeight()) / 24f;
            paint.setColor(color);
            Path p = new Path();
            switch (type) {
                case HOME -> {
                    p.moveTo(4 * s, 11 * s);
                    p.lineTo(12 * s, 4 * s);
                    p.lineTo(20 * s, 11 * s);
                    p.moveTo(6.5f * s, 10 * s);
                    p.lineTo(6.5f * s, 19.5f * s);
                    p.lineTo(17.5f * s, 19.5f * s);
                    p.lineTo(17.5f * s, 10 * s);
                }
                case BOX -> {
                    p.moveTo(4 * s, 8 * s);
                    p.lineTo(12 * s, 4 * s);
                    p.lineTo(20 * s, 8 * s);
                    p.lineTo(20 * s, 16 * s);
                    p.lineTo(12 * s, 20 * s);
                    p.lineTo(4 * s, 16 * s);
                    // close() ends the outer hexagon. The lines that follow draw the inner edges
                    // meeting at the centre point (12, 12).
                    p.close();
                    p.moveTo(4 * s, 8 * s);
                    p.lineTo(12 * s, 12 * s);
                    p.lineTo(20 * s, 8 * s);
                    p.moveTo(12 * s, 12 * s);
                    p.lineTo(12 * s, 20 * s);
                }
                case USER -> {
                    p.addCircle(12 * s, 8.5f * s, 3.6f * s, Path.Direction.CW);
                    p.moveTo(5 * s, 20 * s);
                    p.cubicTo(5 * s, 15.6f * s, 8.1f * s, 14 * s, 12 * s, 14 * s);
                    p.cubicTo(15.9f * s, 14 * s, 19 * s, 15.6f * s, 19 * s, 20 * s);
                }
                case REFRESH -> {
                    // Android measures angles clockwise from three o'clock, so the arc starts at
                    // -60 degrees and sweeps 260 degrees, leaving a gap where the arrowhead is
                    // drawn.
                    p.addArc(new RectF(5 * s, 5 * s, 19 * s, 19 * s), -60, 260);
                    p.moveTo(17.6f * s, 3.4f * s);
                    p.lineTo(18.4f * s, 8.2f * s);
                    p.lineTo(13.6f * s, 8.4f * s);
                }
                case SHIELD -> {
                    p.moveTo(12 * s, 3.5f * s);
                    p.lineTo(19 * s, 6.5f * s);
                    p.lineTo(19 * s, 12 * s);
                    p.cubicTo(19 * s, 16.4f * s, 16 * s, 19.3f * s, 12 * s, 20.5f * s);
                    p.cubicTo(8 * s, 19.3f * s, 5 * s, 16.4f * s, 5 * s, 12 * s);
                    p.lineTo(5 * s, 6.5f * s);
                    p.close();
                    p.moveTo(9 * s, 12 * s);
                    p.lineTo(11.3f * s, 14.3f * s);
                    p.lineTo(15.4f * s, 10 * s);
                }
                case KEY -> {
                    p.addCircle(8.5f * s, 8.5f * s, 4 * s, Path.Direction.CW);
                    p.moveTo(11.4f * s, 11.4f * s);
                    p.lineTo(19.5f * s, 19.5f * s);
                    p.moveTo(16.4f * s, 16.4f * s);
                    p.lineTo(18.6f * s, 14.2f * s);
                    p.moveTo(18.4f * s, 18.4f * s);
                    p.lineTo(20.4f * s, 16.4f * s);
                }
                case DOWNLOAD -> {
                    p.moveTo(12 * s, 4 * s);
                    p.lineTo(12 * s, 15 * s);
                    p.moveTo(7.5f * s, 10.8f * s);
                    p.lineTo(12 * s, 15.4f * s);
                    p.lineTo(16.5f * s, 10.8f * s);
                    p.moveTo(5 * s, 19.5f * s);
                    p.lineTo(19 * s, 19.5f * s);
                }
                case OPEN -> {
                    p.moveTo(13 * s, 5 * s);
                    p.lineTo(19 * s, 5 * s);
                    p.lineTo(19 * s, 11 * s);
                    p.moveTo(19 * s, 5 * s);
                    p.lineTo(11 * s, 13 * s);
                    p.moveTo(18 * s, 14.5f * s);
                    p.lineTo(18 * s, 19 * s);
                    p.lineTo(5 * s, 19 * s);
                    p.lineTo(5 * s, 6 * s);
                    p.lineTo(9.5f * s, 6 * s);
                }
                case COPY -> {
                    p.addRoundRect(new RectF(8.5f * s, 8.5f * s, 19 * s, 19 * s), 2.5f * s, 2.5f * s, Path.Direction.CW);
                    p.moveTo(15.5f * s, 5.5f * s);
                    p.lineTo(7 * s, 5.5f * s);
                    p.lineTo(5 * s, 7.5f * s);
                    p.lineTo(5 * s, 15.5f * s);
                }
                case CHECK -> {
                    p.moveTo(5 * s, 12.5f * s);
                    p.lineTo(10 * s, 17.5f * s);
                    p.lineTo(19 * s, 6.5f * s);
                }
                case ALERT -> {
                    p.addCircle(12 * s, 12 * s, 8.5f * s, Path.Direction.CW);
                    p.moveTo(12 * s, 7.5f * s);
                    p.lineTo(12 * s, 13 * s);
                    p.moveTo(12 * s, 16.2f * s);
                    // A segment 0.01 units long, drawn with the round cap, shows up as a dot under
                    // the exclamation line.
                    p.lineTo(12.01f * s, 16.2f * s);
                }
                case CHEVRON -> {
                    p.moveTo(9.5f * s, 6 * s);
                    p.lineTo(15.5f * s, 12 * s);
                    p.lineTo(9.5f * s, 18 * s);
                }
                case CLOSE -> {
                    p.moveTo(6 * s, 6 * s);
                    p.lineTo(18 * s, 18 * s);
                    p.moveTo(18 * s, 6 * s);
                    p.lineTo(6 * s, 18 * s);
                }
                case PLUS -> {
                    p.moveTo(12 * s, 5.5f * s);
                    p.lineTo(12 * s, 18.5f * s);
                    p.moveTo(5.5f * s, 12 * s);
                    p.lineTo(18.5f * s, 12 * s);
                }
                case FILE -> {
                    p.moveTo(13.5f * s, 3.5f * s);
                    p.lineTo(7 * s, 3.5f * s);
                    p.lineTo(7 * s, 20.5f * s);
                    p.lineTo(17 * s, 20.5f * s);
                    p.lineTo(17 * s, 7 * s);
                    p.lineTo(13.5f * s, 3.5f * s);
                    p.close();
                    p.moveTo(13.5f * s, 3.5f * s);
                    p.lineTo(13.5f * s, 7 * s);
                    p.lineTo(17 * s, 7 * s);
                    p.moveTo(9.5f * s, 12.5f * s);
                    p.lineTo(14.5f * s, 12.5f * s);
                    p.moveTo(9.5f * s, 16 * s);
                    p.lineTo(14.5f * s, 16 * s);
                }
                case EXCHANGE -> {
                    p.moveTo(4.4f * s, 9.2f * s);
                    p.lineTo(17.2f * s, 9.2f * s);
                    p.moveTo(17.2f * s, 9.2f * s);
                    p.lineTo(13.9f * s, 5.9f * s);
                    p.moveTo(19.6f * s, 14.8f * s);
                    p.lineTo(6.8f * s, 14.8f * s);
                    p.moveTo(6.8f * s, 14.8f * s);
                    p.lineTo(10.1f * s, 18.1f * s);
                }
                // An unknown type leaves the path empty, so nothing is drawn.
                default -> {
                }
            }
            // The paint style is STROKE, so closed shapes such as the circles and the box show
            // only as outlines.
            g.drawPath(p, paint);
        }
    }
}
