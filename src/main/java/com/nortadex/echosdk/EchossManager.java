/*
 * Runs one-time SDK setup against an auth server and then serves the resulting settings to the
 * rest of the SDK through static getters. The initEchossLib entry points store service, server and
 * listener settings in static fields and compute the app-signature key hash. They then send the
 * device id and model, wrapped by encryptStampData, to SB4010 on a NetworkThread. DefaultHandler
 * passes a successful reply to onHandleResults, which checks the app id and except-model flag,
 * loads thresholds, pattern types, magic-finger dots and DPI, and calls OnInit. Errors, or no
 * network, go to handleAutoRetry, which reports OnInitError and may schedule retryEchossInit.
 * Touch logs, the device id kept in the "echossCache" preferences and the bitmap cache all need
 * _context, so an init call must come first.
 */
package com.nortadex.echosdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;

import com.nortadex.echosdk.net.NetworkCheck;
import com.nortadex.echosdk.net.NetworkThread;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 인식 Logic을 담당하는 Manager Class
 *
 */

public class EchossManager  {

	/**
	 * SERVER_TYPE stays null until an init call sets it; until then no branch in the domain
	 * methods matches and they return "".
	 */
	private enum SERVER_TYPES{DEV_SERVER, TEST_SERVER, LIVE_SERVER};
	
	protected static final String LOG_TAG = "echosdk";
	protected static final boolean LOG_FLAG = false;	
	
	/**
	 * IS_DEV becomes sysGbn D or R, and IS_MANAGER becomes equipTyp MA or SA, in every SB4010
	 * request.
	 */
	private static boolean IS_DEV = true;
	private static boolean IS_MANAGER = false;
	private static String NATIONAL_CODE = "nationJapan";
	private static SERVER_TYPES SERVER_TYPE;
	/**
	 * VERSION is sent as a parameter and is also the last input of the checksum digest c, so it
	 * must match on both sides.
	 */
	private static String VERSION = "050005";
	/**
	 * When false, encryptStampData returns its input list unchanged and the parameters travel in
	 * plain form.
	 */
	private static boolean USE_ENCRYPT = true;
	/**
	 * Becomes true only in onHandleResults after an app id matches; error messages and the
	 * except-model flag set it back to false.
	 */
	private static boolean ENABLED = false;
	private static boolean _bExceptModel = false;
	
	
	/**
	 * Both start as "X" and are replaced by locUseTyp and crdlUseTyp from a successful SB4010
	 * reply before being passed to OnInit.
	 */
	private static String _locUseType="X";
	private static String _cradleUseType="X";
	/**
	 * Sets the size of both boolean arrays below when the class loads; allowPatternType and
	 * getMagicFingerDotInfo compare indexes against it.
	 */
	protected static int MAX_POINT_COUNT=5;
	/**
	 * Index = pattern type; the constructor turns on type 0, and a ptnTyp value from the server
	 * rewrites all five entries.
	 */
	private static boolean[] _allowedPatternType = new boolean[MAX_POINT_COUNT];
	/**
	 * Defaults stay in place unless the server sends a value greater than 1.
	 */
	private static int _touchDetectDotCount=3;
	private static int _allowAuthDotCount=5;
	/**
	 * Rebuilt on each successful init from mgcFgrDotInfo, or from MAGIC_FINGER_DOTINFO_DEFAULT
	 * when that field is absent or empty.
	 */
	private static boolean[] _magicFingerDotInfo = new boolean[MAX_POINT_COUNT];
	/**
	 * Stay 0 unless the reply carries non-empty xdpi or ydpi values.
	 */
	private static float _xdpi = 0f;
	private static float _ydpi = 0f;
	
	/**
	 * Codes passed to the listener and used as keys in getErrorMsg.
	 */
	protected static final String ERROR_NETWORK_EXCEPTION="A001";
	protected static final String ERROR_APPID_NOTAVALIABLE="A002";
	protected static final String ERROR_NOT_SUPPORT_MODEL="A003";//미지원 단말
	
	
	protected static String SVC_CD = "";
	/**
	 * Base64 SHA hash of the app signature, set on every init and used as the key when
	 * encryptStampData builds the p parameter.
	 */
	private static String _key = "";
	private static OnEchossManagerListener _EchossManagerListener = null;
	/**
	 * Auto-retry state: the mode flag, the delay in milliseconds, whether the listener has already
	 * been told, and a stop request.
	 */
	static boolean _bInitEchossAutoRetry=false;
	static long _autoRetryTimeInterval = 0;
	static boolean _bAlertRetryMsgOnce = false;
	static boolean _bStopEchossLibAutoRetry=false;

	/**
	 * OnInit gets the cradle and location use types; OnInitError gets a result code and a message.
	 */
	static public interface OnEchossManagerListener{
		public void OnInit(String crdlUseTyp, String locUseTyp);
		public void OnInitError(String resCd, String resMsg);
	}
	
	private static Context _context = null;
	private static EchossManager _instance = null;
	private static AssetFileDescriptor _stampAssetFD = null;

	protected static int DADAC_TIME_INTERVAL_GAP=5;
	
	/**
	 * The app id that must appear in the server's rec list; when null, onHandleResults fills it
	 * with the context's package name.
	 */
	protected static String PACKAGE_NAME = null;
	
	protected static final String NATION_JAPAN = "nationJapan";
	protected static final String NATION_CHINA= "nationChina";
	protected static final String NATION_KOREA= "nationKorea";
	protected static final String RESULT_CODE_NOMAL = "0000";
	
