// Stand-in for the old WeChat SDK, which no registry serves; the game brings the real one. Only the
// members that AlnorexPlugin uses. It is compiled with the plug-in but left out of its jar.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX
{
	public static class Req
	{
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
