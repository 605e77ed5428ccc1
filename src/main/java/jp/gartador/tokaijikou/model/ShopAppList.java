/*
 * Parses an XML app list into records: the instance that receives the parser callbacks is the
 * container, and each list element start appends a new child record to its shops list. Text values
 * whose parent is list fill the most recently appended child, while current and next under
 * paginator set the container's own paging fields. Call clearShops before parsing another
 * response, since otherwise new records are added after the old ones. Callers read results through
 * getShops and the child getters, and may remember a chosen position with setSelectedIndex.
 */
package jp.gartador.tokaijikou.model;

import java.util.ArrayList;

import jp.gartador.tokaijikou.xml.XmlResponseParser;

public class ShopAppList extends XmlResponseParser {

    private String typeName = "ShopAppInfoList";
    /**
     * Any int is kept, with no check against the size of shops.
     */
    private int selectedIndex = 0;

    // data type : number, default : 0
    // meaning <id></id>タグで指定されるアプリのID
    private int id = 0;

    // data type : string, default : ""
    // meaning <app_name></app_name>タグで指定されるアプリの名称
    private String appName = "";

    // data type : string, default : ""
    // meaning <industry_type></industry_type>タグで指定されるアプリの業種
    private String industryType = "";

    // data type : number, default : 0
    // meaning <icon_files_id></icon_files_id>タグで指定されるアプリのアイコン画像取得用ID
    private int iconFilesId = 0;

    // data type : string, default : ""
    // meaning <app_detail></app_detail>タグで指定されるアプリの説明文
    private String appDetail = "";

    // data type : string, default : ""
    // meaning <introduction_url></introduction_url>タグで指定されるアプリの紹介ページURL
    private String introductionUrl = "";

    // data type : string, default : ""
    // meaning <shop_code></shop_code>タグで指定される販売店のコード
    private String shopCode = "";

    // data type : number, default : 0
    // meaning <shops_id></shops_id>タグで指定される販売店のID
    private int shopsId = 0;

    // data type : string, default : ""
    // meaning <shop_name></shop_name>タグで指定される販売店の名称
    private String shopName = "";
    // data type : float, default : 0.0
    // meaning <latitude></latitude>タグで指定される販売店の緯度
    private float latitude = 0.0f;

    // data type : float, default : 0.0
    // meaning <longitude></longitude>タグで指定される販売店の経度
    private float longitude = 0.0f;
    // data type : string, default : ""
    // meaning <distance></distance>タグで指定される販売店の相対距離
    private String distance = "";

    // data type : string, default : ""
    public String statusMessage = "";

    // data type : number, default : 0
    // ページング用パラメタ
    public int currentPage = 0;

    // data type : number, default : 0
    // ページング用パラメタ
    public int nextPage = 0;
    // アプリ一覧情報管理配列
    private ArrayList<ShopAppList> shops;


    /**
     * Every instance, including each child record created during parsing, gets its own empty list.
     */
    public ShopAppList()
    {
        shops = new ArrayList<ShopAppList>();
    }
    /**
     * Always ends with a new list, so a caller still holding the old one from getShops sees it
     * emptied if it had entries, and it is no longer this instance's list.
     */
    public void clearShops()
    {
        if (shops != null && shops.size() != 0)
        {
            shops.clear();
        }
        shops = new ArrayList<ShopAppList>();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    protected void onElementStart(String name) {
        // Records are appended in document order, and text values always go to the last one, so
        // fields belong to the list element most recently started.
        if (name.equals("list")) {
            shops.add(new ShopAppList());
        }
    }

    @Override
    protected void onElementEnd(String name) {

    }

    @Override
    protected void onTextValue(String parentName, String name, String value) {
        if (parentName.equals("list")) {
            // Drops a value under list that arrives before any list element has started, rather
            // than calling get(-1).
            if (shops.size() <= 0) return;
            ShopAppList shop = shops.get(shops.size() - 1);

            if (name.equals("id")) {

                // Integer.valueOf throws NumberFormatException on blank or non-numeric text and
                // the exception leaves this method; icon_files_id, shops_id and the paging tags
                // behave the same, and latitude and longitude likewise through Float.valueOf.
                shop.id = Integer.valueOf(value);
            } else if (name.equals("app_name")) {
                shop.appName = value;
            } else if (name.equals("industry_type")) {
                shop.industryType = value;
            } else if (name.equals("icon_files_id")) {
                shop.iconFilesId = Integer.valueOf(value);
            } else if (name.equals("app_detail")) {
                shop.appDetail = value;
            } else if (name.equals("introduction_url")) {
                shop.introductionUrl = value;
            } else if (name.equals("shops_id")) {
                shop.shopsId = Integer.valueOf(value);
            } else if (name.equals("shop_name")) {
                shop.shopName = value;
            } else if (name.equals("shop_code")) {
                shop.shopCode = value;
            } else if (name.equals("latitude")) {
                shop.latitude = Float.valueOf(value);
            } else if (name.equals("longitude")) {
                shop.longitude = Float.valueOf(value);
            } else if (name.equals("distance")) {
                // Kept as the raw text; it is not parsed into a number.
                shop.distance = value;
            }
        } else if (parentName.equals("paginator")) {
            // Paging goes onto the container, not a child: a paginator with current 2 and next 3
            // gives getCurrentPage 2 and getNextPage 3.
            if (name.equals("current")) {
                currentPage = Integer.valueOf(value);
            } else if (name.equals("next")) {
                nextPage = Integer.valueOf(value);
            }
        }
    }

    public int getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public String getIndustryType() {
        return industryType;
    }

    public int getIconFilesId() {
        return iconFilesId;
    }

    public String getAppDetail() {
        return appDetail;
    }

    public String getIntroductionUrl() {
        return introductionUrl;
    }

    public String getShopCode() {
        return shopCode;
    }

    public String getDistance() {
        return distance;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getNextPage() {
        return nextPage;
    }

    public ArrayList<ShopAppList> getShops() {
        return shops;
    }



    public int getSelectedIndex(){return selectedIndex;}
}
