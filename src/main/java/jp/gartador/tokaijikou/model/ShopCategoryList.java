/*
 * Parses shop categories from an XML response: the instance receiving the callbacks keeps a list,
 * each shop_categories element start appends a new child, and id and name text under that element
 * fill the newest child. clearCategories gives a fresh list before a new parse, and
 * releaseCategories drops it.
 */
package jp.gartador.tokaijikou.model;

import java.util.ArrayList;

import jp.gartador.tokaijikou.xml.XmlResponseParser;

/**
 * 拠点カテゴリ情報取得の返り値をセットするクラス
 */
public class ShopCategoryList extends XmlResponseParser {

    private String typeName	= "ShopCategoryData";

    // data type : boolean, default : false
    private boolean enabled = false;

    // data type : number, default : 0
    // meaning : idタグで指定されるカテゴリのid
    private int categoryId	= 0;

    // data type : string, default : ""
    // meaning : nameタグで指定されるカテゴリの名称
    private String categoryName	= "";

    // カテゴリ一覧情報管理配列
    private ArrayList<ShopCategoryList> categories;

    /**
     * コンストラクタ(独自配列の構築)
     */
    public ShopCategoryList(){
        categories = new ArrayList<ShopCategoryList>();
    }

    /**
     * 配列内のクリア処理(※通信開始時に毎回実行しないと、配列内の内容が継続されてしまう。)
     */
    public void clearCategories() {
        if (categories != null && categories.size() != 0) {
            categories.clear();
        }
        categories = new ArrayList<ShopCategoryList>();
    }

    @Override
    protected void onElementStart(String name) {
        if (name.equals("shop_categories")) {
            categories.add(new ShopCategoryList());
        }
    }

    @Override
    protected void onElementEnd(String name) {
    }

    @Override
    protected void onTextValue(String parentName, String name, String value) {
        if (parentName.equals("shop_categories")) {
            // Values arriving before any shop_categories element are ignored instead of calling
            // get(-1).
            if (categories.size()<=0) return;
            ShopCategoryList category = categories.get(categories.size()-1);
            if (name.equals("id")) {
                // A non-numeric id throws NumberFormatException out of this method.
                category.categoryId = Integer.valueOf(value);
            }
            else if (name.equals("name")) {
                category.categoryName = value;
            }
        }
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName(){ return categoryName; }

    public ArrayList<ShopCategoryList> getCategories() {
        return categories;
    }
    /**
     * Leaves categories null, so getCategories returns null and onElementStart for a
     * shop_categories element throws NullPointerException until clearCategories installs a new
     * list.
     */
    public void releaseCategories()
    {
        if (categories != null) {
            categories .clear();
            categories =  null;
        }
    }
}
