/*
 * Reports memory and storage figures and stops background apps. The constructor fetches the
 * activity and package managers and caches total RAM from /proc/meminfo, which getMemoryInfo pairs
 * with the currently available memory. getAllMemoryInfos turns running processes into
 * AppMemoryInfo entries ranked by private dirty memory. clearMemory kills background packages that
 * are not this app, not whitelisted and not system apps. getFlashInfo and getTotalMemoryInMz are
 * static and need no instance.
 */
package com.calvatix.memclear;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemoryClear {

	private final String TAG = "MemoryClear";

	/**
	 * Reused by every getMemoryInfo call, which refills it in place.
	 */
	ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
	private final int MSG_AUTO_CLEAR = 1;
	private Context mContext;
	private ActivityManager mActivityManager;
	private PackageManager mPackageManager;
	private long mTotalMem;

	private List<String> names = null;

	public MemoryClear(Context ctx) {
		mContext  = ctx;
		mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		mPackageManager = mContext.getPackageManager() ;
		onCreate();
	}

	private void onCreate() {
		mTotalMem = getTotalMemoryInMz(mContext);
		names = new ArrayList<String>();
	}

	public long[] getMemoryInfo() {
		mActivityManager.getMemoryInfo(mInfo);
		// Index 0 is the currently available bytes, index 1 the total cached at construction.
		return new long[] { mInfo.availMem, mTotalMem };
	}

	public List<RunningAppProcessInfo> getRunningAppProcessInfo() {
		List<RunningAppProcessInfo> runningAppProcessInfos = null;
		try {
			runningAppProcessInfos = mActivityManager.getRunningAppProcesses();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return runningAppProcessInfos;
	}

	public List<AppMemoryInfo> getAllMemoryInfos(int num) {
		List<RunningAppProcessInfo> runningAppProcessInfos = null;
		try {
			runningAppProcessInfos = mActivityManager.getRunningAppProcesses();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns null, not an empty list, when the process list is missing or empty.
		if (runningAppProcessInfos == null || runningAppProcessInfos.size() == 0) {
			return null;
		}
		List<AppMemoryInfo> ret = new ArrayList<AppMemoryInfo>();
		for (RunningAppProcessInfo info : runningAppProcessInfos) {
			int[] pid = { info.pid };
			AppMemoryInfo memoryinfo = new AppMemoryInfo();
			memoryinfo.mPids = info.pid;
			memoryinfo.mUid = info.uid;
			memoryinfo.mPkgs = info.pkgList;
			memoryinfo.mProcessName = info.processName;
			boolean isSystemApp = false;
			boolean isSelfApp = false ;
			for(String pkg : memoryinfo.mPkgs){
				ApplicationInfo mAppInfo = null;
				try {
					mAppInfo = mPackageManager.getApplicationInfo(pkg, PackageManager.GET_CONFIGURATIONS);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				// This app is checked before the system flag; a failed lookup leaves mAppInfo
				// null, so that package counts as neither self nor system.
				if(pkg.equals(mContext.getPackageName())){
					isSelfApp = true ;
					break ;
				}
				if(mAppInfo != null ){
					// FLAG_SYSTEM is the lowest bit, so the masked value is exactly 1 when it is
					// set.
					if((mAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1){
						isSystemApp = true ;
						break ;
					}
				}
			}
			if(isSystemApp || isSelfApp)
				continue;
			// If the memory query throws, costInfo stays null and the process is left out of the
			// result.
			Debug.MemoryInfo[] costInfo = null;
			try {
				costInfo = mActivityManager.getProcessMemoryInfo(pid);
			} catch (Exception e) {
			}

			if (costInfo != null){
				// Sums the private dirty memory of the single queried pid; for example, 2000 +
				// 3000 + 1000 kB gives 6000, stored as 6,144,000 bytes.
				memoryinfo.mMemoryCost = costInfo[0].dalvikPrivateDirty
						+ costInfo[0].nativePrivateDirty
						+ costInfo[0].otherPrivateDirty;
				// kB to bytes
				memoryinfo.mMemoryCost *= 1024 ;
				ret.add(memoryinfo);
			}
		}
		Collections.sort(ret);
		// Keeps the num largest entries: with 5 sorted entries and num 3, index 3 is removed
		// twice, leaving indices 0 to 2.
		if(ret.size() > num )
			while (ret.size() > num) 
				ret.remove(num);
		return ret;
	}

	public static long[] getFlashInfo() {
		File rootFile = Environment.getDataDirectory();
		StatFs statFs = new StatFs(rootFile.getPath());
		long blocksize = statFs.getBlockSize();
		long blockTotal = statFs.getBlockCount();
		long available = statFs.getAvailableBlocks();
		// Index 0 is the free bytes on the data partition and index 1 its total; for example,
		// 4096-byte blocks with 1000 available give 4,096,000.
		return new long[] { blocksize * available, blocksize * blockTotal };
	}

	public void clearMemory(List<String> packagenames) {

		List<RunningAppProcessInfo> runningAppProcessInfos = null;
		try {
			runningAppProcessInfos = mActivityManager.getRunningAppProcesses();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (runningAppProcessInfos != null)
			for (int i = 0; i < runningAppProcessInfos.size(); i++) {
				RunningAppProcessInfo info = runningAppProcessInfos.get(i);
				// A larger importance value means a less important process, so only processes
				// below foreground level are touched.
				if (info.importance > RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					String[] pkgs = info.pkgList;
					for (int j = 0; j < pkgs.length; j++) {
						String pkg = pkgs[j];

						if (null == pkg||"".equals(pkg)) {
							continue;
						}
						if(mContext.getPackageName().equals(pkg)){
							continue ;
						}
						boolean white = false;
						// Whitelist entries match as prefixes, so an entry also covers every
						// package name that begins with it.
						if(packagenames != null)
							for (int m = 0; m < packagenames.size(); m++)
								if (null != packagenames.get(m)&& pkg.startsWith(packagenames.get(m))) {
									white = true;
									break;
								}
						if(!white){
							boolean system = false;
							// If the package lookup throws, system stays false and the package is
							// still killed.
							try {
								PackageInfo pginfo = mPackageManager.getPackageInfo(pkg, 0);
								if(pginfo != null){
									if((pginfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 || (pginfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0){
										system = true ;
									}
								}
							} catch (Exception e) {

							}
							if(!system){
								mActivityManager.killBackgroundProcesses(pkg);
							}
						}
					}
				}
			}
	}

	public static long getTotalMemoryInMz(Context context) {
		String path = "/proc/meminfo";
		int totalRam = 0;
		long totalMemory = 0;
		try {
			FileReader fileReader = new FileReader(path);
			BufferedReader br = new BufferedReader(fileReader, 8192);
			// Takes the second whitespace-separated field of the first line as kilobytes and
			// converts it to bytes; on an IOException the result stays 0.
			String[] fields = br.readLine().split("\\s+");
			totalRam = Integer.parseInt(fields[1]);

			totalMemory = 1024L * totalRam;
			br.close();
		} catch (IOException e) {
		}
		return totalMemory;
	}

}
