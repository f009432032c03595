/*
 * Shows the input of a SipEditText as a row of cells rather than as text. The base class calls the
 * overridden hooks, and this class passes each one on to its GridSipEditTextDelegator and paints
 * the cells in onDraw. Every constructor runs init, so each instance gets the number keyboard and
 * a hidden cursor. maxInputLength ties the input cap to gridNumber, so changing gridNumber changes
 * the cap and the drawing together. When a character fills the last cell, onInputChanged closes
 * the keyboard before it reports completion.
 */
package com.lorvatix.mobile.sipedit.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.lorvatix.mobile.sipedit.SipEditText;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;
import com.lorvatix.mobile.util.UiUtils;

/**
 * A SipEditText drawn as a row of gridNumber cells with a dot in each filled cell. It takes at most
 * gridNumber characters and closes its keyboard when the last cell is filled.
 */
public class GridSipEditText extends SipEditText {
    /**
     * The frame, the dividers, the dots and the text all share this one Paint, so onDraw switches
     * it from stroke to fill in that order.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Optional; every hook checks it for null before calling it.
     */
    private GridSipEditTextDelegator gridSipEditTextDelegator;
    /**
     * The cell count, and through maxInputLength the input cap. onDraw divides the view's width by
     * it, so it must stay positive.
     */
    private int gridNumber = 6;
    private int gridColor = 0xFFC8C8C8;
    private int nodeColor = 0xFF000000;

    public GridSipEditText(Context context) {
        super(context);
        init();
    }

    public GridSipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridSipEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSipKeyboardType(SIPKeyboardType.NUMBER_KEYBOARD);
        setCursorVisible(false);
    }

    public void setGridSipEditTextDelegator(GridSipEditTextDelegator gridSipEditTextDelegator) {
        this.gridSipEditTextDelegator = gridSipEditTextDelegator;
    }

    public int getGridNumber() {
        return gridNumber;
    }

    /**
     * Text longer than the new count is kept, but onDraw paints only its first gridNumber
     * characters.
     */
    public void setGridNumber(int gridNumber) {
        this.gridNumber = gridNumber;
        invalidate();
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
        invalidate();
    }

    public int getNodeColor() {
        return nodeColor;
    }

    public void setNodeColor(int nodeColor) {
        this.nodeColor = nodeColor;
        invalidate();
    }

    /**
     * Returns the live field, so the cap follows setGridNumber.
     */
    @Override
    protected int maxInputLength() {
        return gridNumber;
    }

    /**
     * added is true for a typed character and false for a removed one. Completion fires only when
     * an addition brings the length to exactly gridNumber. For example, with 6 cells the sixth
     * character reports INPUT, then closes the keyboard, then calls onInputComplete.
     */
    @Override
    protected void onInputChanged(boolean added) {
        if (gridSipEditTextDelegator == null) {
            return;
        }
        gridSipEditTextDelegator.onTextSizeChange(added ? GridSipEditStateType.INPUT : GridSipEditStateType.DELETE);
        if (added && length() == gridNumber) {
            // The keyboard closes before onInputComplete runs, so the delegator always sees it
            // hidden.
            hideSecurityKeyBoard();
            gridSipEditTextDelegator.onInputComplete(this);
        }
    }

    /**
     * Unlike the last-cell path, this hook does not close the keyboard itself.
     */
    @Override
    protected void onDoneKey() {
        if (gridSipEditTextDelegator != null) {
            gridSipEditTextDelegator.afterClickDown(this);
        }
    }

    @Override
    protected void onKeyboardShow(int height) {
        if (gridSipEditTextDelegator != null) {
            gridSipEditTextDelegator.beforeKeyboardShow(this, height);
        }
    }

    @Override
    protected void onKeyboardHidden(int height) {
        if (gridSipEditTextDelegator != null) {
            gridSipEditTextDelegator.afterKeyboardHidden(this, height);
        }
    }

    // Draws the cells instead of the text: the frame and dividers in gridColor, then a dot (or the
    // last character, where the text shows it) in nodeColor for each filled cell.
    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // For example, a 600 px wide view with 6 cells gives 100 px cells, with dividers at x =
        // 100, 200, 300, 400 and 500.
        float cell = width / gridNumber;
        float line = UiUtils.dpToPxFloat(getContext(), 1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line);
        paint.setColor(gridColor);
        // The frame is inset by half the stroke, so the whole line falls inside the view instead
        // of being half clipped at its edges.
        canvas.drawRect(line / 2, line / 2, width - line / 2, height - line / 2, paint);
        // Draws gridNumber - 1 dividers, one at each inner cell boundary.
        for (int i = 1; i < gridNumber; i++) {
            canvas.drawLine(cell * i, 0, cell * i, height, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(nodeColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // Half the view height, so a visible character fits inside its cell.
        paint.setTextSize(height / 2);
        CharSequence text = getText();
        // Also stops at gridNumber, so text longer than the cells is never drawn past the last
        // cell.
        for (int i = 0; i < text.length() && i < gridNumber; i++) {
            float centerX = cell * i + cell / 2;
            // A MASK_CHAR becomes a dot whose radius is one eighth of the smaller of the cell
            // width and the height. For example, 100 px cells in an 80 px tall view give a 10 px
            // dot.
            if (text.charAt(i) == MASK_CHAR) {
                canvas.drawCircle(centerX, height / 2, Math.min(cell, height) / 8, paint);
            } else {
                // Draws only character i. Moving the baseline by half of ascent plus descent
                // (ascent is negative) puts the glyph's middle at height / 2.
                canvas.drawText(text, i, i + 1, centerX, height / 2 - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }
}
