/*
 * Drives a checklist of MyTrack rows for picking tracks to download. Each row's isChecked and
 * isDownload flags live on the MyTrack objects themselves. toggle, checkAll and uncheckAll change
 * these flags, and notifyDataSetChanged redraws the list. Downloaded rows are shown greyed with a
 * disabled checkbox image, refreshDownloadStatus re-reads that state from DownloadTools, and
 * getCheckedTracks collects the selection for the caller.
 */
package com.ximalaya.ting.android.htc.adapter.album;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.model.MyTrack;
import com.ximalaya.ting.android.htc.tools.DownloadTools;

import java.util.ArrayList;
import java.util.List;

public class SectionContentAdapter extends HolderAdapter<MyTrack> {


    public SectionContentAdapter(Context context, List<MyTrack> data) {
        super(context, data);
    }

    /**
     * Returns a new list of every checked item, downloaded or not. An empty adapter gives an empty
     * list, not null.
     */
    public List<MyTrack> getCheckedTracks() {
        List<MyTrack> checkedTracks = new ArrayList<MyTrack>();
        if (getCount() > 0) {
            for (MyTrack myTrack : getListData()) {
                if (myTrack.isChecked) {
                    checkedTracks.add(myTrack);
                }
            }
        }
        return checkedTracks;
    }

    public void refreshDownloadStatus() {
        if (getCount() > 0) {
            for (MyTrack myTrack : getListData()) {
                // A track found to be downloaded also loses its check, so it drops out of
                // getCheckedTracks.
                if (DownloadTools.isTrackDownloaded(myTrack.getTrack())) {
                    myTrack.isDownload = true;
                    myTrack.isChecked = false;
                } else {
                    myTrack.isDownload = false;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void reset(List<MyTrack> data) {
        // The list reference itself is replaced, so later toggles change the flags on the caller's
        // MyTrack objects.
        listData = data;
        this.notifyDataSetChanged();
    }

    /**
     * Downloaded rows are ignored. The method returns true as soon as one row that is not
     * downloaded is checked.
     */
    public boolean isOneChecked() {
        if (getCount() > 0) {
            for (MyTrack myTrack : getListData()) {
                if (!myTrack.isDownload && myTrack.isChecked) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only rows that are not downloaded must be checked, so a non-empty list whose rows are all
     * downloaded counts as all checked. An empty list returns false.
     */
    public boolean isAllChecked() {
        if (getCount() > 0) {
            for (MyTrack myTrack : getListData()) {
                if (!myTrack.isDownload && !myTrack.isChecked) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Out-of-range positions are ignored. The downloaded flag is not tested here; isItemClickable
     * reports whether a row is not downloaded.
     */
    public void toggle(int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        MyTrack myTrack = (MyTrack) getItem(position);
        myTrack.isChecked = !myTrack.isChecked;
        notifyDataSetChanged();
    }

    /**
     * Downloaded rows keep their current check state in both checkAll and uncheckAll.
     */
    public void checkAll() {
        if (getCount() > 0) {
            for (MyTrack myTrack : getListData()) {
                if (!myTrack.isDownload) {
                    myTrack.isChecked = true;
                }
            }
            notifyDataSetChanged();
        }
    }

    public void uncheckAll() {
        if (getCount() > 0) {
            for (MyTrack myTrack : getListData()) {
                if (!myTrack.isDownload) {
                    myTrack.isChecked = false;
                }
            }
            notifyDataSetChanged();
        }
    }

    public boolean isItemClickable(int position) {
        if (position < 0 || position >= getCount()) {
            return false;
        }
        MyTrack myTrack = (MyTrack) getItem(position);
        return !myTrack.isDownload;
    }

    @Override
    public int getConvertViewId() {
        return R.layout.item_album_download_content;
    }

    @Override
    public BaseViewHolder buildHolder(View convertView) {

        ViewHolder holder = new ViewHolder();

        holder.mTitle = (TextView) convertView.findViewById(R.id.title);
        holder.mSize = (TextView) convertView.findViewById(R.id.size);
        holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        return holder;
    }

    @Override
    public void bindViewDatas(BaseViewHolder baseHolder, MyTrack track, int position) {
        ViewHolder holder = (ViewHolder) baseHolder;
        holder.mTitle.setText(track.getTrack().getTrackTitle());
        holder.mSize.setText(StringUtil.toMBFormatString(track.getTrack().getDownloadSize()) + "M");
        // Both branches set the title colour and the checkbox image because holders are recycled
        // between downloaded and pending rows.
        if (track.isDownload) {
            holder.mTitle.setTextColor(Color.parseColor("#b2bac8"));
            holder.mCheckBox.setButtonDrawable(R.drawable.checkbox_disable);
        } else {
            holder.mTitle.setTextColor(Color.parseColor("#394257"));
            holder.mCheckBox.setButtonDrawable(R.drawable.checkbox_bg);
        }
        holder.mCheckBox.setChecked(track.isChecked);
    }

    public class ViewHolder extends BaseViewHolder {
        public TextView mTitle, mSize;
        public CheckBox mCheckBox;
    }

    @Override
    public void onClick(View v, MyTrack track, int position, BaseViewHolder holder) {

    }

}
