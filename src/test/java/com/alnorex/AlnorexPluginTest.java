/*
 * Checks AlnorexPlugin the way Unity reaches it: each test gets a fresh activity in
 * UnityPlayer.currentActivity and an empty UnityPlayer.lastMessage before taking the instance.
 * Sign-in tests start the page with StartWebView, build WebViewActivity from the intent the Unity
 * activity started, fake redirects by calling the page's WebViewClient directly, and read the
 * message Unity got. WeChat tests register an app id before each share and read the request
 * WXAPIFactory.lastApi kept. The cookie test sets a cookie and expects Logout to remove it.
 */
package com.alnorex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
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
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Drives the plug-in as Unity does: through AlnorexPlugin.instance() with UnityPlayer.currentActivity set. */
@RunWith(RobolectricTestRunner.class)
public class AlnorexPluginTest
{
	/**
	 * Holds the image files the share tests write; JUnit deletes it after each test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private Activity unityActivity;
	private AlnorexPlugin plugin;

	@Before
	public void setUp()
	{
		unityActivity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = unityActivity;
		// lastMessage is static, so without this reset a callback from an earlier test would break
		// the assertNull in otherRedirectsOnlyLoad.
		UnityPlayer.lastMessage = null;
		plugin = AlnorexPlugin.instance();
	}

	@Test
	public void bridgeReachesUnity()
	{
		// instance() hands back one shared object rather than a new one per call.
		assertSame( plugin, AlnorexPlugin.instance() );
		assertSame( unityActivity, plugin.getActivity() );
		// The plug-in's UnitySendMessage forwards all three strings to UnityPlayer unchanged.
		plugin.UnitySendMessage( "Player", "OnEvent", "42" );
		assertArrayEquals( new String[] { "Player", "OnEvent", "42" }, UnityPlayer.lastMessage );
	}

	// --- sign-in page ---

	private WebViewActivity openPage( int platformType, String url )
	{
		plugin.StartWebView( platformType, url );
		// Takes the intent StartWebView started from the Unity activity; the check fails if some
		// other activity was started.
		Intent started = shadowOf( unityActivity ).getNextStartedActivity();
		assertEquals( WebViewActivity.class.getName(), started.getComponent().getClassName() );
		return Robolectric.buildActivity( WebViewActivity.class, started ).setup().get();
	}

	private void redirect( WebViewActivity page, String url )
	{
		WebView webView = page.findViewById( R.id.webView );
		// Robolectric's WebView loads nothing, so calling onPageStarted directly stands for the
		// page being redirected to url.
		shadowOf( webView ).getWebViewClient().onPageStarted( webView, url, null );
	}

	@Test
	public void signInPageSendsCodeToPlatform()
	{
		WebViewActivity page = openPage( 0, "https://login.example.com/authorize" );
		WebView webView = page.findViewById( R.id.webView );
		// Platform 0 expects this title, and its callbacks go to "SinaWeibo".
		assertEquals( "新浪微博", ( (TextView) page.findViewById( R.id.textView1 ) ).getText().toString() );
		assertEquals( "https://login.example.com/authorize", shadowOf( webView ).getLastLoadedUrl() );
		assertTrue( webView.getSettings().getJavaScriptEnabled() );

		redirect( page, "https://game.example.com/cb?code=abc&state=1" );
		// For a code redirect the parameter is everything after '?', here code=abc&state=1, and
		// the page closes after sending it.
		assertArrayEquals( new String[] { "SinaWeibo", "AuthCallback", "code=abc&state=1" }, UnityPlayer.lastMessage );
		assertTrue( page.isFinishing() );
	}

	@Test
	public void accessTokenIsSentFromItsName()
	{
		WebViewActivity page = openPage( 6, "https://login.example.com/dialog" );
		// With access_token the parameter is taken after '#' instead of '?', since the token
		// arrives in the fragment.
		redirect( page, "https://game.example.com/cb#access_token=t1&expires_in=60" );
		assertArrayEquals( new String[] { "Facebook", "AuthCallback", "access_token=t1&expires_in=60" }, UnityPlayer.lastMessage );
		assertTrue( page.isFinishing() );
	}

	@Test
	public void oauthVerifierIsSentFromTokenForTwitter()
	{
		WebViewActivity page = openPage( 7, "https://login.example.com/oauth" );
		// For platform 7 an oauth_verifier in the query triggers the callback, and the whole
		// query, oauth_token included, is sent.
		redirect( page, "https://game.example.com/cb?oauth_token=tk&oauth_verifier=v1" );
		assertArrayEquals( new String[] { "Twitter", "AuthCallback", "oauth_token=tk&oauth_verifier=v1" }, UnityPlayer.lastMessage );
		assertTrue( page.isFinishing() );
	}

	@Test
	public void otherRedirectsOnlyLoad()
	{
		WebViewActivity page = openPage( 4, "https://login.example.com/oauth" );
		// The same redirect that sends a callback for platform 7 sends nothing for platform 4, and
		// a redirect carrying none of the expected names only loads; the page stays open.
		redirect( page, "https://game.example.com/cb?oauth_token=tk&oauth_verifier=v1" );
		redirect( page, "https://login.example.com/next?step=2" );
		assertNull( UnityPlayer.lastMessage );
		assertFalse( page.isFinishing() );
	}

	@Test
	public void backSendsUserCancel()
	{
		WebViewActivity page = openPage( 11, "https://login.example.com/oauth" );
		// Back sends "UserCancel" to the platform's tag, here "QZone" for 11, so Unity learns that
		// sign-in was dropped.
		page.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		assertArrayEquals( new String[] { "QZone", "AuthCallback", "UserCancel" }, UnityPlayer.lastMessage );
	}

	// --- logout ---

	@Test
	public void logoutClearsCookies()
	{
		CookieManager.getInstance().setCookie( "https://login.example.com", "sid=1" );
		plugin.Logout( 0 );
		// Logout(0) must leave no cookie for the sign-in host.
		assertNull( CookieManager.getInstance().getCookie( "https://login.example.com" ) );
	}

	// --- WeChat ---

	@Test
	public void registerWeixinApiRegistersAppId()
	{
		plugin.RegisterWeixinApi( "wx0123" );
		assertEquals( "wx0123", WXAPIFactory.lastApi.registeredAppId );
	}

	/**
	 * Registering before every share matters: createWXAPI makes a fresh API whose lastReq starts
	 * null, so a null result means this share sent nothing rather than an earlier one.
	 */
	private SendMessageToWX.Req share( int type, String title, String content, String url, int scene )
	{
		plugin.RegisterWeixinApi( "wx0123" );
		plugin.ShareToWechat( type, title, content, null, url, scene );
		return WXAPIFactory.lastApi.lastReq;
	}

