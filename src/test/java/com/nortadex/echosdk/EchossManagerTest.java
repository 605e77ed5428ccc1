package com.nortadex.echosdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.EchossServer;
import stub.Host;

/** initEchossLib against stub.EchossServer (stubs/data/echoss.json), reached through stubs/hosts. */
@RunWith(RobolectricTestRunner.class)
public class EchossManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// The stub server is started before every test.
		EchossServer.start();
		// an installed app is signed: the SDK keys its request with the certificate's hash
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] {new Signature("0123456789abcdef")};
		// the SDK's state is static and outlives each test in this JVM: start every test as a fresh process would
		Field enabled = EchossManager.class.getDeclaredField("ENABLED");
		enabled.setAccessible(true);
		enabled.set(null, false);
	}

	/**
	 * Runs initEchossLib and returns which callback fired as text, e.g. "OnInit M O" or
	 * "OnInitError E002". The one-element array lets the anonymous listener write the result.
	 */
	private String init(String svcCd) {
		final String[] got = new String[1];
		EchossManager.initEchossLib(context, svcCd, true, false, new EchossManager.OnEchossManagerListener() {
			public void OnInit(String crdlUseTyp, String locUseTyp) { got[0] = "OnInit " + crdlUseTyp + " " + locUseTyp; }
			public void OnInitError(String resCd, String resMsg) { got[0] = "OnInitError " + resCd; }
		});
		// The result of the wait is ignored. On timeout got[0] stays null, and the caller's
		// assertEquals reports null.
		Host.await(() -> got[0] != null, 15000);
		return got[0];
	}

	@Test
	public void knownServiceGivesServersUseTypes() throws Exception {
		assertEquals("OnInit M O", init("TKJ0001"));
		assertEquals(5, EchossManager.getAllowAuthDotCount());
	}

	@Test
	public void initKeepsDevAndManagerFlags() throws Exception {
		// test server with a stamp app (devYn true, mngrYn false): sysGbn D, equipTyp SA
		assertEquals("OnInit M O", init("TKJ0001"));
		assertEquals(true, flag("IS_DEV"));
		assertEquals(false, flag("IS_MANAGER"));
		// the auto-retry init with a manager app (mngrYn true): equipTyp MA
		final String[] got = new String[1];
		// The finally block clears the public static auto-retry flag even when an assertion fails,
		// so later tests in this JVM start without it.
		try {
			EchossManager.initEchossLibAutoRetry(context, "TKJ0001", true, true, new EchossManager.OnEchossManagerListener() {
				public void OnInit(String crdlUseTyp, String locUseTyp) { got[0] = "OnInit"; }
				public void OnInitError(String resCd, String resMsg) { got[0] = "OnInitError " + resCd; }
			}, 1000);
			Host.await(() -> got[0] != null, 15000);
			assertEquals(true, flag("IS_MANAGER"));
		} finally {
			EchossManager._bInitEchossAutoRetry = false;
		}
	}

	/**
	 * Reads a private static boolean by name. Renaming the field makes this throw
	 * NoSuchFieldException.
	 */
	private static boolean flag(String name) throws Exception {
		Field f = EchossManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	@Test
	public void unknownServiceGivesServersCode() throws Exception {
		assertEquals("OnInitError E002", init("NONE999"));
	}

	@Test
	public void noNetworkGivesA001() throws Exception {
		// A null active network means no connection, which initEchossLib reports as A001.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("OnInitError A001", init("TKJ0001"));
	}

	@Test
	public void packageNotRegisteredGivesA002() throws Exception {
		assertEquals("OnInitError A002", init("OTH0001"));
	}
}
