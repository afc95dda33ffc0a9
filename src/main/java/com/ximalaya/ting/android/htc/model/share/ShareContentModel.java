/*
 * A plain public-field record of a share: picture, link, title and text, the ids of the shared
 * item and sharer, and a numeric ret with a msg string.
 */
package com.ximalaya.ting.android.htc.model.share;

public class ShareContentModel {
	public String picUrl;
	public String url;
	public String shareType;
	public String title;
	public String content;
	public String nickname;
	public int ret;
	public String msg;
	public int shareFrom;
	public String audioUrl;
	public String trackId;
	public String albumId;
	public String activityId;
	public String specialId;
	public String shareUid;
	/**
	 * 第三方分享类型
	 */
	public String thirdPartyName;
	
	public String rowKey;
}
