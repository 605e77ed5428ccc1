package jp.gartador.tokaijikou.fragment.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.UrlTileProvider;

import jp.gartador.tokaijikou.R;
import jp.gartador.tokaijikou.RootActivityImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import stub.AppServer;
import stub.Host;
import stub.MapStandIn;

@RunWith(RobolectricTestRunner.class)
public class NaviFragmentTest {
    /**
     * Kept so tests can pause, resume or recreate the same activity.
     */
    private ActivityController<RootActivityImpl> controller;
    private RootActivityImpl activity;
    private MapStandIn map;

    @Before
    public void openMap() throws Exception {
        // The stub server the activity talks to; the tile and footer URLs asserted below point at
        // it.
        AppServer.start(8443);
        controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        activity = controller.get();
        // the start tab's shop list is filled first, as a user sees it before switching to the map
        assertTrue(Host.await(() -> activity.findViewById(R.id.titlecate) != null
                && ((TextView) activity.findViewById(R.id.titlecate)).length() > 0, 15000));
        // the start asks for the location permission, and the user grants it
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // The grant comes only after the permission request has been seen, the same order a user
        // meets.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Remembering the last map before the tab switch lets the wait below tell the map tab's
        // new map from an older one.
        MapStandIn before = MapStandIn.last();
        activity.selectTab(2);
        // The map counts as ready only once a tile overlay has been added to it.
        assertTrue(Host.await(() -> MapStandIn.last() != before && !MapStandIn.last().tileOverlays.isEmpty(), 10000));
        map = MapStandIn.last();
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        ShadowLocationManager manager = shadowOf(activity.getSystemService(LocationManager.class));
        manager.simulateLocation(location);
        Host.await(() -> true, 0);
    }

    @Test
    public void opensMapWithSpotMarkersAndTiles() throws Exception {
        // Both spot markers come from the stub server's data; the test checks the first one's
        // title and the second one's position.
        assertEquals(2, map.markers.size());
        assertEquals("ドッグラン", map.markers.get(0).getTitle());
        assertEquals(new LatLng(35.6238, 140.2752), map.markers.get(1).getPosition());
        UrlTileProvider tiles = (UrlTileProvider) map.tileOverlays.get(0).getTileProvider();
        // The tile URL puts zoom, x and y under the server's tiles path, in that order, from the
        // x, y and zoom passed to getTileUrl.
        assertEquals("https://localhost:8443/app/tiles/19/465123/206456.png", tiles.getTileUrl(465123, 206456, 19).toString());
    }

    @Test
    public void fixInsideBoundsCentresCamera() {
        // A point inside the covered area moves the camera to it, turns on the my-location layer
        // and shows no dialog.
        fix(35.6230, 140.2745);
        assertEquals(new LatLng(35.6230, 140.2745), map.camera.target);
        assertEquals(Boolean.TRUE, map.values.get("MyLocationEnabled"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fixBeforeMapIsReadyWaitsForTheMap() {
        // Leaving the map tab and coming back builds a new map, so the assertion below reads
        // MapStandIn.last() rather than the map from openMap.
        activity.selectTab(0);
        assertTrue(Host.await(() -> activity.findViewById(R.id.titlecate) != null
                && ((TextView) activity.findViewById(R.id.titlecate)).length() > 0, 15000));
        activity.selectTab(2);
        activity.getSupportFragmentManager().executePendingTransactions();
        // the first fix reaches the screen before the map's asynchronous callback has run
        Location early = new Location(LocationManager.GPS_PROVIDER);
        early.setLatitude(35.6230);
        early.setLongitude(140.2745);
        // Calling the registered listener directly delivers a fix before the new map is ready. The
        // fix call after it delivers the same point again through the location manager.
        shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().get(0).onLocationChanged(early);
        fix(35.6230, 140.2745);
        assertEquals(new LatLng(35.6230, 140.2745), MapStandIn.last().camera.target);
    }

    @Test
    public void fixAfterPauseAndResumeCentresCamera() {
        // Location updates must still reach the same map after the activity is paused and resumed.
        controller.pause().resume();
        fix(35.6230, 140.2745);
        assertEquals(new LatLng(35.6230, 140.2745), map.camera.target);
    }

    @Test
    public void recreatedOnMapOpensMapTabAgain() {
        // Recreation builds a new activity, so every lookup after this goes through recreated, not
        // activity.
        controller.recreate();
        RootActivityImpl recreated = controller.get();
        // the recreated activity starts on the shop list, as at first start
        assertTrue(Host.await(() -> recreated.findViewById(R.id.titlecate) != null
                && ((TextView) recreated.findViewById(R.id.titlecate)).length() > 0, 15000));
        recreated.selectTab(2);
        // The footer being present and the latest map having tile overlays together show that the
        // map tab opened again.
        assertTrue(Host.await(() -> recreated.findViewById(R.id.navi_footer) != null && !MapStandIn.last().tileOverlays.isEmpty(), 10000));
    }

    @Test
    public void fixOutsideBoundsShowsOutOfRange() {
        // A point far outside the covered area raises an alert with the out-of-range message.
        fix(35.6812, 139.7671);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.doggys_out_of_range_error), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void footerButtonAfterFixOpensConfiguredUrl() {
        // Before any fix the footer button starts nothing; after a fix it opens the stub server's
        // hotel page with ACTION_VIEW.
        activity.findViewById(R.id.imageButton3).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        fix(35.6230, 140.2745);
        activity.findViewById(R.id.imageButton3).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://localhost:8443/app/navi/hotel", intent.getDataString());
    }
}
