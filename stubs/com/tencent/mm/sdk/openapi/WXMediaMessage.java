// Stand-in for the old WeChat SDK, which no registry serves; the game brings the real one. Only the
// members that AlnorexPlugin uses. It is compiled with the plug-in but left out of its jar.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage
{
	/** One of the WX*Object classes. */
	public Object mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage()
	{
	}

	public WXMediaMessage( Object mediaObject )
	{
		this.mediaObject = mediaObject;
	}
}
