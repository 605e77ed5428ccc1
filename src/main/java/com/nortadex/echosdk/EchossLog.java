package com.nortadex.echosdk;

import android.util.Log;

/** SDK debug log, written only when {@link EchossManager#LOG_FLAG} is on. */
class EchossLog {

	static void d(String msg) {
		// The flag is read on every call, so switching it takes effect at once.
		if (EchossManager.LOG_FLAG) Log.d(EchossManager.LOG_TAG, msg);
	}
}
