/*
 * Shows a tile-based map screen with spot markers, a slide-in menu listing spots by category, and
 * a footer of link buttons, all driven by RootActivityImpl.appConfig. onCreate caches the host
 * activity and resources. onCreateView inflates the layout, starts location updates, loads spots
 * and then the menu items built from them, requests the map, and wires the footer. The menu panel
 * and map notice are only created after the footer's first layout pass, because their size and
 * position come from the footer's top edge. onMapReady sets the camera bounds that
 * onLocationResult needs. The first accepted location result sets locationFound, which unlocks the
 * footer links, and then stops the location helper.
 */
package jp.gartador.tokaijikou.fragment.navi;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;
import jp.gartador.tokaijikou.common.fragment.BaseFragment;
import jp.gartador.tokaijikou.common.custom_layout.OutlinedTextView;
import jp.gartador.tokaijikou.common.method.BitmapUtils;
import jp.gartador.tokaijikou.model.MapSpot;
import jp.gartador.tokaijikou.model.MenuItem;
import jp.gartador.tokaijikou.storage.StoragePaths;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own map click, ground-overlay click and map-ready callback, all registered in
 * onMapReady or through getMapAsync. It also serves as the location callback handed to
 * NaviLocationHelper in onCreateView.
 */
public class NaviFragment extends BaseFragment implements GoogleMap.OnGroundOverlayClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback, NaviLocationHelper.LocationCallback {
    /** 地図の拡大率の最小値を表すためサポート */
    private static final float MIN_ZOOM = 18.0f;
    /** 地図の拡大率の最大値を表すためサポート */
    private static final float MAX_ZOOM = 20.0f;
    /** menuパネルの幅を表すためサポート */
    private static final double WIDTH = 0.5;
    /** menuパネルの透明度を表すためサポート */
    private static final int PANEL_ALPHA = 130;
    /** menu detailの透明度を表すためサポート */
    private static final int MENU_ALPHA = 242;
    /** 文字の透明度を表すためサポート */
    private static final int FONT_ALPHA = 128;
    /** 文字の幅を表すためサポート */
    private static final float OUTLINE_WIDTH = 12.0f;
    /** 文字のサイズを表すためサポート */
    private static final float FONT_SIZE = 10.0f;
    /** textの左マージンを表すためサポート */
    private static final float MARGIN = 6.0f;
    /** 全体のレイアウトを表すためサポート */
    private RelativeLayout rootLayout;
    /** menuを表すためサポート */
    private FrameLayout menuPanel;
    /** フッターリストを表すためサポート */
    private LinearLayout footer;
    /** フッター下部を表すためサポート */
    private LinearLayout footerBottom;
    /** フッター下部を表示・非表示を制御するためサポート */
    private ImageButton arrowButton;
    /** フッター下部のフラグを表すためサポート */
    private boolean footerVisible = true;
    /** menuビューを表すためサポート */
    private RecyclerView recyclerView;
    /** menuパネル表示切替を表すためサポート */
    private ImageButton showMenuButton;
    /** 現在位置表すためサポート */
    private Location lastLocation;
    /** 位置情報の取得を表すためサポート */
    private NaviLocationHelper locationHelper;
    /** 地図エリアを表すためサポート */
    private LatLngBounds bounds;
    /** タイルを表すためサポート */
    private TileOverlay tileOverlay;
    /** menuパネルのlayoutを表すためサポート */
    private RecyclerView.LayoutManager layoutManager;
    /** menuパネルのアダプター表すためサポート */
    private NaviMenuAdapter menuAdapter;
    /** 現在地の取得が完了したことを表すためサポート */
    private boolean locationFound = false;
    /** レイアウトコンテキストを表すためサポート */
    private RootActivityImpl activity;
    /** カテゴリの既定の色 */
    private final int colorDefault = Color.argb(MENU_ALPHA, 94, 93, 92);
    /** カテゴリ0の色分けため */
    private final int categoryColor0 = Color.argb(MENU_ALPHA, 137, 29, 73);
    /** カテゴリ1の色分けため */
    private final int categoryColor1 = Color.argb(MENU_ALPHA, 221, 85, 27);
    /** カテゴリ2の色分けため */
    private final int categoryColor2 = Color.argb(MENU_ALPHA, 27, 42, 117);
    /** カテゴリ3の色分けため */
    private final int categoryColor3 = Color.argb(MENU_ALPHA, 184, 27, 38);
    /** スポット項目の背景色 */
    private final int contentColor = Color.argb(MENU_ALPHA, 225, 225, 225);
    /** resourceのセットを使用するためサポート */
    private Resources resources;
    /** ディスプレイサイズを表すためサポート */
    private DisplayMetrics displayMetrics;
    /** マップのレイアウトを表すためサポート */
    private SupportMapFragment mapFragment;
    /** menuのリストを表すためサポート */
    private List<MenuItem> menuItems;
    /** スポットのマーカーを表すためサポート */
    private List<MapSpot> spots;
    /** 地図を表すためサポート */
    private GoogleMap googleMap;
    /** menuパネルのアニメーションを表すためサポート */
    private Animation slideAnimation;
    /** menuパネルの高さを表すためサポート */
    private int menuHeight;

