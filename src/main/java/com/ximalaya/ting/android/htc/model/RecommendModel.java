/*
 * Holds one recommendation screen's data, a list of hand-picked albums and a list of discovery
 * banners, each set and read through plain accessors that do no checks.
 */
package com.ximalaya.ting.android.htc.model;

import com.ximalaya.ting.android.opensdk.model.album.HumanRecommendAlbumList;
import com.ximalaya.ting.android.opensdk.model.banner.DiscoveryBannerList;

public class RecommendModel {
	private HumanRecommendAlbumList recommends;
	private DiscoveryBannerList banners;
	
	public HumanRecommendAlbumList getRecommends() {
		return recommends;
	}
	public void setRecommends(HumanRecommendAlbumList recommends) {
		this.recommends = recommends;
	}
	public DiscoveryBannerList getBanners() {
		return banners;
	}
	public void setBanners(DiscoveryBannerList banners) {
		this.banners = banners;
	}
	
	
	
}
