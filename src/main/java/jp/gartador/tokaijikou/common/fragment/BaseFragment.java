package jp.gartador.tokaijikou.common.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import jp.gartador.tokaijikou.RootActivityImpl;

/**
 * 画面フラグメントの基底クラス（イベントはRootActivityImplへ渡す）
 */
public class BaseFragment extends Fragment {

    // イベントに付けるフラグメントのID
    public String screenName;
    public String fragmentTag;
    public String tag;

    // イベントの送り先
    public RootActivityImpl eventBus;
    public RootActivityImpl navigator;
    public RootActivityImpl fragmentListener;

    // 選択中のタブ（1段目・2段目、-1 = なし）
    public int selectedTab = -1;
    public int selectedSubTab = -1;
    public int firstTab = -1;
    public int secondTab = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        RootActivityImpl activity = (RootActivityImpl) context;
        eventBus = activity;
        navigator = activity;
        fragmentListener = activity;
    }
}
