/*
 * Adds an album list to ColumnDetail's intro, editor and content type; the list stays null until
 * filled.
 */
package com.ximalaya.ting.android.opensdk.model.column;

import com.ximalaya.ting.android.opensdk.model.album.Album;
import java.util.List;

/**
 * A listen list of albums.
 */
public class ColumnDetailAlbum extends ColumnDetail {
    private List<Album> albumList;

    public List<Album> getAlbumList() {
        return albumList;
    }
}
