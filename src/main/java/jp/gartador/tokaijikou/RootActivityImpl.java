/*
 * Hosts the app's single screen: a header bar, a fragment container with progress and error
 * overlays, and a five-button tab bar, all built in code. load restarts a loader keyed by a LOAD_
 * id. onLoadFinished parses each XML reply into a fresh model object and swaps it into the shared
 * fields only when parsing succeeds. It then selects the first tab, handles login results or opens
 * a browser. Fragments call the many public event methods, which all funnel into route, and the
 * public scale and visibility methods give them screen size and overlay control.
 */
package jp.gartador.tokaijikou;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.gartador.tokaijikou.beacon.BeaconInfo;
import jp.gartador.tokaijikou.common.custom_layout.MenuItemView;
import jp.gartador.tokaijikou.fragment.ShopListFragment;
import jp.gartador.tokaijikou.fragment.mycar.MycarLoginFragment;
import jp.gartador.tokaijikou.fragment.navi.NaviFragment;
import jp.gartador.tokaijikou.fragment.point.PointFragment;
import jp.gartador.tokaijikou.model.AppConfig;
import jp.gartador.tokaijikou.model.AppSettings;
import jp.gartador.tokaijikou.model.FavoriteList;
import jp.gartador.tokaijikou.model.MemberInfo;
import jp.gartador.tokaijikou.model.ShopDetailList;
import jp.gartador.tokaijikou.network.client.AppVersionChecker;
import jp.gartador.tokaijikou.storage.StoragePaths;
import jp.gartador.tokaijikou.xml.XmlPostLoader;
import jp.gartador.tokaijikou.xml.XmlResponseParser;

/**
 * アプリの起動画面。ヘッダー・コンテンツ・タブバーを持ち、各画面（フラグメント）のイベントを受けてサーバーと通信する
 */
public class RootActivityImpl extends FragmentActivity implements LoaderManager.LoaderCallbacks<String> {

    /**
     * Registered as not exported in onCreate, so only broadcasts from this app trigger a token
     * resend.
     */
    public static final String TOKEN_REFRESH_ACTION = "jp.gartador.tokaijikou.TOKEN_REFRESH";

    /**
     * Static and set in onCreate; onCreateLoader reads its base URL and auth, so no load may start
     * before that.
     */
    public static AppConfig appConfig;
    /**
     * Replaced wholesale by onLoadFinished after a successful parse; readers keep seeing the
     * previous list until then.
     */
    public static ShopDetailList shopDetails = new ShopDetailList();
    public static FavoriteList favorites = new FavoriteList();
    public static BeaconSensor beaconSensor = new BeaconSensor();

    // 画像がデザインされた画面幅(px)
    private static final float DESIGN_WIDTH = 640f;
    /**
     * These double as loader ids. Restarting an id drops any request still running under it, so
     * only the latest request per kind delivers a result.
     */
    private static final int LOAD_SHOPS = 1, LOAD_FAVORITES = 2, LOAD_SETTINGS = 3, LOAD_LOGIN = 4, LOAD_MEMBER = 5, LOAD_OTT = 6, LOAD_TOKEN = 7;
    /**
     * Index order is tab order, 0 through 4. selectTab, updateTitle and TabBar all index this
     * array.
     */
    private static final String[] TAB_TITLES = {"店舗一覧", "ポイントカード", "パークマップ", "マイカーログイン", "お気に入り"};

    public Resources resources;
    public String appKey, appId = "", favoriteKey = "favorite_shops", loginTarget = "";
    public boolean memberCardListMode, forceEan13, favoriteEnabled, homeVisible, backVisible, categoryMode, filterActive, isOffline;
    public float fontScale = 1f, textScale = 1f, scaleBase = 1f;
    public int pageState, dialogState;

    public TabBar tabBar;
    public HeaderBar headerBar;
    public Refreshable sideMenu;
    public Object footerMenu, shopFilter;
    public MemberInfo memberInfo, memberSettings, memberData;
    public AppSettings appSettings, pointSettings, appVersionInfo;
    public MemberCard memberCard = new MemberCard();

