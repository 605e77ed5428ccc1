package jp.gartador.tokaijikou.beacon;

/**
 * ビーコン受信時に表示する文言
 */
public class BeaconInfo {

    public static String message = "";
}
