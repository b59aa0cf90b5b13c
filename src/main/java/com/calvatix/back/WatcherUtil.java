/*
 * Static helpers that share no fields: they test the active network, fill a WatchInfo from package
 * metadata, hash or encrypt strings into text, format dates, and keep one identifier string in
 * private SharedPreferences. The only shared state is the preferences file and key, which putID
 * writes and getID reads back.
 */
package com.calvatix.back;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class WatcherUtil {
    /**
     * Returns true only for an active, connected Wi-Fi or Ethernet network; mobile data or no
     * active network gives false.
     */
    public static boolean checkConnect(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        if (active != null && active.isConnected()) {
            return active.getType() == ConnectivityManager.TYPE_WIFI || active.getType() == ConnectivityManager.TYPE_ETHERNET;
        }

        return false;
    }
    
    /**
     * Sets mLabel and mIsSystem for info.mPackageName; if the package is not installed, the
     * exception is printed and info is left unchanged.
     */
    public static void buildWatchInfo(PackageManager manager, WatchInfo info) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = manager.getApplicationInfo(info.mPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        if (applicationInfo != null) {
            final CharSequence label = applicationInfo.loadLabel(manager);
            if (label instanceof String) {
                info.mLabel = (String) label;
            }
            
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0
                    || (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
                info.mIsSystem = true;
            } else {
                info.mIsSystem = false;
            }
        }
    }
    
    /**
     * Hashes id followed by token as UTF-8 and returns 32 lowercase hex characters, or null if MD5
     * is unavailable.
     */
    public static String MD5(String id, String token) {
      try {
        MessageDigest digest=MessageDigest.getInstance("md5");
        digest.update((id+token).getBytes(Charset.forName("UTF-8")));
        byte[] hs = digest.digest();
        if (hs != null && hs.length > 0) {
            String result="";
            for (int i = 0; i < hs.length; i++) {
                // Each byte gives its high nibble, then its low nibble, as one hex digit each, so
                // leading zeros stay: 0x0A gives "0a", and -1 (0xFF) gives "ff" because the masks
                // drop the sign bits.
                result+=String.format("%1$x%2$x", (hs[i] >> 4) & 0xF, (hs[i] & 0xF));
            }
            return result;
        }
    } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
    }
    return null;
    }
    
    public static final String ALGORITHM_DES = "DES/CBC/PKCS7Padding";        
    /**
     * Encrypts the UTF-8 bytes of encryptString and returns Base64 text; any failure, including a
     * key shorter than 8 bytes, is rethrown wrapped in a plain Exception.
     */
    public static String encryptDES(String encryptString, String encryptKey) throws Exception {  
      try {  
        // DESKeySpec uses only the first 8 key bytes, taken in the platform default charset, so
        // keys that share those bytes encrypt alike.
        DESKeySpec dks = new DESKeySpec(encryptKey.getBytes());  
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
        Key secretKey = keyFactory.generateSecret(dks);  
        Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
        IvParameterSpec iv = new IvParameterSpec("12345678".getBytes());  
        cipher.init(Cipher.ENCRYPT_MODE, secretKey,iv);         
        
        byte[] encryptedData = cipher.doFinal(encryptString.getBytes(Charset.forName("UTF-8")));  
        // Base64.DEFAULT wraps long output across lines and ends it with a newline.
        return Base64.encodeToString(encryptedData, Base64.DEFAULT);
      } catch (Exception e) {  
        throw new Exception(e);  
      }  
     }
    
  public static String generateDate(Calendar calendar) {
    return (String) DateFormat.format("yyyy-MM-dd", calendar);
	}
  /**
   * Writes id synchronously with commit and returns whether it was stored; a null context or id
   * writes nothing and gives false.
   */
  public static boolean putID(Context context, String id) {
      if (context != null && id != null) {
          SharedPreferences sharedPreferences = context.getSharedPreferences("calvatix_tool", Context.MODE_PRIVATE);
          return sharedPreferences.edit().putString("too_id", id).commit();
      }
      
      return false;
  }
  
  /**
   * Returns null when nothing was stored or context is null.
   */
  public static String getID(Context context) {
      if (context != null) {
          SharedPreferences sharedPreferences = context.getSharedPreferences("calvatix_tool", Context.MODE_PRIVATE);
          return sharedPreferences.getString("too_id", null);
      }
      return null;
  }
}