	/**
	 * Every touch log sends these network and base-station fields exactly as they are held here.
	 */
	protected static String _baseStationId = "";
	protected static String _cellId = "";
	protected static String _lac = "";
	protected static String _mcc = "";//국가코드
	protected static String _mnc = "";//이동국번호
	protected static String _netTyp = "";//망구분
	protected static String _baseStationLat = "";//기지국좌표 위도//cdmaLati
	protected static String _baseStationLng = "";//기지국좌표 경도//cdmaLongti	
	
	protected static final String TOUCH_LOG_TYPE_STAMP = "1";
	protected static final String TOUCH_LOG_TYPE_NOT_STAMP = "2";
	
	protected static boolean USE_TOUCHMOVE = true;
	protected static boolean USE_SOUND_CRADLE = false;
	
	/**
	 * Only the upper bound is checked: with the default count of 5, type 7 returns false instead
	 * of indexing past the array.
	 */
	protected static boolean allowPatternType(int ptnType){
		if(ptnType<MAX_POINT_COUNT){
			return _allowedPatternType[ptnType];
		}else{
			return false;
		}
	}
	
	protected static int getAllowAuthDotCount(){
		return _allowAuthDotCount;
	}
	protected static Context getContext(){
		return _context;
	}

	/**
	 * Produces 14 digits; enQueueLog splits them into the first 8 (date, tchDt) and the last 6
	 * (time, tchTm).
	 */
	private String getCurrentDateTime(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(System.currentTimeMillis());
	}
	/**
	 * Creates the singleton lazily and leaves _context as it is, so callers that need preferences
	 * or resources depend on an earlier getInstance(context).
	 */
	protected static EchossManager getInstance(){
		if(_instance == null){
			synchronized (EchossManager.class) {
				_instance = new EchossManager();
			}
		}
		return _instance;
	}
	/**
	 * Replaces _context on every call, even when the instance already exists.
	 */
	protected static EchossManager getInstance(Context context){
		_context = context;
		if(_instance == null){
			synchronized (EchossManager.class) {
				_instance = new EchossManager();
			}
		}
		return _instance;
	}

