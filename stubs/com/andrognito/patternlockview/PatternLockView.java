/*
 * Stand-in for com.andrognito.patternlockview.PatternLockView (outside code that is not served): a grid of
 * dots (3x3) on which a pattern is drawn with one finger. It draws the dots and the path between the
 * chosen ones, adds each dot the finger passes over (and a dot jumped over on a straight line), and tells
 * its listeners when a pattern starts, grows, completes and is cleared. Only the members the app calls.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PatternLockView extends View {

    /** One dot of the grid, by its row and column. */
    public static class Dot {

        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Dot && ((Dot) other).row == row && ((Dot) other).column == column;
        }

        @Override
        public int hashCode() {
            return 31 * row + column;
        }
    }

    /**
     * The grid is always 3x3 in this stub, unlike the library, which takes its dot count from the
     * dotCount attribute or setDotCount.
     */
    private final int dotCount = 3;
    private final boolean[][] chosen = new boolean[dotCount][dotCount];
    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Both state colors start gray in this stub, unlike the library, which defaults them to white.
     */
    private int normalStateColor = Color.GRAY;
    private int correctStateColor = Color.GRAY;
    private int dotNormalSize;
    private int dotSelectedSize;
    private boolean drawing;
    private boolean complete;
    private float fingerX;
    private float fingerY;

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Here attrs only reaches View, unlike the library, which also reads its own XML
        // attributes for the colors, dot sizes and dot count.
        float density = context.getResources().getDisplayMetrics().density;
        dotNormalSize = Math.round(10 * density);
        dotSelectedSize = Math.round(24 * density);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public int getDotCount() {
        return dotCount;
    }

    public int getNormalStateColor() {
        return normalStateColor;
    }

    public void setNormalStateColor(int normalStateColor) {
        this.normalStateColor = normalStateColor;
        invalidate();
    }

    public int getCorrectStateColor() {
        return correctStateColor;
    }

    public void setCorrectStateColor(int correctStateColor) {
        this.correctStateColor = correctStateColor;
        invalidate();
    }

    public int getDotNormalSize() {
        return dotNormalSize;
    }

    public void setDotNormalSize(int dotNormalSize) {
        this.dotNormalSize = dotNormalSize;
        invalidate();
    }

    public int getDotSelectedSize() {
        return dotSelectedSize;
    }

    public void setDotSelectedSize(int dotSelectedSize) {
        this.dotSelectedSize = dotSelectedSize;
        invalidate();
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    /** Forgets the drawn pattern and tells the listeners. */
    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : chosen) {
            Arrays.fill(row, false);
        }
        drawing = false;
        complete = false;
        invalidate();
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onCleared();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!pattern.isEmpty()) {
                    clearPattern();
                }
                drawing = true;
                for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                    listener.onStarted();
                }
                addDotAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addDotAt(fingerX, fingerY);
                break;
            case MotionEvent.ACTION_UP:
                addDotAt(fingerX, fingerY);
                drawing = false;
                if (!pattern.isEmpty()) {
                    complete = true;
                    List<Dot> drawn = Collections.unmodifiableList(new ArrayList<>(pattern));
                    for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
                        listener.onComplete(drawn);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Adds the dot under (x, y), if any and not chosen yet, after a dot it jumped over on a straight line. */
    private void addDotAt(float x, float y) {
        Dot hit = dotAt(x, y);
        if (hit == null || chosen[hit.row][hit.column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            int rowStep = hit.row - last.row;
            int columnStep = hit.column - last.column;
            int steps = gcd(Math.abs(rowStep), Math.abs(columnStep));
            for (int i = 1; i < steps; i++) {
                Dot between = new Dot(last.row + rowStep / steps * i, last.column + columnStep / steps * i);
                if (!chosen[between.row][between.column]) {
                    choose(between);
                }
            }
        }
        choose(hit);
    }

    private void choose(Dot dot) {
        chosen[dot.row][dot.column] = true;
        pattern.add(dot);
        List<Dot> drawn = Collections.unmodifiableList(new ArrayList<>(pattern));
        for (PatternLockViewListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(drawn);
        }
    }

    private Dot dotAt(float x, float y) {
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        if (cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        int column = (int) ((x - getPaddingLeft()) / cellWidth);
        int row = (int) ((y - getPaddingTop()) / cellHeight);
        if (x < getPaddingLeft() || y < getPaddingTop() || column >= dotCount || row >= dotCount) {
            return null;
        }
        float hitRadius = Math.max(dotSelectedSize, Math.min(cellWidth, cellHeight) * 0.3f);
        if (Math.hypot(x - centerX(column), y - centerY(row)) > hitRadius) {
            return null;
        }
        return new Dot(row, column);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) dotCount;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) dotCount;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = complete ? correctStateColor : normalStateColor;
        pathPaint.setColor(color);
        pathPaint.setStrokeWidth(Math.max(1, dotNormalSize / 3f));
        for (int i = 1; i < pattern.size(); i++) {
            Dot from = pattern.get(i - 1);
            Dot to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), pathPaint);
        }
        if (drawing && !pattern.isEmpty()) {
            Dot last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, pathPaint);
        }
        dotPaint.setColor(color);
        for (int row = 0; row < dotCount; row++) {
            for (int column = 0; column < dotCount; column++) {
                float size = chosen[row][column] ? dotSelectedSize : dotNormalSize;
                canvas.drawCircle(centerX(column), centerY(row), size / 2f, dotPaint);
            }
        }
    }
}
