/*
 * Exercises ShopDbHelper on a database built from a Robolectric activity. It covers the
 * single-shop insert, lookup and update calls first, then the search and load calls that fill the
 * helper's current shop list, which is read back with getShops and getFirstShops. Each assertion
 * reads the list left by the call just before it, and codes reduces that list to shop codes so the
 * order can be compared. The search calls all measure from one fixed point, LAT and LON, and
 * expect the nearest shop first.
 */
package jp.gartador.tokaijikou.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.model.OmiseShop;

@RunWith(RobolectricTestRunner.class)
public class ShopDbHelperTest {

    /**
     * Reference point for distance ordering; every inserted shop lies within a few hundredths of a
     * degree of it.
     */
    private static final double LAT = 35.0, LON = 137.0;
    private ShopDbHelper db;

    @Before
    public void setUp() {
        // Each test gets a fresh activity as the helper's context, and the counts and hasShop(2)
        // assume the table starts without rows.
        db = new ShopDbHelper(Robolectric.buildActivity(RootActivityImpl.class).setup().get());
    }

    /**
     * Every shop built here has app id 70, which is the app id findShop must be given to find it.
     */
    private static OmiseShop shop(int id, String code, String name, String address, String keyword, String category, String demo,
                                  float lat, float lon) {
        OmiseShop shop = new OmiseShop();
        shop.setId(id);
        shop.setAppId(70);
        shop.setShopCode(code);
        shop.setShopName(name);
        shop.setAddress(address);
        shop.setKeyword(keyword);
        shop.setIdCategory(category);
        shop.setDemoApp(demo);
        shop.setLatitude(lat);
        shop.setLongitude(lon);
        return shop;
    }

    private static List<String> codes(List<OmiseShop> shops) {
        List<String> codes = new ArrayList<>();
        for (OmiseShop shop : shops) codes.add(shop.getShopCode());
        return codes;
    }

    @Test
    public void storesAndFindsShops() {
        db.insertShop(shop(1, "S001", "Cafe Alpha", "Nagoya", "coffee", "1+2", "0", 35.03f, 137f));
        assertTrue(db.hasShop(1));
        assertFalse(db.hasShop(2));
        // findShop matches on app id and shop code together; a miss returns a shop whose id is 0
        // rather than null, as the next two assertions rely on.
        OmiseShop found = db.findShop(70, "S001");
        assertEquals(1, found.getId());
        assertEquals("Cafe Alpha", found.getShopName());
        assertEquals("1+2", found.getIdCategory());
        assertEquals(35.03f, found.getLatitude(), 0);
        assertEquals(0, db.findShop(71, "S001").getId());
        assertEquals(0, db.findShop(70, "S009").getId());

        OmiseShop changed = shop(1, "S001", "Cafe Beta", "Toyota", "tea", "3", "0", 35.04f, 137f);
        // updateShop returns the number of rows it changed: 1 here for the existing id, and 0
        // below for id 5, which must not insert that shop either.
        assertEquals(1, db.updateShop(changed));
        assertEquals("Cafe Beta", db.findShop(70, "S001").getShopName());
        assertEquals("tea", db.findShop(70, "S001").getKeyword());
        assertEquals(0, db.updateShop(shop(5, "S005", "None", "", "", "", "0", 0f, 0f)));
        assertFalse(db.hasShop(5));
    }

    @Test
    public void searchesByKeywordCategoryAndDistance() {
        // S004 is nearer than S002 in metres, though farther in plain degrees (a degree of longitude is shorter here)
        db.insertShop(shop(1, "S001", "Cafe Alpha", "Nagoya Naka", "coffee", "1+2", "0", 35.03f, 137f));
        // S002 has an empty keyword and an empty demo flag, and is still found by its name and
        // code.
        db.insertShop(shop(2, "S002", "Alpha Garage", "Toyota", "", "3", "", 35.01f, 137f));
        // DEMO1 has demo flag "1", lies 0.001 degree east of the reference point, and also has
        // Alpha in its name.
        db.insertShop(shop(3, "DEMO1", "Demo Alpha", "Nagoya", "coffee", "2", "1", 35f, 137.001f));
        db.insertShop(shop(4, "S004", "Bakery", "Okazaki", "bread", "4", "0", 35f, 137.011f));

        // Name matching ignores case. Of the three names containing Alpha, the demo shop is left
        // out, and S002 (0.01 degree north, about 1.1 km) comes before S001 (0.03 degree, about
        // 3.3 km).
        db.searchShops(LAT, LON, "alpha", null);
        assertEquals(Arrays.asList("S002", "S001"), codes(db.getShops()));
        // "Nagoya Naka" matches as a substring of the address; DEMO1's address matches too but is
        // dropped as a demo shop.
        db.searchShops(LAT, LON, "Nagoya", null);
        assertEquals(Arrays.asList("S001"), codes(db.getShops()));
        db.searchShops(LAT, LON, "coffee", null);
        assertEquals(Arrays.asList("S001"), codes(db.getShops()));
        // Partial code match. S004 comes first: 0.011 degree of longitude at latitude 35 is about
        // 1.0 km, nearer than S002 at 1.1 km.
        db.searchShops(LAT, LON, "S00", null);
        assertEquals(Arrays.asList("S004", "S002", "S001"), codes(db.getShops()));
        // a demo shop is found only by its whole code
        db.searchShops(LAT, LON, "DEMO", null);
        assertTrue(db.getShops().isEmpty());
        db.searchShops(LAT, LON, "DEMO1", null);
        assertEquals(Arrays.asList("DEMO1"), codes(db.getShops()));
        // a keyword with '%' finds nothing
        db.searchShops(LAT, LON, "%", null);
        assertTrue(db.getShops().isEmpty());
        db.searchShops(LAT, LON, "Al%ha", null);
        assertTrue(db.getShops().isEmpty());

        // "2-4" keeps shops listing category 2 or 4, with S001's "1+2" counting for 2, and drops
        // S002, whose only category is 3. With no keyword the demo shop is included and comes
        // first, at about 0.09 km.
        db.searchShops(LAT, LON, null, "2-4");
        assertEquals(Arrays.asList("DEMO1", "S004", "S001"), codes(db.getShops()));
        // Keyword and category must both match; S002 is the only Alpha shop in category 3.
        db.searchShops(LAT, LON, "alpha", "3");
        assertEquals(Arrays.asList("S002"), codes(db.getShops()));

        // With no filters, the non-demo shops are listed by distance.
        db.loadNearbyShops(LAT, LON, null, null);
        assertEquals(Arrays.asList("S004", "S002", "S001"), codes(db.getShops()));
        // Page 1 of size 2 gives the two nearest shops. Page 2 of size 2 returns all three, so the
        // result runs from the start of the list to the end of the requested page.
        assertEquals(Arrays.asList("S004", "S002"), codes(db.getFirstShops(1, 2)));
        assertEquals(3, db.getFirstShops(2, 2).size());

        // Only the listed codes come back, demo shop included, with DEMO1 before S004 although the
        // argument names S004 first.
        db.loadShopsByCodes(new ArrayList<>(Arrays.asList("S004", "DEMO1")));
        assertEquals(Arrays.asList("DEMO1", "S004"), codes(db.getShops()));
        // An empty code list does not match nothing: all four rows come back, the demo shop among
        // them.
        db.loadShopsByCodes(new ArrayList<String>());
        assertEquals(4, db.getShops().size());
    }
}
