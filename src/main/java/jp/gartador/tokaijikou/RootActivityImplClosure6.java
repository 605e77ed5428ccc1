package jp.gartador.tokaijikou;

import android.widget.Toast;

class RootActivityImplClosure6 implements Runnable {


    RootActivityImplClosure6(RootActivityImpl this$1) {
        super();
        impl = this$1;
    }

    @Override
    public void run() {
        Toast.makeText(impl, impl.resources.getString(R.string.advertising), 0).show();
    }

    final RootActivityImpl impl;
}
