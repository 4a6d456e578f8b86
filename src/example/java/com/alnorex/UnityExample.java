/*
 * Drives the plug-in end to end under Robolectric with values read from system properties, and
 * prints each result instead of asserting it. It sets UnityPlayer.currentActivity before taking
 * AlnorexPlugin.instance(), opens the sign-in page with StartWebView, builds WebViewActivity from
 * the intent the Unity activity started, then fakes a redirect and reads UnityPlayer.lastMessage.
 * Next it registers a WeChat app id, shares, and reads the request kept by WXAPIFactory.lastApi,
 * which stays null until createWXAPI runs. Last it sets a cookie for url and prints it before and
 * after Logout.
 */
package com.alnorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part under Robolectric and calls the plug-in as a Unity script would, with
 * the values given as system properties (see README), then prints what came back. It asserts nothing
 * and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void run() throws Exception
	{
		// Integer.getInteger falls back to 0 when the property is absent or not a number; the
		// tests tie 0 to the "SinaWeibo" callback tag, and -Dplatform=6 would give "Facebook".
		int platform = Integer.getInteger( "platform", 0 );
		String url = System.getProperty( "url", "https://login.example.com/authorize" );

		// the activity that Unity holds
		Activity unityActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		// Set before instance() and StartWebView, since the tests expect plugin.getActivity() to
		// return this activity.
		UnityPlayer.currentActivity = unityActivity;
		AlnorexPlugin plugin = AlnorexPlugin.instance();

		plugin.StartWebView( platform, url );
		// getNextStartedActivity takes the intent that StartWebView started, and building the page
		// from it hands WebViewActivity that intent.
		WebViewActivity page = Robolectric.buildActivity( WebViewActivity.class, shadowOf( unityActivity ).getNextStartedActivity() ).setup().get();
		WebView webView = page.findViewById( R.id.webView );
		System.out.println( "page shows: " + ( (TextView) page.findViewById( R.id.textView1 ) ).getText() + "; loaded: " + shadowOf( webView ).getLastLoadedUrl() );
		// what the WebView does when the page redirects
		shadowOf( webView ).getWebViewClient().onPageStarted( webView, System.getProperty( "redirect", "https://game.example.com/cb?code=abc" ), null );
		// Shows the array joined, e.g. "SinaWeibo | AuthCallback | code=abc&state=1" for the
		// redirect the tests use; "nothing" means no callback, and the page then stays open.
		System.out.println( "Unity got: " + ( UnityPlayer.lastMessage == null ? "nothing" : String.join( " | ", UnityPlayer.lastMessage ) ) + "; page closed: " + page.isFinishing() );

		plugin.RegisterWeixinApi( System.getProperty( "appId", "wx0123456789" ) );
		System.out.println( "WeChat app id: " + WXAPIFactory.lastApi.registeredAppId );
		// The kinds follow the tests: 0 text, 1 image, 2 music, 3 video, 4 webpage, so the default
		// shares shareUrl as a webpage to scene 0.
		plugin.ShareToWechat( Integer.getInteger( "kind", 4 ), System.getProperty( "title", "Title" ), System.getProperty( "text", "Text" ), null,
				System.getProperty( "shareUrl", "https://game.example.com/" ), Integer.getInteger( "scene", 0 ) );
		// Null when the plug-in sent nothing, as the tests show for empty text or an image file
		// that does not exist.
		SendMessageToWX.Req req = WXAPIFactory.lastApi.lastReq;
		if( req == null )
			System.out.println( "WeChat got: nothing" );
		else
		{
			Object media = req.message.mediaObject;
			// Each class keeps its payload in a different field; any other object falls to the
			// last branch and is read as a webpage.
			String carried = media instanceof WXTextObject ? "text " + ( (WXTextObject) media ).text
					: media instanceof WXImageObject ? "image url " + ( (WXImageObject) media ).imageUrl + ", path " + ( (WXImageObject) media ).imagePath
					: media instanceof WXMusicObject ? "music url " + ( (WXMusicObject) media ).musicUrl
					: media instanceof WXVideoObject ? "video url " + ( (WXVideoObject) media ).videoUrl
					: "webpage url " + ( (WXWebpageObject) media ).webpageUrl;
			String thumb = "none";
			// Left null when an image is shared by URL, so "none" is printed.
			if( req.message.thumbData != null )
			{
				BufferedImage image = ImageIO.read( new ByteArrayInputStream( req.message.thumbData ) );
				// For a 300x200 file the tests expect 150x150.
				thumb = image.getWidth() + "x" + image.getHeight();
			}
			System.out.println( "WeChat got: transaction " + req.transaction + ", scene " + req.scene + ", title " + req.message.title
					+ ", description " + req.message.description + ", " + carried + ", thumbnail " + thumb );
		}

		CookieManager cookies = CookieManager.getInstance();
		// Gives Logout a cookie to clear for the same url the page loaded.
		cookies.setCookie( url, "session=1" );
		System.out.println( "cookie before Logout: " + cookies.getCookie( url ) );
		plugin.Logout( platform );
		String left = cookies.getCookie( url );
		// getCookie returns null once no cookie is left, which the tests expect after Logout(0).
		System.out.println( "cookie after Logout: " + ( left == null ? "gone" : left ) );
	}
}
