/*
 * Works out which of two known app packages is present by probing for its R class. It then reads
 * that package's activity class and four resource IDs from its generated R classes by reflection,
 * so shared code can use layout, view and drawable IDs without being compiled against one package.
 * The single instance is created when the class initializes, and the getters return those cached
 * values. If any lookup fails, the fields not yet read keep their defaults of null or 0.
 */
package com.normevan.BRPlugins;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PackageSelector {
    /**
     * The order sets priority: the first package whose R class loads is used.
     */
    private static final List<String> packageList = Arrays.asList(
            "com.normevan.BuddyRushR",
            "com.normevan.BuddyRushCyworld"
    );
    
    public static final int TAPJOY_BANNER_VIEW_WIDTH = 480;
    public static final int TAPJOY_BANNER_VIEW_HEIGHT = 75;
    
	private Class<?> 	activityClass = null;
	private int			nateWebviewLayoutId = 0;
	private int			oauthWebviewId = 0;
	private int			facebookIconId = 0;
	private int			facebookCloseId = 0;
	
	public static final PackageSelector	instance = new PackageSelector();
	
	// Returns the first package name whose R class can be loaded, or null if none.
	private String getCurrentPackageName(Iterator<String> it) {
	    // Each step consumes one entry from the iterator, so the recursion ends when the list runs
	    // out and then returns null.
	    if ( ! it.hasNext() ) {
	        return null;
	    }
	    
	    String ret = it.next();
	    
	    try {
            Class.forName(ret + ".R");
            return ret;
        } catch (ClassNotFoundException e) {
            return getCurrentPackageName(it);
        }
    }
	
	private PackageSelector() {
	    String currentPackage = getCurrentPackageName(packageList.iterator());
	    assert (currentPackage != null);
		
		try {
            this.activityClass = Class.forName(currentPackage + ".BuddyRushActivity");
            // "R$layout" is the binary name of the nested layout class inside R, which
            // Class.forName requires.
            Class<?> layoutClass = Class.forName(currentPackage + ".R$layout");
            
            // getInt(null) reads a static field, so no R instance is needed.
            this.nateWebviewLayoutId = layoutClass.getDeclaredField("nate_webview").getInt(null);
            
            Class<?> idClass = Class.forName(currentPackage + ".R$id");
            this.oauthWebviewId = idClass.getDeclaredField("oauth_login_webview").getInt(null);
            
            Class<?> drawableClass = Class.forName(currentPackage + ".R$drawable");
            this.facebookIconId = drawableClass.getDeclaredField("facebook_icon").getInt(null);
            
            this.facebookCloseId = drawableClass.getDeclaredField("close").getInt(null);
        } catch (ClassNotFoundException e) {
            assert (false);
        } catch (SecurityException e) {
            assert (false);
        } catch (NoSuchFieldException e) {
            assert (false);
        } catch (IllegalArgumentException e) {
            assert (false);
        } catch (IllegalAccessException e) {
            assert (false);
        }
	}
	
	public Class<?> getActivityClass() {
        return activityClass;
    }
	
	public int getNateWebviewLayoutId() {
        return nateWebviewLayoutId;
    }
	
	public int getOauthWebviewId() {
	    return oauthWebviewId;
	}
	
	public int getFacebookIconId() {
	    return facebookIconId;
	}
	
	public int getFacebookCloseId() {
	    return facebookCloseId;
	}
	
}
