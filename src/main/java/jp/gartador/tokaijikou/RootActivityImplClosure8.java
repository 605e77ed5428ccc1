package jp.gartador.tokaijikou;

import android.widget.Toast;

class RootActivityImplClosure8 implements Runnable {


    RootActivityImplClosure8(RootActivityImpl this$1) {
        super();
        impl = this$1;
    }

    @Override
    public void run() {
        Toast.makeText(impl, impl.resources.getString(R.string.advertising_initialize), 0).show();
    }

    final RootActivityImpl impl;
}
