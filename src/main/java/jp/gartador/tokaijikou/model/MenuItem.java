package jp.gartador.tokaijikou.model;

/**
 * ナビのメニュー行
 */
public class MenuItem {

    public enum ItemType {
        // カテゴリ見出し
        CATEGORY,
        // スポット
        CONTENT
    }

    private ItemType type;
    private String title;
    // 背景色(argb)
    private int color;
    // アイコン画像の絶対パス（CONTENTのみ）
    private String iconPath;

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
