package jp.valdelix.sdk.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * Class of storing configurations.
 */
public class ValdelixSettings {
	/**
	 * SDK version
	 */
	private static final String sdkVersion = ValdelixConstsForSDK.SDK_VERSION;

	/**
	 * SDK name
	 */
	private static final String sdkName = ValdelixConstsForSDK.SDK_NAME;

	/**
	 * Debug flag
	 */
	private static boolean _debug = false;

	/**
	 * Context
	 */
	private static Context _context = null;

	/**
	 * Country code
	 */
	private static String countryCode = null;

	/**
	 * Update country code
	 */
	private static String NewCountryCode = null;

	/**
	 * Category id
	 */
	private static String categoryId = "";

	/**
	 * AppliId id
	 */
	private static String appliId = "";

	/**
	 * Environment
	 */
	private static ValdelixConsts.Environment environment = ValdelixConsts.Environment.SANDBOX;

	/**
	 * Connection timeout
	 */
	private static int connectionTimeout = ValdelixConstsForSDK.defaultConnectionTimeout;

	/**
	 * Socket timeout
	 */
	private static int socketTimeout = ValdelixConstsForSDK.defaultSocketTimeout;

	/**
	 * Save ValdeLix udid
	 */
	private static String udid = null;

	/**
	 * Save Valdelix account ID 
	 */
	private static String userid = null;

	/**
	 * Map to manage whether a login is complete. (false by default)
	 */
	private static final Map<ValdelixConstsForSDK.SdkType, Boolean> loginStates = new HashMap<>();

	/**
	 * Flag for valdeLix initialization completion.
	 */
	private static boolean isInitialized = false;

	/**
	 * Flag Manages whether the UDID has been reset.
	 */
	private static boolean isUdidReset = false;

	/** POST parameters that need to be added to terminal information */
	private static HashMap<String, String> uaParamsPOST = null;
	/** GET parameters that need to be added to terminal information */
	private static HashMap<String, String> uaParamsGET = null;

	/**
	 * APP permission settings.
	 * 1:Forced participation=ON,-1:Forced participation=OFF,0:No forced setting
	 */
	private static int valueForceOptOutInApp = 0;


	/**
	 * Initialize all settings.
	 */
	public static void init(Context context, String app_id, ValdelixConsts.Environment env) {
		// The application context is stored so that this static field does not keep an Activity
		// alive.
		setContext(context.getApplicationContext());
		setAppliId(app_id);
		setEnvironment(env);
		// Each init resets the category to null, not to the "" it starts with.
		setCategoryId(null);

		// ua パラメータの設定
		uaParamsPOST = ValdelixConnectionUtils.getUserAgentParameters(false);
		// These maps must exist before collectDeviceInfo runs, which returns early while either
		// one is null.
		uaParamsGET = ValdelixConnectionUtils.getUserAgentParameters(true);
	}

	/**
	 * @return :SDKVersion
	 */
	public static String getSDKVersion() {
		return sdkVersion;
	}

	/**
	 * @return :SDKRevision
	 */
	public static String getSDKRevision() {
		return ValdelixConstsForSDK.SDK_REVISION;
	}

	/**
	 * @return :Name
	 */
	public static String getSDKName() {
		return sdkName;
	}

	/**
	 * @return :AppVersion
	 */
	public static String getAppVersion() {
		return Utils.getAppVersion();
	}

	/**
	 * @param debug :Set debug flag
	 */
	public static void setDebug(boolean debug) {
		_debug = debug;
	}

	/**
	 * @return boolean :debug
	 */
	public static boolean isDebug() {
		return _debug;
	}

	/**
	 * @return Context :Get context
	 */
	public static Context getContext() {
		return _context;
	}

	/**
	 * @param context 	:Set context
	 */
	public static void setContext(Context context) {
		_context = context;
	}

	/**
	 * @param code :Set countryCode
	 */
	public static void setCountryCode(String code) {
		countryCode = code;
	}

	/**
	 * @return String countryCode :Get countryCode
	 */
	public static String getCountryCode() {
		return countryCode;
	}

	/**
	 * @param newcode :Set NewCountryCode
	 */
	public static void setNewCountryCode(String newcode) {
		NewCountryCode = newcode;
	}

	/**
	 * @return String countryCode :Get NewCountryCode
	 */
	public static String getNewCountryCode() {
		return NewCountryCode;
	}

	/**
	 * @param id :Set CategoryId
	 */
	public static void setCategoryId(String id) {
		categoryId = id;
	}

	/**
	 * @return String categoryId :Get CategoryId
	 */
	public static String getCategoryId() {
		return categoryId;
	}

	/**
	 * @param id :Set AppliId
	 */
	public static void setAppliId(String id) {
		appliId = id;
	}

