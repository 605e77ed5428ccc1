package jp.gartador.tokaijikou.model;

import jp.gartador.tokaijikou.xml.XmlResponseParser;

/**
 * アプリ設定（バーコード種別・ポイントカードのリンク・最新バージョン）取得の返り値をセットするクラス
 */
public class AppSettings extends XmlResponseParser {

    private String barcodeType = "0";
    private String stampType = "0";
    private boolean cartPlusEnabled = false;
    public boolean stampEnabled = false;
    public String ownerUrl = "", useUrl = "", aboutUrl = "", lscUrl = "", mainteUrl = "";
    public boolean hasInfoImage = false;
    private String infoUrl = "";
    private String latestVersion = "";

    @Override
    protected void onTextValue(String parentName, String name, String value) {
        if (!parentName.equals("settings")) return;
        switch (name) {
            case "barcode_type": barcodeType = value; break;
            case "stamp_type": stampType = value; break;
            case "cart_plus": cartPlusEnabled = value.equals("1"); break;
            case "stamp_enabled": stampEnabled = value.equals("1"); break;
            case "owner_url": ownerUrl = value; break;
            case "use_url": useUrl = value; break;
            case "about_url": aboutUrl = value; break;
            case "lsc_url": lscUrl = value; break;
            case "mainte_url": mainteUrl = value; break;
            case "info_image": hasInfoImage = value.equals("1"); break;
            case "info_url": infoUrl = value; break;
            case "latest_version": latestVersion = value; break;
        }
    }

    public String getBarcodeType() { return barcodeType; }
    public String getStampType() { return stampType; }
    public boolean isCartPlusEnabled() { return cartPlusEnabled; }
    public String getInfoUrl() { return infoUrl; }
    public String getLatestVersion() { return latestVersion; }
}