    /**
     * Zero until updateDisplayMetrics fills it, which onCreate does before building views.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();
    private ProgressBar progressView;
    private TextView errorView;
    private int contentId;
    /**
     * -1 means no tab shown yet. updateTitle then shows the app name, and the first shop reply
     * selects tab 0.
     */
    private int currentTab = -1, previousTab;

    private final BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The title and button text come from resources; only the message comes from the
            // broadcast's "message" extra.
            showNotice(getString(R.string.dialog_notification_title), intent.getStringExtra("message"), getString(R.string.dialog_button_close));
        }
    };

    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendToken();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 画面は店舗一覧から作り直すので、回転前のフラグメントは復元しない（復元するとヘッダー等を作る前に呼ばれる）
        super.onCreate(null);
        resources = getResources();
        appKey = getPackageName();
        // Must come before any load call, because onCreateLoader reads the base URL from
        // appConfig.
        appConfig = AppConfig.init(this);
        updateDisplayMetrics();
        // Empty placeholders keep memberInfo and the settings fields non-null before the first
        // server reply.
        setMember(new MemberInfo());
        setSettings(new AppSettings());

        headerBar = new HeaderBar(this);
        tabBar = new TabBar(this);
        FrameLayout content = new FrameLayout(this);
        // The generated id lets showFragment replace the container's content by id.
        contentId = View.generateViewId();
        FrameLayout fragments = new FrameLayout(this);
        fragments.setId(contentId);
        content.addView(fragments);
        progressView = new ProgressBar(this);
        // Starts visible. setProgressVisible hides it, and onLoadFinished does so only on an empty
        // reply, so a later success leaves it showing unless another caller hides it.
        content.addView(progressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        errorView = new TextView(this);
        errorView.setText("通信エラーが発生しました");
        errorView.setVisibility(View.GONE);
        content.addView(errorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(headerBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the content area all space left between header and tab
        // bar.
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(tabBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // currentTab is still -1 here, so the title is the app name.
        updateTitle();

        registerReceiver(alertReceiver, new IntentFilter("show_alert_notification"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(tokenReceiver, new IntentFilter(TOKEN_REFRESH_ACTION), Context.RECEIVER_NOT_EXPORTED);
        // The answer isn't awaited. sortByDistance checks permission again when shops arrive, so
        // the first list can stay unsorted if the user hasn't answered yet.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        // These loaders have different ids, so they run side by side and may finish in any order.
        load(LOAD_SETTINGS, "app_settings", "");
        load(LOAD_FAVORITES, "favorites", "");
        load(LOAD_SHOPS, "shops", "");
        // A stored access token from an earlier login triggers a member reload; without one the
        // member stays the empty placeholder.
        if (!StoragePaths.getInstance(this).getAccessToken(appKey).equals("")) {
            load(LOAD_MEMBER, "member", "");
        }
        sendToken();
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in onCreate; leaving them registered would leak this
        // activity.
        unregisterReceiver(alertReceiver);
        unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance gets later intents here, not in onCreate, so both paths go through
        // handleIntent.
        handleIntent(intent);
    }

    // 通知から起動された場合はメッセージを表示する
    private void handleIntent(Intent intent) {
        // Only intents whose type is "notification" show a dialog, with title, message and button
        // text taken from extras.
        if (intent != null && "notification".equals(intent.getType())) {
            showNotice(intent.getStringExtra("title"), intent.getStringExtra("message"), intent.getStringExtra("button"));
        }
    }

    private void showNotice(String title, String message, String button) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    // ---- サーバー通信 ----

    private void load(int id, String path, String body) {
        // Path and body travel in the args bundle so onCreateLoader can build the request from the
        // id alone.
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("body", body);
        LoaderManager.getInstance(this).restartLoader(id, args, this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // The URL is the configured base plus the path, e.g. base + "favorites/regist".
        return new XmlPostLoader(this, appConfig.getBaseUrl() + args.getString("path"), args.getString("body"),
                appConfig.getBasicAuthUser(), appConfig.getBasicAuthPassword());
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String xml) {
        int id = loader.getId();
        // Destroying the finished loader stops the same reply from being delivered again, for
        // example after a configuration change.
        LoaderManager.getInstance(this).destroyLoader(id);
        // A null or empty reply counts as failure. A failed login shows the login form's error
        // text; any other kind shows the generic error overlay.
        if (xml == null || xml.equals("")) {
            setProgressVisible(false);
            if (id == LOAD_LOGIN) {
                showLoginError();
            } else {
                setErrorVisible(true);
            }
            return;
        }
        switch (id) {
            case LOAD_SHOPS:
                ShopDetailList shops = new ShopDetailList();
                // A fresh list is parsed and kept only on success, so a bad reply leaves the old
                // shopDetails in place.
                if (parse(shops, xml)) shopDetails = sortByDistance(shops);
                // Only the first shop reply picks a tab; a later refresh keeps whatever tab is
                // showing.
                if (currentTab < 0) selectTab(0);
                break;
            case LOAD_FAVORITES:
                FavoriteList list = new FavoriteList();
                if (parse(list, xml)) favorites = list;
                break;
            case LOAD_SETTINGS:
                AppSettings settings = new AppSettings();
                if (parse(settings, xml)) setSettings(settings);
                // Runs even when parsing failed, using whatever appVersionInfo currently holds.
                checkVersion();
                break;
            case LOAD_LOGIN:
            case LOAD_MEMBER:
                MemberInfo member = new MemberInfo();
                // The parse result is ignored; the "200" status string alone decides success.
                parse(member, xml);
                if (member.statusCode.equals("200")) {
                    // Saving the token makes the next start issue LOAD_MEMBER from onCreate.
                    StoragePaths.getInstance(this).setAccessToken(appKey, member.getAccessToken());
                    StoragePaths.getInstance(this).setAppUsersId(appKey, member.getUsersId());
                    setMember(member);
                    Fragment point = getSupportFragmentManager().findFragmentByTag("PointFragment");
                    // A fresh login opens the point card. A member reload only refreshes a point
                    // fragment that is already attached.
                    if (id == LOAD_LOGIN) {
                        showFragment(new PointFragment(), "PointFragment", false);
                    } else if (point != null) {
                        ((PointFragment) point).updateViews();
                    }
                } else if (id == LOAD_LOGIN) {
                    showLoginError();
                }
                break;
            case LOAD_OTT:
                // Plain text search, not XML parsing. The first url element is used, +5 skips
                // "<url>", and only &amp; is unescaped, e.g. "<url>a?x=1&amp;y=2</url>" opens
                // "a?x=1&y=2".
                int start = xml.indexOf("<url>"), end = xml.indexOf("</url>");
                if (start >= 0 && end > start) {
                    openUrl(xml.substring(start + 5, end).replace("&amp;", "&"));
                }
                break;
        }
    }

    /**
     * Returns false on any exception. The parser object may be partly filled then, which is why
     * callers parse into a fresh object and discard it on failure.
     */
    private boolean parse(XmlResponseParser parser, String xml) {
        try {
            parser.parseXml(xml);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // 現在地が分かれば各店舗までの距離(km)を入れて近い順に並べる
    private ShopDetailList sortByDistance(ShopDetailList shops) {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location here = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Takes the first non-null cached location among enabled providers, in the order
            // given. No new fix is requested, so a device with no cached fix gets an unsorted
            // list.
            for (String provider : manager.getProviders(true)) {
                if (here == null) here = manager.getLastKnownLocation(provider);
            }
        }
        // Without a location the list keeps server order and no distances are set.
        if (here == null) return shops;
        float[] meters = new float[1];
        for (ShopDetailList shop : shops.getShops()) {
            // distanceBetween writes meters into meters[0], and dividing by 1000 gives km, e.g.
            // 2500 m becomes 2.5.
            Location.distanceBetween(here.getLatitude(), here.getLongitude(), shop.getLatitude(), shop.getLongitude(), meters);
            shop.setDistance(meters[0] / 1000);
        }
        shops.sortShopsByDistance();
        return shops;
    }

    // プッシュ通知のトークンをサーバーへ送る
    private void sendToken() {
        String token = StoragePaths.getInstance(this).read("token");
        // An empty stored token means none yet; the token is URL-encoded into the form body.
        if (!token.equals("")) load(LOAD_TOKEN, "push_token", "token=" + encode(token));
    }

    private void setMember(MemberInfo member) {
        // All three fields alias one object, so a change made through any of them shows in all.
        memberInfo = memberSettings = memberData = member;
    }

    private void setSettings(AppSettings settings) {
        appSettings = pointSettings = appVersionInfo = settings;
    }

    // 新しいバージョンがあればお知らせする
    private void checkVersion() {
        AppVersionChecker checker = new AppVersionChecker(this);
        checker.setListener(new AppVersionChecker.VersionCheckListener() {
            @Override
            public void onResult(int result) {
                // Only result 1 shows the alert; every other result is ignored.
                if (result == 1) {
                    showAlert("新しいバージョン(" + appVersionInfo.getLatestVersion() + ")があります。アップデートしてください。");
                }
            }
        });
        checker.checkVersion(this);
    }

    private void showLoginError() {
        // The error is shown only if the login fragment is attached; otherwise it is dropped.
        Fragment login = getSupportFragmentManager().findFragmentByTag("MycarLoginFragment");
        if (login != null) {
            ((MycarLoginFragment) login).showErrorText();
        }
    }

    // ---- 画面切り替え ----

    public void selectTab(int tab) {
        // previousTab lets back from the park map return to the tab shown before it.
        previousTab = currentTab;
        currentTab = tab;
        setFooterVisible(true);
        // Tabs 0 and 4 share ShopListFragment and differ only by arguments. Tab 0 is map search
        // with category 0. Tab 4 is favorites with category -1 and its tab title.
        if (tab == 0 || tab == 4) {
            ShopListFragment shops = new ShopListFragment();
            Bundle args = new Bundle();
            args.putBoolean("CategoryToShop", false);
            args.putString("TYPE_SEARCH", tab == 0 ? "search_map" : "favorite");
            args.putInt("CATEGORY_ID", tab == 0 ? 0 : -1);
            args.putString("CATEGORY_SHOP", tab == 0 ? getString(R.string.category_shop) : TAB_TITLES[tab]);
            shops.setArguments(args);
            showFragment(shops, "ShopFragment", false);
        } else if (tab == 1 && memberInfo.statusCode.equals("200")) {
            showFragment(new PointFragment(), "PointFragment", false);
        } else if (tab == 2) {
            showFragment(new NaviFragment(), "NaviFragment", false);
        } else {
            showFragment(new MycarLoginFragment(), "MycarLoginFragment", false);
        }
        // Only row 0 is marked; TabBar ignores other rows.
        tabBar.selectTab(tab, 0);
        updateTitle();
    }

    // パークマップではタブバーが隠れるので、戻るキーで前の画面へ戻る
    @Override
    public void onBackPressed() {
        // The park map view shows no header back path here, so back re-selects the previous tab
        // rather than leaving the activity.
        if (currentTab == 2) {
            selectTab(previousTab);
        } else {
            super.onBackPressed();
        }
    }

    private void showFragment(Fragment fragment, String tag, boolean back) {
        setErrorVisible(false);
        // replace keeps one fragment in the container. Only back=true, used by
        // move_login_cart_plus, adds a back-stack entry for the header's back button to pop.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(contentId, fragment, tag);
        if (back) transaction.addToBackStack(tag);
        // Loader replies can arrive after state is saved, when commit() would throw; this variant
        // commits anyway.
        transaction.commitAllowingStateLoss();
    }

    private void openUrl(String url) {
        // Throws ActivityNotFoundException if no installed app handles the URI.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // ---- フラグメントからのイベント ----

    public void requestAction(String screen, String action, Bundle args) { route(action, args); }
    /**
     * These entry points ignore their first argument and pass the second to route. sendRequest
     * passes null args, so from it the cases that act are request_ott_gnote and maintenance, which
     * don't read args.
     */
    public void requestMove(String screen, String move, Bundle args) { route(move, args); }
    public void performAction(String tag, String action, Bundle args) { route(action, args); }
    public void navigate(String tag, String action, Bundle args) { route(action, args); }
    public void onFragmentEvent(String name, String event, Bundle args) { route(event, args); }
    public void sendEvent(String tag, String event, Bundle args) { route(event, args); }
    public void sendRequest(String deeplink, String url, Object result) { route(url, null); }

    private void route(String event, Bundle args) {
        // Event names not listed here are ignored.
        switch (event) {
            case "FAVORITE_CHANGE":
                // The reply is handled as LOAD_FAVORITES, so it replaces the favorites list when
                // it parses.
                load(LOAD_FAVORITES, args.getBoolean("FAVORITE_REGIST") ? "favorites/regist" : "favorites/delete",
                        "shop_id=" + args.getInt("FAVORITE_ID"));
                break;
            case "MYCAR_LOGIN":
                // Both values are form-encoded, e.g. "12 34" becomes "12+34".
                load(LOAD_LOGIN, "mycar/login", "car_number=" + encode(args.getString("USER_CAR_NUMBER"))
                        + "&phone_number=" + encode(args.getString("USER_PHONE_NUMBER")));
                break;
            case "move_login_cart_plus":
                showFragment(new MycarLoginFragment(), "MycarLoginFragment", true);
                break;
            case "move_web":
                openUrl(args.getString("MOVE_URL"));
                break;
            case "move_access":
                ShopDetailList shop = shopDetails.findShopById(args.getInt("shop_id"));
                if (shop != null) {
                    String place = shop.getLatitude() + "," + shop.getLongitude();
                    // Builds a geo URI with the coordinates and the encoded shop name as label,
                    // e.g. "geo:35.1,136.9?q=35.1,136.9(name)". An unknown shop id does nothing.
                    openUrl("geo:" + place + "?q=" + place + "(" + Uri.encode(shop.getShopName()) + ")");
                }
                break;
            case "request_ott_gnote":
                load(LOAD_OTT, "gnote/ott", "");
                break;
            case "maintenance":
                setErrorVisible(true);
                break;
        }
    }

    private static String encode(String value) {
        // UTF-8 is always available, so the fallback of returning the raw value is practically
        // unreachable.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public void sendMessageToFragment(String tag, String message, Bundle args) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        // The tag only gates delivery: the result goes to whatever listener is registered for the
        // message key, and nothing is sent unless the tagged fragment is visible.
        if (fragment != null && fragment.isVisible()) {
            getSupportFragmentManager().setFragmentResult(message, args == null ? new Bundle() : args);
        }
    }

    /**
     * Both reloads share LOAD_MEMBER, so a second call while one is running replaces it.
     */
    public void reloadMemberPoints() { load(LOAD_MEMBER, "member", ""); }
    public void reloadCardPoints() { load(LOAD_MEMBER, "member", ""); }

    public void showAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.dialog_button_ok, null).show();
    }

    // ---- 画面サイズ ----

    public void updateDisplayMetrics() {
        // getScale and the size getters read these cached values, so call this again after the
        // window size changes.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        fontScale = getResources().getConfiguration().fontScale;
        textScale = fontScale;
    }

    public float getScreenWidth() { return metrics.widthPixels; }
    public float getScreenHeight() { return metrics.heightPixels; }
    /**
     * Ratio of screen width to the 640 px design width, e.g. 1080 px gives 1.6875 and 640 px gives
     * 1.
     */
    public float getScale() { return metrics.widthPixels / DESIGN_WIDTH; }
    public float getScaleRatio() { return getScale(); }
    public float getScaleFactor() { return getScale(); }
    public float getImageScale() { return getScale(); }
    public float getDensity() { return metrics.density; }

    // ---- 表示状態 ----

    public void showLoading(boolean visible) { setProgressVisible(visible); }
    /**
     * These aliases all drive the same progress overlay.
     */
    public void setLoadingVisible(boolean visible) { setProgressVisible(visible); }
    public void setBusy(boolean busy) { setProgressVisible(busy); }
    public void setRefreshing(boolean refreshing) { setProgressVisible(refreshing); }
    public void setProgressVisible(boolean visible) { progressView.setVisibility(visible ? View.VISIBLE : View.GONE); }
    public void setErrorVisible(boolean visible) { errorView.setVisibility(visible ? View.VISIBLE : View.GONE); }
    public void setHeaderVisible(boolean visible) { headerBar.setVisibility(visible ? View.VISIBLE : View.GONE); }
    public void setFooterVisible(boolean visible) { tabBar.setVisibility(visible ? View.VISIBLE : View.GONE); }
    public void setFilterVisible(boolean visible) { }
    public void updateHeader() { headerBar.left.setVisibility(backVisible ? View.VISIBLE : View.GONE); }
    /**
     * -1 shows the app name; any other value must be a valid tab index.
     */
    public void updateTitle() { headerBar.title.setText(currentTab < 0 ? getString(R.string.app_name) : TAB_TITLES[currentTab]); }
    public void hideOverlays() { setErrorVisible(false); }
    public void clearMapOverlay() { }
    public void refreshState() { updateHeader(); }
    /**
     * Enables only the bar itself; ViewGroup.setEnabled doesn't change the child buttons.
     */
    public void unlockLayout() { tabBar.setEnabled(true); }
    public void setMenuItem(String name, MenuItemView item) { }
    public void setMenuItemLocked(boolean locked) { }
    public void setDialogState(int state) { dialogState = state; }

    // ---- 画面部品 ----

    /** 画面下部のタブバー（店舗一覧・ポイントカード・パークマップ・マイカーログイン・お気に入り） */
    public class TabBar extends LinearLayout {
        /**
         * One Button per entry in TAB_TITLES, in tab order.
         */
        private final Button[] tabs = new Button[TAB_TITLES.length];

        TabBar(Context context) {
            super(context);
            for (int i = 0; i < tabs.length; i++) {
                // The loop index is copied into a final local so each click listener keeps its own
                // tab number.
                final int tab = i;
                tabs[i] = new Button(context);
                tabs[i].setText(TAB_TITLES[i]);
                tabs[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RootActivityImpl.this.selectTab(tab);
                    }
                });
                // Zero width with weight 1 gives every button the same width.
                addView(tabs[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        }

        // 1段目(row 0)のタブの選択状態を切り替える
        private void mark(int tab, int row, boolean selected) {
            // Rows other than 0 and out-of-range tabs are ignored.
            if (row == 0 && tab >= 0 && tab < tabs.length) {
                // The loop runs only when selecting: all tabs are reset first so exactly one is
                // red, e.g. selecting 2 turns 0-4 black, then 2 red. Deselecting resets only the
                // given tab.
                for (int i = 0; i < tabs.length && selected; i++) {
                    tabs[i].setSelected(false);
                    tabs[i].setTextColor(Color.BLACK);
                }
                tabs[tab].setSelected(selected);
                tabs[tab].setTextColor(selected ? Color.RED : Color.BLACK);
            }
        }

        /**
         * The first four methods select a tab in the given row; the rest deselect a row-0 tab.
         */
        public void setTabState(int tab, int row) { mark(tab, row, true); }
        public void setTabIcon(int tab, int row) { mark(tab, row, true); }
        public void selectTab(int tab, int row) { mark(tab, row, true); }
        public void selectTabLabel(int tab, int row) { mark(tab, row, true); }
        public void resetTabState(int tab) { mark(tab, 0, false); }
        public void resetTabIcon(int tab) { mark(tab, 0, false); }
        public void resetTab(int tab) { mark(tab, 0, false); }
        public void resetTabLabel(int tab) { mark(tab, 0, false); }
        public void clearTab(int tab) { mark(tab, 0, false); }
        public void clearTabLabel(int tab) { mark(tab, 0, false); }
        public void setTabColor(int tab) { mark(tab, 0, false); }
        public void setTabBackground(int tab) { mark(tab, 0, false); }
    }

    /** 画面上部のヘッダー（戻るボタン・タイトル・再読み込みボタン）。モード 0 で非表示 */
    public class HeaderBar extends LinearLayout {
        final TextView left, title, right;

        HeaderBar(Context context) {
            super(context);
            // Pops only entries added by showFragment with back set to true.
            left = button("＜", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSupportFragmentManager().popBackStack();
                }
            });
            title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            right = button("↻", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-requests shops and favorites. Since currentTab is already set, the new
                    // shop list doesn't change the tab.
                    load(LOAD_SHOPS, "shops", "");
                    load(LOAD_FAVORITES, "favorites", "");
                }
            });
        }

        private TextView button(String text, OnClickListener listener) {
            TextView button = new TextView(getContext());
            button.setText(text);
            // Padding is in raw pixels, not scaled.
            button.setPadding(24, 12, 24, 12);
            button.setOnClickListener(listener);
            // Views are added as created, giving the order left button, title, right button.
            addView(button);
            return button;
        }

        /**
         * Mode 0 hides the button; any other value shows it.
         */
        private void show(View button, int mode) { button.setVisibility(mode == 0 ? View.GONE : View.VISIBLE); }

        public void setLeftButton(int mode) { show(left, mode); }
        public void setLeftSecondButton(int mode) { show(left, mode); }
        public void setLeftButtonMode(int mode) { show(left, mode); }
        public void setLeftIconMode(int mode) { show(left, mode); }
        public void setRightButton(int mode) { show(right, mode); }
        public void setRightSecondButton(int mode) { show(right, mode); }
        public void setRightButtonMode(int mode) { show(right, mode); }
        public void setRightIconMode(int mode) { show(right, mode); }
    }

    /** サイドメニュー（このアプリには無い） */
    public interface Refreshable {
        void refresh();
    }

    /** 会員カード一覧の状態 */
    public class MemberCard {
        public boolean barcodeDialogShown;
        private final CardList cardList = new CardList();

        public CardList getCardList() { return cardList; }
        /**
         * Restarts the LOAD_MEMBER request on the owning activity.
         */
        public void reload() { reloadMemberPoints(); }
    }

    public static class CardList {
        public boolean active;

        public void setActive(boolean active) { this.active = active; }
    }

    /** ビーコン受信の状態 */
    public static class BeaconSensor {
        public boolean enabled;

        public boolean isEnabled() { return enabled; }
    }

    /**
     * Each of these Runnable classes shows one short toast. run must execute on a Looper thread
     * such as the main thread, since Toast.makeText needs one.
     */
    static class CountLimitToast implements Runnable {

        CountLimitToast(RootActivityImpl activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity, activity.resources.getString(R.string.number_of_times), Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
    }

    static class WrongDayToast implements Runnable {

        WrongDayToast(RootActivityImpl activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity, activity.resources.getString(R.string.day_of_the_week), Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
    }

    static class OutsideHoursToast implements Runnable {

        OutsideHoursToast(RootActivityImpl activity, String message) {
            super();
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            // The passed message is appended after the resource text.
            Toast.makeText(activity, activity.resources.getString(R.string.time) + message, Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
        final String message;
    }

    static class AdReceivedToast implements Runnable {

        AdReceivedToast(RootActivityImpl activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity, activity.resources.getString(R.string.advertising), Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
    }

    static class AdInitFailedToast implements Runnable {

        AdInitFailedToast(RootActivityImpl activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity, activity.resources.getString(R.string.advertising_initialize_no), Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
    }

    static class AdInitializedToast implements Runnable {

        AdInitializedToast(RootActivityImpl activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity, activity.resources.getString(R.string.advertising_initialize), Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
    }

    static class NoAdsToast implements Runnable {

        NoAdsToast(RootActivityImpl activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity, activity.resources.getString(R.string.advertising_els), Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
    }

    static class StampEarnedToast implements Runnable {

        StampEarnedToast(RootActivityImpl activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            Toast.makeText(activity, activity.resources.getString(R.string.drawer_stamp_txt), Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
    }

    static class BeaconMessageToast implements Runnable {

        BeaconMessageToast(RootActivityImpl activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            // BeaconInfo.message is read when run executes, not when the toast object is built.
            Toast.makeText(activity, BeaconInfo.message, Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
    }

    static class NotFoundToast implements Runnable {

        NotFoundToast(RootActivityImpl activity, String message) {
            super();
            this.activity = activity;
            this.message = message;
        }

        @Override
        public void run() {
            // The passed message is appended after the resource text.
            Toast.makeText(activity, activity.resources.getString(R.string.no_list) + message, Toast.LENGTH_SHORT).show();
        }

        final RootActivityImpl activity;
        final String message;
    }
}