	/**
	 * Hashes the first signature with the "SHA" digest and encodes it with Base64.DEFAULT, which
	 * adds a line break at the end. Returns "" if the package lookup fails or the algorithm is
	 * missing.
	 */
	protected static String getKeyHash(Context context) {
		String key = "";
		
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md;

				try {
					md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
					break;
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return key;
	}
	
	/**
	 * Last known position from setLocation; 0.0 until a location is supplied.
	 */
	private double latPoint = 0.0, lngPoint = 0.0;
	private HashMap<String, String> _errorMsgs = null;
	private NetworkThread _networkThread = null;
	private Location myLocation = null;
	
	/**
	 * JSON field names read from the result object of the SB4010 reply.
	 */
	protected final String LOCATION_USE_TYPE = "locUseTyp";
	protected final String CRADLE_USE_TYPE = "crdlUseTyp";//O:선택,M:필수,X:미사용
	protected final String STAMP_PATTERN_TYPE = "ptnTyp";
	protected final String XDPI = "xdpi";
	protected final String YDPI = "ydpi";
	protected final String EXPO_MESSAGE = "expoMsg";
	protected final String EXCEPT_MODEL = "excptModlYn";
	protected final String LOG_HANDLE_DOT_COUNT = "logTrsmDotCnt";
	protected final String TOUCH_DETECT_DOT_COUNT = "tchDtectDotCnt";
	protected final String ALLOW_AUTH_DOT_COUNT = "authProcDotCnt";
	protected final String SHOW_MSG_DOT_COUNT = "efectAplyDotCnt";
	protected final String MAGIC_FINGER_DOT_INFO = "mgcFgrDotInfo";
	
	/**
	 * Turns on pattern type 0 so the default allows it before any server data arrives.
	 */
	protected EchossManager(){
		_allowedPatternType[0]=true;
	}

	/**
	 * Chooses the auth base URL first by national code, then by server type; where no URL is
	 * configured, the result is "" and requests go to the bare path. onHandleResults removes this
	 * prefix's length from echoed URLs.
	 */
	protected static String SERVER_DOMAIN_AUTH(){
		String rtnString="";
		if(NATIONAL_CODE==NATION_JAPAN){
			if(SERVER_TYPE==SERVER_TYPES.DEV_SERVER){
				rtnString="";
			}else if(SERVER_TYPE==SERVER_TYPES.TEST_SERVER){
				rtnString="https://jp-auth-test.sdk.example";
			}else if(SERVER_TYPE==SERVER_TYPES.LIVE_SERVER){
				rtnString="https://jp-auth.sdk.example/auth";
			}
		}else if(NATIONAL_CODE==NATION_CHINA){
			if(SERVER_TYPE==SERVER_TYPES.DEV_SERVER){
				rtnString="";
			}else if(SERVER_TYPE==SERVER_TYPES.TEST_SERVER){
				rtnString="http://203.0.113.10:12200";
			}else if(SERVER_TYPE==SERVER_TYPES.LIVE_SERVER){
				;
			}
		}else{
			if(SERVER_TYPE==SERVER_TYPES.DEV_SERVER){
				rtnString="http://203.0.113.20:12200";
			}else if(SERVER_TYPE==SERVER_TYPES.TEST_SERVER){
				rtnString="http://auth-test.sdk.example";
			}else if(SERVER_TYPE==SERVER_TYPES.LIVE_SERVER){
				rtnString="http://auth.sdk.example";
			}
		}
		return rtnString;
	}
	/**
	 * Same selection as the auth domain, but returns the base URL for the log server used by
	 * reqDataLog.
	 */
	protected static String SERVER_DOMAIN_LOG(){
		String rtnString="";
		if(NATIONAL_CODE==NATION_JAPAN){
			if(SERVER_TYPE==SERVER_TYPES.DEV_SERVER){
				rtnString="";
			}else if(SERVER_TYPE==SERVER_TYPES.TEST_SERVER){
				rtnString="https://jp-api-test.sdk.example";
			}else if(SERVER_TYPE==SERVER_TYPES.LIVE_SERVER){
				rtnString="https://jp-auth.sdk.example/log";
			}
		}else if(NATIONAL_CODE==NATION_CHINA){
			if(SERVER_TYPE==SERVER_TYPES.DEV_SERVER){
				rtnString="";
			}else if(SERVER_TYPE==SERVER_TYPES.TEST_SERVER){
				rtnString="http://203.0.113.10:12300";
			}else if(SERVER_TYPE==SERVER_TYPES.LIVE_SERVER){
				;	
			}
		}else{
			if(SERVER_TYPE==SERVER_TYPES.DEV_SERVER){
				rtnString="http://203.0.113.20:12300";
			}else if(SERVER_TYPE==SERVER_TYPES.TEST_SERVER){
				rtnString="http://log-test.sdk.example";
			}else if(SERVER_TYPE==SERVER_TYPES.LIVE_SERVER){
				rtnString="http://log.sdk.example";
			}
		}
		return rtnString;
	}
	/**
	 * Fits the key to 16 bytes: a 10-byte key gets 6 zero bytes added, and a 20-byte key keeps
	 * only its first 16. Cipher "AES" uses the provider's default mode and padding, and mode picks
	 * encryption or decryption.
	 */
	private byte[] aes(byte[] input, byte[] key, int mode){
        // 키가 16byte 미만인 경우 16byte 가 되도록 조정한다.
        byte[] temp = new byte[16]; // 키 사이즈는 16이므로

        int length = key.length;

        for(int index = 0; index < 16; index ++){
            // 키의 길이가 스펙 범위를 넘어가는지 검사함
            // 스펙 범위를 넘어가면 자름
            // 미만이면 나머지를 0으로 채움
            if(index < length){
                temp[index] = key[index];
            }
            else {
                temp[index] = 0;
            }
        }

        try {
            SecretKeySpec keySpec = new SecretKeySpec(temp, "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, keySpec);

            // doFinal: mode에 따라 암호화 또는 복호화
            return  cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // Wraps security failures in an unchecked exception so callers need no throws clause.
            throw new UndeclaredThrowableException(e);
        }
    }
	
	/**
	 * Sends nothing when fewer touches than _logHandleDotCount arrived: with the default 3, a
	 * 2-dot touch returns here. The timestamp is taken before the Runnable so tchDt and tchTm
	 * record the moment of the call.
	 */
	protected void enQueueLog(final Context context, final int maxTouchCnt, final boolean magicFingerYn, final String typeCode){
		//로그 전송 점수(_logHandleDotCount) 이상 터치가 입력된 경우만 로그를 보냅니다.
		if(maxTouchCnt<_logHandleDotCount){
			return;
		}
		
		final String crrentDateTime = getCurrentDateTime();
		EchossLog.d("LOG -- max Count : "+maxTouchCnt+" Magic Finger : "+magicFingerYn + " code : "+typeCode);
		// Any exception raised while building or sending the log is caught and ignored.
		try{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("svcCd", SVC_CD));
					params.add(new BasicNameValuePair("equipNo", getDeviceId()));
					params.add(new BasicNameValuePair("osTyp", "A"));//A:안드로이드
					params.add(new BasicNameValuePair("osVer", android.os.Build.VERSION.RELEASE));//OS버전
					params.add(new BasicNameValuePair("modlNm", android.os.Build.MODEL));//단말모델명
					params.add(new BasicNameValuePair("sdkVer", VERSION));//sdk버전
					params.add(new BasicNameValuePair("tchTyp", typeCode));
					params.add(new BasicNameValuePair("inputDotCnt", String.valueOf(maxTouchCnt)));
					params.add(new BasicNameValuePair("mgcFgrYn", magicFingerYn?"Y":"N"));
					params.add(new BasicNameValuePair("tchDt", crrentDateTime.substring(0, 8)));
					params.add(new BasicNameValuePair("tchTm", crrentDateTime.substring(8,14)));
					
					params.add(new BasicNameValuePair("netTyp", _netTyp));
					params.add(new BasicNameValuePair("mcc", _mcc));
					params.add(new BasicNameValuePair("mnc", _mnc));
					params.add(new BasicNameValuePair("lac", _lac));
					params.add(new BasicNameValuePair("cellId", _cellId));
					params.add(new BasicNameValuePair("basestationId", _baseStationId));
					params.add(new BasicNameValuePair("cdmaLati",_baseStationLat));//기지국좌표 위도
					params.add(new BasicNameValuePair("cdmaLongti",_baseStationLng));//기지국좌표 경도
					// Sends 0.0, 0.0 when both GPS and network providers are off; otherwise it
					// sends the cached latPoint and lngPoint, which are also 0.0 if setLoc was
					// never called.
					LocationManager locManager = (LocationManager)_context
							.getSystemService(Context.LOCATION_SERVICE);
					
					boolean gps_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean network_enabled = locManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					double lat =0.0;
					double lng =0.0;
					
					if(gps_enabled==false && network_enabled==false){
						;//위치 제공자가 없으면 0.0 좌표를 보낸다.
					}else{
						lat = getInstance(EchossManager.getContext()).getLatPoint();
						lng = getInstance(EchossManager.getContext()).getLngPoint();
					}
					params.add(new BasicNameValuePair("lati",String.valueOf(lat)));//위도
					params.add(new BasicNameValuePair("longti",String.valueOf(lng)));//경도
					// reqDataLog returns without sending when no network is available.
					reqDataLog(context, "/log/SL0010.action", params);
				}
				
			}).run();		
		}catch(Exception e){
			
		}
	}

	/**
	 * 요청 파라미터를 암호화한다.
	 * s : hash(hash(time stamp + device id))
	 * p : aes(time stamp + data, 앱 서명 key hash)
	 * c : hash(time stamp, data, s, version)
	 * 
	 * @param params : data([equipNo=aaa&modlNm=bbb])로 직렬화할 파라미터
	 */
	protected ArrayList<NameValuePair> encryptStampData(
			ArrayList<NameValuePair> params) {
		// With encryption on, the plain fields are serialized and then replaced by four values:
		// version, s, p and c.
		if(USE_ENCRYPT==false){
			return params;
		}else{
			String data = formDataToString(params);
			String version = VERSION;// 클래스 상단에 정의 되어 있는 버전 사용
	
			String deviceId = getDeviceId();
			String timestamp = String.valueOf(System
					.currentTimeMillis());
	
			// 암호화를 위한 Key 설정
			byte[] fKey = SecureUtil.newDigest().digest(
					(timestamp + deviceId).getBytes());
			byte[] sKey = SecureUtil.newDigest().digest(fKey);
			MessageDigest tmpDig = SecureUtil.newDigest();
			tmpDig.update(sKey);
			byte[] encKey = tmpDig.digest(version.getBytes());
	
			String encryptedData = "";
			try {
				// If encryption throws, p is sent as "" and the request still goes out.
				encryptedData = AES.encrypt(timestamp + data, _key);
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			// message digest - check sum
			MessageDigest dig = SecureUtil.newDigest();
			dig.update(timestamp.getBytes());
			dig.update(data.getBytes());
			dig.update(sKey);
			byte[] cheksum = dig.digest(version.getBytes());
	
			String sStr = SecureUtil.tohex(sKey);
			String cStr = SecureUtil.tohex(cheksum);
	
			// The original name/value pairs do not appear in the result; they exist only inside p.
			ArrayList<NameValuePair> rtnList = new ArrayList<NameValuePair>();
			rtnList.add(new BasicNameValuePair("version", version));
			rtnList.add(new BasicNameValuePair("s", sStr));
			rtnList.add(new BasicNameValuePair("p", encryptedData));
			rtnList.add(new BasicNameValuePair("c", cStr));
	
			return rtnList;
		}
	}
	
	/**
	 * Joins pairs without URL-encoding: [equipNo=aaa, modlNm=bbb] becomes
	 * "equipNo=aaa&modlNm=bbb", and an empty list gives "".
	 */
	protected String formDataToString(ArrayList<NameValuePair> params) {
		String data = "";
		for (int i = 0; i < params.size(); i++) {
			data = (i == 0 ? "" : data + "&")
					+ params.get(i).getName() + "="
					+ params.get(i).getValue();
		}

		return data;
	}
	
	/**
	 * Holds decoded bitmaps by classpath path or resource name; nothing in this class removes
	 * entries.
	 */
	private HashMap<String, Bitmap> bitmapStreams = new HashMap<String, Bitmap>();	
	
	/**
	 * Checks the cache first, then the class loader's resources. A path that cannot be found
	 * returns null and is not cached, so the next call looks it up again.
	 */
	protected Bitmap getBitmapStream(String filePath) {

		Bitmap b = null;

		b = bitmapStreams.get(filePath);

		if (b == null) {
			InputStream is = EchossManager.class.getClassLoader().getResourceAsStream(filePath);

			if (is != null) {
				b = BitmapFactory.decodeStream(is);
				try { is.close(); } catch (IOException e) {}

				bitmapStreams.put(filePath, b);
			}
		}

		return b;
	}
	protected String getCrdlUseType(){
		return _cradleUseType;
	}
	
	//저장된 기기 ID를 반환하고, 없으면 임의의 UUID를 만들어 저장한다.
	protected String getDeviceId() {
		// Without a _context, loadData returns "" and saveData does nothing, so each call gets a
		// new random UUID that is never stored.
		String deviceId = EchossManager.getInstance().loadData("echossDeviceId");	
		
		if(deviceId.equals("")){
			deviceId = UUID.randomUUID().toString();
			EchossManager.getInstance().saveData("echossDeviceId", deviceId);
		}
		
		EchossLog.d("EQUIP NO - UUID : " + deviceId);

		return deviceId;
	}
	
	protected static int getLogHandleDotCount(){
		return _logHandleDotCount;
	}
	
	/**
	 * Builds the default message table on first use. An unknown code returns "", and S001 can be
	 * replaced by the server's expoMsg.
	 */
	protected String getErrorMsg(String errCd){
		if(_errorMsgs==null){
			_errorMsgs = new HashMap<String,String>();
			
			_errorMsgs.put("A001", "接続中のネットワークがありません Wi-Fiかモバイルデータを実行してからリトライしてください。");
			_errorMsgs.put("A002", "App IDが正しくないため SDKはご利用いただけません。初期化を実施し、再度お試しください。");
			_errorMsgs.put("A003", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");
			_errorMsgs.put("S001", "正確な承認のために再入力が必要です 改めて押してください。");
			_errorMsgs.put("S002", "認証中です。結果を確認した後スタンプをください。");
			_errorMsgs.put("S003", "ネットワーク状態が不安定です。ネットワーク状態を再確認し再度試してください。");
			_errorMsgs.put("B001", "SDKが正常に初期化されず、SDK使用できません。");
			_errorMsgs.put("B002", "支援されていない携帯電話です 利用に不便をお掛けして申し訳ありません。");
		}
		String retMsg = _errorMsgs.get(errCd);
		return (retMsg==null)?"":retMsg;
	}
	
	protected double getLatPoint() {
		return latPoint;
	}

	protected double getLngPoint() {
		return lngPoint;
	}
	
	//이값이 false일경우 거리를 체크 하지 않는다. 일본은 패턴타입에 관계없이 체크를 하지만 중국은 거리체크로직을 타지 않는다.
	protected static boolean needCheckPointsDistance(){		
		// false only for the China national code; every other code, including the default Japan,
		// checks point distances.
		return (NATIONAL_CODE.equals(NATION_CHINA)==false);
	}
	
	/**
	 * In auto-retry mode the listener hears only about the first network failure, and
	 * retryEchossInit is reposted after _autoRetryTimeInterval until a stop is requested. Without
	 * auto-retry, every failure is reported. new Handler() binds to the calling thread's Looper.
	 */
	private void handleAutoRetry(){		
		String errorMsg = EchossManager.getInstance().getErrorMsg(ERROR_NETWORK_EXCEPTION);
		if(_bInitEchossAutoRetry==true){
			if(_bAlertRetryMsgOnce==false){				
				if(_EchossManagerListener!=null)_EchossManagerListener.OnInitError(ERROR_NETWORK_EXCEPTION, errorMsg);
				_bAlertRetryMsgOnce = true;
			}
			if(!_bStopEchossLibAutoRetry)new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					retryEchossInit();
				}
			}, _autoRetryTimeInterval);			
		}
		else{
			if(_EchossManagerListener!=null)_EchossManagerListener.OnInitError(ERROR_NETWORK_EXCEPTION, errorMsg);
		}
	}
	
	/**
	 * what 1 carries the parsed JSON reply; -1 and -2 are both treated as failures, which disable
	 * the SDK and go to the retry path.
	 */
	protected class DefaultHandler extends Handler {

		public String _url = "";

		public DefaultHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				JSONObject jres = (JSONObject) msg.obj;
				EchossManager.this.onHandleResults(jres);
			
				break;
			case -1:// error
			case -2:
				ENABLED = false;
				EchossManager.getInstance().handleAutoRetry();				
				break;
			}
		}
	}
	/**
	 * Takes trxCd from the reply, or derives it from the echoed url after removing the auth
	 * domain. For example, domain + "/auth/SB4010.action" becomes "/auth/SB4010.action", which
	 * contains "SB4010" and so matches the check below.
	 */
	private void onHandleResults(JSONObject jres) {
		String trxCd = "";

		try {
			if (jres.isNull("trxCd")) {
				String url = jres.getString("url");
				url = url.substring(SERVER_DOMAIN_AUTH().length());
				trxCd = url;
			} else {
				trxCd = jres.getString("trxCd");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Replies for any other transaction are ignored here.
		if (trxCd.equals("SB4010") || trxCd.indexOf("SB4010")>-1) {
			try {
				String resCd = jres.getString("resCd");

				// Only "0000" counts as success; any other code is passed to OnInitError together
				// with the server's resMsg.
				if (resCd != null && resCd.equals(RESULT_CODE_NOMAL)) {
					JSONObject result = jres.getJSONObject("result");
					
					EchossLog.d("SB4010.action Result : " + result.toString());

					// If rec is missing or not an array, getJSONArray throws JSONException, and
					// the catch below reports it as error 9999.
					JSONArray apps = result.getJSONArray("rec");
					if (apps == null) {
						if(_EchossManagerListener!=null)_EchossManagerListener.OnInitError(ERROR_APPID_NOTAVALIABLE, EchossManager.getInstance().getErrorMsg(ERROR_APPID_NOTAVALIABLE));
						return;
					}
					
					// When no package name was given at init, the app's own package is used as the
					// expected app id.
					if(PACKAGE_NAME==null){
						PACKAGE_NAME = _context.getPackageName();
					}
					
					String appId = "";
					// Stops at the first rec entry whose appId equals PACKAGE_NAME; if none match,
					// ENABLED stays false and A002 is reported.
					for(int i = 0; i < apps.length(); i++){

						JSONObject ojo = apps.getJSONObject(i);
						
						appId = ojo.getString("appId");
						
						if(appId!=null&&appId.equals(PACKAGE_NAME)){
							ENABLED = true;
							break;
						}
					}
					
					if(ENABLED==false){
						if(_EchossManagerListener!=null)_EchossManagerListener.OnInitError(ERROR_APPID_NOTAVALIABLE, EchossManager.getInstance().getErrorMsg(ERROR_APPID_NOTAVALIABLE));
						return;
					}

					// "Y" marks this device model as excluded: the SDK stays disabled and
					// isExceptModel becomes true.
					if(result.has(EXCEPT_MODEL)){
						String exceptModelYn = result.getString(EXCEPT_MODEL);
						if(exceptModelYn!=null&&exceptModelYn.equals("Y")){
							ENABLED = false;
							_bExceptModel = true;
							if(_EchossManagerListener!=null)_EchossManagerListener.OnInitError(ERROR_NOT_SUPPORT_MODEL, EchossManager.getInstance().getErrorMsg(ERROR_NOT_SUPPORT_MODEL));
							return;
						}
					}
					
					// Both fields are required, because getString throws when a key is absent,
					// which ends in error 9999.
					_locUseType = result.getString(LOCATION_USE_TYPE);
					_cradleUseType = result.getString(CRADLE_USE_TYPE);					
					
					// Each type 0..4 is switched on if its digit appears anywhere in the string:
					// "0,2" gives true, false, true, false, false.
					if(result.has(STAMP_PATTERN_TYPE)){
						String typeCodes = result.getString(STAMP_PATTERN_TYPE);
						for(int index=0; index<MAX_POINT_COUNT;index++){
							_allowedPatternType[index] = typeCodes.indexOf(String.valueOf(index))>-1;
						}
					}
					
					// Each threshold is taken only when it is present, not null and above 1, so 0
					// or 1 leaves the earlier value in place.
					if(result.has(TOUCH_DETECT_DOT_COUNT)&&!result.isNull(TOUCH_DETECT_DOT_COUNT)){
						int touchDetectDotCount = result.getInt(TOUCH_DETECT_DOT_COUNT);
						if(touchDetectDotCount>1){
							_touchDetectDotCount = touchDetectDotCount;
						}
					}
					
					if(result.has(ALLOW_AUTH_DOT_COUNT)&&!result.isNull(ALLOW_AUTH_DOT_COUNT)){
						int allowAuthDotCount = result.getInt(ALLOW_AUTH_DOT_COUNT);
						if(allowAuthDotCount>1){
							_allowAuthDotCount = allowAuthDotCount;
						}
					}
					if(result.has(LOG_HANDLE_DOT_COUNT)&&!result.isNull(LOG_HANDLE_DOT_COUNT)){
						int logHandleDotCount = result.getInt(LOG_HANDLE_DOT_COUNT);
						if(logHandleDotCount>1){
							_logHandleDotCount = logHandleDotCount;
						}
					}
					if(result.has(SHOW_MSG_DOT_COUNT)&&!result.isNull(SHOW_MSG_DOT_COUNT)){
						int showMsgDotCount = result.getInt(SHOW_MSG_DOT_COUNT);
						if(showMsgDotCount>1){
							_showMsgDotCount = showMsgDotCount;
						}
					}					

					// A non-empty expoMsg replaces the S001 text that getErrorMsg returns later.
					if(result.has(EXPO_MESSAGE)&&!result.isNull(EXPO_MESSAGE)){
						String exposionMsg = result.getString(EXPO_MESSAGE);
						if(!exposionMsg.equals("")){
							if(_errorMsgs==null){
								_errorMsgs = new HashMap<String,String>();
							}
							_errorMsgs.put("S001", exposionMsg);
						}
					}
					
					String magicFingerDotInfo = MAGIC_FINGER_DOTINFO_DEFAULT;
					if(result.has(MAGIC_FINGER_DOT_INFO)&&!result.isNull(MAGIC_FINGER_DOT_INFO)){
						String mftInfo = result.getString(MAGIC_FINGER_DOT_INFO);
						if(!mftInfo.equals("")){
							magicFingerDotInfo = result.getString(MAGIC_FINGER_DOT_INFO);
						}
					}
					//초기화 후 다시 적용 대응
					for(int index =0; index<_magicFingerDotInfo.length; index++){
						_magicFingerDotInfo[index] = false;
					}
					String[] indexInfo = magicFingerDotInfo.split(",");
					for(int index=0;index<indexInfo.length;index++){
						// An entry that is not a plain integer throws NumberFormatException,
						// reported as 9999; numbers at or above MAX_POINT_COUNT are skipped.
						int dotNum = Integer.parseInt(indexInfo[index]);
						if(dotNum<MAX_POINT_COUNT){
							_magicFingerDotInfo[dotNum] = true;
						}
					}
					
					// getString makes both keys required; an empty value keeps the DPI at 0, while
					// any other value is parsed with getDouble.
					String xdpi = result.getString(XDPI);
					String ydpi = result.getString(YDPI);
					
					if(xdpi!=null&&!xdpi.equals("")){
						_xdpi = (float)result.getDouble(XDPI);
					}
					if(ydpi!=null&&!ydpi.equals("")){
						_ydpi = (float)result.getDouble(YDPI);
					}
					if(_cradleUseType!=null&&(_cradleUseType.equals("M")||_cradleUseType.equals("O"))){

					}
					String chgMessage = "DPI : ("+xdpi+","+ydpi+")"+"\n터치 인식 허용 점수 : "+_touchDetectDotCount+"점 이상" +"\n승인처리 점수 : "+_allowAuthDotCount+"점 이상" +"\n로그 전송 점수 : "+_logHandleDotCount+"점 이상" +"\n메시지 점수 : "+_showMsgDotCount+"점 이상" +"\n매직핑거 실행 점수들 : "+magicFingerDotInfo+"\n전송메시지 : "+getErrorMsg("S001");
					EchossLog.d(chgMessage);
					// OnInit is reached only after every required field has parsed; any exception
					// above goes to the 9999 error instead.
					if(_EchossManagerListener!=null)_EchossManagerListener.OnInit(_cradleUseType, _locUseType);
				}else{
					
					if(_EchossManagerListener!=null)_EchossManagerListener.OnInitError(resCd, jres.getString("resMsg"));
					
				}
			
			} catch (Exception e) {
				e.printStackTrace();
				if(_EchossManagerListener!=null)_EchossManagerListener.OnInitError("9999", e.getMessage());
			}

		}
	}

	/**
	 * Log replies are only written to the debug log; their results do not change any state.
	 */
	protected class LogHandler extends Handler {

		public String _url = "";

		public LogHandler() {

		}

		@Override
		public void handleMessage(Message msg) {
			EchossLog.d("Log Result : "+msg.what);
		}
	}
	
	protected static float getXdpi(){ return _xdpi; }
	protected static float getYdpi(){ return _ydpi; }
	protected static boolean isEnabled(){
		return ENABLED;
	}
	
	protected static boolean isExceptModel(){
		return _bExceptModel;
	}

	/**
	 * Starts a new NetworkThread for each request and stores it in _networkThread, a field
	 * reqDataLog also overwrites. The reply reaches DefaultHandler.
	 */
	void reqDataAuth(String url, ArrayList<NameValuePair> params) {
		DefaultHandler myHandler = new DefaultHandler();

		myHandler._url = url;
		
		_networkThread = new NetworkThread(SERVER_DOMAIN_AUTH()+url, params, myHandler);
		_networkThread.start();

	}
	void reqDataLog(Context context, String url, ArrayList<NameValuePair> params) {
    	if(!NetworkCheck.isAvailable(context)) return;		
		LogHandler myHandler = new LogHandler();
		myHandler._url = url;

		_networkThread = new NetworkThread(SERVER_DOMAIN_LOG()+url, params, myHandler);
		_networkThread.start();
	}	

	protected void initData(Context context){

	}
	
	/**
	 * Builds the same SB4010 request as initEchossLibWithPackageName from the stored static
	 * settings, but without the network-availability check.
	 */
	private void retryEchossInit(){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipNo",this.getDeviceId()));
		params.add(new BasicNameValuePair("modlNm",android.os.Build.MODEL));
		
		ArrayList<NameValuePair> encryParams = this.encryptStampData(params);	
		
		encryParams.add(new BasicNameValuePair("version",VERSION));
		encryParams.add(new BasicNameValuePair("sysGbn", IS_DEV?"D":"R"));
		encryParams.add(new BasicNameValuePair("equipTyp", IS_MANAGER?"MA":"SA"));
		encryParams.add(new BasicNameValuePair("svcCd", SVC_CD));
		
		EchossManager.getInstance().reqDataAuth("/auth/SB4010.action", encryParams);
	}

	/**
	 * Does nothing without a _context; apply() writes to the "echossCache" preferences in the
	 * background.
	 */
	private void saveData(String key, String value) {
		if (_context == null) {
			return;
		}

		SharedPreferences sp = _context.getSharedPreferences("echossCache", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(key, value);
		spe.apply();
	}

	/**
	 * Returns "" when there is no _context or the key was never saved, which getDeviceId treats as
	 * "no id yet".
	 */
	String loadData(String key) {
		if (_context == null) {
			return "";
		}

		return _context.getSharedPreferences("echossCache", Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * ImageView 컴포넌트에 이미지를 세팅한다.<br>
	 * <b>resName은 app이 가지고 있는 drawable의 resource명이며, 없으면 default_XXX.png 형식의 기본 이미지를 사용한다.</b>
	 * @param packageName
	 * @param view
	 * @param resName
	 */
	protected static void setImageView(String packageName, ImageView view, String resName){
		// Order of lookup: bitmap cache, then the app's R.drawable field named resName, then the
		// bundled "default_" + resName + ".png". For example, "stamp" missing from the app falls
		// back to default_stamp.png.
		if(view==null) return;
		if(resName==null) return;
		
		//	과거에 이미 로딩된적이 있으면 재사용한다.
		android.graphics.Bitmap bmp = EchossManager.getInstance().getBitmapStream(resName);
		if(bmp!=null){
			view.setImageBitmap(bmp);
			EchossLog.d("Image Load From EchossManager : "+resName);
			return;
		}

		//	App에 포함된 resource를 로딩한다.
		Class[] cls = null;
		Class drawableClass = null;
		int id = 0;
		try {
			//	App내에 포함된 R 클래스의 내부 클래스들을 찾는다.
			cls = Class.forName(packageName + ".R").getClasses();
		} catch (ClassNotFoundException e) {}

		if(cls!=null){
			//	Drawable 리소스 클래스를 찾는다.
			for(int i=0; i<cls.length; i++){
				// Nested resource classes are named like pkg.R$drawable, so the part after '$'
				// identifies the drawable class.
				String[] clsNms = cls[i].getName().split("\\$");
				if(clsNms[1].equals("drawable")){
					drawableClass = cls[i];
					break;
				}
			}
			//	application내에서 resName을 가진 resource를 찾는다.
			if (drawableClass != null)
				try {
					// The drawable ids are static fields, so getInt gets the value no matter which
					// object is passed; any failure leaves id at 0.
					id = drawableClass.getField(resName).getInt(drawableClass);
				} catch (IllegalArgumentException e) {} 
				catch (SecurityException e) {} 
				catch (IllegalAccessException e) {} 
				catch (NoSuchFieldException e) {}
		}
		
		//	resource안에서 id값을 찾았으면,
		if (id > 0) {
			// Decoding uses _context's resources, so an init or getInstance(context) call must
			// come before this; the result is then cached under resName.
			bmp = BitmapFactory.decodeResource(_context.getResources(), id);
			view.setImageBitmap(bmp);
			EchossManager.getInstance().setBitmapStream(resName, bmp);			

			EchossLog.d("Image Load From Resource : "+id);
			
		}
		//	없는것은 echoss에서 제공하는 기본 asset에서 찾는다.
		else {			
			
			String defaultResName="default_"+resName+".png";
			bmp = EchossManager.getInstance().getBitmapStream(defaultResName);
			
			// If the default asset is also missing, bmp is null and the view is left without an
			// image.
			view.setImageBitmap(bmp);
		}
	}
	/**
	 * Null paths and null bitmaps are ignored, so the cache never holds a null key from this
	 * method.
	 */
	protected void setBitmapStream(String filePath, Bitmap bm){
		if(bm==null||filePath==null){ return; }
		
		this.bitmapStreams.put(filePath, bm);
	}
	private static void setKey(String keyHash){
		_key = keyHash;
	}
	protected void setLatPoint(double latPoint) {
		this.latPoint = latPoint;
	}
	
	protected void setLngPoint(double lngPoint) {
		this.lngPoint = lngPoint;
	}
	
	/**
	 * A null location keeps the previous coordinates.
	 */
	protected void setLocation(Location loc) {
		myLocation = loc;
		if (myLocation != null) {
			latPoint = myLocation.getLatitude();
			lngPoint = myLocation.getLongitude();
		}
	}	
	
	/**
	 * * Echoss SDK를 초기화한다.
	 * 
	 * @param devYn
	 *            : true이면 테스트 서버, false이면 실서버를 사용한다.
	 */
	public static void initEchossLib(Context context, String svcCd, boolean devYn, boolean mngrYn, OnEchossManagerListener listener){
		// devYn true selects the test server (index 1) and false the live server (index 2); no
		// package name is passed, so the app's own package is used as the app id.
		initEchossLibWithPackageName(context, svcCd, devYn?1:2, devYn, mngrYn, null, listener);//2:실서버
	}
	/**
	 * Only stops new retries from being posted; a retry that is already queued still runs once.
	 */
	public static void stopEchossLibAutoRetry(){
			_bStopEchossLibAutoRetry=true;
	}
	/**
	 * 
	 * @param context
	 * @param svcCd
	 * @param devYn
	 * @param mngrYn
	 * @param listener
	 * @param TimeIntervalOnMillis : Retry를 실행하는 시간간격 
	 */
	public static void initEchossLibAutoRetry(Context context, String svcCd, boolean devYn, boolean mngrYn, OnEchossManagerListener listener, long TimeIntervalOnMillis) {
		// Clears any earlier stop request before starting; the interval becomes the postDelayed
		// delay in handleAutoRetry.
		_bStopEchossLibAutoRetry=false;
		_bInitEchossAutoRetry = true;
		_autoRetryTimeInterval = TimeIntervalOnMillis;
		initEchossLibWithPackageName(context, svcCd, devYn?1:2, devYn, mngrYn, null, listener);// 2:실서버
	}
	/**
	 * 
	 * @param context
	 * @param svcCd
	 * @param serverIndex : 0:개발 서버, 1:테스트 서버, 그 외:실서버
	 * @param devYn
	 * @param manager
	 * @param packageName : 앱내에 app id와 개발시 사용한 작업용app id(보통 packagename)
	 * @param listener
	 */
	protected static void initEchossLibWithPackageName(Context context, String svcCd,
			int serverIndex, boolean devYn, boolean manager, String packageName, OnEchossManagerListener listener) {
		// getInstance(context) sets _context before getKeyHash runs, and the key is computed again
		// on every init.
		EchossManager.getInstance(context).initData(context);				
		EchossManager.setKey(EchossManager.getKeyHash(context));
		
		_context = context;
		SVC_CD = svcCd;
		IS_DEV = devYn;
		IS_MANAGER = manager;
		// 0 selects development and 1 test; any other value, such as 2 or -1, selects the live
		// server.
		if(serverIndex==0){
			SERVER_TYPE = SERVER_TYPES.DEV_SERVER;
		}else if(serverIndex==1){
			SERVER_TYPE = SERVER_TYPES.TEST_SERVER;
		}else{
			SERVER_TYPE = SERVER_TYPES.LIVE_SERVER;
		}
		
		_EchossManagerListener = listener;
		
		PACKAGE_NAME = packageName;
		
		// With no network, the failure goes straight to handleAutoRetry without sending any
		// request.
		if(!NetworkCheck.isAvailable(_context)){
			EchossManager.getInstance().handleAutoRetry();	
			return;
		}
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("equipNo",EchossManager.getInstance().getDeviceId()));
		params.add(new BasicNameValuePair("modlNm",android.os.Build.MODEL));
		
		// Device fields are wrapped first, and the routing fields are then added in plain form
		// after the encrypted set.
		ArrayList<NameValuePair> encryParams = EchossManager.getInstance().encryptStampData(params);	
		
		encryParams.add(new BasicNameValuePair("version",VERSION));
		encryParams.add(new BasicNameValuePair("sysGbn", IS_DEV?"D":"R"));
		encryParams.add(new BasicNameValuePair("equipTyp", IS_MANAGER?"MA":"SA"));
		encryParams.add(new BasicNameValuePair("svcCd", svcCd));
		
		EchossManager.getInstance().reqDataAuth("/auth/SB4010.action", encryParams);
	}
	
	public static void initEchossMngrLib(Context context, String svcCd, boolean devYn, boolean mngrYn, OnEchossManagerListener listener){
		// Always registers as a manager device (equipTyp MA), whatever mngrYn is.
		initEchossLibWithPackageName(context, svcCd, devYn?1:2, devYn, true, null, listener);//2:실서버
	}
	
	/**
	 * GPS 좌표를 세팅한다.
	 * @param loc
	 */
	public static void setLoc(Location loc){
		// Updates the singleton's coordinates, which later touch logs send as lati and longti.
		EchossManager.getInstance().setLocation(loc);
	}
	
	public static void setStampSound(AssetFileDescriptor assetFD){
		// Stored only so that getStampSound can return it.
		_stampAssetFD = assetFD;
	}
	
	//인식점수 설정
	private static int _showMsgDotCount = 3;
	/**
	 * Both thresholds default to 3 and are replaced by efectAplyDotCnt and logTrsmDotCnt values
	 * above 1.
	 */
	private static int _logHandleDotCount = 3;
	
	private static final String MAGIC_FINGER_DOTINFO_DEFAULT = "3,4";//기본점수 3,4
	/**
	 * Indexes at or above MAX_POINT_COUNT return false instead of reading past the array.
	 */
	protected static boolean getMagicFingerDotInfo(int ndx){ 
		if(ndx>=MAX_POINT_COUNT) return false; 
		return _magicFingerDotInfo[ndx]; 
	}
	protected static int getTouchDetectDotCount(){ return _touchDetectDotCount; }
	protected static int getShowMsgDotCount(){ return _showMsgDotCount; }
	protected static AssetFileDescriptor getStampSound(){ return _stampAssetFD; }
}
