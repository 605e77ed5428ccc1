package jp.gartador.tokaijikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.tokaijikou.fragment.BarcodeDialogFragment;
import jp.gartador.tokaijikou.model.FavoriteList;
import jp.gartador.tokaijikou.model.ShopDetailList;
import jp.gartador.tokaijikou.network.service.MyFirebaseMessagingService;
import jp.gartador.tokaijikou.xml.XmlPostLoader;
import stub.AppServer;
import stub.Host;

/** The app's start and the screens RootActivityImpl joins, against the app server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RootActivityImplTest {
    /**
     * Set by launch or by a test that builds the activity itself. controller is kept so tests can
     * pause, stop, resume or recreate the activity.
     */
    private RootActivityImpl activity;
    private ActivityController<RootActivityImpl> controller;

    @Before
    public void startServer() throws Exception {
        AppServer.start(8443);
        // shopDetails and favorites are static on RootActivityImpl. Replacing them keeps lists
        // from an earlier test out of this one.
        RootActivityImpl.shopDetails = new ShopDetailList();
        RootActivityImpl.favorites = new FavoriteList();
    }

    /** Sends the My Car login screen's event with a member's car and phone numbers. */
    private void logIn(String carNumber, String phoneNumber) {
        Bundle login = new Bundle();
        login.putString("USER_CAR_NUMBER", carNumber);
        login.putString("USER_PHONE_NUMBER", phoneNumber);
        // The event goes straight to the activity's handler, so no form has to be filled in.
        activity.onFragmentEvent("MycarLoginFragment", "MYCAR_LOGIN", login);
    }

    /** Launches the app and waits for the first screen's shop rows. */
    private RootActivityImpl launch() {
        // setup runs create, start and resume. The wait allows 15 s for the server's shops to
        // become rows.
        controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        activity = controller.get();
        assertTrue(Host.await(() -> !views(fragment("ShopFragment"), TableRow.class).isEmpty(), 15000));
        return activity;
    }

    /**
     * Returns null when no fragment has the tag or its view is not created yet. views handles a
     * null root by returning an empty list.
     */
    private View fragment(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getView();
    }

    /**
     * Depth-first, with a parent listed before its children, so results follow the on-screen
     * nesting order, e.g. a row's name text comes before its distance text.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (view != null && type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /**
     * One line per TextView in views order, which lets tests check with contains.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        for (TextView text : views(view, TextView.class)) texts.append(text.getText()).append('\n');
        return texts.toString();
    }

    @Test
    public void shopListShowsServerShopsAndFavouriteTogglesOnServer() throws Exception {
        launch();
        // Reads the same stub file the server answers from, so every shop_name there must appear
        // in the list.
        JSONArray shops = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/app.json")), StandardCharsets.UTF_8))
                .getJSONArray("shops");
        String shown = texts(fragment("ShopFragment"));
        for (int i = 0; i < shops.length(); i++) assertTrue(shown.contains(shops.getJSONObject(i).getString("shop_name")));

        // the first row's star pair: [off, on]
        List<ImageView> stars = new ArrayList<>();
        // Only the clickable images in the first row are kept, giving the off and on stars.
        for (ImageView view : views(views(fragment("ShopFragment"), TableRow.class).get(0), ImageView.class)) {
            if (view.hasOnClickListeners()) stars.add(view);
        }
        int id = shops.getJSONObject(0).getInt("id");
        // The loop toggles the favourite twice, once from the current state and once back, so the
        // row ends as it began.
        boolean on = stars.get(1).getVisibility() == View.VISIBLE;
        for (boolean was : new boolean[] {on, !on}) {
            // Clicking the star that is currently shown flips the state. The wait needs both the
            // server-backed id set and the other star's visibility to change.
            stars.get(was ? 1 : 0).performClick();
            assertTrue(Host.await(() -> RootActivityImpl.favorites.getIds().contains(id) != was
                    && stars.get(was ? 0 : 1).getVisibility() == View.VISIBLE, 10000));
            // a fresh favourites request (the header's reload) answers the same
            FavoriteList before = new FavoriteList();
            // An empty replacement list lets the wait detect when the header's reload has put a
            // new list in place. That new list must match the state just set.
            RootActivityImpl.favorites = before;
            activity.headerBar.right.performClick();
            assertTrue(Host.await(() -> RootActivityImpl.favorites != before, 10000));
            assertEquals(!was, RootActivityImpl.favorites.getIds().contains(id));
        }
    }

    @Test
    public void nearbyListShowsShopsNearestFirstWithDistance() {
        // Location permission and a simulated GPS fix are set before launch, so the first list is
        // sorted by distance from this point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.17);
        here.setLongitude(136.931);
        here.setTime(System.currentTimeMillis());
        locations.simulateLocation(here);
        launch();
        StringBuilder shown = new StringBuilder();
        for (TableRow row : views(fragment("ShopFragment"), TableRow.class)) {
            List<TextView> texts = views(row, TextView.class);
            // Texts 1 and 2 are joined without a space, giving values such as "2.02km".
            shown.append(texts.get(0).getText()).append(' ').append(texts.get(1).getText()).append(texts.get(2).getText()).append('\n');
        }
        assertEquals("東海自工 千種店 0.00km\n東海自工 栄サービスセンター 2.02km\n東海自工 大曽根整備工場 2.25km\n"
                + "東海自工 金山ボディショップ 4.07km\n東海自工 名駅店 4.51km\n", shown.toString());
    }

    @Test
    public void favouritesTabListsRegisteredShopsNewestFirst() {
        launch();
        // 103 is registered before 101, and each registration is awaited so the order stays fixed.
        // Tab 4 must then list 101 first and 103 second.
        for (int id : new int[] {103, 101}) {
            Bundle favourite = new Bundle();
            favourite.putBoolean("FAVORITE_REGIST", true);
            favourite.putInt("FAVORITE_ID", id);
            activity.onFragmentEvent("ShopFragment", "FAVORITE_CHANGE", favourite);
            assertTrue(Host.await(() -> RootActivityImpl.favorites.getIds().contains(id), 10000));
        }
        ((ViewGroup) activity.tabBar).getChildAt(4).performClick();
        assertTrue(Host.await(() -> views(fragment("ShopFragment"), TableRow.class).size() == 2, 10000));
        List<TableRow> rows = views(fragment("ShopFragment"), TableRow.class);
        assertEquals(RootActivityImpl.shopDetails.findShopById(101).getShopName(), views(rows.get(0), TextView.class).get(0).getText());
        assertEquals(RootActivityImpl.shopDetails.findShopById(103).getShopName(), views(rows.get(1), TextView.class).get(0).getText());
    }

    @Test
    public void backKeyOnParkMapReturnsToShopListWithTabBar() {
        launch();
        ((ViewGroup) activity.tabBar).getChildAt(2).performClick();
        assertTrue(Host.await(() -> fragment("NaviFragment") != null && activity.tabBar.getVisibility() == View.GONE, 10000));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.await(() -> !views(fragment("ShopFragment"), TableRow.class).isEmpty(), 10000));
        assertEquals(View.VISIBLE, activity.tabBar.getVisibility());
    }

    @Test
    public void refreshedPushTokenReachesServer() {
        launch();
        // nanoTime makes the token unique, so a token sent in an earlier test cannot match.
        String token = "token-" + System.nanoTime();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        // Its own XmlPostLoader posts to the push_token endpoint. The reply is polled until it
        // contains the new token.
        XmlPostLoader kept = new XmlPostLoader(activity, RootActivityImpl.appConfig.getBaseUrl() + "push_token", "",
                RootActivityImpl.appConfig.getBasicAuthUser(), RootActivityImpl.appConfig.getBasicAuthPassword());
        assertTrue(Host.await(() -> kept.postRequest().contains("<token>" + token + "</token>"), 10000));
    }

    @Test
    public void mycarLoginShowsPointCardAndEmptyFieldAlerts() {
        launch();
        ((ViewGroup) activity.tabBar).getChildAt(3).performClick();
        assertTrue(Host.await(() -> views(fragment("MycarLoginFragment"), EditText.class).size() == 2, 5000));
        List<EditText> fields = views(fragment("MycarLoginFragment"), EditText.class);
        ViewGroup box = (ViewGroup) fields.get(1).getParent();
        View login = null;
        // The login button is taken to be the first clickable ImageView after the phone field
        // within the same parent.
        for (int i = box.indexOfChild(fields.get(1)) + 1; login == null; i++) {
            if (box.getChildAt(i) instanceof ImageView && box.getChildAt(i).hasOnClickListeners()) login = box.getChildAt(i);
        }
        // Only the car number is filled in, so the click shows the dialog_not_input_mycar alert.
        // Adding the phone number then leads to the point screen for that member.
        fields.get(0).setText("1234");
        login.performClick();
        assertEquals(activity.getString(R.string.dialog_not_input_mycar),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        fields.get(1).setText("0521234567");
        login.performClick();
        assertTrue(Host.await(() -> texts(fragment("PointFragment")).contains("保有ポイント 1200pt"), 10000));
        assertTrue(texts(fragment("PointFragment")).contains("会員ランク 2"));
    }

    @Test
    public void barcodeDialogEncodesGivenMemberNumber() throws Exception {
        launch();
        BarcodeDialogFragment dialog = BarcodeDialogFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("MEMBERSHIP_NUMBER", "1000000023459");
        args.putInt("POSITION", 1);
        args.putInt("MEMBERSHIP_POSITION", 1);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "BarcodeDialog");
        assertTrue(Host.await(() -> dialog.getDialog() != null && dialog.getDialog().isShowing(), 5000));

        String decoded = null;
        // Each bitmap image in the dialog is given to ZXing. Images that are not barcodes throw
        // NotFoundException and leave decoded unchanged.
        for (ImageView view : views(dialog.getDialog().getWindow().getDecorView(), ImageView.class)) {
            if (!(view.getDrawable() instanceof BitmapDrawable)) continue;
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            try {
                decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
            } catch (com.google.zxing.NotFoundException notBarcode) {
                // the popup's other images
            }
        }
        assertEquals("1000000023459", decoded);
    }

    @Test
    public void pointCardInfoTapOpensWebPage() throws Exception {
        launch();
        logIn("5678", "0529876543");
        assertTrue(Host.await(() -> texts(fragment("PointFragment")).contains("保有ポイント"), 10000));

        Intent intent = null;
        // Only the first clickable image is clicked, and the activity it starts is kept. It must
        // be a VIEW intent for pointSettings' info URL.
        for (ImageView view : views(fragment("PointFragment"), ImageView.class)) {
            if (intent == null && view.hasOnClickListeners()) {
                view.performClick();
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.pointSettings.getInfoUrl(), intent.getDataString());
    }

    @Test
    public void favouriteRegistrationThatFailsClosesItsProgressDialog() throws Exception {
        launch();
        ImageView starOff = null;
        // The first visible clickable image in the first row is the star that registers a
        // favourite.
        for (ImageView view : views(views(fragment("ShopFragment"), TableRow.class).get(0), ImageView.class)) {
            if (starOff == null && view.hasOnClickListeners() && view.getVisibility() == View.VISIBLE) starOff = view;
        }
        // The server on 8443 is stopped, so the registration request fails. The finally block
        // removes the system property named after AppServer and the port, then starts the server
        // again for later tests.
        AppServer.start(8443).stop(0);
        try {
            starOff.performClick();
            // The progress dialog must be showing right after the click and must close within 25 s
            // once the request has failed.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(Host.await(() -> !ShadowDialog.getLatestDialog().isShowing(), 25000));
        } finally {
            System.getProperties().remove(AppServer.class.getName() + ".8443");
            AppServer.start(8443);
        }
    }

    @Test
    public void shopImagesLoadAfterLeavingAndReturningToApp() {
        controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        activity = controller.get();
        assertTrue(Host.await(() -> fragment("ShopFragment") != null, 15000));
        // the list is built while the app is in the background
        controller.pause().stop();
        long stopped = System.currentTimeMillis();
        Host.await(() -> System.currentTimeMillis() > stopped + 1500, 3000);
        controller.start().resume();
        // After resuming, every ImageView in the list must have a drawable and at least one row
        // must exist.
        assertTrue(Host.await(() -> {
            for (ImageView view : views(fragment("ShopFragment"), ImageView.class)) {
                if (view.getDrawable() == null) return false;
            }
            return !views(fragment("ShopFragment"), TableRow.class).isEmpty();
        }, 10000));
    }

    @Test
    public void tabSwitchLeavesOnlyTheNewTabHighlighted() {
        launch();
        ((ViewGroup) activity.tabBar).getChildAt(3).performClick();
        assertTrue(Host.await(() -> fragment("MycarLoginFragment") != null, 5000));
        // After tab 3 is chosen, tab 0's text is black and tab 3's is red.
        assertEquals(Color.BLACK, ((Button) ((ViewGroup) activity.tabBar).getChildAt(0)).getCurrentTextColor());
        assertEquals(Color.RED, ((Button) ((ViewGroup) activity.tabBar).getChildAt(3)).getCurrentTextColor());
    }

    @Test
    public void loginAndPointScreensSurviveRotationAndLeavingBeforeTheyAreBuilt() {
        launch();
        ((ViewGroup) activity.tabBar).getChildAt(3).performClick();
        assertTrue(Host.await(() -> fragment("MycarLoginFragment") != null, 5000));
        // recreate rebuilds the activity as a rotation would. The shop rows and the login tab must
        // come back afterwards.
        controller.recreate();
        activity = controller.get();
        assertTrue(Host.await(() -> !views(fragment("ShopFragment"), TableRow.class).isEmpty(), 15000));
        ((ViewGroup) activity.tabBar).getChildAt(3).performClick();
        assertTrue(Host.await(() -> fragment("MycarLoginFragment") != null, 5000));
        ((ViewGroup) activity.tabBar).getChildAt(0).performClick();

        // The test logs in after leaving the login tab, then leaves the point screen about 1.5 s
        // after it appears. The shop rows must still load.
        logIn("5678", "0529876543");
        assertTrue(Host.await(() -> fragment("PointFragment") != null, 10000));
        ((ViewGroup) activity.tabBar).getChildAt(0).performClick();
        long left = System.currentTimeMillis();
        Host.await(() -> System.currentTimeMillis() > left + 1500, 3000);
        assertTrue(Host.await(() -> !views(fragment("ShopFragment"), TableRow.class).isEmpty(), 10000));
    }

    @Test
    public void pointCardRefreshesForRankWithoutCardImage() {
        launch();
        logIn("9012", "0525550123");
        assertTrue(Host.await(() -> texts(fragment("PointFragment")).contains("会員ランク 3"), 10000));
        // the user's pull: the spinner turns until the refreshed points arrive
        SwipeRefreshLayout pull = views(fragment("PointFragment"), SwipeRefreshLayout.class).get(0);
        // setRefreshing(true) stands in for the user's pull. reloadMemberPoints must turn the
        // spinner off once the points arrive.
        pull.setRefreshing(true);
        activity.reloadMemberPoints();
        assertTrue(Host.await(() -> !pull.isRefreshing(), 10000));
    }

    @Test
    public void toastRunnablesPostedOnActivityShowTexts() {
        activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        // Both toasts are posted through a main-looper Handler and shown when the looper is idled.
        // OutsideHoursToast appends its time argument to the R.string.time text.
        Handler ui = new Handler(Looper.getMainLooper());
        ui.post(new RootActivityImpl.CountLimitToast(activity));
        ui.post(new RootActivityImpl.OutsideHoursToast(activity, "10:30"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.number_of_times)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.time) + "10:30"));
    }
}