	/**
	 * @return String appId :Get AppliId
	 */
	public static String getAppliId() {
		return appliId;
	}

	/**
	 * @param env :Set environment
	 */
	public static void setEnvironment(ValdelixConsts.Environment env) {
		environment = env;
	}

	/**
	 * @return Environment environment :Get environment
	 */
	public static ValdelixConsts.Environment getEnvironment() {
		return environment;
	}

	/**
	 * @return int connectionTimeout :Get connectionTimeout
	 */
	public static int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * @param timeout :Set connectionTimeout
	 */
	public static void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	/**
	 * @return int socketTimeout :Get socketTimeout
	 */
	public static int getSocketTimeout() {
		return socketTimeout;
	}

	/**
	 * @param timeout :Set socketTimeout
	 */
	public static void setSocketTimeout(int timeout) {
		socketTimeout = timeout;
	}

	/**
	 * @return String udid :Get udid
	 */
	public static String getUdid() {
		return udid;
	}

	/**
	 * @param id 	:Set udid
	 */
	public static void setUdid(String id) {
		udid = id;
	}

	/**
	 * The preference key is derived from a fixed literal. It must stay identical, or IDs saved
	 * earlier can no longer be found.
	 */
	public static String getSharedPrefKeyIUserId(){
		return EncryptionUtils.sha256(ValdelixConstsForSDK.PrefKeyUserId);
	}

	/**
	 * Get valdelix account ID.
	 */
	public static String getUserId() {
		if ( userid == null ){
			// Not loaded yet, read it from shared preferences.
			clearIsLogin();
			Context context = getContext();
			if (context == null)	return null;
			
			SharedPreferences pref = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
			if (pref != null) {
				String encryptedUserid = pref.getString(getSharedPrefKeyIUserId(), null);
				if (encryptedUserid != null)
					userid = EncryptionUtils.decryptAES128(ValdelixConstsForSDK.PrefKeyUserId, encryptedUserid);
			}
		}

		// Under forced opt-out callers get "" instead of the account ID. The cached ID is kept, so
		// it comes back once the setting is forced OFF again.
		if (isForceOptOutInApp())	return "";
		
		return userid;
	}

