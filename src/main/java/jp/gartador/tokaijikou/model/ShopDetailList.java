/*
 * Parses shop details from an XML response into child records: the instance receiving the
 * callbacks is the container, each shop element start appends a new child, and tag values under
 * shop fill the newest child. Each child can also be given a distance with setDistance, which
 * sortShopsByDistance then uses to order the list, nearest first with equal distances ordered by
 * descending id. findShopById and getExtensionValue search the container and its children, the
 * latter reading one key from a shop's parsed shop_extension JSON. resetShops must run before a
 * new parse and after clearShops, which leaves the list null.
 */
package jp.gartador.tokaijikou.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.tokaijikou.xml.XmlResponseParser;

/**
 * 拠点情報取得の返り値をセットするクラス
 */
public class ShopDetailList extends XmlResponseParser {

    private String typeName = "ShopCategoryData";

    // data type : boolean, default : false
    private boolean enabled = false;

    // data type : number, default : 0
    // meaning : idタグで指定される拠点のid
    private int id = 0;

    // data type : string, default : ""
    // meaning : shop_nameタグで指定される拠点の名称
    private String shopName = "";

    // data type : number, default : 0
    // meaning : category_idタグで指定される拠点カテゴリID
    private int categoryId = 0;

    // data type : string, default : ""
    // meaning : shop_explainタグで指定される拠点説明文
    private String shopExplain = "";

    // data type : string, default : ""
    // meaning : shop_zipタグで指定されるzip
    private String shopZip = "";

    // data type : string, default : ""
    // meaning : shop_addressタグで指定される住所
    private String shopAddress = "";

    // data type : string, default : ""
    // meaning : shop_telタグで指定される電話番号
    private String shopTel = "";

    // data type : string, default : ""
    // meaning : shop_open_hoursタグで指定される営業時間
    private String shopOpenHours = "";

    // data type : string, default : ""
    // meaning : shop_holidayタグで指定される定休日
    private String shopHoliday = "";

    // data type : string, default : ""
    // meaning : shop_urlタグで指定される店舗URL
    private String shopUrl = "";

    // data type : string, default : ""
    // meaning : shop_emailタグで指定されるメールアドレス
    private String shopEmail = "";

    // data type : string, default : ""
    // meaning : shop_line_idタグで指定される店舗LineID
    private String shopLineId = "";

    // data type : string, default : ""
    // meaning : shop_twitter_urlタグで指定されるTwitterURL
    private String shopTwitterUrl = "";

    // data type : string, default : ""
    // meaning : shop_facebook_urlタグで指定されるFacebookURL
    private String shopFacebookUrl = "";

    // data type : string, default : ""
    // meaning : shop_blog_urlタグで指定されるブログURL
    private String shopBlogUrl = "";

    // data type : string, default : ""
    // meaning : shop_image_idタグで指定される拠点画像ID
    private String shopImageId = "";

    // data type : string, default : ""
    // meaning : top_image_linkタグで指定される拠点画像URL
    private String topImageLink = "";

    // data type : float, default : 0.0
    // meaning : latitudeタグで指定される緯度
    private float latitude = 0.0f;

    // data type : float, default : 0.0
    // meaning : longitudeタグで指定される経度
    private float longitude = 0.0f;

    // data type : double, default : 0.0
    // meaning : 該当データの現在地からの距離
    private double distance = 0.0;

    // data type : boolean, default : false
    // meaning : first_shop_flagタグが"1"の場合true
    private boolean firstShopFlag = false;

    // data type : boolean, default : false
    // meaning : shop_reservation_flagタグが"1"の場合true
    private boolean reservationFlag;

    // data type : string, default : ""
    // meaning : shop_reservation_urlタグで指定される予約URL
    private String shopReservationUrl = "";

    // data type : jsonObject, default : null
    // meaning : shop_extensionタグで指定される拡張項目
    private JSONObject shopExtension = null;
    /**
     * Null unless a non-empty shop_extension value parsed as a JSON object.
     */
    public JSONObject getShopExtension(){
        return shopExtension;
    }

