// Stand-in for the old WeChat SDK, which no registry serves; the game brings the real one. The API it
// creates talks to no WeChat app: it keeps the app id registered and the last request sent, where the
// example and the tests read them. It is compiled with the plug-in but left out of its jar.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory
{
	/** The API created last. */
	public static RecordingApi lastApi;

	public static IWXAPI createWXAPI( Context context, String appId )
	{
		lastApi = new RecordingApi();
		return lastApi;
	}

	public static class RecordingApi implements IWXAPI
	{
		public String registeredAppId;
		public SendMessageToWX.Req lastReq;

		public boolean registerApp( String appId )
		{
			registeredAppId = appId;
			return true;
		}

		public boolean sendReq( SendMessageToWX.Req req )
		{
			lastReq = req;
			return true;
		}
	}
}
