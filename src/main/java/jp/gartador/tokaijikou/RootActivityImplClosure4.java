package jp.gartador.tokaijikou;

import android.widget.Toast;

class RootActivityImplClosure4 implements Runnable {


    RootActivityImplClosure4(RootActivityImpl this$1) {
        super();
        impl = this$1;
    }

    @Override
    public void run() {
        Toast.makeText(impl, impl.resources.getString(R.string.day_of_the_week), 0).show();
    }

    final RootActivityImpl impl;
}
