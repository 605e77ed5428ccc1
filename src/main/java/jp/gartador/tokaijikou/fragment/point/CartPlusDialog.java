package jp.gartador.tokaijikou.fragment.point;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;

/**
 * 会員カードのバーコードをタップしたときの会員番号表示
 */
public class CartPlusDialog extends DialogFragment {

    public static CartPlusDialog newInstance() {
        return new CartPlusDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        // バーコードと同じ番号を大きく表示する
        TextView numberText = new TextView(activity);
        numberText.setText(activity.memberSettings.getCardCode().replaceAll(" ", "") + activity.memberInfo.getSuffix());
        numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        numberText.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        numberText.setPadding(padding, padding, padding, padding);
        return new AlertDialog.Builder(activity)
                .setView(numberText)
                .setPositiveButton(R.string.dialog_button_close, null)
                .create();
    }
}
