/*
 * Parses shop information from an XML response: the instance receiving the callbacks is the
 * container, each shops element start appends a new child, and tag values under shops fill the
 * newest child, with shop_extension text parsed as JSON. After parsing, copyFromLastShop copies
 * the newest child's fields onto the container so its own getters describe that shop, and
 * reverseShops can flip the list order. resetShops prepares a fresh list before a parse;
 * releaseShops leaves the list null, after which resetShops must run before parsing again.
 */
package jp.gartador.tokaijikou.model;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.tokaijikou.xml.XmlResponseParser;

public class ShopInfoList extends XmlResponseParser {

	private String typeName	= "ShopInfoData";

	// data type : boolean, default : false
	private boolean enabled = false;

	// data type : number, default : 0
	// meaning : <id></id>タグで指定される拠点のid
	private int shopId	= 0;

	// data type : string, default : ""
	// meaning : <shop_name></shop_name>タグで指定される拠点の名称
	private String shopName	= "";

	// data type : string, default : ""
	// meaning : <shop_explain></shop_explain>タグで指定される拠点説明文
	private String shopExplain = "";

	// data type : string, default : ""
	// meaning : <shop_zip></shop_zip>タグで指定されるzip
	private String shopZip = "";

	// data type : string, default : ""
	// meaning : <shop_address></shop_address>タグで指定される住所
	private String shopAddress = "";

	// data type : string, default : ""
	// meaning : <shop_tel></shop_tel>タグで指定される電話番号
	private String shopTel = "";

	// data type : string, default : ""
	// meaning : <shop_open_hours></shop_open_hours>タグで指定される営業時間
	private String shopOpenHours = "";

	// data type : string, default : ""
	// meaning : <shop_holiday></shop_holiday>タグで指定される定休日
	private String shopHoliday = "";

	// data type : string, default : ""
	// meaning : <shop_url></shop_url>タグで指定される店舗URL
	private String shopUrl = "";

	// data type : string, default : ""
	// meaning : <shop_email></shop_email>タグで指定されるメールアドレス
	private String shopEmail = "";

	// data type : string, default : ""
	// meaning : <shop_line_id></shop_line_id>タグで指定される店舗LineID
	private String shopLineId = "";

	// data type : string, default : ""
	// meaning : <shop_twitter_url></shop_twitter_url>タグで指定されるTwitterURL
	private String shopTwitterUrl = "";

	// data type : string, default : ""
	// meaning : <shop_facebook_url></shop_facebook_url>タグで指定されるFacebookURL
	private String shopFacebookUrl = "";

	// data type : string, default : ""
	// meaning : <shop_blog_url></shop_blog_url>タグで指定されるブログURL
	private String shopBlogUrl = "";

	// data type : string, default : ""
	// meaning : <image_id></image_id>タグで指定される拠点画像ID
	private String shopImageId = "";

	// data type : string, default : ""
	// meaning : <top_image_link></top_image_link>タグで指定される拠点画像URL
	private String topImageLink = "";

	// data type : float, default : 0.0
	// meaning : <latitude></latitude>タグで指定される緯度
	private float latitude = 0.0f;

	// data type : float, default : 0.0
	// meaning : <longitude></longitude>タグで指定される経度
	private float longitude = 0.0f;

	// data type : string, default : ""
	// meaning : <category_id></category_id>タグで指定される拠点カテゴリID
	private String categoryId = "";

	// data type : jsonObject, default : null
	// meaning : <shop_extension></shop_extension>タグで指定される拡張項目
	private JSONObject shopExtension = null;
	// 拠点一覧情報管理配列
	private ArrayList<ShopInfoList> shops;
	/**
	 * Set to the parent element name of every text value received, whether or not it is shops.
	 */
	private String lastTag;

	/**
	 * コンストラクタ(独自配列の構築)
	 */
	public ShopInfoList(){
		shops = new ArrayList<ShopInfoList>();
	}

	/**
	 * 配列内のクリア処理(※通信開始時に毎回実行しないと、配列内の内容が継続されてしまう。)
	 */
	public void resetShops() {
		// Clears a non-empty list and then always installs a new one, so a caller's earlier
		// getShops result is emptied and no longer shared.
		if (shops != null && shops.size() != 0) {
			shops.clear();
		}
		shops = new ArrayList<ShopInfoList>();
	}

