/*
 * Draws audio samples as a vertical column of dots: each row takes one sample from a 3200-entry
 * ring buffer and shifts its dot left or right of centre. The buffer, write position and pending
 * flag are shared under lock. onDraw copies them under that lock and draws from the copy. It
 * clears everything when no sample has arrived for 300 ms, which leaves a straight centre line.
 */
package com.echo.client;

import kotlin.collections.ArraysKt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

import app.ui.OscilloscopeFrameCallback;

public final class OscilloscopeView extends View {
    public static final int initialCount;
    public final float dotRadius = (getResources().getDisplayMetrics().density * 2.5f);
    public final float dotSpacing = (getResources().getDisplayMetrics().density * 3.5f);
    public final Paint dotPaint;
    public final int bufferSize = 3200;
    public final short[] samples = new short[3200];
    public int writeIndex;
    public boolean dataPending;
    public final Object lock = new Object();
    public boolean attached;
    public final long staleTimeoutMs = 300;
    public final Choreographer choreographer;
    public final OscilloscopeFrameCallback frameCallback;
    public volatile long lastSampleTime;

    static {
        initialCount = 0;
    }

    public OscilloscopeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Paint paint = new Paint(1);
        paint.setColor(-1543382);
        paint.setStyle(Paint.Style.FILL);
        this.dotPaint = paint;
        this.choreographer = Choreographer.getInstance();
        this.frameCallback = new OscilloscopeFrameCallback(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float width = (float) getWidth();
        float height = (float) getHeight();
        float f = width / 2.0f;
        // Row count follows the view height, at least 2; e.g. 700 px at density 2 gives 700 / 7 =
        // 100 rows.
        int max = Math.max(2, (int) (height / this.dotSpacing));
        if (this.dataPending && System.currentTimeMillis() - this.lastSampleTime > this.staleTimeoutMs) {
            synchronized (this.lock) {
                this.dataPending = false;
                ArraysKt.fill(this.samples, (short) 0, 0, this.samples.length);
                this.writeIndex = 0;
            }
        }
        short[] copyOf;
        boolean pending;
        int head;
        synchronized (this.lock) {
            copyOf = Arrays.copyOf(this.samples, this.bufferSize);
            Intrinsics.checkNotNullExpressionValue(copyOf, "copyOf(...)");
            pending = this.dataPending;
            head = this.writeIndex;
        }
        if (!pending) {
            for (int i = 0; i < max; i++) {
                canvas.drawCircle(f, ((((float) i) + 0.5f) * height) / ((float) max), this.dotRadius, this.dotPaint);
            }
            return;
        }
        for (int row = 0; row < max; row++) {
            int size = this.bufferSize;
            // Sample for this row, counted back from the newest one and wrapped into [0, size).
            int offset = (int) (head - 1 - ((long) (max - 1 - row)) * size / max) % size;
            // Java's % can be negative; the bit term is -1 in its sign bit only when offset is
            // nonzero and differs in sign from size, which adds size once. E.g. head 0, max 2, row
            // 0: offset -1601 becomes 1599; row 1: -1 becomes 3199.
            int index = (offset + ((((offset ^ size) & (-offset | offset)) >> 31) & size) + size) % size;
            // A full-scale sample reaches 85% of the half width from centre, e.g. 16384 lands at
            // 1.425 times the centre x.
            canvas.drawCircle(copyOf[index] / 32768.0f * f * 0.85f + f, ((((float) row) + 0.5f) * height) / ((float) max), this.dotRadius, this.dotPaint);
        }
    }
}
