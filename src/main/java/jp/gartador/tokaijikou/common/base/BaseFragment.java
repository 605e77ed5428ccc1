package jp.gartador.tokaijikou.common.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import jp.gartador.tokaijikou.RootActivityImpl;

/**
 * フラグメントの基底クラス（イベントはRootActivityImplへ渡す）
 */
public class BaseFragment extends Fragment {

    // イベントに付けるフラグメント名
    public String fragmentName = getClass().getSimpleName();

    // イベントの送り先
    public RootActivityImpl listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (RootActivityImpl) context;
    }
}
