package com.elvodor.l4d1;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

// Skeleton: compiles only; its issue fills it in.
final class UiKit {

    private UiKit() {}

    interface OnPick { void onPick(int index); }
    static int dp(Context ctx, float dp) { return Math.round(dp * ctx.getResources().getDisplayMetrics().density); }
    static TextView body(Context ctx, String text) { TextView t = new TextView(ctx); t.setText(text); return t; }
    static TextView heading(Context ctx, String text, float sizeSp) { return body(ctx, text); }
    static TextView label(Context ctx, String text) { return body(ctx, text); }
    static TextView chip(Context ctx, String text, int colour) { return body(ctx, text); }
    static Typeface display(Context ctx) { return Typeface.DEFAULT_BOLD; }
    static TextView primaryButton(Context ctx, String text) { return body(ctx, text); }
    static TextView secondaryButton(Context ctx, String text) { return body(ctx, text); }
    static GradientDrawable rounded(int colour, float radiusPx) { return new GradientDrawable(); }
    static View segmented(Context ctx, String[] options, int selected, OnPick onPick) { return new LinearLayout(ctx); }
    static TextView tab(Context ctx, String text) { return body(ctx, text); }
    static void setTabSelected(Context ctx, TextView tab, boolean selected) {}
    static SeekBar slider(Context ctx, int min, int max, int value) { return new SeekBar(ctx); }
    static View spacer(Context ctx, int widthDp) { return new View(ctx); }
    static Switch switchRow(Context ctx, String text, boolean checked) { Switch s = new Switch(ctx); s.setText(text); s.setChecked(checked); return s; }
    static LinearLayout cardLayout(Context ctx) { LinearLayout l = new LinearLayout(ctx); l.setOrientation(LinearLayout.VERTICAL); return l; }
}
