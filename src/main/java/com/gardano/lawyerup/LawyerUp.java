/*
 * Chooses what the main screen shows each time the activity resumes. The first time the device is
 * online, it opens the legal-help site in an external browser. Otherwise it loads the bundled help
 * page into a WebView. A ViewSwitcher holds a load screen and the WebView, and mOnLoadScreen
 * records which of the two is showing. The WebView client swaps the switcher forward when a page
 * finishes and hands taps on phone numbers to the dialer.
 */
package com.gardano.lawyerup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewSwitcher;

import java.util.TimerTask;

public class LawyerUp extends Activity{
	
	/**
	 * True while the switcher shows its first child, the load screen; set false once
	 * onPageFinished has moved to the next child.
	 */
	private Boolean mOnLoadScreen;
	private Boolean mCanceled = false;
	private TimerTask mLoadTimerTask;
	/**
	 * Set when the browser is launched, so later resumes, such as returning from the browser, load
	 * the local help page instead.
	 */
	private boolean mBrowserOpened;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        setContentView(R.layout.main);
	
        mOnLoadScreen = true;
	
    }
	
	protected void onResume()
	{
		super.onResume();
		loadHTML();
	}
	
	/**
	 * Returns true if any network whose type name is WIFI or MOBILE reports connected; networks of
	 * other types are ignored.
	 */
	private boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	//handles loading of the main page: site in the browser once when online,
	//local help html in the webview otherwise
	private void loadHTML(){
		final ViewSwitcher switcher = findViewById(R.id.switcher);
		
		// Steps back to the load screen if an earlier page switched away, so onPageFinished can
		// switch forward again.
		if(!mOnLoadScreen)
		{
			switcher.showPrevious();
			mOnLoadScreen = true;
		}
        WebView webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.parseColor("#333333"));
        
        // For example, the first resume while online opens the browser and sets the flag, and the
        // next resume loads help.html even if still online.
        if(!mBrowserOpened && haveNetworkConnection())
        {
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal-help.example")));
        	mBrowserOpened = true;
        }
        else //offline, or back from the browser; go directly to help page
        {
            webView.loadUrl("file:///android_asset/help.html");
        }

        webView.setWebViewClient(new WebViewClient() {

        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		
        		boolean returnVal = false;
        		
        		// The hit test describes the last tapped element; only phone-number hits are
        		// intercepted, and every other URL loads in the WebView because false is returned.
        		WebView.HitTestResult hitResult = view.getHitTestResult();
        		if(hitResult != null)
        		{
        			if (hitResult.getType() == WebView.HitTestResult.PHONE_TYPE) 
        			{
        				try {
        						// Set before the dialer starts, so the tel link is still kept out
        						// of the WebView if the dial intent throws.
        						returnVal = true;
        						String phoneNo = hitResult.getExtra();
								Intent intent = new Intent(Intent.ACTION_DIAL, 
								Uri.parse("tel:"+phoneNo));
								startActivity(intent);
        					}
        				catch(Exception e){
        				//invalidPhoneNumber
        				}
        			}
        		}
        		return returnVal;
        	}
			
			public void onPageFinished(WebView view, String url)
			{
				// When mCanceled is set, one finished page leaves the switcher as it is and clears
				// the flag.
				if(!mCanceled)
				{
					if(mOnLoadScreen)
					{
						switcher.showNext();
						mOnLoadScreen = false;
					}
					
				}
				else
					mCanceled = false; //reset 
				
				if(mLoadTimerTask != null)
	        	{
	        		mLoadTimerTask.cancel();
	        		mLoadTimerTask = null;
	        	}
			}
      });
    }
}
