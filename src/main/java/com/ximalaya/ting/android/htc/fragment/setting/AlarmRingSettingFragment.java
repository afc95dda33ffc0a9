/*
 * Lets the user pick the alarm ring. A list shows the eight built-in ring names, each stored by
 * its position. The text row above opens SelectAlarmSoundFragment for a downloaded track, and
 * shows that track's name once one is chosen. The ALARM_RING preference is the shared state:
 * values below 10 mean a built-in position. The list checkmark and the text row are both redrawn
 * from this preference on selection and on each resume.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

public class AlarmRingSettingFragment extends BaseFragment2 {
	public static final int[] BUILDIN_RINGTONS = new int[] {
            R.raw.rington_0,
            R.raw.rington_1,
            R.raw.rington_2,
            R.raw.rington_3,
            R.raw.rington_4,
            R.raw.rington_5,
            R.raw.rington_6,
            R.raw.rington_7
    };
	/**
	 * These are the names shown in the list. Each name's index is the value saved as ALARM_RING,
	 * which AlarmActivity uses to pick the matching raw resource.
	 */
	private static final String[] LOCAL_RINGTONS = new String[] {
		"不想起床铃声",
		"超萌查水表",
		"零智商-通用版",
		"十万个冷笑话-大王醉酒",
		"史上最温柔最甜美起床铃",
		"叶清起床闹铃",
		"自挂东南枝",
		"Jarvis起床铃"
	};
	private ListView contain_list;
	private RingSetingAdapter mRingSetingAdapter;
	public AlarmRingSettingFragment() {
		super(true, null);
	}
	private SharedPreferencesUtil sp;
	private TextView downloaded_sound;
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
		sp=SharedPreferencesUtil.getInstance(getActivity());
		contain_list = (ListView) findViewById(R.id.container);
		((TextView) findViewById(R.id.title_tv)).setText("关于");
		downloaded_sound = (TextView) findViewById(R.id.downloaded_sound);
		changText();
		downloaded_sound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startFragment(new SelectAlarmSoundFragment());
				hidePlayBar();
			}
		});
		setTitle("闹铃设置");
		initData();
	}
	private void changText() {
		// A built-in choice leaves the row as a prompt with an arrow. Otherwise the saved track
		// name replaces the prompt and the arrow is removed.
		if(sp.getLong(ALiPrefConstants.ALARM_RING)<10){
			downloaded_sound.setText("从已下载的声音中选择");
			downloaded_sound.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_right, 0);
		}else{
			downloaded_sound.setText(sp.getString(ALiPrefConstants.ALARM_RING_NAME));
			downloaded_sound.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}
	private void initData() {
		mRingSetingAdapter = new RingSetingAdapter();
		contain_list.setAdapter(mRingSetingAdapter);
		contain_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shows the mark on the tapped row at once; notifyDataSetChanged then redraws
				// every row from the saved value, which clears the old mark.
				view.findViewById(R.id.iv_select).setVisibility(View.VISIBLE);
				sp.saveLong(ALiPrefConstants.ALARM_RING, position);
				// The position can index the array directly because the list has exactly as many
				// rows as LOCAL_RINGTONS.
				sp.saveString(ALiPrefConstants.ALARM_RING_NAME, LOCAL_RINGTONS[position]);
				sp.saveBoolean(ALiPrefConstants.ALARM_RING_HAVE_SETTED, true);
				mRingSetingAdapter.notifyDataSetChanged();
				changText();
			}
		});
	}

	@Override
	protected void loadData() {
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_contain_alarm_ring;
	}
	public class RingSetingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return LOCAL_RINGTONS.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row view and caches its two child views once; recycled views reuse the
			// cached holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_ring, null);
				holder.item_name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.iv_select = (ImageView) convertView
						.findViewById(R.id.iv_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.item_name.setText(LOCAL_RINGTONS[position]);
			// Only the row whose position equals the saved value is marked. When a downloaded
			// track is chosen, its id is 10 or more, so no row matches. INVISIBLE keeps the row's
			// layout space.
			if(sp.getLong(ALiPrefConstants.ALARM_RING)==position){
				holder.iv_select.setVisibility(View.VISIBLE);
			}else{
				holder.iv_select.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView item_name;
			ImageView iv_select;
		}
	}
	@Override
	public void onResume() {
		// Re-reads the saved ring so the list and the text row match preferences after coming back
		// from the download picker.
		mRingSetingAdapter.notifyDataSetChanged();
		changText();
		super.onResume();
	}
}
