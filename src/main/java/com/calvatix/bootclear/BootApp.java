/*
 * Holds one receiver's package and class names and an enabled flag; getIdentifier joins them as
 * package/class.
 */
package com.calvatix.bootclear;

public class BootApp {
  public String mPackageName = null;
  public String mClassName = null;
  public boolean mEnable = false;
  
  public BootApp(String packagename, String classname) {
    mPackageName = packagename;
    mClassName = classname;
  }
  
  public String getIdentifier() {
    return mPackageName + "/" + mClassName;
  }
}