	@Override
	protected void onElementStart(String name) {
		// Records are appended in document order; each later text value goes to the last one.
		if (name.equals("shops")) {
			shops.add(new ShopInfoList());
		}
	}

	@Override
	protected void onElementEnd(String name) {
	}


	@Override
	protected void onTextValue(String parentName, String name, String value) {
		lastTag = parentName;
		if (parentName.equals("shops")) {
			// Values under shops before any shops element starts are dropped instead of calling
			// get(-1).
			if (shops.size() <= 0) return;
			ShopInfoList shop = shops.get(shops.size() - 1);
			if (name.equals("id")) {
				// Integer.valueOf throws NumberFormatException on non-numeric text, as does
				// Float.valueOf for latitude and longitude, and the exception leaves this method.
				shop.shopId = Integer.valueOf(value);
			} else if (name.equals("shop_name")) {
				shop.shopName = value;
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
			} else if (name.equals("image_id")) {
				// The image ID here comes from the image_id tag, not shop_image_id.
				shop.shopImageId = value;
			} else if (name.equals("top_image_link")) {
				shop.topImageLink = value;
			} else if (name.equals("category_id")) {
				// Kept as the raw string, with no number parsing.
				shop.categoryId = value;
			} else {
				// 拡張項目
				if( name.equals("shop_extension") ) {
					// Empty text leaves the extension as it was, and invalid JSON is caught and
					// ignored, also keeping the earlier value.
					if( value != null && value.length() > 0 ) {
						try {
							shop.shopExtension = new JSONObject(value);
						} catch (JSONException e) {
						}
					}
				}
			}
		}
	}
	/**
	 * Copies field by field from the last child, sharing the same String and JSONObject references
	 * rather than deep copies. With an empty list get(-1) throws IndexOutOfBoundsException, and
	 * after releaseShops the null list throws NullPointerException, so call it only after at least
	 * one shops element was parsed.
	 */
	public void copyFromLastShop()
	{
		ShopInfoList shop = shops.get(shops.size() - 1);

		shopId = shop.shopId;
		shopName = shop.shopName;
		shopExplain = shop.shopExplain;
		shopZip = shop.shopZip;
		shopAddress = shop.shopAddress;
		shopTel = shop.shopTel;
		shopOpenHours = shop.shopOpenHours;
		shopHoliday = shop.shopHoliday;
		shopUrl = shop.shopUrl;
		shopEmail = shop.shopEmail;
		shopLineId = shop.shopLineId;
		shopTwitterUrl = shop.shopTwitterUrl;
		shopFacebookUrl = shop.shopFacebookUrl;
		shopBlogUrl = shop.shopBlogUrl;
		shopImageId = shop.shopImageId;
		topImageLink = shop.topImageLink;
		latitude = shop.latitude;
		longitude = shop.longitude;
		categoryId = shop.categoryId;
		shopExtension = shop.shopExtension;
	}
	public void reverseShops(){
		// With fewer than two entries the order is already its own reverse, so the same list
		// object is kept.
		if (shops.size()<2) return;
		ArrayList<ShopInfoList> newShops = new ArrayList<ShopInfoList>();

		// Starting the iterator at size() and stepping back with previous() copies the entries in
		// reverse, so [A, B, C] becomes [C, B, A].
		ListIterator<ShopInfoList> listIterator = shops.listIterator(shops.size());

		while ( listIterator.hasPrevious() )
		{
			newShops.add(listIterator.previous());
		}

		// The old list is cleared before being replaced, so a caller still holding it from
		// getShops sees an empty list.
		shops.clear();
		shops = null;
		shops =  newShops;
	}
	/**
	 * Drops the container's extension and the list; getShops then returns null, and onElementStart
	 * for a shops element and copyFromLastShop throw NullPointerException until resetShops runs.
	 */
	public void releaseShops()
	{
		shopExtension = null;
		if (shops != null) {
			shops.clear();
			shops = null;
		}
	}
	/**
	 * ゲッター
	 */
	public int getShopId() {
		return shopId;
	}
	public String getShopName() {
		return shopName;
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
	public float getLongitude() {
		return longitude;
	}
	/**
	 * Returns the live list, or null after releaseShops.
	 */
	public ArrayList<ShopInfoList> getShops() {
		return shops;
	}
	public String getCategoryId() {
		return categoryId;
	}
}
