package jp.gartador.tokaijikou.model;

/**
 * 地図上のスポット
 */
public class MapSpot {

    // カテゴリ（AppConfig.getNaviCategories()の添字）
    private int category;
    // マーカーの番号
    private String label;
    private String name;
    private double latitude;
    private double longitude;

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
