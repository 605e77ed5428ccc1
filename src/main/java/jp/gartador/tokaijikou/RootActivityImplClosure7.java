package jp.gartador.tokaijikou;

import android.widget.Toast;

class RootActivityImplClosure7 implements Runnable {


    RootActivityImplClosure7(RootActivityImpl this$1) {
        super();
        impl = this$1;
    }

    @Override
    public void run() {
        Toast.makeText(impl, impl.resources.getString(R.string.advertising_initialize_no), 0).show();
    }

    final RootActivityImpl impl;
}
