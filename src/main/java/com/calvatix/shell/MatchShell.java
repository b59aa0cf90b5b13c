package com.calvatix.shell;

import java.util.ArrayList;

/**
 * Classifies adb output lines. Each match returns 1 for success, 0 for a known failure and -1 when
 * nothing matches.
 */
public class MatchShell {
	private ArrayList<String> mConnected = new ArrayList<String>();
	private ArrayList<String> mNoConnected = new ArrayList<String>();
	private ArrayList<String> mInstall = new ArrayList<String>();
	private ArrayList<String> mNoInstall = new ArrayList<String>();
	private ArrayList<String> mStartMarket = new ArrayList<String>();
	private ArrayList<String> mNoStartMarket = new ArrayList<String>();

	public  MatchShell(){
		mConnected.add("connected to ");
		mConnected.add("already connected to ");
		
		mNoConnected.add("unable to connect to ");
		mNoConnected.add("error: device offline ");
		
		mInstall.add("success");
		
		mNoInstall.add("failure");
		mNoInstall.add("error: device offline");
		
		mStartMarket.add("Starting: Intent { cmp=com.calvatix.market/.CalvatixHomeAct }");
		mStartMarket.add("warning");
		mNoStartMarket.add("error");
	}
	
	/**
	 * 匹配连接
	 */
	public int matchConnect(String msg, String ip, int port) {
		// Success patterns are checked first, so a line matching both counts as success. msg must
		// not be null.
		int suc = -1;
		String tmp = msg.toLowerCase().trim();
		if (tmp != null) {
			for (int i = 0; i < mConnected.size(); i++) {
				String s = mConnected.get(i) + ip + ":" + port;
				if (tmp.startsWith(s)) {
					suc = 1;
					break;
				}
			}
			
			if (suc == -1) {
				for (int i = 0; i < mNoConnected.size(); i++) {
					String s = mNoConnected.get(i) + ip + ":" + port;
					if (tmp.startsWith(s)){
						suc = 0;
						break;
					}
				}
			}
		}
		return suc;
	}
	
	/**
	 * 安装是否成功
	 */
	public int matchInstall(String msg, String ip, int port) {
		int suc = -1;
		String tmp = msg.toLowerCase();
		if (tmp != null) {
			for (int i = 0; i < mInstall.size(); i++) {
				String s = mInstall.get(i);
				// Matches anywhere in the line. ip and port play no part here.
				if (tmp.contains(s)) {
					suc = 1;
					break;
				}
			}
			
			if (suc == -1) {
				for (int i = 0; i < mNoInstall.size(); i++) {
					String s = mNoInstall.get(i);
					if (tmp.contains(s)) {
						suc = 0;
						break;
					}
				}
			}
		}
		return suc;
	}
	
	public int matchStart(String msg, String ip, int port, String packagename, String activity) {
		int suc = -1;
		String tmp = msg.toLowerCase();
		if (tmp != null) {
			for (int i = 0; i < mStartMarket.size(); i++) {
				String s = mStartMarket.get(i);
				// Patterns are lowercased to match the lowercased line. A line starting with
				// "warning" also counts as started. packagename and activity are unused.
				if (tmp.startsWith(s.toLowerCase())) {
					suc = 1;
					break;
				}
			}
			
			if (suc == -1) {
				for (int i = 0; i < mNoStartMarket.size(); i++) {
					if (tmp.startsWith(mNoStartMarket.get(i))) {
						suc = 0;
						break;
					}
				}
			}
		}
		return suc;
	}
}
