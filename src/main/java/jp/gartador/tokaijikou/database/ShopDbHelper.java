/*
 * Keeps shop records in the SQLite table "shops" of the database "shop_db", and copies query
 * results into one in-memory list that the reader methods hand out. loadNearby builds a SELECT
 * with an optional keyword filter and orders it by squared coordinate difference. It then filters
 * by category in Java and re-sorts the rows by real distance. loadNearbyShops, searchShops,
 * loadShopsByCodes and refreshShopsByCodes refill that shared list, so one of them must run before
 * getShops or getFirstShops return anything. insertShop, updateShop, hasShop and findShop work on
 * single rows, and each opens its own database handle for the call.
 */
package jp.gartador.tokaijikou.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.model.OmiseShop;

/**
 * Subclass of SQLiteOpenHelper, so the framework runs onCreate on first open and onUpgrade when
 * the stored schema version is lower than version. All load methods write their results into the
 * same shops field rather than returning them.
 */
public class ShopDbHelper extends SQLiteOpenHelper
{
    /**
     * Set by casting the constructor's context, so constructing this helper with any Context that
     * is not a RootActivityImpl throws ClassCastException.
     */
    RootActivityImpl activity;
    /**
     * Shared result list; most load paths clear it in place and refill it, so a reference obtained
     * from getShops sees later loads. The percent-sign branch in loadNearby instead assigns a new
     * list, and references taken before that keep the old contents.
     */
    private ArrayList<OmiseShop> shops = new ArrayList<OmiseShop>();

    private Context context;


    /**
     * Column names used for the schema in onCreate, for ContentValues keys and for cursor lookups;
     * the SELECT strings spell the same names literally, so renaming a column means changing both
     * places.
     */
    private String columnId = "id";
    private String columnShopName = "shop_name";
    private String columnAddress = "address";
    private String columnLatitude = "latitude";
    private String columnLongitude = "longitude";
    private String columnCompanyName = "company_name";
    private String columnIdCategory = "id_category";
    private String columnTextExplain = "text_explain";
    private String columnUrl = "url";
    private String columnPhoneNumber = "phone_number";
    private String columnWorkTime = "work_time";
    private String columnDayOff = "day_off";
    private String columnImage1 = "image1";
    private String columnImage2 = "image2";
    private String columnImage3 = "image3";
    private String columnImage4 = "image4";
    private String columnAppIcon = "app_icon";
    private String columnAppId = "app_id";
    private String columnShopCode = "shop_code";
    private String columnKeyword = "keyword";
    private String columnDemoApp = "demo_app";


    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * and recreates the table and loses all stored shops.
     */
    private  static int version = 3;

    public ShopDbHelper(Context context)
    {

        super(context, "shop_db", null, version);
        this.context = context;
        this.activity = (RootActivityImpl) context;
    }

    public ArrayList<OmiseShop> getShops()
    {
        return this.shops;
    }

    /**
     * Copies the first pager_area * pager_size entries of the current list, stopping early when
     * the list is shorter. For example, 2 and 10 on a 15-entry list returns all 15, and on a
     * 30-entry list returns the first 20. A product of zero or less returns an empty list.
     */
    public ArrayList<OmiseShop> getFirstShops(int pager_area, int pager_size)
    {
        ArrayList<OmiseShop> shops = new ArrayList<>();

        for (int i = 0; i < pager_area * pager_size; i++)
        {
            if (i >= this.shops.size())
            {
                break;
            } else
            {
                shops.add(this.shops.get(i));
            }
        }

        return shops;
    }

