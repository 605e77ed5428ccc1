package jp.gartador.tokaijikou.common.custom_layout;

import android.content.Context;
import android.view.View;

/**
 * フッターメニューの項目
 */
public class MenuItemView extends View {

    public MenuItemView(Context context) {
        super(context);
    }
}
