package jp.gartador.tokaijikou.common.custom_layout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * 縁取り付きの文字
 */
public class OutlinedTextView extends TextView {

    // 縁取りの色
    public int outlineColor;
    // 縁取りの幅(px)
    public float outlineWidth;

    private boolean drawingOutline = false;

    public OutlinedTextView(Context context) {
        super(context);
    }

    @Override
    public void invalidate() {
        // 描画中の色の切り替えで再描画しない
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineWidth <= 0) {
            super.onDraw(canvas);
            return;
        }
        ColorStateList textColors = getTextColors();
        TextPaint paint = getPaint();
        drawingOutline = true;
        // 縁取りを描いてから文字を塗る
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(outlineWidth);
        setTextColor(outlineColor);
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        setTextColor(textColors);
        super.onDraw(canvas);
        drawingOutline = false;
    }
}