    // 拠点一覧管理配列
    private ArrayList<ShopDetailList> shops;

    /**
     * コンストラクタ(独自配列の構築)
     */
    public ShopDetailList() {
        // Each child record built during parsing also gets its own empty list.
        shops = new ArrayList<ShopDetailList>();
    }

    /**
     * 配列の解放処理
     */
    public void clearShops() {
        // Sets the list to null, so getShops returns null and onElementStart, sortShopsByDistance
        // and a findShopById search that gets past this instance's own id throw
        // NullPointerException until resetShops runs.
        if (shops != null) {
            shops.clear();
            shops = null;
        }
    }

    /**
     * Returns null when no record has the id, when that record has no extension, when the key is
     * missing or holds JSON null, or when getString throws, since the JSONException is caught and
     * ignored.
     */
    public String getExtensionValue(int id, String key)
    {
        ShopDetailList shop = findShopById(id);
        JSONObject extension = shop != null ? shop.getShopExtension() : null;
        String value = null;

        try {
            if (extension != null && ! extension.isNull(key)) {
                value = extension.getString(key);
            }
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * This instance's own id is checked first, then children in list order, and the first match
     * wins, so later records with the same id are never returned. A container whose id is still
     * the default 0 answers a search for 0 with itself.
     */
    public ShopDetailList findShopById( int targetId)
    {
        if (id == targetId)
        {
            return this;
        } else
        {
            for (ShopDetailList shop:shops) {
                if (shop.getId() == targetId)
                {
                    return shop;
                }
            }
        }
        return null;
    }

    /**
     * 配列内のクリア処理(※通信開始時に毎回実行しないと、配列内の内容が継続されてしまう。)
     */
    public void resetShops() {
        // Empties a non-empty list and then always installs a new one, so callers holding the
        // previous list see it cleared and it is no longer shared.
        if (shops != null && shops.size() != 0) {
            shops.clear();
        }
        shops = new ArrayList<ShopDetailList>();
    }

    /**
     * Distance is never read from the XML, so each child stays at 0.0 unless this is called; with
     * all distances equal, sortShopsByDistance orders by id alone.
     */
    public void setDistance(double dist) {
        distance = dist;
    }

    @Override
    protected void onElementStart(String name) {
        // Records are appended in document order and text values always go to the last one.
        if (name.equals("shop")) {
            shops.add(new ShopDetailList());
        }
    }

    @Override
    protected void onElementEnd(String name) {
    }

    @Override
    protected void onTextValue(String parentName, String name, String value) {
        if (parentName.equals("shop")) {
            // Values under shop that come before any shop element starts are dropped instead of
            // calling get(-1).
            if (shops.size() <= 0) return;
            ShopDetailList shop = shops.get(shops.size() - 1);
            if (name.equals("id")) {
                // Integer.valueOf throws NumberFormatException on non-numeric text, as do
                // category_id here and Float.valueOf for latitude and longitude, and the exception
                // leaves this method.
                shop.id = Integer.valueOf(value);
            } else if (name.equals("shop_name")) {
                shop.shopName = value;
            } else if (name.equals("category_id")) {
                shop.categoryId = Integer.valueOf(value);
            } else if (name.equals("shop_url")) {
                shop.shopUrl = value;
            } else if (name.equals("shop_zip")) {
                shop.shopZip = value;
            } else if (name.equals("shop_email")) {
                shop.shopEmail = value;
            } else if (name.equals("shop_address")) {
                shop.shopAddress = value;
            } else if (name.equals("shop_tel")) {
                shop.shopTel = value;
            } else if (name.equals("shop_open_hours")) {
                shop.shopOpenHours = value;
            } else if (name.equals("shop_holiday")) {
                shop.shopHoliday = value;
            } else if (name.equals("shop_blog_url")) {
                shop.shopBlogUrl = value;
            } else if (name.equals("shop_line_id")) {
                shop.shopLineId = value;
            } else if (name.equals("shop_twitter_url")) {
                shop.shopTwitterUrl = value;
            } else if (name.equals("shop_facebook_url")) {
                shop.shopFacebookUrl = value;
            } else if (name.equals("shop_explain")) {
                shop.shopExplain = value;
            } else if (name.equals("latitude")) {
                shop.latitude = Float.valueOf(value);
            } else if (name.equals("longitude")) {
                shop.longitude = Float.valueOf(value);
            } else if (name.equals("shop_image_id")) {
                shop.shopImageId = value;
            } else if (name.equals("top_image_link")) {
                shop.topImageLink = value;
                if (shop.topImageLink.contains("http")) {
                    shop.topImageLink = value;
                } else {
                    shop.topImageLink = "https://" + value;
                }
            } else if (name.equals("first_shop_flag")) {
                // Only the exact text 1 gives true; any other text, such as true or 0, gives
                // false.
                shop.firstShopFlag = value.equals("1");
            } else if (name.equals("shop_reservation_url")) {
                shop.shopReservationUrl = value;

            } else if (name.equals("shop_reservation_flag")) {
                // reservationFlag has no initializer and so starts false, the Java default for
                // boolean.
                shop.reservationFlag = value.equals("1");
            }

            // Tested outside the else-if chain, but the name matches none of the tags above, so
            // only this branch handles it. Empty text leaves the extension unchanged, and invalid
            // JSON is caught and ignored, keeping the previous value.
            if (name.equals("shop_extension")) {
                if (value != null && value.length() > 0) {
                    try {
                        shop.shopExtension  = new JSONObject(value);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    /**
     * Lists of fewer than two entries are left as they are; otherwise Collections.sort reorders
     * shops in place.
     */
    public void sortShopsByDistance() {
        if (shops.size() > 1) {
            Collections.sort(shops, new DistanceComparator(shops));
        }
    }

    /**
     * A raw Comparator, so compare casts both arguments to ShopDetailList; the result depends only
     * on those two arguments' distance and id.
     */
    class DistanceComparator implements Comparator {
        ArrayList<ShopDetailList> shops;

        public DistanceComparator(ArrayList<ShopDetailList> shops) {
            this.shops = shops;
        }

        /**
         * Smaller distance sorts first: distances 0.8 and 1.5 give -1 for (0.8, 1.5). With equal
         * distances the result is b.id - a.id, so ids 7 and 3 give 3 - 7 = -4 and id 7 comes
         * first.
         */
        public int compareByDistance(ShopDetailList a, ShopDetailList b) {
            if (a.distance == b.distance) {
                return b.id - a.id; //idの降順
            }
            if (a.distance - b.distance > 0) {
                return 1;
            }
            return -1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByDistance((ShopDetailList) o1, (ShopDetailList) o2);
        }
    }

    public int getId() {
        return id;
    }

    public String getShopName() {
        return shopName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getShopExplain() {
        return shopExplain;
    }

    public String getShopZip() {
        return shopZip;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public String getShopTel() {
        return shopTel;
    }

    public String getShopOpenHours() {
        return shopOpenHours;
    }

    public String getShopHoliday() {
        return shopHoliday;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public String getShopEmail() {
        return shopEmail;
    }

    public String getShopLineId() {
        return shopLineId;
    }

    public String getShopTwitterUrl() {
        return shopTwitterUrl;
    }

    public String getShopFacebookUrl() {
        return shopFacebookUrl;
    }

    public String getShopBlogUrl() {
        return shopBlogUrl;
    }

    public String getShopImageId() {
        return shopImageId;
    }

    public String getTopImageLink() {
        return topImageLink;
    }

    public float getLatitude() {
        return latitude;
    }

    public boolean getFirstShopFlag(){ return firstShopFlag;}

    public String getShopReservationUrl(){return shopReservationUrl;}

    public boolean getReservationFlag(){return reservationFlag;}


    public float getLongitude() {
        return longitude;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Returns the live list, or null after clearShops.
     */
    public ArrayList<ShopDetailList> getShops() {
        return shops;
    }

}
