package com.elvodor.l4d1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/** Builders for the launcher's look: plain shapes and colours on a dark green ground. */
final class UiKit {

    private UiKit() {}

    static final int GOLD = 0xFFD8C76C;
    static final int TEXT = 0xFFEDEADC;
    static final int RED = 0xFFB3161C;
    // The card fill lets the backdrop show through faintly while keeping text readable.
    private static final int CARD = 0xCC0B1A0F;
    private static final int[][] ENABLED = {{android.R.attr.state_enabled}, {}};

    interface OnPick { void onPick(int index); }

    static int dp(Context ctx, float dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    static TextView body(Context ctx, String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextColor(0xD9EDEADC);
        t.setTextSize(14);
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    static TextView heading(Context ctx, String text, float sizeSp) {
        TextView t = body(ctx, text);
        t.setTextColor(TEXT);
        t.setTextSize(sizeSp);
        t.setTypeface(display(ctx));
        return t;
    }

    static TextView label(Context ctx, String text) {
        TextView t = body(ctx, text);
        t.setTextColor(GOLD);
        t.setTextSize(12);
        t.setAllCaps(true);
        t.setLetterSpacing(0.08f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static TextView chip(Context ctx, String text, int colour) {
        TextView t = body(ctx, text);
        t.setTextColor(colour);
        t.setTextSize(11);
        t.setAllCaps(true);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable bg = rounded((colour & 0x00FFFFFF) | 0x26000000, dp(ctx, 12));
        bg.setStroke(dp(ctx, 1), colour);
        t.setBackground(bg);
        t.setPadding(dp(ctx, 10), dp(ctx, 3), dp(ctx, 10), dp(ctx, 3));
        return t;
    }

    /** GameArt's typeface once a game copy has given it one; a bold system face until then. */
    static Typeface display(Context ctx) {
        Typeface art = GameArt.font(ctx);
        return art != null ? art : Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    static TextView primaryButton(Context ctx, String text) {
        return button(ctx, text, RED, TEXT, 22, 14);
    }

    static TextView secondaryButton(Context ctx, String text) {
        TextView t = button(ctx, text, 0x33D8C76C, GOLD, 15, 10);
        ((GradientDrawable) t.getBackground()).setStroke(dp(ctx, 1), 0x80D8C76C);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(ctx, 10);
        t.setLayoutParams(lp);
        return t;
    }

    // A disabled button keeps its shape but its fill and text fade, so it reads as unavailable.
    private static TextView button(Context ctx, String text, int fill, int ink, float sizeSp, int padDp) {
        TextView t = heading(ctx, text, sizeSp);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(new ColorStateList(ENABLED, new int[]{ink, (ink & 0x00FFFFFF) | 0x66000000}));
        GradientDrawable bg = rounded(fill, dp(ctx, 10));
        bg.setColor(new ColorStateList(ENABLED, new int[]{fill, 0x33505A52}));
        t.setBackground(bg);
        int p = dp(ctx, padDp);
        t.setPadding(p * 2, p, p * 2, p);
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    static GradientDrawable rounded(int colour, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(colour);
        d.setCornerRadius(radiusPx);
        return d;
    }

    /** A row of options; child i is option i's TextView, and a tap on it selects it. */
    static View segmented(Context ctx, String[] options, int selected, OnPick onPick) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable bg = rounded(0x99050C07, dp(ctx, 10));
        bg.setStroke(dp(ctx, 1), 0x4DD8C76C);
        row.setBackground(bg);
        int p = dp(ctx, 3);
        row.setPadding(p, p, p, p);
        for (int i = 0; i < options.length; i++) {
            TextView o = body(ctx, options[i]);
            o.setGravity(Gravity.CENTER);
            o.setTextSize(13);
            o.setMaxLines(2);
            o.setPadding(dp(ctx, 6), dp(ctx, 8), dp(ctx, 6), dp(ctx, 8));
            final int index = i;
            o.setOnClickListener(v -> {
                markSelected(ctx, row, index);
                onPick.onPick(index);
            });
            row.addView(o, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        markSelected(ctx, row, selected);
        return row;
    }

    private static void markSelected(Context ctx, LinearLayout row, int selected) {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView o = (TextView) row.getChildAt(i);
            boolean on = i == selected;
            o.setSelected(on);
            o.setTextColor(on ? 0xFF14200F : TEXT);
            o.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            o.setBackground(on ? rounded(GOLD, dp(ctx, 8)) : null);
        }
    }

    static TextView tab(Context ctx, String text) {
        TextView t = heading(ctx, text, 16);
        t.setAllCaps(true);
        t.setLetterSpacing(0.05f);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8));
        t.setClickable(true);
        t.setFocusable(true);
        setTabSelected(ctx, t, false);
        return t;
    }

    static void setTabSelected(Context ctx, TextView tab, boolean selected) {
        tab.setSelected(selected);
        tab.setTextColor(selected ? GOLD : 0x99EDEADC);
        GradientDrawable bg = rounded(selected ? 0x26D8C76C : 0x00000000, dp(ctx, 8));
        if (selected) bg.setStroke(dp(ctx, 1), 0x80D8C76C);
        tab.setBackground(bg);
    }

    static SeekBar slider(Context ctx, int min, int max, int value) {
        SeekBar s = new SeekBar(ctx);
        s.setMin(min);
        s.setMax(max);
        s.setProgress(value);
        s.setProgressTintList(ColorStateList.valueOf(RED));
        s.setThumbTintList(ColorStateList.valueOf(GOLD));
        s.setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8));
        return s;
    }

    static View spacer(Context ctx, int widthDp) {
        View v = new View(ctx);
        v.setMinimumWidth(dp(ctx, widthDp));
        return v;
    }

    static Switch switchRow(Context ctx, String text, boolean checked) {
        Switch s = new Switch(ctx);
        s.setText(text);
        s.setTextColor(TEXT);
        s.setTextSize(14);
        s.setChecked(checked);
        s.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{GOLD, 0xFFB8B4A6}));
        s.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0x99D8C76C, 0x66EDEADC}));
        s.setPadding(0, dp(ctx, 8), 0, dp(ctx, 8));
        return s;
    }

    static LinearLayout cardLayout(Context ctx) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = rounded(CARD, dp(ctx, 14));
        bg.setStroke(dp(ctx, 1), 0x33D8C76C);
        card.setBackground(bg);
        int p = dp(ctx, 16);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(ctx, 12);
        card.setLayoutParams(lp);
        return card;
    }
}
