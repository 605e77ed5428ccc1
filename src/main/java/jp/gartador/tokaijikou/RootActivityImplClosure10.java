package jp.gartador.tokaijikou;

import android.widget.Toast;

class RootActivityImplClosure10 implements Runnable {


    RootActivityImplClosure10(RootActivityImpl this$1) {
        super();
        impl = this$1;
    }

    @Override
    public void run() {
        Toast.makeText(impl, impl.resources.getString(R.string.drawer_stamp_txt), 0).show();
    }

    final RootActivityImpl impl;
}
