/*
 * Holds process-wide state for the app: screen metrics set once at launch, the USB service and
 * connection flags, load and save progress flags, a send semaphore, and getters and setters over
 * the private "ztune" SharedPreferences file. onCreate registers the crash handler, starts
 * UsbService and turns off the eight sync flags in both equalizer stores, so every launch begins
 * with sync off. Plain fields reset when the process dies. The preference-backed values survive
 * restarts: notice shown, speaker setup, lock bits, intelligent settings, memory selection and the
 * soft-connect marker. Activities reach this object to share flags such as loading or recover-UI
 * state across screens.
 */
package jp.co.sellevia.ZtuneApp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brilerel.ztune.jni.ParamCalc;
import com.brilerel.ztune.sp.SpGeqPro;
import com.brilerel.ztune.sp.SpGeqUser;
import com.brilerel.ztune.tools.util.CrashHandler;
import com.brilerel.ztune.tools.util.LogUtil;
import com.brilerel.ztune.tools.util.SemUtil;
import com.brilerel.ztune.usb.accessory.UsbService;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Application定制
 *
 */
public class ZTuneApp extends Application {

	// tag
	private static final String TAG = "ZTuneApp";
	
	/**
	 * Static, like the screen fields below, so the static getters can be read without holding the
	 * Application instance; the setters are instance methods, so writes still go through the app
	 * object.
	 */
	private static boolean mIsUsbAccessed = false;
	private static int mScreenWidth;
	private static int mScreenHeight;
	private static boolean mIs720P;
	/**
	 * Unlike width and height, density is an instance field with no static getter.
	 */
	private float mScreenDensity;
	
	/**
	 * Null until setParamCalc is called.
	 */
	private ParamCalc mParamCalc;
	
	// CO参数初始化标志
	private boolean mIsCoParamsInit;

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.v(TAG, "ZTuneApp.onCreate, ver1.2 Beta38");
		
		// 捕获异常处理
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
		
		// 开启USB线程
		Intent i = new Intent(this, UsbService.class);
		// The service is started, not bound, so getUsbService returns null until something calls
		// setUsbService.
		startService(i);
		
