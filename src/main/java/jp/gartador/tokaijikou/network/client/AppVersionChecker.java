/*
 * Compares the installed app version with the latest version held by the root activity and reports
 * one of three status codes to a listener. The static isVersionAtLeast helper compares dotted
 * numeric strings segment by segment, and checkVersion uses it after handling the missing-info and
 * "error" cases. A listener must be set with setListener before checkVersion runs, because every
 * path of checkVersion calls it.
 */
package jp.gartador.tokaijikou.network.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.gartador.tokaijikou.RootActivityImpl;

public class AppVersionChecker {

    private Context            context;
    private String logTag = "AppVersionChecker";
    private int                timeoutMs = 40000;
    /**
     * Filled by checkVersion from the package's versionName, so it stays empty until a check has
     * run.
     */
    public  String currentVersion = "";

    private String latestVersion = "";

    private VersionCheckListener listener;


    public AppVersionChecker(Context context) {
        this.context = context;
    }

    /**
     * Passes allowEmptySrc as false, so a null or empty vSrc always yields false here.
     */
    public static boolean isVersionAtLeast(String vSrc, String vDst) {
        return isVersionAtLeast(vSrc, vDst, false);
    }

    // compare dotted version strings piece by piece
    // return false if vSrc is older than vDst
    public static boolean isVersionAtLeast(String vSrc, String vDst, boolean allowEmptySrc) {
        if (vSrc == null || (vSrc.length() == 0)) {
            if (!allowEmptySrc) {
                return false;
            }
            // else, continue with the comparison
        }

        // Example: "1.2" vs "1.10" gives false because 2 < 10 numerically; "1.2.1" vs "1.2" gives
        // true because vDst runs out first; "1.2" vs "1.2.1" gives false.
        String[] srcPieces = vSrc.split("\\.");
        String[] dstPieces = vDst.split("\\.");
        for (int i = 0;
             ((i < srcPieces.length) && (i < dstPieces.length));
             ) {
            if (Integer.valueOf(srcPieces[i]).intValue() <
                    Integer.valueOf(dstPieces[i]).intValue()) {
                return false;
            }
            // The segments differ and vSrc's is not smaller, so vSrc is newer; breaking out falls
            // through to return true.
            if (!Integer.valueOf(srcPieces[i]).equals(
                    Integer.valueOf(dstPieces[i]))) {
                break;
            }
            i++;

            // vSrc ran out of pieces first
            if ((srcPieces.length <= i) && (dstPieces.length > i)) {
                return false;
            }

            // vDst ran out of pieces first
            if ((srcPieces.length > i) && (dstPieces.length <= i)) {
                return true;
            }

            // both ran out at the same index
            if ((srcPieces.length <= i) && (dstPieces.length <= i)) {
                break;
            }
        }

        return true;
    }

    /**
     * Drops the context and listener references; checkVersion needs both, so it must not be called
     * again after this.
     */
    public void clear() {
        this.context = null;
        this.listener = null;
    }

    public void checkVersion(androidx.fragment.app.FragmentActivity activity) {

        Bundle params = new Bundle();
        PackageInfo packageInfo = null;
        PackageManager manager = context.getPackageManager();
        try {
            packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // get current version
        currentVersion = packageInfo.versionName;
 
        // check version available to use
        latestVersion = ((RootActivityImpl)activity).appVersionInfo.getLatestVersion();
        // No latest version has been recorded, so -1 is reported and no comparison is made.
        if (latestVersion == null || latestVersion.length() == 0) {
            listener.onResult(-1);
            return;
        }
        // The sentinel "error" is reported as 0, the same code as being up to date.
        if (latestVersion.equals("error")) {
            listener.onResult(0);
            return;
        }
        // Empty-source comparison is allowed here, so a blank versionName still goes through the
        // segment comparison.
        if (!AppVersionChecker.isVersionAtLeast(currentVersion, latestVersion, true)) {
            // newer version is available
            listener.onResult(1);
        } else {
            // no need to update
            listener.onResult(0);
        }

    }


    public void setListener(VersionCheckListener listener) {
        this.listener = listener;
    }

    public interface VersionCheckListener {
        void onResult(int VersionStatus); // 0:latest version or "error", 1:newer version available, -1:no version info
    }
}
