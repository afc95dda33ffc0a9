/*
 * Lets the user pick which of the seven rows named by the repeat_list array an alarm repeats on.
 * The choice lives in shared preferences under REPEAT_DAYS as a slash-separated string of row
 * positions. Each checkbox change edits that string in place through saveDayItem or deleteDayItem,
 * which can leave empty segments. getListday parses it into integers and skips the empties, and
 * saveDaylist writes the compact form back. Every row draw and onPause run that parse-and-rewrite
 * pair, and onPause then asks AlarmUtil to set the next alarm.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.tools.AlarmUtil;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;

public class RepeatSettingFragment extends BaseFragment2 {

    public RepeatSettingFragment() {
        super(true, null);
    }

    /**
     * Obtained in initUi; every day helper reads or writes through it, so none of them may run
     * before initUi.
     */
    private SharedPreferencesUtil sp;
    private RepeatSettingAdapter repeatSettingAdapter;

    private ListView contain_list;
    private String[] repeatNames;

    // 从保存文件中得到天的集合数组
    private ArrayList<Integer> getListday() {

        ArrayList<Integer> listDay = new ArrayList<Integer>();

        String repeatDays = sp.getString(ALiPrefConstants.REPEAT_DAYS);

        // An empty stored string yields null rather than an empty list, so callers must check for
        // null.
        if (!repeatDays.isEmpty()) {
            String[] list = repeatDays.split("/");
            for (int i = 0; i < list.length; i++) {
                // Empty segments come from the "/" that deleteDayItem leaves and from the leading
                // "/" that saveDayItem adds to an empty string, e.g. "1///5" parses to [1, 5].
                if (!list[i].isEmpty()) {
                    listDay.add(Integer.parseInt(list[i]));
                }
            }
        } else {
            listDay = null;
        }
        return listDay;

    }

    /**
     * Parses the stored string and writes it back, so "0//3/" is saved as "0/3" before the screen
     * is left, and sets the next alarm on the new days.
     */
    public void onPause() {
        saveDaylist(getListday());
        AlarmUtil.setNextAlarm(getActivity());
        super.onPause();
    }

    /**
     * Builds "/a/b" and then drops the first character, e.g. [1, 5] gives "/1/5" and saves "1/5".
     * A null list and an empty list both store null.
     */
    private void saveDaylist(ArrayList<Integer> list) {
        StringBuffer sb = new StringBuffer();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                sb.append("/").append(list.get(i));
            }
            sp.saveString(ALiPrefConstants.REPEAT_DAYS, sb.substring(1));
        } else {
            sp.saveString(ALiPrefConstants.REPEAT_DAYS, null);
        }

    }

    // 增加一天
    private void saveDayItem(int position) {
        StringBuffer sb = new StringBuffer();

        // The duplicate check is a substring test on the raw string, which works because positions
        // are single digits 0 to 6. Adding 2 to an empty string stores "/2".
        if (!sp.getString(ALiPrefConstants.REPEAT_DAYS).contains(String.valueOf(position))) {
            sb.append(sp.getString(ALiPrefConstants.REPEAT_DAYS)).append("/")
                    .append(String.valueOf(position));

            sp.saveString(ALiPrefConstants.REPEAT_DAYS, sb.toString());
        }
    }

    // 删除一天
    private void deleteDayItem(int position) {
        StringBuffer sb = new StringBuffer();
        if (sp.getString(ALiPrefConstants.REPEAT_DAYS).contains(String.valueOf(position))) {
            sb.append(sp.getString(ALiPrefConstants.REPEAT_DAYS));

            // The digit is replaced by "/" rather than removed, e.g. removing 3 from "1/3/5"
            // stores "1///5". The next getListday and saveDaylist pass compacts it to "1/5".
            sp.saveString(ALiPrefConstants.REPEAT_DAYS, sb.toString().replace(String.valueOf(position),
                    "/"));
        }
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {

        sp = SharedPreferencesUtil.getInstance(getActivity());
        // Marks the repeat days as set as soon as the screen opens, even if no day is checked.
        sp.saveBoolean(ALiPrefConstants.REPEAT_DAYS_HAVE_SETTED, true);

        setTitle(getString(R.string.repeat_setting_title));
        repeatNames = getResources().getStringArray(R.array.repeat_list);
        contain_list = (ListView) findViewById(R.id.contain_list);
        repeatSettingAdapter = new RepeatSettingAdapter();
        contain_list.setAdapter(repeatSettingAdapter);
        repeatSettingAdapter.notifyDataSetChanged();

    }

    @Override
    protected void loadData() {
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
        return R.layout.fra_contain;
    }

    class RepeatSettingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count is fixed at seven, so repeatNames needs at least seven entries, and
            // each row's position is the number stored for that day.
            return 7;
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
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_repeat, null);
                holder.repeat_setting_name = (TextView) convertView
                        .findViewById(R.id.repeat_setting_name);
                holder.list_select = (CheckBox) convertView
                        .findViewById(R.id.list_select);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.repeat_setting_name.setText(repeatNames[position]);

            // Preferences are reread on every row draw, so the checkbox reflects toggles made
            // since the last draw.
            ArrayList<Integer> listDay = getListday();

            if (listDay != null) {
                if (listDay.contains(position)) {

                    holder.list_select.setChecked(true);

                } else {

                    holder.list_select.setChecked(false);

                }
            } else {

                holder.list_select.setChecked(false);

            }

            // The listener captures this row's position, so a toggle stores the row index as the
            // day.
            holder.list_select
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            if (isChecked) {

                                saveDayItem(position);

                            } else {

                                deleteDayItem(position);

                            }

                        }

                    });

            // Writes the parsed list back, so each draw also compacts the stored string.
            saveDaylist(listDay);
            return convertView;
        }

        class ViewHolder {
            TextView repeat_setting_name;
            CheckBox list_select;
        }

    }

}
