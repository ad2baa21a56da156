package app.ui.list;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.style.ReplacementSpan;

public class CommaReplacementSpan extends ReplacementSpan {
    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start,
                     int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        // Draw the text followed by a comma
        CharSequence sub = text.subSequence(start, end);

        // The text and comma are drawn on the baseline y. The width reported by getSize must cover
        // both.
        canvas.drawText(sub + ",", x, y, paint);
    }


    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Number of pixels represented by the comma
        float commaWidth = paint.measureText(",", 0, 1);

        // Our whole size is the width of the text, plus the width
        // of the comma
        return (int) (commaWidth + paint.measureText(text, start, end));
    }
}
