/*
 * Builds the settings screen: a toggle for using the network only on Wi-Fi and a list whose first
 * five positions map to actions, each row showing its current value from shared preferences.
 * Clicking a row either opens a DialogSettingUtil dialog for the timer-switch or storage-location
 * setting, or pushes the alarm, download-and-cache size or about fragment. The dialogs are handed
 * the handler, and a message with what 1 redraws the list. onResume starts GetSizeAsyncTask with
 * the adapter and refreshes the rows. Because each row draw rereads preferences, values changed
 * elsewhere show when the screen comes back.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.tools.DialogSettingUtil;
import com.ximalaya.ting.android.htc.tools.FileSizeUtil;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

/**
 * 设置
 *
 */

public class SettingFragment extends BaseFragment2 {

    private SharedPreferencesUtil sp;
    private ToggleButton turn_on_wifi_switch;
    private ListView setting_list;
    private SettingAdpater mAdapter;
    public long totalSize;

    public String[] item_name_list;
    public String[] time_switch_list;

    /**
     * Only what 1 has an effect: it redraws the rows if the adapter exists. Any other value falls
     * through to the default handling.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void initUi(Bundle savedInstanceState) {

        item_name_list = getResources().getStringArray(R.array.setting);
        time_switch_list = getResources().getStringArray(R.array.time_switch_list);
        sp = SharedPreferencesUtil.getInstance(getActivity());
        // ALARM_FLAG is set to true every time this screen's views are built.
        sp.saveBoolean(ALiPrefConstants.ALARM_FLAG, true);
        turn_on_wifi_switch = (ToggleButton) findViewById(R.id.turn_on_wifi_switch);
        setting_list = (ListView) findViewById(R.id.setting_list);
        mAdapter = new SettingAdpater(getActivity());
        // Starting value from the stored download and cache sizes; the size row recomputes it on
        // each draw.
        totalSize = sp.getLong(ALiPrefConstants.DOWN_SIZE) + sp.getLong(ALiPrefConstants.CACHE_SIZE);

        // The stored value defaults to true when never saved. The state is set before the listener
        // below is attached, so loading it is not taken for a non-click change and reset to off.
        turn_on_wifi_switch.setChecked(sp.getBoolean(ALiPrefConstants.IS_ENABLE_NETWORK_ONLY_WIFI, true));

        setToggleBackground(turn_on_wifi_switch.isChecked());

        turn_on_wifi_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // 非用户点击触发的状态变化一律复位为关闭
                if (!turn_on_wifi_switch.isPressed()) {
                    turn_on_wifi_switch.setChecked(false);
                    return;
                }
                // Only changes made while the button is pressed reach here, so only user clicks
                // are saved.
                sp.saveBoolean(ALiPrefConstants.IS_ENABLE_NETWORK_ONLY_WIFI, isChecked);
                setToggleBackground(isChecked);
            }
        });

        setting_list.setAdapter(mAdapter);

        setting_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The positions here must follow the order of the setting array.
                switch (position) {
                    case 0:
                        // The preference key passed to the dialog picks which setting it edits,
                        // here the timer switch index that row 0 displays.
                        new DialogSettingUtil(getActivity(), handler, ALiPrefConstants.TIMER_SWITCH_SETTING).showSetDialog();

                        break;
                    case 1:

                        startFragmentWithSilde(new AlarmSettingFragment());
                        // The play bar is hidden when a sub-screen is pushed; the dialog rows
                        // leave it shown.
                        hidePlayBar();

                        break;
                    case 2:
                        startFragment(new DownloadAndCacheSizeFragment());
                        hidePlayBar();
                        break;
                    case 3:

                        new DialogSettingUtil(getActivity(), handler, ALiPrefConstants.STORE_POSITION_SETTING).showSetDialog();

                        break;
                    case 4:
                        startFragment(new AboutInfoFragment());
                        hidePlayBar();
                        break;
                }
            }
        });

    }

    @Override
    public void onResume() {

        showPlayButton();
        ToolUtil.onEvent(getActivity(), EventStatisticsIds.SETTING_PAGE);
        // mAdapter is created in initUi, so this relies on initUi having run first. The immediate
        // notifyDataSetChanged below shows the stored values without waiting for the task.
        new GetSizeAsyncTask(mAdapter, getActivity()).execute();
        mAdapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    protected void loadData() {
    }

    private void setToggleBackground(boolean on) {
        if (on) {
            turn_on_wifi_switch.setBackgroundResource(R.drawable.button_checked);
        } else {
            turn_on_wifi_switch.setBackgroundResource(R.drawable.button);
        }
    }

    class SettingAdpater extends BaseAdapter {

        LayoutInflater mInflater;

        public SettingAdpater(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One row per entry of the setting array; the last is the about page.
            return item_name_list.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        int str = 0;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_setting, null);
                holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
                holder.item_info = (TextView) convertView.findViewById(R.id.item_info);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.item_name.setText(item_name_list[position]);

            switch (position) {
                case 0:
                    // The stored value defaults to 0 and is used directly as an index into
                    // time_switch_list, so it must stay below that array's length.
                    int time_switch_index = sp.getInt(ALiPrefConstants.TIMER_SWITCH_SETTING, 0);
                    holder.item_info.setText(time_switch_list[time_switch_index]);
                    break;

                case 1:
                    // A value of -1 means the hour or minute was never saved; the row's info text
                    // is then left as it is.
                    if (sp.getInt(ALiPrefConstants.ALARM_HOUR, -1) != -1
                            && sp.getInt(ALiPrefConstants.ALARM_MIN, -1) != -1) {
                        // Passes the alarm time as total minutes, e.g. hour 7 and minute 30 give 7
                        // * 60 + 30 = 450.
                        holder.item_info.setText(StringUtil.toTime(sp.getInt(ALiPrefConstants.ALARM_HOUR, -1) * 60 + sp.getInt(ALiPrefConstants.ALARM_MIN, -1)));
                    }

                    break;
                case 2:
                    // Reread on every draw instead of reusing the value from initUi, so sizes
                    // saved since then show after a refresh.
                    totalSize = sp.getLong(ALiPrefConstants.DOWN_SIZE) + sp.getLong(ALiPrefConstants.CACHE_SIZE);
                    holder.item_info.setText(FileSizeUtil.formatFileSize(totalSize, true));

                    break;
                case 3:
                    int shared_store_position = sp.getInt(ALiPrefConstants.STORE_POSITION_SETTING, 0);
                    // An out-of-range index is reset to 0 for this draw only; the stored value is
                    // not changed.
                    if (shared_store_position >= StorageUtils.getVoldFilePaths().size()) {
                        shared_store_position = 0;
                    }

                    // The paths are compared by content. An index past getVoldFilePaths() (its card
                    // removed) stands for the first volume.
                    if (StorageUtils.getVoldFilePaths().get(shared_store_position).equals(FileSizeUtil.getSysPath())) {
                        holder.item_info.setText("默认存储卡");
                    } else {
                        holder.item_info.setText("扩展存储卡");
                    }
                    break;
                case 4:
                    // The about row shows no value, and clearing the text stops a recycled row
                    // from keeping another row's info.
                    holder.item_info.setText("");
                    break;
                default:
                    break;
            }

            return convertView;
        }

        class ViewHolder {
            TextView item_name;
            ToggleButton check;
            TextView item_info;
        }

    }

    @Override
    protected View getLoadingView() {
        return null;
    }

    @Override
    protected View getNoContentView() {
        return null;
    }

    @Override
    protected View getNetworkErrorView() {
        return null;
    }


    @Override
    public int getContainerLayoutId() {
        // Uses fra_setting rather than the fra_contain layout of the other setting screens, since
        // this screen needs both the Wi-Fi toggle and the list.
        return R.layout.fra_setting;
    }

}
