/*
 * Offers three ways to install an APK file: handing it to the system installer activity, running
 * pm install through su, or sending adb commands in a CalvatixSession connected to the device
 * itself. Only the su path reports the installer's own result. The system path reports whether the
 * activity started, and the adb path returns nothing.
 */
package com.calvatix.update.slient;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.calvatix.back.Util;
import com.calvatix.shell.MatchShell;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class PackageInstall {

	public boolean installWithSystem(Context context ,String filePath){
		// Starts at 1, so a missing setting counts as allowed. Only an explicit 0 returns false
		// before any intent is sent.
		int enable = 1;
		boolean success = false;
		try {
			enable = Settings.System.getInt(context.getContentResolver(),
					Settings.Secure.INSTALL_NON_MARKET_APPS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		if (enable == 0) {
			return false;
		}
		try {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(
					Uri.fromFile(new File(filePath)),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			success = true;
		} catch (Exception e) {
		}
		return success;
	}
	
	public boolean installWithSu(String filePath) {
		boolean success = false;
		try {
			// The path is quoted because su -c receives the whole command as one shell string.
			Process process = new ProcessBuilder("su", "-c", "pm install -r " + Util.shellQuote(filePath))
					.redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			MatchShell matchShell = new MatchShell();
			String line;
			while ((line = reader.readLine()) != null) {
				// Any line that MatchShell rates as 1 marks success, and later lines cannot unset
				// it.
				success |= matchShell.matchInstall(line, null, 0) == 1;
			}
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	// Installs through an adb connection to the local device.
	public void installWithADB(String filePath) {
		CalvatixSession session = new CalvatixSession();
		session.runShell("adb disconnect\n");
		session.runShell("adb connect 127.0.0.1\n");
		session.runShell("adb -s 127.0.0.1:5555 install -r "+filePath+"\n");
		// Output lines are only logged, so the caller learns nothing about the outcome on this
		// path.
		session.setCallback(new CalvatixSession.CallBack() {
			
			@Override
			public void lineBack(String line) {
				Log.d("shafalog", ""+line);
				
			}
		});
	}

}
