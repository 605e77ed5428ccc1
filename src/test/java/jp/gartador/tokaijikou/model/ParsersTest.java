/*
 * Feeds small XML documents to the model classes' parseXml and checks which elements land in which
 * getters. It covers shop details, shop infos, shop apps with paging, and shop categories. Each
 * list holds its entries as instances of its own class, read back through getShops or
 * getCategories in document order. Some entries leave out elements to show how missing fields and
 * links without a scheme are handled.
 */
package jp.gartador.tokaijikou.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void shopDetailList() throws Exception {
        ShopDetailList list = new ShopDetailList();
        // The first resource fills most fields. The second carries only id, tel, link and flag,
        // and its link already has a scheme.
        list.parseXml("<r><shop><resource><id>101</id><shop_name>N</shop_name><category_id>3</category_id>"
                + "<shop_image_id>8</shop_image_id><latitude>35.1</latitude><longitude>136.9</longitude>"
                + "<top_image_link>img.example/a.png</top_image_link><first_shop_flag>1</first_shop_flag>"
                + "<shop_reservation_flag>0</shop_reservation_flag><shop_extension>{\"k\":\"v\"}</shop_extension></resource>"
                + "<resource><id>102</id><shop_tel>052</shop_tel><top_image_link>http://x/b.png</top_image_link>"
                + "<first_shop_flag>0</first_shop_flag></resource></shop></r>");
        assertTrue(list.parsed);
        assertEquals(2, list.getShops().size());
        ShopDetailList a = list.getShops().get(0), b = list.getShops().get(1);
        assertEquals(101, a.getId());
        assertEquals("N", a.getShopName());
        assertEquals(3, a.getCategoryId());
        // The image id stays a string although it is numeric, while the category id is read as an
        // int.
        assertEquals("8", a.getShopImageId());
        // A delta of 0 works because both sides are floats parsed from the same decimal text.
        assertEquals(35.1f, a.getLatitude(), 0);
        assertEquals(136.9f, a.getLongitude(), 0);
        assertEquals("https://img.example/a.png", a.getTopImageLink());
        // Flag values 1 and 0 become true and false.
        assertTrue(a.getFirstShopFlag());
        assertFalse(a.getReservationFlag());
        // shop_extension holds JSON text; getExtensionValue looks up a key within the extension of
        // the shop with the given id.
        assertEquals("v", list.getExtensionValue(101, "k"));
        assertEquals("052", b.getShopTel());
        assertEquals("http://x/b.png", b.getTopImageLink());
        assertFalse(b.getFirstShopFlag());
        // findShopById returns an entry equal to the second list item.
        assertEquals(b, list.findShopById(102));
    }

    @Test
    public void shopInfoList() throws Exception {
        ShopInfoList list = new ShopInfoList();
        // Here image_id is read into getShopImageId, and the category stays a string such as
        // "1+2".
        list.parseXml("<r><shops><resource><id>7</id><shop_name>I</shop_name><image_id>8</image_id>"
                + "<category_id>1+2</category_id><top_image_link>img.example/c.png</top_image_link></resource></shops></r>");
        assertEquals(1, list.getShops().size());
        ShopInfoList s = list.getShops().get(0);
        assertEquals(7, s.getShopId());
        assertEquals("I", s.getShopName());
        assertEquals("8", s.getShopImageId());
        assertEquals("1+2", s.getCategoryId());
        // Unlike ShopDetailList, this parser keeps a link without a scheme unchanged.
        assertEquals("img.example/c.png", s.getTopImageLink());
    }

    @Test
    public void shopAppList() throws Exception {
        ShopAppList list = new ShopAppList();
        // The paginator block after the list supplies the current and next page numbers.
        list.parseXml("<r><list><resource><id>12</id><app_name>A</app_name><icon_files_id>77</icon_files_id><shops_id>5</shops_id>"
                + "<shop_code>S001</shop_code><latitude>35.17</latitude><longitude>136.88</longitude><distance>1.2</distance>"
                + "</resource></list><paginator><current>1</current><next>2</next></paginator></r>");
        assertEquals(1, list.getShops().size());
        ShopAppList s = list.getShops().get(0);
        assertEquals(12, s.getId());
        assertEquals("A", s.getAppName());
        assertEquals(77, s.getIconFilesId());
        assertEquals("S001", s.getShopCode());
        // Distance is kept as the text "1.2", not as a number.
        assertEquals("1.2", s.getDistance());
        assertEquals(1, list.getCurrentPage());
        assertEquals(2, list.getNextPage());
    }

    @Test
    public void shopCategoryList() throws Exception {
        ShopCategoryList list = new ShopCategoryList();
        // Categories keep the order they have in the document.
        list.parseXml("<r><shop_categories><resource><id>1</id><name>Sales</name></resource>"
                + "<resource><id>2</id><name>Repair</name></resource></shop_categories></r>");
        assertEquals(2, list.getCategories().size());
        assertEquals(1, list.getCategories().get(0).getCategoryId());
        assertEquals("Sales", list.getCategories().get(0).getCategoryName());
        assertEquals(2, list.getCategories().get(1).getCategoryId());
        assertEquals("Repair", list.getCategories().get(1).getCategoryName());
    }
}
