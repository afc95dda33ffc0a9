package com.ximalaya.ting.android.opensdk.model.album;

/**
 * One page of album search results.
 */
public class SearchAlbumList extends AlbumList {
}
