/*
 * Shows a platform's OAuth page in a WebView and hands the result to Unity. The platform ordinal
 * and start URL come from the launching intent, and the header shows the platform's display label.
 * On each page start the URL is checked for an authorization code, an access token or, for two
 * platforms, an OAuth verifier. A match sends the URL's tail to that platform's Unity object as
 * AuthCallback and closes the activity. A back press sends UserCancel instead.
 */
package com.alnorex;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity {
	private WebView mWebView;
	private TextView mTextView;
	/**
	 * Unity GameObject names indexed by PlatformType ordinal; this array and platformNames must
	 * keep the enum's order and length.
	 */
	String[] platformGameObejcts={
		   "SinaWeibo",
		   "TencentWeibo",
		   "Renren",
		   "Kaixin",
		   "Douban",
		   "Weixin",
		   "Facebook",
		   "Twitter",
		   "Linkedin",
		   "Foursquare",
		   "GooglePlus",
		   "QZone"
	};
	
	/**
	 * Header labels, indexed the same way as platformGameObejcts.
	 */
	String[] platformNames={
		   "新浪微博",
		   "腾讯微博",
		   "人人网",
		   "开心网",
		   "豆瓣",
		   "微信",
		   "Facebook",
		   "Twitter",
		   "Linkedin",
		   "Foursquare",
		   "GooglePlus",
		   "QQ空间"
	};
	
	public enum PlatformType {
	    PLATFORM_SINAWEIBO,
	    PLATFORM_TENCENTWEIBO,
	    PLATFORM_RENREN,
	    PLATFORM_KAIXIN,
	    PLATFORM_DOUBAN,
	    PLATFORM_WEIXIN,
	    PLATFORM_FACEBOOK,
	    PLATFORM_TWITTER,
	    PLATFORM_LINKEDIN,
	    PLATFORM_FOURSQUARE,
	    PLATFORM_GOOGLEPLUS,
	    PLATFORM_QZONE
	}
	
	
	PlatformType platformType;	    
	String  oauthUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// IDs are looked up by name at run time rather than through R constants; getIdentifier
		// returns 0 when a name is not found.
		int layoutID=getField("activity_main","layout");
		int webViewID=getField("webView","id");
		int textViewID=getField("textView1","id");
		setContentView(layoutID);
		mWebView = (WebView) findViewById(webViewID);
		mTextView = (TextView) findViewById(textViewID);
		mWebView.getSettings().setSavePassword(false);
	 	int intType=getIntent().getIntExtra("platformtype",0);
		// A missing extra defaults to 0, the first platform; an ordinal above 11 throws here.
		platformType=PlatformType.values()[intType];
		mTextView.setText(platformNames[platformType.ordinal()]);
		oauthUrl=getIntent().getStringExtra("url");
		mWebView.loadUrl(oauthUrl);
		mWebView.getSettings().setJavaScriptEnabled(true);		
		mWebView.setWebViewClient(new CustomWebViewClient());
	}
	
	public class CustomWebViewClient extends WebViewClient {

		// hands the OAuth callback parameters over to Unity and closes the page
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			int index;
			if (-1 != (index = url.indexOf("code="))) {	
				UnityPlayer.UnitySendMessage(platformGameObejcts[platformType.ordinal()], "AuthCallback", url.substring(index));
				finish();
				super.onPageStarted(view, url, favicon);
			} else if (-1 != (index = url.indexOf("access_token"))) {				
				UnityPlayer.UnitySendMessage(platformGameObejcts[platformType.ordinal()], "AuthCallback", url.substring(index));
				finish();
				super.onPageStarted(view, url, favicon);
			} else if (-1 != (index = url.indexOf("oauth_verifier"))) {
				// For Twitter and LinkedIn the tail starts at oauth_token instead; other platforms
				// ignore a verifier and let the page keep loading.
				if(platformType == PlatformType.PLATFORM_TWITTER || platformType == PlatformType.PLATFORM_LINKEDIN){
				index=url.indexOf("oauth_token");
				UnityPlayer.UnitySendMessage(platformGameObejcts[platformType.ordinal()], "AuthCallback", url.substring(index));
				finish();
				super.onPageStarted(view, url, favicon);
				}
				else{
					super.onPageStarted(view, url, favicon);
				}
			} else {
				super.onPageStarted(view, url, favicon);
			}		

		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		mWebView=null;
		mTextView=null;
	}
	
	/**
	 * Returns the resource ID of the given name and type in this app's package.
	 */
	private int getField(String name,String type){
		Resources res = this.getResources();
	    int id=res.getIdentifier(name,type, this.getPackageName());
	    Log.d("", "id:"+id);
	    return id;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Only the first event of a held back key sends UserCancel; the event still goes to
			// super, which finishes the activity by default.
			UnityPlayer.UnitySendMessage(platformGameObejcts[platformType.ordinal()],"AuthCallback", "UserCancel");
		}
		return super.onKeyDown(keyCode, event);
	}
}