		// 初始化CO值，SYNC = off
		setSyncLROff();
	}

	/**
	 * 初始化CO值，SYNC = off
	 */
	public void setSyncLROff() {
		// Indices 0 to 7 in both the Pro and the User store are forced off; this runs at every
		// process start, so a sync setting never carries over between launches.
		for (int i = 0; i < 8; i++) {
			SpGeqPro.setSyncOpen(this, i, false);
		}
		for (int i = 0; i < 8; i++) {
			SpGeqUser.setSyncOpen(this, i, false);
		}
	}

	/**
	 * 跳转指定activity
	 */
	public void jump(Context context, Class<?> cls) {
		// No FLAG_ACTIVITY_NEW_TASK is added here, so the context should be an Activity; callers
		// holding only the application context need the overload with addNewTask true.
		Intent i = new Intent(context, cls);
		context.startActivity(i);
	}

	/**
	 * 跳转指定activity，是否为新任务
	 */
	public void jump(Context context, Class<?> cls, boolean addNewTask) {
		Intent i = new Intent(context, cls);
		if (addNewTask)
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth() {
		return mScreenWidth;
	}

	/**
	 * 设置屏幕宽度
	 */
	public void setScreenWidth(int nScreenWidth) {
		mScreenWidth = nScreenWidth;
	}

	/**
	 * 获取屏幕高度
	 */
	public static int getScreenHeight() {
		return mScreenHeight;
	}
	/**
	 * 设置屏幕高度
	 */
	public void setScreenHeight(int nSreenHeight) {
		mScreenHeight = nSreenHeight;
	}

	/**
	 * 获取屏幕密度
	 */
	public float getScreenDensity() {
		return mScreenDensity;
	}

	/**
	 * 设置屏幕密度
	 */
	public void setScreenDensity(float fScreenDensity) {
		mScreenDensity = fScreenDensity;
	}
	
	/**
	 * 获取是否是720P（Tablet）
	 * */
	public static boolean is720P() {
		return mIs720P;
	}

	/**
	 * 设置是否是720P（Tablet）
	 * */
	public void set720P(boolean is720P) {
		mIs720P = is720P;
	}
	
	/**
	 * 获得ParamCalc类
	 */
	public ParamCalc getParamCalc() {
		return mParamCalc;
	}

	/**
	 * 设置ParamCalc
	 */
	public void setParamCalc(ParamCalc paramCalc) {
		this.mParamCalc = paramCalc;
	}

	/**
	 * Plain instance flags like this one are shared between screens only for the life of the
	 * process and are not persisted.
	 */
	private boolean mIsCheckUsbState = false;
	/**
	 * 是否检测usb连接状况
	 */
	public boolean isCheckUsbState() {
		return mIsCheckUsbState;
	}

	/**
	 * 设置是否检测usb连接状况
	 */
	public void setCheckUsbState(boolean isCheckUsbState) {
		this.mIsCheckUsbState = isCheckUsbState;
	}
	
	private boolean mIsShowRecoverUI = false;
	/**
	 * 恢复连接后是否显示恢复界面
	 */
	public boolean isShowRecoverUI() {
		return mIsShowRecoverUI;
	}
	
	/**
	 * 设置恢复连接后是否显示恢复界面
	 */
	public void setShowRecoverUI(boolean isShowRecoverUI) {
		this.mIsShowRecoverUI = isShowRecoverUI;
	}

	/**
	 * CO参数初始化是否已经完成
	 */
	public boolean isCoParamsInit() {
		return mIsCoParamsInit;
	}

	/**
	 * CO参数初始化是否已经完成
	 */
	public void setCoParamsInit(boolean isCoParamsInit) {
		this.mIsCoParamsInit = isCoParamsInit;
	}

	// 是否usb链接
	public static boolean isUsbAccessed() {
		return mIsUsbAccessed;
	}

	public static void setUsbAccessed(boolean isUsbAccessed) {
		ZTuneApp.mIsUsbAccessed = isUsbAccessed;
	}

	private UsbService mUsbService;
	/**
	 * 返回 UsbService 对象
	 */
	public UsbService getUsbService() {
        return mUsbService;
    }
	
	/**
     * 设置UsbService
     * @param usbService UsbService
     */
    public void setUsbService(UsbService usbService) {
        this.mUsbService = usbService;
    }
    
    /**
	 * 返回usb连接状态
	 */
	public boolean isUsbConnected() {
		// Returns false while no service has been set, so callers need no null check.
		return mUsbService != null ? mUsbService.isConnected() : false;
	}

	/**
	 * 获取ztuneSP
	 */
	private SharedPreferences getSharedPreferences(Context context) {
		// Every persisted setting in this class goes to this one private file named "ztune",
		// whatever Context is passed.
		return context.getSharedPreferences("ztune", Context.MODE_PRIVATE);
	}

	/**
	 * get是否需要显示第一次提示页面
	 * */
	private final String KEY_IS_NEED_SHOW_NOTICE_FIRST = "key_is_need_show_notice_first";
	public boolean isNeedShowNoticeFirst(final Context context) {
		// Defaults to true, so a fresh install shows the notice until
		// setNeedShowNoticeFirst(false) is committed.
		return this.getSharedPreferences(context).getBoolean(KEY_IS_NEED_SHOW_NOTICE_FIRST, true);
	}

	/**
	 * set是否需要显示第一次提示页面
	 * */
	public void setNeedShowNoticeFirst(final Context context, final boolean isNeedShow) {
		SharedPreferences.Editor editor = this.getSharedPreferences(context).edit();
		editor.putBoolean(KEY_IS_NEED_SHOW_NOTICE_FIRST, isNeedShow);
		// commit writes synchronously before returning, so a read made right after, from any
		// screen, sees the new value.
		editor.commit();
	}

	/**
	 * 是否进行了spekaer初始设定
	 */
	private final String KEY_SPEAKER_SET = "key_speaker_set";
	public boolean isSpeakerSet(Context context) {
		// Defaults to false, so on first run the launch screen sends the user to speaker setup.
		return this.getSharedPreferences(context).getBoolean(KEY_SPEAKER_SET, false);
	}

	/**
	 * 设置spekaer初始设定
	 */
	public void setSpeakerSet(Context context, boolean isSpeakerSet) {
		SharedPreferences.Editor editor = this.getSharedPreferences(context).edit();
		editor.putBoolean(KEY_SPEAKER_SET, isSpeakerSet);
		editor.commit();
	}

	/**
	 * 获取speaker setting的Idx
	 */
	private final String KEY_SPEAKER_SETTINGS_INDEX = "key_speaker_settings_index";
	private final String KEY_SPEAKER_SETTINGS_SUB_INDEX = "key_speaker_settings_sub_index";
	public int[] getSpeakerSettingsIdx(Context context) {
		SharedPreferences sp = this.getSharedPreferences(context);
		int[] params = new int[2];
		// Each slot is -1 when nothing has been saved yet; setSpeakerSettingsIdx always writes
		// both slots together.
		params[0] = sp.getInt(KEY_SPEAKER_SETTINGS_INDEX, -1);
		params[1] = sp.getInt(KEY_SPEAKER_SETTINGS_SUB_INDEX, -1);
		return params;
	}

	/**
	 * set speaker setting的Idx
	 */
	public void setSpeakerSettingsIdx(Context context, final int nMainIdx, final int nSubIdx) {
		SharedPreferences.Editor editor = this.getSharedPreferences(context).edit();
		editor.putInt(KEY_SPEAKER_SETTINGS_INDEX, nMainIdx);
		editor.putInt(KEY_SPEAKER_SETTINGS_SUB_INDEX, nSubIdx);
		editor.commit();
	}

	/**
	 * 获取当前选中的内存
	 */
	private final String KEY_CUSTOM_MEMORY_SEL = "key_custom_memory_select";

	public int getCurMemoryIndex() {
		// Reads through the application itself as context; memory 0 is selected when nothing was
		// saved.
		return getSharedPreferences(this).getInt(KEY_CUSTOM_MEMORY_SEL, 0);
	}

	/**
	 * 设置当前选中的内存
	 */
	public void setCurMemoryIndex(int nCurMemoryIndex) {
		SharedPreferences.Editor editor = this.getSharedPreferences(this).edit();
		editor.putInt(KEY_CUSTOM_MEMORY_SEL, nCurMemoryIndex);
		editor.commit();
	}
	
	/**
	 * lock状态 get. 0: unlock, 1: lock
	 */
	private final String KEY_MAIN_LOCK_STATUS = "key_main_lock_status";
	public int getLockStatus(final Context context, final int nIdx) {
		// Lock flags are packed one bit per index into one int, and the default 0x0f marks indices
		// 0 to 3 as locked. Example: nIdx 2 with nothing saved gives (15 >> 2) & 1 = 1.
		int nLockStatus = this.getSharedPreferences(context).getInt(KEY_MAIN_LOCK_STATUS, 0x0f);
		return (nLockStatus >> nIdx) & 0x01;
	}

	/**
	 * lock状态 get. 0: unlock, 1: lock
	 */
	public int getLockStatus(final Context context) {
		// Returns the whole bitmask, for example 15 when nothing has been saved.
		return this.getSharedPreferences(context).getInt(KEY_MAIN_LOCK_STATUS, 0x0f);
	}

	/**
	 * lock状态 set. 0: unlock, 1: lock
	 */
	public void setLockStatus(final Context context, final int nIdx, final int nLockStatus) {
		SharedPreferences sp = this.getSharedPreferences(context);
		int nState = sp.getInt(KEY_MAIN_LOCK_STATUS, 0x0f);
		// Changes one bit of the saved mask; any status other than 1 clears the bit. Example:
		// state 15, nIdx 1, status 0 gives 15 & ~2 = 13, and status 1 then gives 13 | 2 = 15.
		if (nLockStatus == 1) {
			nState = nState | (1 << nIdx);
		} else {
			nState = nState & (~(1 << nIdx));
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(KEY_MAIN_LOCK_STATUS, nState);
		editor.commit();
	}
	
	/**
	 * lock状态 set. 0: unlock, 1: lock
	 */
	public void setLockStatus(Context context, int nLockStatus) {
		LogUtil.v(TAG, "set Lock status=" + nLockStatus);
		SharedPreferences.Editor editor = this.getSharedPreferences(context).edit();
		// Replaces the whole mask, so nLockStatus here is the full bit pattern, not a single 0 or
		// 1.
		editor.putInt(KEY_MAIN_LOCK_STATUS, nLockStatus);
		editor.commit();
	}
	
	/**
	 * intelligent的ON/OFF get. true: on, false: off
	 */
	private final String KEY_MAIN_INTELLIGENT_ONOFF = "key_main_intelligent_onoff";
	public boolean getIntelligentOnOff(Context context) {
		// Defaults to on when never saved.
		return this.getSharedPreferences(context).getBoolean(KEY_MAIN_INTELLIGENT_ONOFF, true);
	}
	
	/**
	 * intelligent的ON/OFF set. true: on, false: off
	 */
	public void setIntelligentOnOff(final Context context, final boolean isOn) {
		SharedPreferences.Editor editor = this.getSharedPreferences(context).edit();
		editor.putBoolean(KEY_MAIN_INTELLIGENT_ONOFF, isOn);
		editor.commit();
	}
	
	/**
	 * intelligent参数 get
	 */
	private final String KEY_INTELLIGENT_PARAMS = "key_intelligent_params";
	public int getIntelligentParams(Context context, int nItIdx) {
		SharedPreferences sp = this.getSharedPreferences(context);
		// Each index has its own key, made by appending the index, so index 3 uses
		// "key_intelligent_params3"; -1 means that index was never saved.
		return sp.getInt(KEY_INTELLIGENT_PARAMS + nItIdx, -1);
	}

	/**
	 * intelligent参数 set
	 */
	public void setIntelligentParams(Context context, int nItIdx, final int nParams) {
		SharedPreferences.Editor editor = this.getSharedPreferences(context).edit();
		editor.putInt(KEY_INTELLIGENT_PARAMS + nItIdx, nParams);
		editor.commit();
	}

	// 发送信号量
	private SemUtil mSemSend = new SemUtil(true);

	/**
	 * 尝试获取发送信号量
	 */
	public boolean tryAcquireSend() {
		// Returns at once without waiting; the overload below waits up to the given timeout.
		return mSemSend.tryAcquire();
	}

	/**
	 * 尝试获取发送信号量
	 */
	public boolean tryAcquireSend(long timeout, TimeUnit unit) {
		return mSemSend.tryAcquire(timeout, unit);
	}

	/**
	 * 释放发送信号量
	 */
	public void releaseSemSend() {
		// 清除掉多余的
		while (mSemSend.tryAcquire())
			;
		// The loop first takes every permit tryAcquire will grant, so several releases in a row
		// leave one permit available rather than piling up.
		mSemSend.release();
	}

	/**
	 * Only stored and returned here; the caller picks the time base.
	 */
	private long mLastSendTime;

	/**
	 * 获取上次发送时间
	 */
	public long getLastSendTime() {
		return mLastSendTime;
	}

	/**
	 * 设置上次发送时间
	 */
	public void setLastSendTime(long lLastSendTime) {
		this.mLastSendTime = lLastSendTime;
	}

	// 是否为debug模式
	private boolean mIsDebug = false;

	/**
	 * This flag and the three USB debug flags below have no setters, so they keep their declared
	 * values: false, false, false and, for add-data, true.
	 */
	public boolean isDebug() {
		return mIsDebug;
	}

	private boolean mIsUsbDebugOnlySend = false;
	public boolean isUsbDebugOnlySend() {
		return mIsUsbDebugOnlySend;
	}
	
	private boolean mIsUsbDebugMutex = false;
	public boolean isUsbDebugMutex() {
		return mIsUsbDebugMutex;
	}
	
	private boolean mIsUsbDebugAddData = true;
	public boolean isUsbDebugAddData() {
		return mIsUsbDebugAddData;
	}
	
	/**
	 * In-memory soft-connect flag; the persisted counterpart below outlives the process, and the
	 * launch screen compares the two to detect a restart after a soft connection.
	 */
	private boolean mIsUsbSoftConnect = false;
	public boolean isUsbSoftConnect() {
		return mIsUsbSoftConnect;
	}
	public void setUsbSoftConnect(boolean isConnect) {
		mIsUsbSoftConnect = isConnect;
	}
	
	private final String KEY_IS_USB_SOFT_CONNECT = "key_is_usb_soft_connect";
	public boolean isUsbSoftConnectSp(Context context) {
		return this.getSharedPreferences(context)
				.getBoolean(KEY_IS_USB_SOFT_CONNECT, false);
	}
	
	/**
	 * 与Z3Unit连接是否为软件分开的方式。
	 */
	public void setUsbSoftConnectSp(Context context, boolean isUsbConnect) {
		SharedPreferences.Editor editor = this.getSharedPreferences(context)
				.edit();
		editor.putBoolean(KEY_IS_USB_SOFT_CONNECT, isUsbConnect);
		editor.commit();
	}

	/**
	 * The loading, saving, pre-save, save-exit and reload flags are plain booleans read and
	 * written across screens without any locking.
	 */
	private boolean mIsLoading = false;
	/**
	 * 加载中
	 */
	public boolean isLoading() {
		return mIsLoading;
	}

	/**
	 * 加载中
	 */
	public void setLoading(boolean isLoading) {
		this.mIsLoading = isLoading;
	}
	
	private boolean mIsSaving = false;
	/**
	 * 保存中
	 */
	public boolean isSaving() {
		return mIsSaving;
	}

	/**
	 * 保存中
	 */
	public void setSaving(boolean isSaving) {
		this.mIsSaving = isSaving;
	}
	
	private boolean mIsPreSaveData = false;
	/**
	 * pre-save data
	 */
	public boolean isPreSaveData() {
		return mIsPreSaveData;
	}
	
	/**
	 * pre-save data
	 */
	public void setPreSaveData(boolean isPreSaveData) {
		this.mIsPreSaveData = isPreSaveData;
	}

	private boolean mIsSaveExit = false;
	/**
	 * 保存后退出
	 */
	public boolean isSaveExit() {
		return mIsSaveExit;
	}

	/**
	 * 保存后退出
	 */
	public void setSaveExit(boolean isSaveExit) {
		this.mIsSaveExit = isSaveExit;
	}

	private boolean mIsNeedReload = false;
	/**
	 * 加载后是否需要Reload feq参数
	 */
	public boolean isNeedReload() {
		return mIsNeedReload;
	}

	/**
	 * 加载后Reload feq参数
	 */
	public void setNeedReload(boolean isNeedReload) {
		this.mIsNeedReload = isNeedReload;
	}

	private boolean mIsNeedReSave = false;
	/**
	 * 加载后是否需要保存feq被改变的参数
	 */
	public boolean isNeedReSave() {
		return mIsNeedReSave;
	}

	/**
	 * 加载后需要保存
	 */
	public void setNeedReSave(boolean isNeedReSave) {
		this.mIsNeedReSave = isNeedReSave;
	}
	
	/**
	 * 是否后台运行
	 */
	public boolean isBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
		.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// Only the entry named like this package counts. An importance below visible (no activity
		// on screen, even while a started service keeps the process up) gives true; no matching
		// entry gives false.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName())) {
				if (appProcess.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					LogUtil.i(TAG, "running background");
					return true;
				} else {
					LogUtil.i(TAG, "running foreground");
					return false;
				}
			}
		}
		return false;
	}
	
	private boolean mIsTDEnable = false;
	/**
	 * 是否支持TD功能
	 */
	public boolean isTDEnable() {
		return mIsTDEnable;
	}

	/**
	 * 是否支持TD功能
	 */
	public void setTDEnable(boolean isTDEnable) {
		this.mIsTDEnable = isTDEnable;
	}
	
	/**
	 * Stays 1 until setZ3Ver is called.
	 */
	private int mZ3Ver = 1;
	/**
	 * Z3 Unit 版本
	 */
	public int getZ3Ver() {
		return mZ3Ver;
	}
	
	/**
	 * 设置Z3 Unit 版本
	 */
	public void setZ3Ver(int nZ3Ver) {
		this.mZ3Ver = nZ3Ver;
	}

	// 开始获取TD功能
	private boolean mSendTdFlag = false;

	/**
	 * set 发送TD功能
	 * 
	 * @param bSendTdFlag
	 *            true 可以获取Td，false 不可以获取Td
	 */
	public void setSendTdFlag(boolean bSendTdFlag) {
		this.mSendTdFlag = bSendTdFlag;
	}

	/**
	 * get 发送TD功能
	 * 
	 * @return true 可以获取Td，false 不可以获取Td
	 */
	public boolean getSendTdFlag() {
		return mSendTdFlag;
	}
}
