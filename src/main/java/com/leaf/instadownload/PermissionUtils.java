/*
 * Static helpers for Android runtime permissions. requestPermission checks external-storage write
 * access on API 23 and above. It either calls onGranted at once or asks the system, whose answer
 * then goes to the activity's onRequestPermissionsResult. The query helpers filter permission-name
 * arrays by granted state or by rationale state. getPermissionDescription looks names up in a
 * static label map that is filled when the class loads. Result arrays keep the input order and are
 * empty rather than null when nothing matches.
 */
package com.leaf.instadownload;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.PermissionChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionUtils {

	/**
	 * Permission names; each one also has a label in sPermissionMap.
	 */
	public final static String[] PERMISSIONS = new String[] {
		"android.permission.READ_PHONE_STATE",
		"android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION",
		"android.permission.CALL_PHONE",
		"android.permission.READ_CONTACTS",
		"android.permission.GET_TASKS",
		"android.permission.BLUETOOTH",
		"android.permission.BLUETOOTH_ADMIN"
	};

	private static final HashMap<String, String> sPermissionMap = new HashMap<String, String>();
	static {
		initPermissionMap();
	}

	/**
	 * Below API 23 it returns without touching the callback. On API 23 and above, a granted
	 * permission triggers onGranted when a callback is given; a missing one is requested. onDenied
	 * is never called here.
	 */
	public static void requestPermission(Activity context, PermissionCallback callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int i = 0;
			List<String> permissionList = new ArrayList<>();
			if (context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
				// Bit mask of missing permissions, also used as the request code; with only this
				// one check, i is 1 when the permission is missing and 0 otherwise.
				i|=1;
				permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
			}else if(null != callback){
				callback.onGranted();
			}
			if(i > 0){
				String[] permissions1 = new String[permissionList.size()];
				context.requestPermissions(permissionList.toArray(permissions1),i);
			}
		}
	}

	public static void checkAndRequestPermissions(Context context, String[] permissions) {
	}

	/**
	 * Keeps each permission for which no rationale would be shown, which includes granted ones.
	 * Below API 23 the rationale check is false for all, so every input is returned.
	 */
	public static String[] getAlwaysDeniedPermissions(Context context, String[] permissions) {
		List<String> result = new ArrayList<String>();
		for (String target : permissions) {
			if (!isShowRationalePermission(context, target)) {
				result.add(target);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	public static String getPermissionDescription(String target) {
		return sPermissionMap.get(target);
	}

	/**
	 * Output has the same length and order as the input; a name without a label gives a null
	 * entry.
	 */
	public static String[] getPermissionDescription(String[] permissions) {
		String[] permissionNames = new String[permissions.length];
		for (int i = 0; i < permissionNames.length; i++) {
			permissionNames[i] = getPermissionDescription(permissions[i]);
		}
		return permissionNames;
	}

	/**
	 * Checks each name against this process's pid, uid and package, and returns the ones not
	 * granted.
	 */
	public static String[] getDeniedPermissions(Context context, String[] permissions) {
		List<String> result = new ArrayList<String>();
		for (String target : permissions) {
			if (PermissionChecker.checkPermission(context, target, Process.myPid(), Process.myUid(), context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				result.add(target);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private static String[] getRationalePermissions(Context context, String[] permissions) {
		List<String> result = new ArrayList<String>();
		for (String target : permissions) {
			if (isShowRationalePermission(context,target)) {
				result.add(target);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Below API 23 the result is false. An Activity is asked directly. Any other Context makes a
	 * reflective call to a method of that name on the PackageManager's runtime class, and any
	 * exception in that call gives false.
	 */
	private static boolean isShowRationalePermission(Context context, String permission) {
		boolean result = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			result = false;
		} else if (context instanceof Activity) {
			Activity activity = (Activity) context;
			result = activity.shouldShowRequestPermissionRationale(permission);
		} else {
			PackageManager pkManager = context.getPackageManager();
			Class<? extends PackageManager> pkManagerClass = pkManager
					.getClass();
			try {
				Method method = pkManagerClass.getMethod(
						"shouldShowRequestPermissionRationale", String.class);
				if (!method.isAccessible()) {
					method.setAccessible(true);
				}
				result = (Boolean) method.invoke(pkManager, permission);
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * The labels cover the PERMISSIONS entries plus RECORD_AUDIO and CAMERA; names outside the map
	 * have no description.
	 */
	private static void initPermissionMap() {
		sPermissionMap.put("android.permission.RECORD_AUDIO", "录音");
		sPermissionMap.put("android.permission.READ_PHONE_STATE", "访问电话状态");
		sPermissionMap.put("android.permission.WRITE_EXTERNAL_STORAGE", "读写外部存储");
		sPermissionMap.put("android.permission.ACCESS_FINE_LOCATION", "获取精确位置");
		sPermissionMap.put("android.permission.ACCESS_COARSE_LOCATION", "获取粗略位置");
		sPermissionMap.put("android.permission.CALL_PHONE", "拨打电话");
		sPermissionMap.put("android.permission.READ_CONTACTS", "读取联系人");
		sPermissionMap.put("android.permission.GET_TASKS", "获得当前运行任务的信息");
		sPermissionMap.put("android.permission.BLUETOOTH", "打开蓝牙");
		sPermissionMap.put("android.permission.BLUETOOTH_ADMIN", "发现蓝牙设备");
		sPermissionMap.put("android.permission.CAMERA", "摄像头");
	}
}