    /**
     * pressedDrawableを作成
     *
     * @param normal 通常状態のDrawable
     * @param pressed タップ時のDrawable
     * @return pressedDrawable
     */
    private StateListDrawable createPressedDrawable(Drawable normal, Drawable pressed) {
        // StateListDrawable uses the first entry whose state spec matches. The first entry
        // requires pressed to be absent, so a pressed button skips it and falls through to the
        // second entry.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {-android.R.attr.state_pressed}, normal);
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
        return stateListDrawable;
    }

    /**
     * マーカーを作成
     *
     * @param mapSpot スポット情報
     * @return マーカーアイコン
     */
    private BitmapDescriptor createMarkerIcon(MapSpot mapSpot) {
        // The relative icon path is appended to dataPath with no separator, so dataPath has to end
        // with one. For example, label "3" gives dataPath + "doggys_island/map_number_3.png".
        String dataPath = StoragePaths.from(activity.getApplicationContext()).getDataPath();
        String iconPath = String.format("doggys_island/map_number_%s.png", mapSpot.getLabel());
        String absolutePath = new File(dataPath + iconPath).getAbsolutePath();

        Bitmap iconBitmap = BitmapFactory.decodeFile(absolutePath);
        // Scales only when the activity's image scale differs from 1. For example, a 40x40 icon at
        // scale 1.5 becomes 60x60, and at scale 1.0 the decoded bitmap is used as is.
        iconBitmap = activity.getImageScale() != 1.0f
                ? BitmapUtils.scaleBitmap(iconBitmap,
                iconBitmap.getWidth() * activity.getImageScale(),
                iconBitmap.getHeight() * activity.getImageScale()) : iconBitmap;

        // Called only from addMarkers, which runs inside onMapReady, so the maps library is
        // initialised when the descriptor is built.
        return BitmapDescriptorFactory.fromBitmap(iconBitmap);
    }

    /**
     * viewとフッター下段を設定
     */
    private void setupViews() {
        // setupFooter only registers a layout listener, so menuPanel does not exist yet when the
        // menu button is wired. The button's click handler needs the panel, which is created after
        // the footer's first layout.
        setupFooter();
        setupShowMenuButton();
    }

