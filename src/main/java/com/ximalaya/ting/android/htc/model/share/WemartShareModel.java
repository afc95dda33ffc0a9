/*
 * A public-field holder for a share's title, text, link and thumbnail data.
 */
package com.ximalaya.ting.android.htc.model.share;

public class WemartShareModel {
	public String title;
	public String content;
	public String shareUrl;
	public String thumbData;
}
