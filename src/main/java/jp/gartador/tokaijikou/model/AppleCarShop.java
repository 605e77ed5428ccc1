/*
 * Holds one car shop record as plain serializable state: identifiers, name and address, float
 * coordinates, company and category, contact and opening details, four image strings, an app icon
 * and app id, a shop code, keyword and demo app string. Values go in through setters and come back
 * through getters unchanged, with no validation or conversion. The same type also serves as a
 * container: shopDataAppleCar holds child records and currentPage tracks paging, and that list
 * only exists after resetShops has run. Because ArrayList is serializable, serializing a container
 * also serializes the child records it holds.
 */
package jp.gartador.tokaijikou.model;

import java.io.Serializable;
import java.util.ArrayList;

public class AppleCarShop implements Serializable {

    //data type : number
    private int id = 0;
    //data type : string
    private String shopName = "";
    //data type : string
    private String address = "";
    //data type : float
    private float latitude = 0.0f;
    //data type : float
    private float longitude = 0.0f;
    //data type : string
    private String companyName = "";
    //data type : string
    private String idCategory = "";
    //data type : string
    private String textExplain = "";
    //data type : string
    private String url = "";
    //data type : string
    private String phoneNumber =  "";
    //data type : string
    private String workTime = "";
    //data type : string
    private String dayOff = "";
    //data type : string
    private String image1 = "";
    //data type : string
    private String image2 = "";
    //data type : string
    private String image3 = "";
    //data type : string
    private String image4 = "";
    //data type : string
    private String appIcon = "";
    //data type : number
    private int appId = 0;
    //data type : string
    private String shopCode;
    //data type : string
    private String keyword = "";
    //data type : string
    private String demoApp = "";
    /**
     * Child records for container use; it starts null and only resetShops creates it, so
     * getShopDataAppleCar returns null until resetShops has run once.
     */
    private ArrayList<AppleCarShop> shopDataAppleCar = null;
    /**
     * Paging value kept exactly as given by setCurrentPage; no range or sign check is made.
     */
    private int currentPage = 0 ;
    private int nextPage = 0;
    /**
     * Stored as a float with no range check; between 32 and 64 degrees a float steps by about
     * 0.0000038, so a latitude given to more decimals is rounded to that step.
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setShopName(String shopName) {
        this.shopName = shopName;
    }
    public int getId() {
        return id;
    }
    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
    public void setAppId(int appId) {
        this.appId = appId;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getShopName() {
        return shopName;
    }
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
    public String getAddress() {
        return address;
    }
    public void setIdCategory(String idCategory) {
        this.idCategory = idCategory;
    }
    public float getLatitude() {
        return latitude;
    }
    public void setTextExplain(String textExplain) {
        this.textExplain = textExplain;
    }
    public float getLongitude() {
        return longitude;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getCompanyName() {
        return companyName;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    public String getIdCategory() {
        return idCategory;
    }
    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }
    public String getPhoneNumber() {
        return phoneNumber;
    }
    public void setDayOff(String dayOff) {
        this.dayOff = dayOff;
    }
    public String getWorkTime() {
        return workTime;
    }
    public void setImage1(String img) {
        this.image1 = img;
    }
    public String getDayOff() {
        return dayOff;
    }
    public void setImage2(String img) {
        this.image2 = img;
    }
    public String getImage1() {
        return image1;
    }
    public void setImage3(String img) {
        this.image3 = img;
    }
    public String getImage2() {
        return image2;
    }
    public void setImage4(String img) {
        this.image4 = img;
    }
    public String getImage3() {
        return image3;
    }
    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }
    public String getImage4() {
        return image4;
    }
    public void setShopCode(String shopCode){
        this.shopCode = shopCode;
    }
    public String getAppIcon() {
        return appIcon;
    }
    public void setKeyword(String keyword) {this.keyword = keyword;}
    public int getAppId() {
        return appId;
    }
    public void setDemoApp(String demoApp){
        this.demoApp = demoApp;
    }
    /**
     * Returns null until setShopCode is called, since shopCode is the only string field here
     * declared without an empty-string default.
     */
    public String getShopCode(){
        return shopCode;
    }
    public String getDemoApp() {
        return demoApp;
    }
    public int getCurrentPage() {
        return currentPage;
    }
    /**
     * Returns the held list itself, not a copy, so changes a caller makes to it show up in this
     * instance.
     */
    public ArrayList<AppleCarShop> getShopDataAppleCar() {
        return shopDataAppleCar;
    }
    /**
     * A non-empty list is cleared in place, so a caller that kept the list from
     * getShopDataAppleCar sees it emptied; a null or already empty list is replaced by a new
     * ArrayList. Example: a list of 3 shops becomes the same object with size 0, while null
     * becomes a fresh empty list.
     */
    public void resetShops()
    {
        if (shopDataAppleCar != null && shopDataAppleCar.size() > 0)
        {
            shopDataAppleCar.clear();
        }else
        {
            shopDataAppleCar = new ArrayList<AppleCarShop>();
        }
    }

}
