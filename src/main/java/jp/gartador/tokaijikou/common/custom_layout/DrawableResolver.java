package jp.gartador.tokaijikou.common.custom_layout;

import android.content.Context;

/**
 * ドローアブル名からリソースIDを取得する
 */
public class DrawableResolver {

    private final Context context;

    public DrawableResolver(Context context) {
        this.context = context;
    }

    // 見つからなければ0
    public int getDrawableId(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
