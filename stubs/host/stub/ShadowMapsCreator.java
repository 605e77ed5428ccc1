/*
 * Stand-in for the loading of Google Play services' maps renderer (play-services-maps 19.0.0, class
 * com.google.android.gms.maps.internal.zzcc): a Robolectric shadow handing MapStandIn's creator to MapsInitializer and
 * SupportMapFragment, which then run for real. Registered in src/test/resources/robolectric.properties (shadows=).
 */
package stub;

import android.content.Context;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.zzf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.maps.internal.zzcc")
public class ShadowMapsCreator {
    @Implementation
    protected static zzf zza(Context context, MapsInitializer.Renderer renderer) {
        return MapStandIn.CREATOR;
    }
}
