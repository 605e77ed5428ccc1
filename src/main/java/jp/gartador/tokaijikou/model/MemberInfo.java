package jp.gartador.tokaijikou.model;

import java.util.HashMap;

import jp.gartador.tokaijikou.xml.XmlResponseParser;

/**
 * 会員情報取得（マイカーログイン・会員情報）の返り値をセットするクラス
 */
public class MemberInfo extends XmlResponseParser {

    // "200" = 取得成功
    public String statusCode = "";

    private final HashMap<String, String> fields = new HashMap<String, String>();

    @Override
    protected void onTextValue(String parentName, String name, String value) {
        if (parentName.equals("member")) {
            if (name.equals("status_code")) {
                statusCode = value;
            } else {
                fields.put(name, value);
            }
        }
    }

    private String get(String key) {
        String value = fields.get(key);
        return value == null ? "" : value;
    }

    public String getUsersId() { return get("users_id"); }
    public String getAccessToken() { return get("access_token"); }
    public String getRank() { return get("rank"); }
    public String getName() { return get("name"); }
    public String getSecondLabel() { return get("second_label"); }
    public String getSuffix() { return get("suffix"); }
    public String getPointMode() { return get("point_mode"); }
    public String getCardCode() { return get("card_code"); }
    public String getCardNumber() { return get("card_number"); }
    public void setCardNumber(String cardNumber) { fields.put("card_number", cardNumber); }
    public String getInfoLine1() { return "会員番号 " + getCardNumber(); }
    public String getInfoLine2() { return "保有ポイント " + get("point") + "pt"; }
    public String getInfoLine3() { return "会員ランク " + getRank(); }
}