	/**
	 * Set valdelix account ID (Email/ID).
	 */
	public static void setUserId(String id) {
		// Empty input is turned into null, so "" and null lead to the same stored state.
		if (TextUtils.isEmpty(id))	id = null;

		// This compares against the old value before it is replaced. Because getUserId returns ""
		// under forced opt-out, any new ID then counts as different and logins are cleared.
		if (getUserId() == null || !getUserId().equals(id))
			clearIsLogin();

		userid = id;
		
		// Save Valdelix account ID.
		SharedPreferences pref = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(getSharedPrefKeyIUserId(), EncryptionUtils.encryptAES128(ValdelixConstsForSDK.PrefKeyUserId, userid));
			// commit writes synchronously, so the value is on disk before this method returns.
			edit.commit();
		}
	}

	public static HashMap<String, String> getUaParamsPOST() {
		return uaParamsPOST;
	}

	public static HashMap<String, String> getUaParamsGET() {
		return uaParamsGET;
	}

	/**
	 * return whether it is logged in.
	 */
	public static boolean isLogin(ValdelixConstsForSDK.SdkType sdkType){
		// A missing entry means not logged in, so after clearIsLogin every SDK type reads false.
		Boolean is_login = loginStates.get(sdkType);
		if (is_login == null)	return false;
		return is_login;
	}

	/**
	 * @param flg :Set IsLogin
	 */
	public static void setIsLogin(ValdelixConstsForSDK.SdkType sdkType, boolean flg){
		loginStates.put(sdkType, flg);
	}

	/**
	 * Reset the login information for each SDK.
	 */
	public static void clearIsLogin(){
		loginStates.clear();
	}

	/**
	 * Flag for valdeLix initialization completion.
	 */
	public static boolean isInitialized(){
		return isInitialized;
	}

	/**
	 * Flag for valdeLix initialization completion.
	 */
	public static void setIsInitialized(boolean isInitialize){
		isInitialized = isInitialize;
	}

	/**
	 * Whether the UDID has been reset
	 */
	public static boolean isUdidReset(){
		return isUdidReset;
	}

	/**
	 * Manages whether the UDID has been reset.
	 */
	public static void setIsUdidReset(boolean isReset){
		isUdidReset = isReset;
	}

	/**
	 * Collect terminal information.
	 */
	public static void collectDeviceInfo() {
		// Both maps are created only in init, so calling this before init collects nothing.
		if ( uaParamsPOST == null || uaParamsGET == null )	return;
		
		// Each collector catches its own exceptions, so one failure does not skip the others.
		collectCpuInfo();
		collectMemoryInfo();
		collectGpuInfo();
		collectDisplayInfo();
	}

	/**
	 * Obtain CPU information.
	 */
	private static void collectCpuInfo() {
		try {
			// clock
			File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line = br.readLine();
				try {
					// For an empty file readLine returns null and parseLong throws
					// NumberFormatException. That case is caught and the key is left out.
					long clockCpu = Long.parseLong(line);
					if (clockCpu > 0) {
						// The GET map holds URL-encoded values and the POST map holds raw ones.
						// For plain digits both are the same, but a vendor string "ARM Mali" would
						// become "ARM+Mali" in GET.
						uaParamsGET.put("ua_cpu_clock", URLEncoder.encode(Long.toString(clockCpu), "UTF-8") );
						uaParamsPOST.put("ua_cpu_clock", Long.toString(clockCpu) );
					}
					LogUtils.debug("######## collectDeviceInfo [ua_cpu_clock]    " + clockCpu);
				} catch (NumberFormatException nfe) {
					// Leave it empty
				} finally {
					br.close();
				}
			}

			// number of cores
			File dir = new File("/sys/devices/system/cpu/");
			// matches() needs the whole name to match, so cpu0 and cpu12 count while cpufreq and
			// cpuidle do not.
			final Pattern p = Pattern.compile("cpu[0-9]+");
			File[] list = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (p.matcher(pathname.getName()).matches()) {
						return true;
					}
					return false;
				}
			});

			int coreNum = list.length;
			if (coreNum > 0) {
				uaParamsGET.put("ua_cpu_core", URLEncoder.encode(Integer.toString(coreNum), "UTF-8") );
				uaParamsPOST.put("ua_cpu_core", Integer.toString(coreNum) );
			}

			LogUtils.debug("######## collectDeviceInfo [ua_cpu_core]     " + coreNum);

		} catch (Exception e) {
			// Leave it empty
			LogUtils.debug("Failed to collect cpu info.");
			LogUtils.printStackTrace(e);
		}

	}

	/**
	 * Obtain memory information.
	 */
	private static void collectMemoryInfo() {
		try {
			//GET informations
			ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memInfo);

			// totalMem is in bytes, for example 4294967296 on a 4 GiB device.
			long mem = memInfo.totalMem;
			if (mem > 0) {
				uaParamsGET.put("ua_ram_size", URLEncoder.encode(Long.toString(mem), "UTF-8") );
				uaParamsPOST.put("ua_ram_size", Long.toString(mem) );
			}

			LogUtils.debug("######## collectDeviceInfo [ua_ram_size]     " + mem);

		} catch (Exception e) {
			// Leave it empty
			LogUtils.debug("Failed to collect memory info.");
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Obtain GPU information.
	 */
	private static void collectGpuInfo() {
		// An OpenGL ES context may not be available on the calling thread
		try {
			// Without a current GL context on this thread these calls can return null. isEmpty
			// treats null as empty, so the GPU keys are simply left out.
			String glVendor = GLES20.glGetString(GLES20.GL_VENDOR);
			String glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
			String glVersion = GLES20.glGetString(GLES20.GL_VERSION);

			if (!TextUtils.isEmpty(glVendor)) {
				uaParamsGET.put("ua_gpu_vendor", URLEncoder.encode(glVendor, "UTF-8") );
				uaParamsPOST.put("ua_gpu_vendor", glVendor );
			}
			if (!TextUtils.isEmpty(glRenderer)) {
				uaParamsGET.put("ua_gpu_renderer", URLEncoder.encode(glRenderer, "UTF-8") );
				uaParamsPOST.put("ua_gpu_renderer", glRenderer );
			}
			if (!TextUtils.isEmpty(glVersion)) {
				uaParamsGET.put("ua_gl_version", URLEncoder.encode(glVersion, "UTF-8") );
				uaParamsPOST.put("ua_gl_version", glVersion );
			}

			LogUtils.debug("######## collectDeviceInfo [ua_gpu_vendor]   " + glVendor);
			LogUtils.debug("######## collectDeviceInfo [ua_gpu_renderer] " + glRenderer);
			LogUtils.debug("######## collectDeviceInfo [ua_gl_version]   " + glVersion);
		} catch (Exception e) {
			// Failed to get information from OpenGL ES
			LogUtils.debug("Failed to collect gpu info. OpenGL ES context may not be available on this thread.");
			LogUtils.printStackTrace(e);
		}


	}

	/**
	 * Obtain display information.
	 */
	private static void collectDisplayInfo() {
		try {
			//GET informations
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

			Size size;
			DisplayMetrics outMetrics;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// Build.VERSION_CODES.R 以降は WindowMetrics を使う
				WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
				int insetTypes =
						WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout();
				Insets insets = windowMetrics
						.getWindowInsets()
						.getInsetsIgnoringVisibility(insetTypes);
				Rect bounds = windowMetrics.getBounds();
				// The size is the window bounds in pixels less the navigation bar and cutout
				// insets, as getSize gives on older versions.
				Size scaleSize = new Size(
						bounds.width() - insets.left - insets.right,
						bounds.height() - insets.top - insets.bottom
				);
				size = scaleSize;
				outMetrics = getContext().getResources().getDisplayMetrics();
			} else {
				Display display = windowManager.getDefaultDisplay();
				Point point = new Point();
				// getSize is deprecated as of Build.VERSION_CODES.R, so it is used only on older versions.
				display.getSize(point);
				size = new Size(point.x, point.y);
				outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);
			}

			// Width and height are added only as a pair and only when both are positive.
			if (size.getWidth() > 0 && size.getHeight() > 0) {
				uaParamsGET.put("ua_display_w", URLEncoder.encode(Integer.toString(size.getWidth()), "UTF-8"));
				uaParamsPOST.put("ua_display_w", Integer.toString(size.getWidth()));
				uaParamsGET.put("ua_display_h", URLEncoder.encode(Integer.toString(size.getHeight()), "UTF-8"));
				uaParamsPOST.put("ua_display_h", Integer.toString(size.getHeight()));
			}

			if (outMetrics.density > 0) {
				// density is a scale factor relative to 160 dpi, for example 2.75 on a 440 dpi
				// screen (440 / 160).
				uaParamsGET.put("ua_dpi_scale", URLEncoder.encode(Float.toString(outMetrics.density), "UTF-8") );
				uaParamsPOST.put("ua_dpi_scale", Float.toString(outMetrics.density) );
			}

			LogUtils.debug("######## collectDeviceInfo [ua_display_w]    " + size.getWidth());
			LogUtils.debug("######## collectDeviceInfo [ua_display_h]    " + size.getHeight());
			LogUtils.debug("######## collectDeviceInfo [ua_dpi_scale]    " + outMetrics.density);

		} catch (Exception e) {
			// Leave it empty
			LogUtils.debug("Failed to collect display info.");
			LogUtils.printStackTrace(e);
		}
	}


