/*
 * Acts as a single bridge from a Unity game to Android. It finds UnityPlayer by reflection so it
 * can read the current activity and forward messages to Unity, opens WebViewActivity for OAuth
 * logins, and clears WebView cookies on logout. It also sends text, image, music, video or
 * web-page shares through the WeChat SDK. RegisterWeixinApi must run before any share method,
 * since every share sends through the wxApi field it sets. Each share builds a WXMediaMessage,
 * wraps it in a SendMessageToWX.Req with a transaction id and the caller's scene, and sends it.
 */
package com.alnorex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AlnorexPlugin
{
	private static final String TAG = "AlnorexPlugin";
	/**
	 * Created on the first instance() call and reused by later calls.
	 */
	private static AlnorexPlugin _instance;

	/**
	 * These reflection handles are resolved once in the constructor; any lookup that fails leaves
	 * its handle null, which getActivity and UnitySendMessage check for.
	 */
	private Class _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	/**
	 * Fallback that getActivity returns when the UnityPlayer field is unavailable or reading it
	 * throws; nothing in this class assigns it.
	 */
	public Activity _activity;
	
	/**
	 * Edge length, in pixels, of the square thumbnail attached to local image shares.
	 */
	private static final int THUMB_SIZE = 150;
	
	private IWXAPI wxApi;
	
	
	public static AlnorexPlugin instance()
	{
		if( _instance == null )
			_instance = new AlnorexPlugin();
		
		return _instance;
	}
	

	public AlnorexPlugin()
	{
		
		// The lookups run in order, so one failure skips the later ones: a missing class leaves
		// all three handles null, and a missing field leaves the method null too. Failures are
		// only logged, so the object can still be built without Unity.
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( TAG, "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( TAG, "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( TAG, "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}		
	}

	
	public Activity getActivity()
	{
		if( _unityPlayerActivityField != null )
		{
			try
			{
				// The static currentActivity field is read on each call, so the result follows
				// whichever activity Unity holds now; Field.get ignores its object argument for a
				// static field.
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( TAG, "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		return _activity;
	}

	
	// this assist method will safely call the Unity UnitySendMessage method
	public void UnitySendMessage( String go, String m, String p )
	{
		if( _unitySendMessageMethod != null )
		{
			try
			{
				// The receiver is null because UnitySendMessage is static on UnityPlayer.
				_unitySendMessageMethod.invoke( null, go, m, p );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( TAG, "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			// Without a resolved method the message is only logged and nothing reaches Unity.
			Log.i( TAG, "UnitySendMessage: " + go + ", " + m + ", " + p );
		}
	}



	// Launch webview to do the oauth
	public void StartWebView(int openPlatformType,String url) {
		// platformtype is an ordinal of WebViewActivity.PlatformType (for example 7 selects
		// Twitter), and the activity indexes its arrays with it, so it must be in 0..11.
		Intent intent = new Intent( getActivity(), WebViewActivity.class );
		intent.putExtra( "platformtype", openPlatformType );
		intent.putExtra("url", url);
		
		getActivity().startActivity( intent );
	}
	
	
	//Logout api
	public void Logout(int openPlatformType)
	{
		
	    try{
	    	// All WebView cookies are removed whatever the platform, so the OAuth web sessions of
	    	// every platform end together; an exception here is only logged.
	    	CookieSyncManager.createInstance(getActivity());  
	    	CookieManager cookieManager = CookieManager.getInstance();
	    	cookieManager.removeAllCookie();
	    }
	    catch (Exception e) {  
	    	 Log.d("Error", "Clear cookie failed");  
	    }
	    
	    
	}
	
	//Register weixin api
	public void RegisterWeixinApi(String appID)
	{
		// Calling this again replaces wxApi with a new client bound to the current activity.
		wxApi = WXAPIFactory.createWXAPI(getActivity(),appID);		
		wxApi.registerApp(appID);
		Log.d("test","RegisterWeixinApi");

	}

	//share to weixin
	public void ShareToWechat2(String titleString,String msgContent,String url,int scene)
	{
	
		// This always produces a web-page share.
		ShareToWechatWithText(titleString,msgContent,url,scene);
	}
	
	// message kinds accepted by ShareToWechat
	public enum WechatMessageType 
	{
		/**
		 * Declaration order fixes the ints ShareToWechat accepts: 0 text, 1 image, 2 music, 3
		 * video, 4 web page, so reordering changes what callers' numbers mean.
		 */
		WXMESSAGE_TYPE_TEXT,
		WXMESSAGE_TYPE_IMG,
		WXMESSAGE_TYPE_MUSIC,
		WXMESSAGE_TYPE_VIDEO,
		WXMESSAGE_TYPE_WEBPAGE
	}

	public void ShareToWechat(int messageType,String titleString,String msgContent,String thumbImgPath,String url,int scene)
	{
		
		WXMediaMessage msg = null;
		SendMessageToWX.Req req = null;	
		// A messageType outside 0..4 throws ArrayIndexOutOfBoundsException here.
		WechatMessageType msgType = WechatMessageType.values()[messageType];

		if(msgType ==  WechatMessageType.WXMESSAGE_TYPE_TEXT)
		{
			// A null or empty text returns without sending anything.
			if(msgContent !=null && msgContent.length()>0)
			{
				WXTextObject textObj = new WXTextObject();
				textObj.text = msgContent;
						
				msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = msgContent;
				
				req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("text");
			}
			else
			{
				return;
			}	
		}
		else if(msgType ==  WechatMessageType.WXMESSAGE_TYPE_IMG)
		{
			// A URL starting with "http" is shared by reference with no thumbnail; anything else
			// is treated as a local file path, and a missing file ends the call without sending.
			if(url.startsWith("http"))
			{
				
				WXImageObject imgObj = new WXImageObject();				
				imgObj.imageUrl = url;
				
				msg = new WXMediaMessage();
				msg.mediaObject = imgObj;
				
			
			}
			else
			{
				File file = new File(url);
				if(!file.exists())
				{
					return;
				}
				
				msg = new WXMediaMessage();			
				// The full image is decoded only to make a 150x150 thumbnail, then recycled at
				// once to free its memory, unless it already is that size and serves as the
				// thumbnail itself. The image object itself refers to the file by path.
				Bitmap bmp = BitmapFactory.decodeFile(url);
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
				if(thumbBmp != bmp)
				{
					bmp.recycle();
				}
				// bmpToByteArray recycles thumbBmp after encoding it, so it can't be drawn or
				// reused after this line.
				msg.thumbData=bmpToByteArray(thumbBmp, true);
				
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(url);
				
				msg.mediaObject = imgObj;
			}
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("image");
			
		}
		else if(msgType ==  WechatMessageType.WXMESSAGE_TYPE_MUSIC)
		{
			
			WXMusicObject music = new WXMusicObject();
			music.musicUrl = url;
			
			msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = titleString;
			msg.description = msgContent;
			
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
		}
		else if(msgType ==  WechatMessageType.WXMESSAGE_TYPE_VIDEO)
		{
			
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = url;
				
			msg = new WXMediaMessage(video);
			msg.title = titleString;
			msg.description = msgContent;
			
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("video");
		
		}
		else if(msgType == WechatMessageType.WXMESSAGE_TYPE_WEBPAGE)
		{
			
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			
			msg = new WXMediaMessage(webpage);
			msg.title = titleString;
			msg.description = msgContent;
			
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
		}
		
		// Only the text and image branches can return early, and each of the five types sets req,
		// so req is set on every path that reaches here.
		req.message = msg;
		req.scene = scene;
		wxApi.sendReq(req);
		
		
	}
	
	//share to weixin
	public void ShareToWechatWithText(String titleString,String msgContent,String url,int scene)
	{
		Log.d("test","Begin ShareToWechatWithText");

		WXWebpageObject webpage = new WXWebpageObject();
		Log.d("test","create WXWebpageObject()");

		webpage.webpageUrl = url;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = titleString;
		msg.description = msgContent;
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// This transaction is a bare millisecond timestamp, with no type prefix as
		// buildTransaction adds.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = scene;
		wxApi.sendReq(req);
	}	
	
	private String buildTransaction(final String type) {
		// For example, type "image" at time 1234 ms gives "image1234"; a null type gives just
		// "1234".
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}


	private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The whole PNG is written to the stream before any recycle, so recycling afterwards does
		// not affect the returned bytes.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		
		// toByteArray returns a copy, which stays valid after the stream is closed.
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	
}