    /**
     * menuパネルを作成
     *
     * @param height フッター上段の位置
     */
    private void createMenuPanel(int height) {
        // The panel is built in code rather than in the layout. Its width is half the screen width
        // (for example 0.5 × 1080 = 540 px), and its height is the footer's top y, so it spans
        // from the root's top down to the footer.
        menuPanel = new FrameLayout(activity);
        menuPanel.setBackgroundColor(Color.argb(PANEL_ALPHA, 255, 255, 255));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                (int) (WIDTH * activity.getScreenWidth()), height);
        menuPanel.setLayoutParams(layoutParams);
        // Visibility doubles as the panel's open/closed state, which toggleMenuPanel checks before
        // animating, so the panel must start INVISIBLE.
        menuPanel.setVisibility(View.INVISIBLE);
        rootLayout.addView(menuPanel);
        // Returning true consumes every touch on the panel, so taps on it do not reach the map
        // below. A map tap would otherwise run onMapClick and close the panel.
        menuPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // setupRecyclerView adds the list into menuPanel and reads menuItems. It therefore needs
        // the panel assigned above and loadMenuItems to have run earlier in onCreateView.
        setupRecyclerView();
        menuHeight = height;
    }

    /**
     * menuパネルを表示または非表示のトグル
     */
    private void toggleMenuPanel(boolean show) {
        // When opening, an already visible panel returns early so repeated taps do not replay the
        // slide-in.
        if (show) {
            if (menuPanel.getVisibility() == View.VISIBLE) {
                return;
            }
            slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.doggys_menu_slide_left_enter);
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The panel is made visible when the enter animation starts so the slide-in is
                    // seen.
                    menuPanel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            // When closing, an already hidden panel returns early. Map taps call this on every
            // tap, even when the menu is closed.
            if (menuPanel.getVisibility() == View.INVISIBLE) {
                return;
            }
            slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.doggys_menu_slide_left_exit);
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The panel is hidden only when the exit animation ends, so the slide-out
                    // plays before it disappears.
                    menuPanel.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // A freshly loaded animation replaces the slideAnimation field on every call that gets
        // past the early returns.
        menuPanel.startAnimation(slideAnimation);
    }

    /**
     * ロケーションエリア
     *
     * @param currentLocation 現在地
     * @return 現在地エリアBool
     */
    private boolean isInBounds(Location currentLocation) {
        // Each edge comparison is strict, so a point lying exactly on a bound counts as inside.
        // For example, a latitude equal to the northeast latitude passes. bounds must be set
        // first, which onLocationResult checks before calling this.
        if (currentLocation.getLatitude() > bounds.northeast.latitude) {
            return false;
        }
        if (currentLocation.getLatitude() < bounds.southwest.latitude) {
            return false;
        }
        if (currentLocation.getLongitude() > bounds.northeast.longitude) {
            return false;
        }
        if (currentLocation.getLongitude() < bounds.southwest.longitude) {
            return false;
        }
        return true;
    }

    /**
     * menuパネル表示ボタンを設定
     */
    private void setupShowMenuButton() {
        // This image comes from the data path, while the footer icons in setupFooter come from the
        // asset path.
        String imagePath = StoragePaths.from(activity.getApplicationContext()).getDataPath()
                + "doggys_island/map_btn_list.png";
        showMenuButton = rootLayout.findViewById(R.id.button_show_menu);
        Bitmap showMenuBitmap = BitmapUtils.loadScaledBitmap(imagePath, activity.getImageScale());
        showMenuButton.setImageBitmap(showMenuBitmap);
        showMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only opens the panel. Closing happens through onMapClick or
                // onGroundOverlayClick.
                toggleMenuPanel(true);
            }
        });
    }

    /**
     * menuパネルの高さを更新
     *
     * @param height 高さ
     */
    private void updateMenuPanelHeight(int height) {
        // Fresh RelativeLayout params keep the panel's current measured width and take the new
        // height. Any earlier rules or margins on the panel are not carried over.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                menuPanel.getWidth(), height);
        menuPanel.setLayoutParams(layoutParams);
    }

    /**
     * 画面を遷移
     *
     * @param moveUrl　遷移先URL
     */
    private void openMoveUrl(String moveUrl) {
        // Footer links do nothing until the first location result has been handled, whether that
        // location was inside the bounds or not.
        if (!locationFound) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", moveUrl);
        bundle.putString("ACCESS", "1");
        // The bundle keys and the "move_web" action name are what the fragment listener receives
        // along with this fragment's tag set in onCreate.
        fragmentListener.performAction(this.fragmentTag, "move_web", bundle);
    }

    /**
     * RecyclerViewセットアップ
     */
    private void setupRecyclerView() {
        // With fixed size set, changes in the adapter's content do not make the RecyclerView
        // re-measure its own size inside the panel.
        recyclerView = new RecyclerView(activity);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        // The throwaway LinearLayoutManager only supplies its default orientation, which is
        // vertical, so the dividers match the list's vertical layout.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                new LinearLayoutManager(this.getActivity()).getOrientation());
        Drawable lineDrawable = ContextCompat.getDrawable(activity, R.drawable.doggys_memu_divider);
        // requireNonNull makes a missing divider drawable fail here with a NullPointerException
        // instead of handing null to setDrawable.
        Objects.requireNonNull(lineDrawable);
        itemDecoration.setDrawable(lineDrawable);
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter receives the same list instance that loadMenuItems filled.
        menuAdapter = new NaviMenuAdapter(activity, menuItems);
        recyclerView.setAdapter(menuAdapter);
        this.menuPanel.addView(recyclerView);
    }

    /**
     * 地図の利用表記を追加
     *
     * @param height 上マージン
     */
    private void addMapNotice(int height) {
        // The notice's outline width and text size scale with the image scale. At scale 1.5 the
        // outline is 18 and the size is (int)15.0 = 15, which setTextSize treats as sp.
        String caption = resources.getString(R.string.doggys_google_map_use);
        OutlinedTextView textView = new OutlinedTextView(getActivity());
        // 文字のアウトライン色（白）
        textView.outlineColor = Color.argb(FONT_ALPHA, 255, 255, 255);
        // アウトラインの幅
        textView.outlineWidth = OUTLINE_WIDTH * activity.getImageScale();
        // 文字の色（黒）
        textView.setTextColor(Color.BLACK);
        // 文字サイズ
        textView.setTextSize((int) (FONT_SIZE * activity.getImageScale()));
        textView.setText(caption);

        // text左マージン
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN,
                displayMetrics);
        // マージンの設定
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The top margin equals the footer's top y, so the notice's top edge sits at that height
        // in the root layout.
        params.topMargin = height;
        params.leftMargin = margin;
        textView.setLayoutParams(params);

        rootLayout.addView(textView);
        // Views added later draw on top, so the panel and then the footer are brought back in
        // front of the newly added notice.
        menuPanel.bringToFront();
        footer.bringToFront();
    }

    /**
     * カテゴリの背景色を取得
     *
     * @param position アイテムインデックス
     */
    private int getCategoryColor(int position) {
        // Indexes 0 to 3 map to fixed category colours, and any other index, such as 4 or -1,
        // falls back to colorDefault. All of these colours use alpha 242.
        if (position == 0) {
            return categoryColor0;
        } else if (position == 1) {
            return categoryColor1;
        } else if (position == 2) {
            return categoryColor2;
        } else if (position == 3) {
            return categoryColor3;
        }
        return colorDefault;
    }

    /**
     * フッター下段を設定
     */
    private void setupFooter() {
        // footer.getTop() is 0 before layout. The listener therefore waits for the first layout
        // pass and removes itself first, so the panel and notice are created exactly once.
        footer = rootLayout.findViewById(R.id.navi_footer);
        footerBottom = rootLayout.findViewById(R.id.navi_footer_bottom);

        footer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // フッターの上端のYの位置を取得
                        int footerTop = footer.getTop();
                        createMenuPanel(footerTop);
                        // 地図の利用表記を生成
                        addMapNotice(footerTop);
                    }
                }
        );
        // Asset file names are appended to assetPath directly, so assetPath must end with a
        // separator.
        String assetPath = StoragePaths.from(activity.getApplicationContext()).getAssetPath();
        arrowButton = rootLayout.findViewById(R.id.arrowButton);

        // 矢印画像生成
        String arrowImagePath = assetPath + "doggys_island/map_arrow.png";
        Drawable arrowDrawable = new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(arrowImagePath, activity.getImageScale()));

        // The arrow's only state entry requires the enabled state, so a disabled arrow button
        // matches no entry and shows no image.
        StateListDrawable arrowStateListDrawable = new StateListDrawable();
        arrowStateListDrawable.addState(new int[] {android.R.attr.state_enabled}, arrowDrawable);
        arrowButton.setImageDrawable(arrowStateListDrawable);

        // 「会員証」ボタン生成
        ImageButton memberButton = rootLayout.findViewById(R.id.imageButton1);
        // Each of the five footer buttons pairs a normal icon with its "_select" variant, both
        // scaled by the image scale, and combines them through createPressedDrawable. Buttons
        // imageButton1 to imageButton5 correspond to URL indexes 0 to 4 in setupFooterClicks.
        String memberIconPath = assetPath + "doggys_island/map_footer_icon_member.png";
        Drawable memberIconDrawable = new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(memberIconPath, activity.getImageScale()));
        String memberSelectPath = assetPath + "doggys_island/map_footer_icon_member_select.png";
        Drawable memberSelectDrawable = new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(memberSelectPath, activity.getImageScale()));
        StateListDrawable memberStateListDrawable =
                createPressedDrawable(memberIconDrawable, memberSelectDrawable);
        memberButton.setImageDrawable(memberStateListDrawable);

        // 「いぬ」ボタン生成
        ImageButton dogButton = rootLayout.findViewById(R.id.imageButton2);
        String dogIconPath = assetPath + "doggys_island/map_footer_icon_dog.png";
        Drawable dogIconDrawable = new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(dogIconPath, activity.getImageScale()));
        String dogSelectPath = assetPath + "doggys_island/map_footer_icon_dog_select.png";
        Drawable dogSelectDrawable = new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(dogSelectPath, activity.getImageScale()));
        StateListDrawable dogStateListDrawable =
                createPressedDrawable(dogIconDrawable, dogSelectDrawable);
        dogButton.setImageDrawable(dogStateListDrawable);

        // 「ホテル」ボタン生成
        ImageButton hotelButton = rootLayout.findViewById(R.id.imageButton3);
        String hotelIconPath = assetPath + "doggys_island/map_footer_icon_hotel.png";
        Drawable hotelIconDrawable = new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(hotelIconPath, activity.getImageScale()));
        String hotelSelectPath = assetPath + "doggys_island/map_footer_icon_hotel_select.png";
        Drawable hotelSelectDrawable =new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(hotelSelectPath, activity.getImageScale()));
        StateListDrawable hotelStateListDrawable =
                createPressedDrawable(hotelIconDrawable, hotelSelectDrawable);
        hotelButton.setImageDrawable(hotelStateListDrawable);

        // 「ごはん」ボタン生成
        ImageButton mealButton = rootLayout.findViewById(R.id.imageButton4);
        String mealIconPath = assetPath + "doggys_island/map_footer_icon_meal.png";
        Drawable mealIconDrawable =new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(mealIconPath, activity.getImageScale()));
        String mealSelectPath = assetPath + "doggys_island/map_footer_icon_meal_select.png";
        Drawable mealSelectDrawable = new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(mealSelectPath, activity.getImageScale()));
        StateListDrawable mealStateListDrawable =
                createPressedDrawable(mealIconDrawable, mealSelectDrawable);
        mealButton.setImageDrawable(mealStateListDrawable);

        // 「おみやげ」ボタン生成
        ImageButton souvenirButton = rootLayout.findViewById(R.id.imageButton5);
        String shopIconPath = assetPath + "doggys_island/map_footer_icon_shop.png";
        Drawable shopIconDrawable = new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(shopIconPath, activity.getImageScale()));
        String shopSelectPath = assetPath + "doggys_island/map_footer_icon_shop_select.png";
        Drawable shopSelectDrawable = new BitmapDrawable(
                this.resources, BitmapUtils.loadScaledBitmap(shopSelectPath, activity.getImageScale()));
        StateListDrawable shopStateListDrawable =
                createPressedDrawable(shopIconDrawable, shopSelectDrawable);
        souvenirButton.setImageDrawable(shopStateListDrawable);

        // フッタークリックイベント
        setupFooterClicks();
    }

    /**
     * フッタークリックイベント
     */
    private void setupFooterClicks() {
        // タップイベント
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the lower footer row between GONE and VISIBLE and keeps footerVisible in
                // step with it. GONE removes the row from layout, which changes the footer's
                // height and top.
                if (footerVisible) {
                    footerBottom.setVisibility(View.GONE);
                    footerVisible = false;
                } else {
                    footerBottom.setVisibility(View.VISIBLE);
                    footerVisible = true;
                }
                // The target angle comes from the arrow's current rotation, not from
                // footerVisible. A rotation of exactly 180 goes to 0, and any other value goes to
                // 180.
                float newRotation = 180.0f;
                if (arrowButton.getRotation() == 180.0f) {
                    newRotation = 0.0f;
                }
                // ViewPropertyAnimator starts on its own at the next frame, so no start() call is
                // needed.
                arrowButton.animate()
                        .rotation(newRotation)
                        .setInterpolator(new AccelerateDecelerateInterpolator());

                // After the lower row appears or disappears, the footer's top moves. This one-shot
                // listener waits for that layout pass before resizing the menu panel.
                footerBottom.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout(){
                                footerBottom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // フッターの上端のYの位置を取得
                                int footerTop = footer.getTop();
                                // For example, if hiding the lower row moves the footer's top from
                                // 1600 to 1800 px, the panel height becomes 1800.
                                updateMenuPanelHeight(footerTop);
                            }
                        }
                );
            }
        });

        // 会員証ボタンのタップイベント
        ImageButton memberButton = rootLayout.findViewById(R.id.imageButton1);
        memberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button reads its fixed index from the configured URL array. The length
                // check makes a missing entry do nothing, and a JSONException from getString is
                // ignored, leaving the tap without effect.
                if (RootActivityImpl.appConfig.getNaviFooterUrls().length() > 0) {
                    try {
                        String moveUrl = RootActivityImpl.appConfig.getNaviFooterUrls().getString(0);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {}
                }
            }
        });

        // いぬボタンのタップイベント
        ImageButton dogButton = rootLayout.findViewById(R.id.imageButton2);
        dogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "1 < length" means the array needs at least two entries before index 1 is read.
                // The same pattern holds for indexes 2, 3 and 4 below.
                if (1 < RootActivityImpl.appConfig.getNaviFooterUrls().length()) {
                    try {
                        String moveUrl = RootActivityImpl.appConfig.getNaviFooterUrls().getString(1);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {}
                }
            }
        });

        // ホテルボタンのタップイベント
        ImageButton hotelButton = rootLayout.findViewById(R.id.imageButton3);
        hotelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (2 < RootActivityImpl.appConfig.getNaviFooterUrls().length()) {
                    try {
                        String moveUrl = RootActivityImpl.appConfig.getNaviFooterUrls().getString(2);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {}
                }
            }
        });

        // ごはんボタンのタップイベント
        ImageButton mealButton = rootLayout.findViewById(R.id.imageButton4);
        mealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (3 < RootActivityImpl.appConfig.getNaviFooterUrls().length()) {
                    try {
                        String moveUrl = RootActivityImpl.appConfig.getNaviFooterUrls().getString(3);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {}
                }
            }
        });

        // おみやげボタンのタップイベント
        ImageButton souvenirButton = rootLayout.findViewById(R.id.imageButton5);
        souvenirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (4 < RootActivityImpl.appConfig.getNaviFooterUrls().length()) {
                    try {
                        String moveUrl = RootActivityImpl.appConfig.getNaviFooterUrls().getString(4);
                        openMoveUrl(moveUrl);
                    } catch (JSONException e) {}
                }
            }
        });
    }

    /**
     * スポット情報のロード
     */
    private void loadSpots() {
        // The list is recreated on every call. A null spot config leaves it empty, which makes
        // addMarkers and the menu's spot rows produce nothing.
        spots = new ArrayList<MapSpot>();
        try {
            if (RootActivityImpl.appConfig.getNaviSpots() != null) {
                for (int index = 0; index < RootActivityImpl.appConfig.getNaviSpots().length(); index++) {
                    JSONObject spot = RootActivityImpl.appConfig.getNaviSpots().getJSONObject(index);
                    MapSpot mapSpot = new MapSpot();

                    // Every spot object needs an int "category" plus "label", "name", "latitude"
                    // and "longitude". The coordinates are read as strings and parsed into
                    // doubles.
                    mapSpot.setCategory(spot.getInt("category"));
                    mapSpot.setLabel(spot.getString("label"));
                    mapSpot.setName(spot.getString("name"));
                    mapSpot.setLatitude(Double.parseDouble(spot.getString("latitude")));
                    mapSpot.setLongitude(Double.parseDouble(spot.getString("longitude")));

                    spots.add(mapSpot);
                }
            }
        }
        catch(JSONException e){}
    }

    /**
     * メニュー情報のロード
     */
    private void loadMenuItems() {
        // Reads spots, so loadSpots must run first, as onCreateView does.
        String dataPath = StoragePaths.from(
                this.activity.getApplicationContext()).getDataPath();
        menuItems = new ArrayList<MenuItem>();
        try {
            // Each category becomes a header row followed by the spots whose category equals its
            // index. For example, categories [A, B] and spots with categories 1, 0, 1 give A,
            // spot2, B, spot1, spot3. A spot whose category matches no index is not listed.
            for (int index = 0; index < RootActivityImpl.appConfig.getNaviCategories().length(); index++) {
                String category = RootActivityImpl.appConfig.getNaviCategories().getString(index);
                MenuItem categoryItem = new MenuItem();
                categoryItem.setType(MenuItem.ItemType.CATEGORY);
                categoryItem.setTitle(category);
                categoryItem.setColor(getCategoryColor(index));
                menuItems.add(categoryItem);
                for (MapSpot mapSpot : spots) {
                    if (mapSpot.getCategory() != index) {
                        continue;
                    }
                    MenuItem contentItem = new MenuItem();
                    contentItem.setType(MenuItem.ItemType.CONTENT);
                    // Menu row icons use the "map_menu_number_" file for the spot's label, which
                    // is a different file from the marker icon's "map_number_".
                    contentItem.setIconPath(dataPath + String.format(
                            "doggys_island/map_menu_number_%s.png", mapSpot.getLabel()));
                    contentItem.setTitle(mapSpot.getName());
                    contentItem.setColor(contentColor);
                    menuItems.add(contentItem);
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * 地図のコントロールボタンを右上に移動する
     */
    private void repositionZoomControls() {
        try {
            View mapRootView = mapFragment.getView();
            // Looks up the view with id 1 inside the map fragment's view tree. It then moves the
            // child at index 4 (the fifth child) of that view's parent.
            View zoomControlsView = mapRootView.findViewById(Integer.parseInt("1"));
            // 地図コントロールの親から5番目の子ビューを取得
            View minView = ((ViewGroup) zoomControlsView.getParent()).getChildAt(4);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) minView.getLayoutParams();

            // Aligns the view to the parent's end and top. Setting ALIGN_PARENT_START to 0 removes
            // any start alignment, which would otherwise conflict with the end alignment.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START,0);

            // The margins are 60 dp on top and 12 dp at the end. At density 3.0 these are 180 px
            // and 36 px.
            int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, resources.getDisplayMetrics());
            layoutParams.setMargins(0,topMargin,0,0);
            int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, resources.getDisplayMetrics());
            layoutParams.setMarginEnd(rightMargin);
            minView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 現在地を有効する
     */
    private void enableMyLocation() {
        // Returns only when both fine and coarse location are denied, so either permission is
        // enough. Enabling the my-location layer without a location permission throws
        // SecurityException, which is why the check comes first.
        if ((ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
    }

    /**
     * マーカーを表示する
     */
    private void addMarkers() {
        // One marker per spot is added, with its icon decoded from a file and scaled for each spot
        // in turn.
        for(MapSpot mapSpot : spots) {
            LatLng spotLocation = new LatLng(mapSpot.getLatitude(), mapSpot.getLongitude());
            googleMap.addMarker(new MarkerOptions()
                    .position(spotLocation)
                    .icon(createMarkerIcon(mapSpot))
                    .title(mapSpot.getName()));
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Results are ignored until onMapReady has set bounds. The helper therefore keeps
        // delivering until the map is ready.
        if (locationResult == null || bounds == null) {
            return;
        }
        // The loading indicator shown in onCreateView is hidden by the first accepted result.
        activity.showLoading(false);
        this.lastLocation = locationResult.getLastLocation();
        if (isInBounds(this.lastLocation)) {
            enableMyLocation();
            LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            // Zoom 19 lies within the 18 to 20 limits set in onMapReady.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19.0f));
        } else {
            String content = resources.getString(R.string.doggys_out_of_range_error);
            String button = resources.getString(R.string.dialog_button_ok);
            // An outside-bounds location only shows a dialog with an empty title. The camera stays
            // where it is and the my-location layer is not enabled.
            BitmapUtils.showDialog(this.activity,"", content, button);
        }
        // Both branches mark the location as found and stop updates. Only the first accepted
        // result acts, and onResume does not restart the helper afterwards.
        locationFound = true;
        locationHelper.stop();
    }

    /**
     * onCreate
     * フラグメントに引き継ぐ
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentTag = "NaviFragment";
        // The cast requires the host activity to be a RootActivityImpl. The fragment tag set here
        // is what openMoveUrl passes to the fragment listener.
        activity = (RootActivityImpl) this.getActivity();
        resources = this.getActivity().getResources();
        displayMetrics = this.getActivity().getResources().getDisplayMetrics();
    }

    /**
     * onCreateView
     * 画面を生成する
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return ルートレイアウト
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything is built only when there is no saved state. With saved state, the current
        // rootLayout field is returned as is.
        if (savedInstanceState == null) {
            rootLayout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(R.layout.fragment_doggys_navi, null);
            // The loading indicator stays visible until onLocationResult accepts a result.
            activity.showLoading(true);
            locationHelper = new NaviLocationHelper(activity, this);
            locationHelper.start();
            // Spots must be loaded before menu items, and menu items before setupViews, because
            // the menu panel created later reads menuItems.
            loadSpots();
            loadMenuItems();
            mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
            // onMapReady is called later through this request. Until then, googleMap and bounds
            // stay null.
            mapFragment.getMapAsync(this);
            setupViews();
        }
        return rootLayout;
    }

    /**
     * 廃棄処理
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mapFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity's state
            // has been saved.
            activity.getSupportFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
        }
    }

    /**
     * menuパネルを閉じる
     *
     * @param groundOverlay groundOverlay
     */
    @Override
    public void onGroundOverlayClick(GroundOverlay groundOverlay) {
        // Any overlay tap closes the menu panel, just as a map tap does.
        toggleMenuPanel(false);
    }

    /**
     * menuパネルを閉じる
     *
     * @param latLng latLng
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the map closes the menu. If the panel is already hidden, toggleMenuPanel
        // returns early.
        toggleMenuPanel(false);
    }

    /**
     * onMapReady
     * 地図を設定する
     *
     * @param map googleMap
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Zoom is limited to the 18 to 20 range. Map type NONE hides base map tiles, so the tile
        // overlay added below supplies what is drawn.
        googleMap.setMinZoomPreference(MIN_ZOOM);
        googleMap.setMaxZoomPreference(MAX_ZOOM);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        googleMap.setOnGroundOverlayClickListener(this);
        googleMap.setOnMapClickListener(this);

        addMarkers();

        // These literals apply only when the configured corners cannot be read. If a read throws
        // partway, the values read before it are kept. For example, a failing northeast array
        // leaves the configured southwest with the literal northeast.
        double swLatitude = 35.62114334106445;
        double swLongitude = 140.27197265625;
        double neLatitude = 35.62477111816406;
        double neLongitude = 140.27638244628906;

        try {
            swLatitude = RootActivityImpl.appConfig.getNaviSouthWest().getDouble(0);
            swLongitude = RootActivityImpl.appConfig.getNaviSouthWest().getDouble(1);
            neLatitude = RootActivityImpl.appConfig.getNaviNorthEast().getDouble(0);
            neLongitude = RootActivityImpl.appConfig.getNaviNorthEast().getDouble(1);
        } catch (JSONException e) {}

        // LatLngBounds throws IllegalArgumentException when the southwest latitude is greater than
        // the northeast latitude.
        bounds = new LatLngBounds(new LatLng(swLatitude, swLongitude), new LatLng(neLatitude, neLongitude));

        // Restricts the camera's target to the bounds. isInBounds uses the same bounds for the
        // location check.
        googleMap.setLatLngBoundsForCameraTarget(bounds);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.62303161621094,140.27334594726562), 19.0f));

        // Tiles are 256 × 256. The template is read on each request, and its {zoom}, {x} and {y}
        // placeholders are replaced. For example, a template ending in {zoom}/{x}/{y}.png yields
        // 19/5/7.png for zoom 19, x 5 and y 7.
        UrlTileProvider tileProvider = new UrlTileProvider(256, 256) {
            @Override
            public synchronized URL getTileUrl(int x, int y, int zoom) {
                String mapTileUrl = RootActivityImpl.appConfig.getNaviTileUrl();
                String url = mapTileUrl.replace("{zoom}",String.valueOf(zoom))
                        .replace("{x}",String.valueOf(x)).replace("{y}",String.valueOf(y));
                try {
                    return new URL(url);
                } catch (MalformedURLException e) {
                    // A template that does not form a valid URL raises AssertionError from the
                    // tile request.
                    throw new AssertionError(e);
                }
            }
        };
        tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));

        repositionZoomControls();
        // The bottom padding equals the footer's height, so the map's controls and camera centre
        // sit above the footer. If the footer has not been laid out yet, its height is 0.
        int bottomPadding = footer.getHeight();
        googleMap.setPadding(0, 0, 0, bottomPadding);
    }

    /**
     * onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        if (locationHelper != null) {
            // Location updates stop while paused. The null check covers a view that was never
            // built.
            locationHelper.stop();
        }
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.updateHeader();
        // Hides the activity's own footer while this screen is shown and sets the header buttons
        // for this screen.
        activity.setFooterVisible(false);
        if (activity.headerBar != null) {
            activity.headerBar.setLeftButton(0);
            activity.headerBar.setLeftSecondButton(0);
            activity.headerBar.setRightButton(2);
            activity.headerBar.setRightSecondButton(2);
        }
        // Updates restart on resume only until a location has been accepted. After that,
        // locationFound keeps the helper stopped.
        if (locationHelper != null && !locationFound) {
            locationHelper.start();
        }
    }
}
