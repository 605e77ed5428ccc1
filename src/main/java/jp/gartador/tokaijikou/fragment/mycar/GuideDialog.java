package jp.gartador.tokaijikou.fragment.mycar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.gartador.tokaijikou.R;

/**
 * ログイン方法の案内
 */
public class GuideDialog extends DialogFragment {

    public static GuideDialog newInstance() {
        return new GuideDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getString(R.string.text_mycar_login_information_1) + "\n"
                + getString(R.string.text_mycar_login_information_2) + "\n"
                + getString(R.string.text_mycar_login_information_3);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.text_mycar_login_guide)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_close, null)
                .create();
    }
}
