/*
 * A public-field holder for the basic parts of a share: title, text, picture link and page link.
 */
package com.ximalaya.ting.android.htc.share;

public class SimpleShareData {

	public String title;
	public String content;
	public String picUrl;
	public String url;

}
