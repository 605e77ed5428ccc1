package jp.gartador.tokaijikou;

import android.widget.Toast;

class RootActivityImplClosure9 implements Runnable {


    RootActivityImplClosure9(RootActivityImpl this$1) {
        super();
        impl = this$1;
    }

    @Override
    public void run() {
        Toast.makeText(impl, impl.resources.getString(R.string.advertising_els), 0).show();
    }

    final RootActivityImpl impl;
}
