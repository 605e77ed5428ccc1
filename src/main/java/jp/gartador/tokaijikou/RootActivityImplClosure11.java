package jp.gartador.tokaijikou;

import android.widget.Toast;

import jp.gartador.tokaijikou.beacon.BeaconInfo;

class RootActivityImplClosure11 implements Runnable {


    RootActivityImplClosure11(RootActivityImpl this$1) {
        super();
        impl = this$1;
    }

    @Override
    public void run() {
        Toast.makeText(impl, BeaconInfo.message, 0).show();
    }

    final RootActivityImpl impl;
}
