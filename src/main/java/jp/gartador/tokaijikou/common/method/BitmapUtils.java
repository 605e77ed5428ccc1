package jp.gartador.tokaijikou.common.method;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 画像の拡大縮小とダイアログ表示
 */
public class BitmapUtils {

    // 指定サイズ(px)に拡大縮小する
    public static Bitmap scale(Bitmap bitmap, float width, float height) {
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, float width, float height) {
        return scale(bitmap, width, height);
    }

    public static Bitmap resize(Bitmap bitmap, float width, float height) {
        return scale(bitmap, width, height);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        return scale(bitmap, width, height);
    }

    // ファイルを読み込み、縦横を倍率で拡大縮小する（読めなければnull）
    public static Bitmap loadScaledBitmap(String path, float scale) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null || scale == 1.0f) {
            return bitmap;
        }
        return scale(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
    }

    // ボタン一つのダイアログ
    public static void showDialog(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .show();
    }
}