//////////////////////////////////////////
	//APP permission settings
//////////////////////////////////////////
	/**
	 * APP permission settings.
	 */
	public static String getSharedPrefKeyForceOptOutInApp(){
		return EncryptionUtils.sha256(ValdelixConstsForSDK.PrefKeyForceOptOutInApp);
	}

	/**
	 * APP permission settings
	 */
	public static boolean isForceOptOutInApp(){
		// This is a three-state cache where 0 means not read or never set. Storage is re-read on
		// every call until "true" or "false" is found. Any other decrypted text leaves it at 0,
		// which reads as false.
		if (valueForceOptOutInApp == 0) {
			SharedPreferences pref = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
			if (pref != null) {
				String encryptedValue = pref.getString(getSharedPrefKeyForceOptOutInApp(), null);
				String decryptedValue = null;
				if (encryptedValue != null)
					decryptedValue = EncryptionUtils.decryptAES128(ValdelixConstsForSDK.PrefKeyForceOptOutInApp, encryptedValue);
				if (decryptedValue != null) {
					switch (decryptedValue) {
						case "true":
							valueForceOptOutInApp = 1;
							break;
						case "false":
							valueForceOptOutInApp = -1;
							break;
						default:
							break;
					}
				}
			}
		}

		if (valueForceOptOutInApp == 0) {
			// When setting not set yet(initial state).
			return false;

		} else if (valueForceOptOutInApp > 0) {
			// Force ON
			return true;

		} else {
			// Force OFF
			return false;

		}
	}

	/**
	 * Set APP permission settings
	 */
	public static void forceOptOutInApp(boolean isOptOut){
		SharedPreferences pref = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
		if (pref != null) {
			// The in-memory value changes only when the preferences are available. Without them
			// this call has no effect at all.
			valueForceOptOutInApp = isOptOut ? 1 : -1;

			SharedPreferences.Editor edit = pref.edit();
			String setOptOutValue = (valueForceOptOutInApp > 0) ? "true" : "false";

			// The stored text must stay "true" or "false", because isForceOptOutInApp only
			// recognises those two values.
			edit.putString(getSharedPrefKeyForceOptOutInApp(), EncryptionUtils.encryptAES128(ValdelixConstsForSDK.PrefKeyForceOptOutInApp, setOptOutValue));
			edit.commit();
		}
	}
}
