package jp.gartador.tokaijikou.model;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.tokaijikou.xml.XmlResponseParser;

/**
 * お気に入り拠点一覧取得の返り値をセットするクラス
 */
public class FavoriteList extends XmlResponseParser {

    private final List<Integer> ids = new ArrayList<Integer>();

    @Override
    protected void onTextValue(String parentName, String name, String value) {
        if (parentName.equals("favorites") && name.equals("shop_id")) {
            ids.add(Integer.valueOf(value));
        }
    }

    public List<Integer> getIds() { return ids; }
    public List<Integer> getItems() { return ids; }
}
