package jp.gartador.tokaijikou;

import android.widget.Toast;

class RootActivityImplClosure145 implements Runnable {


    RootActivityImplClosure145(RootActivityImpl this$1, String s) {
        super();
        impl = this$1;
        message = s;
    }

    @Override
    public void run() {
        Toast.makeText(impl, impl.resources.getString(R.string.no_list) + message, 0).show();
    }

    final RootActivityImpl impl;
    final String message;
}
