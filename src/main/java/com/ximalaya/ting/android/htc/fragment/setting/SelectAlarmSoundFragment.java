/*
 * Shows the tracks of finished downloads and lets the user pick one as the alarm ring. loadData
 * copies each finished Request's Track into list, in the order getFinishedTasks returns them, and
 * only then attaches SelectAdapter. This order means the rows and the click positions both index
 * the same list. A click stores the track's data id and title, marks the ring as set and closes
 * the fragment.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.Request;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;

/**
 * 下载好的声音
 *
 */

public class SelectAlarmSoundFragment extends BaseFragment2 {

    private ListView contain_list;
    private SharedPreferencesUtil sp;
    /**
     * Null until loadData fills it. SelectAdapter.getCount reads its size, so the adapter is
     * attached only after the list exists.
     */
    private ArrayList<Track> list;
    private Downloader downloader;

    public SelectAlarmSoundFragment() {
        super(true, null);

    }

    @Override
    protected View getLoadingView() {
        return null;
    }

    @Override
    protected View getNetworkErrorView() {
        return null;
    }

    @Override
    protected View getNoContentView() {
        return null;
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {

        sp = SharedPreferencesUtil.getInstance(getActivity());
        downloader = Downloader.getInstance(getActivity());
        contain_list = (ListView) findViewById(R.id.contain_list);

        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        // The title is written straight onto the title view with a fixed string instead of a
        // string resource.
        title_tv.setText("选择已下载声音");
    }

    @Override
    protected void loadData() {

        // A fresh list on each load keeps a repeated loadData from listing the same tracks twice.
        list = new ArrayList<Track>();

        for (Request request : downloader.getFinishedTasks()) {

            list.add(request.getTrack());
        }

        contain_list.setAdapter(new SelectAdapter());
        contain_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The empty-list guard only skips the saves; finish still runs, so any click
                // leaves the screen.
                if (list != null && !list.isEmpty()) {

                    // The track is looked up by position, because getItemId always returns 0 and
                    // getItem returns null.
                    sp.saveLong(ALiPrefConstants.ALARM_RING, list.get(position).getDataId());
                    sp.saveString(ALiPrefConstants.ALARM_RING_NAME, list.get(position)
                            .getTrackTitle());
                    sp.saveBoolean(ALiPrefConstants.ALARM_RING_HAVE_SETTED, true);
                }
                finish();
            }
        });
    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_contain;
    }

    class SelectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_download_ring, null);
                holder.sound_name = (TextView) convertView
                        .findViewById(R.id.sound_name);
                holder.playtimes_num = (TextView) convertView
                        .findViewById(R.id.playtimes_num);
                holder.alltime_num = (TextView) convertView
                        .findViewById(R.id.alltime_num);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.sound_name.setText(list.get(position).getTrackTitle());
            // Appending "" turns the numeric play count into text for setText.
            holder.playtimes_num.setText(list.get(position).getPlayCount() + "");
            holder.alltime_num.setText(StringUtil.toTime(list.get(position)
                    .getDuration()));

            return convertView;
        }

        class ViewHolder {
            TextView sound_name;
            TextView playtimes_num;
            TextView alltime_num;
        }

    }

}
