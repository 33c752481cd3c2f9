/*
 * Static helpers that turn density-independent pixels into screen pixels and crop a bitmap to a
 * circle.
 */
package ru.jalsatix.otdam.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class CommonUtil {

    public static int dpToPx(int dp, Context context) {
        // The product is rounded to the nearest pixel: at density 1.5, 10 dp gives 15 px, and 3 dp
        // gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A round copy of the bitmap: the largest centred circle, transparent outside.
     */
    public static Bitmap circleImage(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // Moves the source so that its centre meets the square's centre: a 200x100 bitmap gives a
        // size of 100 and a shift of -50 in x and 0 in y.
        matrix.setTranslate((size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