	@Test
	public void shareTextSendsTextWithSceneAndSkipsEmpty()
	{
		SendMessageToWX.Req req = share( 0, "title", "hello", null, 1 );
		assertEquals( "hello", ( (WXTextObject) req.message.mediaObject ).text );
		// Text is sent both as the payload and as the description; the transaction is "text"
		// followed by digits, and the scene is passed through.
		assertEquals( "hello", req.message.description );
		assertTrue( req.transaction, req.transaction.matches( "text\\d+" ) );
		assertEquals( 1, req.scene );

		// Empty text is not sent at all.
		assertNull( share( 0, "title", "", null, 1 ) );
	}

	/**
	 * Native graphics mode gives bitmaps decoded from the file real pixels and sizes, which the
	 * thumbnail checks need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareImageByUrlOrFile() throws Exception
	{
		// Sharing by URL sets imageUrl and no thumbnail.
		SendMessageToWX.Req req = share( 1, null, null, "http://cdn.example.com/a.png", 0 );
		assertEquals( "http://cdn.example.com/a.png", ( (WXImageObject) req.message.mediaObject ).imageUrl );
		assertNull( req.message.thumbData );
		assertTrue( req.transaction, req.transaction.matches( "image\\d+" ) );

		File png = folder.newFile( "shot.png" );
		ImageIO.write( new BufferedImage( 300, 200, BufferedImage.TYPE_INT_RGB ), "png", png );
		// A file path is passed as imagePath, and its 300x200 image yields a 150x150 thumbnail.
		req = share( 1, null, null, png.getPath(), 0 );
		assertEquals( png.getPath(), ( (WXImageObject) req.message.mediaObject ).imagePath );
		BufferedImage thumb = ImageIO.read( new ByteArrayInputStream( req.message.thumbData ) );
		assertEquals( 150, thumb.getWidth() );
		assertEquals( 150, thumb.getHeight() );

		// an image already of thumbnail size is its own thumbnail
		ImageIO.write( new BufferedImage( 150, 150, BufferedImage.TYPE_INT_RGB ), "png", png );
		req = share( 1, null, null, png.getPath(), 0 );
		assertEquals( 150, ImageIO.read( new ByteArrayInputStream( req.message.thumbData ) ).getWidth() );

		// A path to a file that does not exist sends nothing.
		assertNull( share( 1, null, null, new File( folder.getRoot(), "missing.png" ).getPath(), 0 ) );
	}

	@Test
	public void shareMediaCarriesUrlTitleAndDescription()
	{
		// Types 2, 3 and 4 put the URL in the music, video and webpage field, pass title and
		// description unchanged, and prefix the transaction with the media kind.
		SendMessageToWX.Req music = share( 2, "Song", "by us", "http://m.example.com/s.mp3", 0 );
		assertEquals( "http://m.example.com/s.mp3", ( (WXMusicObject) music.message.mediaObject ).musicUrl );
		assertTrue( music.transaction.startsWith( "music" ) );
		assertEquals( "Song by us", music.message.title + " " + music.message.description );

		SendMessageToWX.Req video = share( 3, "Clip", "watch", "http://v.example.com/c.mp4", 0 );
		assertEquals( "http://v.example.com/c.mp4", ( (WXVideoObject) video.message.mediaObject ).videoUrl );
		assertTrue( video.transaction.startsWith( "video" ) );
		assertEquals( "Clip watch", video.message.title + " " + video.message.description );

		SendMessageToWX.Req page = share( 4, "Page", "read", "http://w.example.com/", 0 );
		assertEquals( "http://w.example.com/", ( (WXWebpageObject) page.message.mediaObject ).webpageUrl );
		assertTrue( page.transaction.startsWith( "webpage" ) );
		assertEquals( "Page read", page.message.title + " " + page.message.description );
	}

	@Test
	public void shareToWechat2SendsWebpage()
	{
		plugin.RegisterWeixinApi( "wx0123" );
		// ShareToWechat2 always shares a webpage, and its transaction is digits alone, with no
		// kind prefix.
		plugin.ShareToWechat2( "News", "look", "http://w.example.com/n", 1 );
		SendMessageToWX.Req req = WXAPIFactory.lastApi.lastReq;
		assertEquals( "http://w.example.com/n", ( (WXWebpageObject) req.message.mediaObject ).webpageUrl );
		assertEquals( "News", req.message.title );
		assertEquals( "look", req.message.description );
		assertTrue( req.transaction, req.transaction.matches( "\\d+" ) );
		assertEquals( 1, req.scene );
	}
}