    /**
     * Returns a fresh OmiseShop even when no row matches, with only its default field values, so
     * callers cannot tell "not found" from the return value being null. When several rows match,
     * only the first one the cursor yields is used.
     */
    public OmiseShop findShop(int app_id, String shop_code)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select id,shop_name,address,latitude,longitude,company_name,id_category,");
        sql.append("text_explain,url,phone_number,work_time,day_off,image1,image2,image3,image4,");
        sql.append("app_icon,app_id,shop_code,keyword,demo_app");
        sql.append(" ");
        sql.append("from");
        sql.append(" ");
        sql.append("shops");
        sql.append(" ");
        sql.append("where");
        sql.append(" ");
        sql.append("app_id = ?");
        sql.append(" ");
        sql.append("and");
        sql.append(" ");
        sql.append("shop_code = ?");

        // Both values are bound as text; a null shop_code passes through String.valueOf(Object)
        // and becomes the literal text "null".
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(app_id), String.valueOf(shop_code)});

        OmiseShop shop = new OmiseShop();
        if (cursor.moveToFirst())
        {
            shop.setId(cursor.getInt(cursor.getColumnIndex(this.columnId)));
            shop.setShopName(cursor.getString(cursor.getColumnIndex(this.columnShopName)));
            shop.setAddress(cursor.getString(cursor.getColumnIndex(this.columnAddress)));
            shop.setLatitude(cursor.getFloat(cursor.getColumnIndex(this.columnLatitude)));
            shop.setLongitude(cursor.getFloat(cursor.getColumnIndex(this.columnLongitude)));
            shop.setCompanyName(cursor.getString(cursor.getColumnIndex(this.columnCompanyName)));
            shop.setIdCategory(cursor.getString(cursor.getColumnIndex(this.columnIdCategory)));
            shop.setTextExplain(cursor.getString(cursor.getColumnIndex(this.columnTextExplain)));
            shop.setUrl(cursor.getString(cursor.getColumnIndex(this.columnUrl)));
            shop.setPhoneNumber(cursor.getString(cursor.getColumnIndex(this.columnPhoneNumber)));
            shop.setWorkTime(cursor.getString(cursor.getColumnIndex(this.columnWorkTime)));
            shop.setDayOff(cursor.getString(cursor.getColumnIndex(this.columnDayOff)));
            shop.setImage1(cursor.getString(cursor.getColumnIndex(this.columnImage1)));
            shop.setImage2(cursor.getString(cursor.getColumnIndex(this.columnImage2)));
            shop.setImage3(cursor.getString(cursor.getColumnIndex(this.columnImage3)));
            shop.setImage4(cursor.getString(cursor.getColumnIndex(this.columnImage4)));
            shop.setAppIcon(cursor.getString(cursor.getColumnIndex(this.columnAppIcon)));
            shop.setAppId(cursor.getInt(cursor.getColumnIndex(this.columnAppId)));
            shop.setShopCode(cursor.getString(cursor.getColumnIndex(this.columnShopCode)));
            shop.setKeyword(cursor.getString(cursor.getColumnIndex(this.columnKeyword)));
            shop.setDemoApp(cursor.getString(cursor.getColumnIndex(this.columnDemoApp)));
        }

        cursor.close();
        db.close();

        return shop;
    }

    /**
     * Fills shops in four stages: an SQL query with an optional keyword filter, ordered by
     * approximate planar distance and optionally limited; then copying the rows; then an optional
     * in-Java category filter; and finally a stable re-sort by geodesic distance.
     */
    private void loadNearby(double latitude, double longitude, String keyword, String category, int pager_area, int pager_size)
    {
        SQLiteDatabase db = getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<String>();
        sql.append("select id,shop_name,address,latitude,longitude,company_name,id_category,");
        sql.append("text_explain,url,phone_number,work_time,day_off,image1,image2,image3,image4,");
        sql.append("app_icon,app_id,shop_code,keyword,demo_app");
        sql.append(" ");
        sql.append("from");
        sql.append(" ");
        sql.append("shops");
        sql.append(" ");
        // With a null keyword no WHERE clause is written, so every row, demo or not, is loaded.
        if (keyword != null)
        {
            sql.append(" ");
            sql.append("where");
            sql.append(" ");
        }

        if (keyword != null)
        {
            // 「%」を含むキーワードは検索せず空の結果とする
            if (keyword.startsWith("%") || keyword.endsWith("%") || keyword.contains("%"))
            {
                this.shops = new ArrayList<OmiseShop>();

                return;
            }

            // The condition accepts a row when shop_code, shop_name, address or keyword contains
            // the text and demo_app is '0' or empty. It also accepts a row whose shop_code matches
            // the keyword with no wildcards, whatever its demo_app. SQLite LIKE is
            // case-insensitive for ASCII, and an underscore in the keyword still matches any
            // single character.
            sql.append("(");
            sql.append("(");
            sql.append("shop_code like ?");
            args.add("%" + keyword + "%");
            sql.append(" ");
            sql.append("and");
            sql.append(" ");
            sql.append("(demo_app like '0' or demo_app like '')");

            sql.append(")");
            sql.append(" ");
            sql.append("or shop_code like ?");
            // Bound without percent signs, so this branch lets a demo shop be found when the
            // keyword equals its code.
            args.add(keyword);
            sql.append(") ");
            sql.append("or");
            sql.append(" ");

            sql.append("(");
            sql.append("shop_name like ?");
            args.add("%" + keyword + "%");
            sql.append(" ");
            sql.append("and");
            sql.append(" ");
            sql.append("(demo_app like '0' or demo_app like '')");
            sql.append(")");
            sql.append(" ");

            sql.append("or");
            sql.append(" ");
            sql.append("(");
            sql.append("address like ?");
            args.add("%" + keyword + "%");
            sql.append(" ");
            sql.append("and");
            sql.append(" ");
            sql.append("(demo_app like '0' or demo_app like '')");
            sql.append(")");
            sql.append(" ");

            sql.append("or");
            sql.append(" ");

            sql.append("(");
            sql.append("keyword like ?");
            args.add("%" + keyword + "%");
            sql.append(" ");
            sql.append("and");
            sql.append(" ");
            sql.append("(demo_app like '0' or demo_app like '')");
            sql.append(")");
            sql.append(" ");
        }
        // Orders by squared latitude difference plus squared longitude difference, in degrees,
        // with the coordinates written into the SQL as literals. The parentheses around each
        // literal keep negative values correct. For example, from (35.0, 137.0) a shop at (35.1,
        // 137.2) scores 0.01 + 0.04 = 0.05.
        sql.append("order by ");

        sql.append("(");
        sql.append("(");
        sql.append("(");
        sql.append("latitude-");
        sql.append("(");
        sql.append(latitude);
        sql.append(")");
        sql.append(")");
        sql.append("*(latitude-");
        sql.append("(");
        sql.append(latitude);
        sql.append(")");
        sql.append(")");
        sql.append(")");
        sql.append("+");
        sql.append("(");
        sql.append("(");
        sql.append("longitude-");
        sql.append("(");
        sql.append(longitude);
        sql.append(")");
        sql.append(")");
        sql.append("*(longitude-");
        sql.append("(");
        sql.append(longitude);
        sql.append(")");
        sql.append(")");
        sql.append(")");
        sql.append(")");
        sql.append(" ");
        sql.append("asc");

        // A LIMIT is added only when both paging values are positive; for example, 3 and 20 give
        // "limit 60". Both callers in this class pass 0, 0, so they load every matching row.
        if (pager_size > 0 && pager_area > 0)
        {
            sql.append(" ");
            sql.append("limit");
            sql.append(" ");
            sql.append(pager_size * pager_area);
        }

        Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));

        // Clearing in place, instead of assigning a new list, keeps references handed out by
        // getShops pointing at the new results.
        if (this.shops.size() > 0)
        {
            this.shops.clear();
        }

        if (cursor != null && cursor.moveToFirst())
        {

            do
            {
                this.shops.add(new OmiseShop());
                // Each row is appended as an empty OmiseShop, and its fields are then set through
                // the last index of the list.
                this.shops.get(this.shops.size() - 1).setId(cursor.getInt(cursor.getColumnIndex(this.columnId)));
                this.shops.get(this.shops.size() - 1).setShopName(cursor.getString(cursor.getColumnIndex(this.columnShopName)));
                this.shops.get(this.shops.size() - 1).setAddress(cursor.getString(cursor.getColumnIndex(this.columnAddress)));
                this.shops.get(this.shops.size() - 1).setLatitude(cursor.getFloat(cursor.getColumnIndex(this.columnLatitude)));
                this.shops.get(this.shops.size() - 1).setLongitude(cursor.getFloat(cursor.getColumnIndex(this.columnLongitude)));
                this.shops.get(this.shops.size() - 1).setCompanyName(cursor.getString(cursor.getColumnIndex(this.columnCompanyName)));
                this.shops.get(this.shops.size() - 1).setIdCategory(cursor.getString(cursor.getColumnIndex(this.columnIdCategory)));
                this.shops.get(this.shops.size() - 1).setTextExplain(cursor.getString(cursor.getColumnIndex(this.columnTextExplain)));
                this.shops.get(this.shops.size() - 1).setUrl(cursor.getString(cursor.getColumnIndex(this.columnUrl)));
                this.shops.get(this.shops.size() - 1).setPhoneNumber(cursor.getString(cursor.getColumnIndex(this.columnPhoneNumber)));
                this.shops.get(this.shops.size() - 1).setWorkTime(cursor.getString(cursor.getColumnIndex(this.columnWorkTime)));
                this.shops.get(this.shops.size() - 1).setDayOff(cursor.getString(cursor.getColumnIndex(this.columnDayOff)));
                this.shops.get(this.shops.size() - 1).setImage1(cursor.getString(cursor.getColumnIndex(this.columnImage1)));
                this.shops.get(this.shops.size() - 1).setImage2(cursor.getString(cursor.getColumnIndex(this.columnImage2)));
                this.shops.get(this.shops.size() - 1).setImage3(cursor.getString(cursor.getColumnIndex(this.columnImage3)));
                this.shops.get(this.shops.size() - 1).setImage4(cursor.getString(cursor.getColumnIndex(this.columnImage4)));
                this.shops.get(this.shops.size() - 1).setAppIcon(cursor.getString(cursor.getColumnIndex(this.columnAppIcon)));
                this.shops.get(this.shops.size() - 1).setAppId(cursor.getInt(cursor.getColumnIndex(this.columnAppId)));
                this.shops.get(this.shops.size() - 1).setShopCode(cursor.getString(cursor.getColumnIndex(this.columnShopCode)));
                this.shops.get(this.shops.size() - 1).setKeyword(cursor.getString(cursor.getColumnIndex(this.columnKeyword)));
                this.shops.get(this.shops.size() - 1).setDemoApp(cursor.getString(cursor.getColumnIndex(this.columnDemoApp)));

            }
            while (cursor.moveToNext());
        }

        if (cursor != null)
        {
            cursor.close();
        }
        db.close();

        // Category ids arrive joined by "-", and each shop's id_category is joined by "+" (escaped
        // because split takes a regex). A shop is kept when any of its ids appears in the
        // requested set. For example, "1-3" keeps a shop with "2+3" and drops one with "2+4".
        if (category != null)
        {
            ArrayList<OmiseShop> fillter_shops = new ArrayList<OmiseShop>();
            List<String> categories = Arrays.asList(category.split("-"));
            for (OmiseShop shop : this.shops)
            {
                String[] shop_categories = shop.getIdCategory().split("\\+");

                loop:
                for (String category_ : shop_categories)
                {
                    if (categories.contains(category_))
                    {
                        fillter_shops.add(shop);

                        // Stops after the first shared id so a shop is added once even when
                        // several of its ids match.
                        break loop;
                    }
                }
            }

            // Replaces the contents in place so the same list object still holds the filtered
            // result.
            this.shops.clear();
            this.shops.addAll(fillter_shops);
        }

        // Re-sorts by ellipsoidal distance in metres from Location.distanceBetween, replacing the
        // planar degree ordering from SQL. Collections.sort is stable, so shops at equal distance
        // keep their SQL order.
        class DistanceComparator implements Comparator
        {
            double latitude = 0;
            double longitude = 0;

            public DistanceComparator(double latitude, double longitude)
            {
                this.latitude = latitude;
                this.longitude = longitude;
            }

            /**
             * Raw Comparator, so both arguments are cast to OmiseShop. Both distances are
             * recomputed on every comparison, and distanceBetween writes the distance into
             * results[0].
             */
            public int compare(Object obj, Object obj2)
            {
                float distance1 = 0;
                float distance2 = 0;

                float[] results = new float[1];
                Location.distanceBetween(this.latitude, this.longitude, ((OmiseShop) obj).getLatitude(), ((OmiseShop) obj).getLongitude(), results);
                distance1 = results[0];

                results = new float[1];
                Location.distanceBetween(this.latitude, this.longitude, ((OmiseShop) obj2).getLatitude(), ((OmiseShop) obj2).getLongitude(), results);
                distance2 = results[0];

                if (distance1 > distance2)
                {
                    return 1;
                }

                if (distance1 < distance2)
                {
                    return -1;
                }

                return 0;
            }
        }

        Collections.sort(this.shops, new DistanceComparator(latitude, longitude));
    }

    /**
     * Runs loadNearby with no paging, then removes demo shops from the loaded list.
     */
    public void loadNearbyShops(double latitude, double longitude, String keyword, String category)
    {
        loadNearby(latitude, longitude, keyword, category, 0, 0);

        // デモ店舗を除外する
        List<OmiseShop> no_demo_shops = new ArrayList<OmiseShop>();
        // Uses exact, case-sensitive equals, unlike the case-insensitive LIKE in the SQL. This
        // also drops demo shops that the exact shop_code match let through.
        for (OmiseShop shop : this.shops)
        {
            if (shop.getDemoApp().equals("0") || shop.getDemoApp().equals("")) {
                no_demo_shops.add(shop);
            }
        }
        this.shops.clear();
        this.shops.addAll(no_demo_shops);

    }

    /**
     * Loads the rows whose shop_code is in the given list, with one bound placeholder per code;
     * for example, ["A","B","C"] gives "shop_code in (?,?,?)". A null or empty list leaves out the
     * WHERE clause and loads every row. There is no ORDER BY and no demo filtering here.
     */
    public void loadShopsByCodes(ArrayList<String> codes)
    {
        SQLiteDatabase db = getReadableDatabase();

        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<String>();
        sql.append("select id,shop_name,address,latitude,longitude,company_name,id_category,");
        sql.append("text_explain,url,phone_number,work_time,day_off,image1,image2,image3,image4,");
        sql.append("app_icon,app_id,shop_code,keyword,demo_app");
        sql.append(" ");
        sql.append("from");
        sql.append(" ");
        sql.append("shops");
        sql.append(" ");

        if (codes != null && codes.size() > 0)
        {
            sql.append(" ");
            sql.append("where");
            sql.append(" ");
            sql.append("shop_code in (");
            for (int i = 0; i < codes.size(); i++)
            {
                String code = codes.get(i);

                // Index of the final code, used so that a comma is written between placeholders
                // but not after the last one.
                int last = codes.size() - 1;

                sql.append("?");
                args.add(code);

                if (i != last)
                {
                    sql.append(",");
                }
            }
            sql.append(")");

        }

        Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));

        if (this.shops.size() > 0)
        {
            this.shops.clear();
        }

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                OmiseShop shop = new OmiseShop();
                shop.setId(cursor.getInt(cursor.getColumnIndex(this.columnId)));
                shop.setShopName(cursor.getString(cursor.getColumnIndex(this.columnShopName)));
                shop.setAddress(cursor.getString(cursor.getColumnIndex(this.columnAddress)));
                shop.setLatitude(cursor.getFloat(cursor.getColumnIndex(this.columnLatitude)));
                shop.setLongitude(cursor.getFloat(cursor.getColumnIndex(this.columnLongitude)));
                shop.setCompanyName(cursor.getString(cursor.getColumnIndex(this.columnCompanyName)));
                shop.setIdCategory(cursor.getString(cursor.getColumnIndex(this.columnIdCategory)));
                shop.setTextExplain(cursor.getString(cursor.getColumnIndex(this.columnTextExplain)));
                shop.setUrl(cursor.getString(cursor.getColumnIndex(this.columnUrl)));
                shop.setPhoneNumber(cursor.getString(cursor.getColumnIndex(this.columnPhoneNumber)));
                shop.setWorkTime(cursor.getString(cursor.getColumnIndex(this.columnWorkTime)));
                shop.setDayOff(cursor.getString(cursor.getColumnIndex(this.columnDayOff)));
                shop.setImage1(cursor.getString(cursor.getColumnIndex(this.columnImage1)));
                shop.setImage2(cursor.getString(cursor.getColumnIndex(this.columnImage2)));
                shop.setImage3(cursor.getString(cursor.getColumnIndex(this.columnImage3)));
                shop.setImage4(cursor.getString(cursor.getColumnIndex(this.columnImage4)));
                shop.setAppIcon(cursor.getString(cursor.getColumnIndex(this.columnAppIcon)));
                shop.setAppId(cursor.getInt(cursor.getColumnIndex(this.columnAppId)));
                shop.setShopCode(cursor.getString(cursor.getColumnIndex(this.columnShopCode)));
                shop.setKeyword(cursor.getString(cursor.getColumnIndex(this.columnKeyword)));
                shop.setDemoApp(cursor.getString(cursor.getColumnIndex(this.columnDemoApp)));

                // Appends to the shared shops field, which was cleared just above, so the list
                // holds only this query's rows.
                shops.add(shop);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
    }

    /**
     * Writes every column including id, which is the primary key. SQLiteDatabase.insert reports a
     * conflict by returning -1 rather than throwing, and that result is ignored here, so inserting
     * an existing id leaves the stored row unchanged.
     */
    public void insertShop(OmiseShop shop)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(this.columnId, shop.getId());
        values.put(this.columnShopName, shop.getShopName());
        values.put(this.columnAddress, shop.getAddress());
        values.put(this.columnLatitude, shop.getLatitude());
        values.put(this.columnLongitude, shop.getLongitude());
        values.put(this.columnCompanyName, shop.getCompanyName());
        values.put(this.columnIdCategory, shop.getIdCategory());
        values.put(this.columnTextExplain, shop.getTextExplain());
        values.put(this.columnUrl, shop.getUrl());
        values.put(this.columnPhoneNumber, shop.getPhoneNumber());
        values.put(this.columnWorkTime, shop.getWorkTime());
        values.put(this.columnDayOff, shop.getDayOff());
        values.put(this.columnImage1, shop.getImage1());
        values.put(this.columnImage2, shop.getImage2());
        values.put(this.columnImage3, shop.getImage3());
        values.put(this.columnImage4, shop.getImage4());
        values.put(this.columnAppIcon, shop.getAppIcon());
        values.put(this.columnAppId, shop.getAppId());
        values.put(this.columnShopCode, shop.getShopCode());
        values.put(this.columnKeyword, shop.getKeyword());
        values.put(this.columnDemoApp, shop.getDemoApp());

        db.insert("shops", null, values);
        db.close();
    }

    /**
     * Reports whether a row with this id exists. The int is written into a quoted literal, and
     * SQLite's integer affinity on the id column makes '5' compare equal to 5.
     */
    public boolean hasShop(int id)
    {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM shops WHERE " + this.columnId + "='" + id + "'";
        Cursor cursor = db.rawQuery(sql, null);

        boolean has = cursor.moveToFirst();

        db.close();
        cursor.close();

        return has;
    }

    /**
     * Overwrites every column except id on the row whose id matches shop.getId(). It returns the
     * number of rows changed, which is 0 when no such row exists.
     */
    public int updateShop(OmiseShop shop)
    {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(this.columnShopName, shop.getShopName());
        values.put(this.columnAddress, shop.getAddress());
        values.put(this.columnLatitude, shop.getLatitude());
        values.put(this.columnLongitude, shop.getLongitude());
        values.put(this.columnCompanyName, shop.getCompanyName());
        values.put(this.columnIdCategory, shop.getIdCategory());
        values.put(this.columnTextExplain, shop.getTextExplain());
        values.put(this.columnUrl, shop.getUrl());
        values.put(this.columnPhoneNumber, shop.getPhoneNumber());
        values.put(this.columnWorkTime, shop.getWorkTime());
        values.put(this.columnDayOff, shop.getDayOff());
        values.put(this.columnImage1, shop.getImage1());
        values.put(this.columnImage2, shop.getImage2());
        values.put(this.columnImage3, shop.getImage3());
        values.put(this.columnImage4, shop.getImage4());
        values.put(this.columnAppIcon, shop.getAppIcon());
        values.put(this.columnAppId, shop.getAppId());
        values.put(this.columnShopCode, shop.getShopCode());
        values.put(this.columnKeyword, shop.getKeyword());
        values.put(this.columnDemoApp, shop.getDemoApp());

        int updated = db.update("shops", values, this.columnId + "=?", new String[]{String.valueOf(shop.getId())});

        db.close();

        return updated;
    }

    /**
     * Same query as loadNearbyShops but without the Java-side demo filter. Demo shops therefore
     * stay when the keyword is null or equals their shop_code.
     */
    public void searchShops(double latitude, double longitude, String keyword, String category)
    {
        loadNearby(latitude, longitude, keyword, category, 0, 0);
    }

    /**
     * Delegates directly to loadShopsByCodes, so it also replaces the contents of the shared list.
     */
    public void refreshShopsByCodes(ArrayList<String> codes)
    {
        loadShopsByCodes(codes);
    }

    /**
     * Drops any existing table before creating it, so this also serves as the reset path that
     * onUpgrade calls. id is an integer primary key, so SQLite uses it as the rowid. Coordinates
     * are stored as FLOAT but read back with getFloat.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS shops");

        db.execSQL("CREATE TABLE shops ("
                + this.columnId + " integer primary key, "
                + this.columnShopName + " TEXT, "
                + this.columnAddress + " TEXT, "
                + this.columnLatitude + " FLOAT, "
                + this.columnLongitude + " FLOAT, "
                + this.columnCompanyName + " TEXT, "
                + this.columnIdCategory + " TEXT, "
                + this.columnTextExplain + " TEXT, "
                + this.columnUrl + " TEXT, "
                + this.columnPhoneNumber + " TEXT, "
                + this.columnWorkTime + " TEXT, "
                + this.columnDayOff + " TEXT, "
                + this.columnImage1 + " TEXT, "
                + this.columnImage2 + " TEXT,"
                + this.columnImage3 + " TEXT, "
                + this.columnImage4 + " TEXT, "
                + this.columnAppIcon + " TEXT, "
                + this.columnAppId + " integer, "
                + this.columnShopCode + " TEXT, "
                + this.columnKeyword + " TEXT, "
                + this.columnDemoApp + " TEXT)"
        );
    }

    /**
     * Ignores both version numbers; any upgrade discards all stored rows and rebuilds the empty
     * table through onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        db.execSQL("DROP TABLE IF EXISTS shops");

        onCreate(db);
    }
}
