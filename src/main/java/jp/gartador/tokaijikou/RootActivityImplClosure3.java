package jp.gartador.tokaijikou;

import android.widget.Toast;

class RootActivityImplClosure3 implements Runnable {


    RootActivityImplClosure3(RootActivityImpl this$1) {
        super();
        impl = this$1;
    }

    @Override
    public void run() {
        Toast.makeText(impl, impl.resources.getString(R.string.number_of_times), 0).show();
    }

    final RootActivityImpl impl;
}
