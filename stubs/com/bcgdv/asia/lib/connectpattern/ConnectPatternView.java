// Stand-in for the ConnectPatternView library (com.bcgdv.asia.lib.connectpattern, not served
// here): a lock-pattern view of 3 x 3 dots, numbered 0 to 8 row by row. The user draws a path
// through them; on lifting the finger the listener gets the dots in the order they were joined
// (each at most once), or hears that the drawing was abandoned if no dot was touched. The pattern
// stays drawn until animateOut() clears it.
package com.bcgdv.asia.lib.connectpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ConnectPatternView extends View {
    public interface OnConnectPatternListener {
        void onPatternEntered(ArrayList<Integer> result);

        void onPatternAbandoned();

        void animateInStart();

        void animateInEnd();

        void animateOutStart();

        void animateOutEnd();
    }

    private static final int SIDE = 3;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Integer> pattern = new ArrayList<>();
    private OnConnectPatternListener listener;
    private boolean drawing;
    private boolean finished;
    private float fingerX;
    private float fingerY;

    public ConnectPatternView(Context context) {
        this(context, null);
    }

    public ConnectPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotPaint.setColor(Color.GRAY);
        linePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        linePaint.setStrokeWidth(4 * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnConnectPatternListener(OnConnectPatternListener listener) {
        this.listener = listener;
    }

    /** Clears the drawn pattern, ready for the next one. */
    public void animateOut() {
        if (listener != null) listener.animateOutStart();
        pattern.clear();
        drawing = false;
        finished = false;
        invalidate();
        if (listener != null) listener.animateOutEnd();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) listener.animateInStart();
        invalidate();
        if (listener != null) listener.animateInEnd();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                finished = false;
                drawing = true;
                track(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) track(event);
                return true;
            case MotionEvent.ACTION_UP:
                if (!drawing) return true;
                track(event);
                drawing = false;
                finished = true;
                invalidate();
                if (listener != null) {
                    if (pattern.isEmpty()) listener.onPatternAbandoned();
                    else listener.onPatternEntered(new ArrayList<>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                pattern.clear();
                invalidate();
                if (listener != null) listener.onPatternAbandoned();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void track(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        int dot = dotAt(fingerX, fingerY);
        if (dot >= 0 && !pattern.contains(dot)) pattern.add(dot);
        invalidate();
    }

    /** The dot within a third of a cell from the point, or -1. */
    private int dotAt(float x, float y) {
        float cellW = getWidth() / (float) SIDE;
        float cellH = getHeight() / (float) SIDE;
        if (cellW <= 0 || cellH <= 0) return -1;
        int col = (int) (x / cellW);
        int row = (int) (y / cellH);
        if (col < 0 || col >= SIDE || row < 0 || row >= SIDE) return -1;
        float dx = x - centreX(col);
        float dy = y - centreY(row);
        float reach = Math.min(cellW, cellH) / 3f;
        return dx * dx + dy * dy <= reach * reach ? row * SIDE + col : -1;
    }

    private float centreX(int col) {
        return (col + 0.5f) * getWidth() / SIDE;
    }

    private float centreY(int row) {
        return (row + 0.5f) * getHeight() / SIDE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / (SIDE * 8f);
        for (int i = 1; i < pattern.size(); i++) {
            int a = pattern.get(i - 1);
            int b = pattern.get(i);
            canvas.drawLine(centreX(a % SIDE), centreY(a / SIDE), centreX(b % SIDE), centreY(b / SIDE), linePaint);
        }
        if (drawing && !pattern.isEmpty()) {
            int last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centreX(last % SIDE), centreY(last / SIDE), fingerX, fingerY, linePaint);
        }
        for (int dot = 0; dot < SIDE * SIDE; dot++) {
            boolean joined = pattern.contains(dot);
            dotPaint.setColor(joined ? linePaint.getColor() : Color.GRAY);
            canvas.drawCircle(centreX(dot % SIDE), centreY(dot / SIDE), joined ? radius * 1.5f : radius, dotPaint);
        }
    }
}
