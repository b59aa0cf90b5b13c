/*
 * Lists the receivers of the boot-completed broadcast, each with whether it is enabled, and
 * disables one by writing a pm command to a caller-supplied output stream. getBoots runs two
 * PackageManager queries and merges them in a map keyed by package/class, so each receiver appears
 * once. disableCompenent builds the command line, and exec writes and flushes it.
 */
package com.calvatix.bootclear;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.calvatix.back.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BootManager {
    
    private Context mContext;
    private PackageManager mPackageManager;
    
    public BootManager(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
    }
    
    /**
     * The returned order follows HashMap iteration, not query order; the list is empty when both
     * queries find nothing.
     */
    public List<BootApp> getBoots() {
        List<BootApp> bootApps = new ArrayList<BootApp>();
      
        Intent queryIntent = new Intent();
        queryIntent.setAction(Intent.ACTION_BOOT_COMPLETED);
        
        // receivers including disabled ones start as disabled; those found by the plain query are enabled
        List<ResolveInfo> mList = mPackageManager.queryBroadcastReceivers(queryIntent, PackageManager.GET_DISABLED_COMPONENTS);
        HashMap<String, BootApp> mKeys = new HashMap<String, BootApp>();
        if (mList != null) {
            for (int i = 0; i < mList.size(); i++) {
                ResolveInfo resolveInfo = mList.get(i);
                ActivityInfo receiverInfo = resolveInfo.activityInfo;
                if (null != receiverInfo) {
                    String pgname = receiverInfo.packageName;
                    String receiverName = receiverInfo.name;
                    BootApp bootApp = new BootApp(pgname, receiverName);
                    bootApp.mEnable = false;
                    // A receiver returned twice collapses into one entry, because the key is its
                    // identifier.
                    mKeys.put(bootApp.getIdentifier(), bootApp);
                }
            }
        }
        
        List<ResolveInfo> mEnableList = mPackageManager.queryBroadcastReceivers(queryIntent, 0);
        if (mEnableList != null && mEnableList.size() > 0) {
            for (int i = 0; i < mEnableList.size(); i++) {
                 ResolveInfo resolveInfo = mEnableList.get(i);
                 ActivityInfo receiverInfo = resolveInfo.activityInfo;
                 
                 if (null != receiverInfo) {
                        String pgname = receiverInfo.packageName;
                        String receiverName = receiverInfo.name;
                        BootApp ap = new BootApp(pgname, receiverName);
                        String identifier = ap.getIdentifier();
                       // Receivers found only by the enabled query are still added, so the result
                       // never misses an enabled receiver.
                       if (mKeys.containsKey(identifier)) {
                            BootApp bootApp = mKeys.get(identifier);
                            bootApp.mEnable = true;
                        } else {
                            ap.mEnable = true;
                            mKeys.put(identifier, ap);
                        }
                 }
             }
        }
        
        Set<Map.Entry<String, BootApp>> entries = mKeys.entrySet();
        Iterator<Map.Entry<String, BootApp>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, BootApp> entry = iterator.next();
            bootApps.add(entry.getValue());            
        }
        
        return bootApps;
    }
    
    /**
     * Flushing sends the command on at once; an IOException is printed and swallowed, so callers
     * get no failure signal.
     */
    private void exec(OutputStream outputStream, String command) {
        try {
            outputStream.write(command.getBytes(), 0, command.length());   
            outputStream.flush();    
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
        
    public void disableCompenent(OutputStream os, BootApp app) {
        if (null != os && null != app) {
            // The trailing newline ends the command line, so the reader of the stream sees a
            // complete line; a null stream or app does nothing.
            String cmd = "pm disable " + Util.shellQuote(app.getIdentifier()) + "\n";
            exec(os, cmd);
        }
    }
}
