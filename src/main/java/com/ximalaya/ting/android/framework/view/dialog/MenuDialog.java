/*
 * Dialog that lists string choices under a title and reports taps through an
 * AdapterView.OnItemClickListener. Every constructor ends in the five-argument one, which only
 * stores the list, flags, listener and callback; the views are built in onCreate, which Dialog
 * runs on the first show. The adapter reads the shared fields mSelections, mDrawableType and
 * mPosition2showNewIcon on every row bind and passes each row to the ExtraCallback. The click
 * listener is attached in show, so it is set again on each show call.
 */
package com.ximalaya.ting.android.framework.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.framework.util.BaseUtil;

import java.util.ArrayList;
import java.util.List;

public class MenuDialog extends Dialog {

	private Activity mContext;
	private ListView mListView;
	private MenuAdapter mAdapter;
	private List<String> mSelections;
	private boolean isPad;
	private OnItemClickListener mListener;
    private String mTitle = "请选择需要的操作";
    /**
     * Selects the row icon image, TYPE_NEW or TYPE_WIFI; any other value leaves the icon without
     * an image set by this class.
     */
    private int mDrawableType = 0;
    private ExtraCallback mCallback;
    public static final int TYPE_NEW = 0;
    public static final int TYPE_WIFI = 1;
    /**
     * Index of the one row whose icon is visible; -1, or any index outside the list, shows none.
     */
    private int mPosition2showNewIcon = -1;

    /**
     * Called on every bind, recycled rows included, so a view change made for one caption stays on
     * a reused row unless the callback resets it for other captions.
     */
    public interface ExtraCallback{
        public void execute(String caption, ViewHolder holder);
    }

    public MenuDialog(Activity context, int titlesId, boolean isPad, OnItemClickListener listener){
        // The id must name a string or text array resource, which getTitles copies into a list.
        this(context, getTitles(context, titlesId), isPad, listener, null);
    }

    public MenuDialog(Activity context, int titlesId, OnItemClickListener listener){
        this(context, getTitles(context, titlesId), false, listener, null);
    }

    public MenuDialog(Activity context, int titlesId, boolean isPad, OnItemClickListener listener, ExtraCallback callback){
        this(context, getTitles(context, titlesId), isPad, listener, callback);
    }

    public MenuDialog(Activity context, int titlesId, OnItemClickListener listener, ExtraCallback callback){
        this(context, getTitles(context, titlesId), false, listener, callback);
    }

    public MenuDialog(Activity context, List<String> titles, boolean isPad, OnItemClickListener listener){
        this(context, titles, isPad, listener, null);
    }

    /**
     * drawableType is either TYPE_NEW or TYPE_WIFI, not a drawable resource.
     */
    public MenuDialog(Activity context, List<String> titles, boolean isPad, OnItemClickListener listener, int drawableType){
        // The type is stored after the delegated constructor, before onCreate builds any row.
        this(context, titles, isPad, listener, null);
        setDrawable(drawableType);
    }

    public MenuDialog(Activity context, List<String> titles, OnItemClickListener listener){
        this(context, titles, false, listener, null);
    }
    public MenuDialog(Activity context, List<String> titles, boolean isPad){
        this(context, titles, isPad, null, null);
    }

    public MenuDialog(Activity context, List<String> titles){
        this(context, titles, false, null, null);
    }

    public MenuDialog(Activity context, int titlesId){
        this(context, getTitles(context, titlesId), false, null, null);
    }

    public MenuDialog(Activity context, List<String> titles, boolean isPad, OnItemClickListener listener, ExtraCallback callback) {
        super(context, R.style.menuDialog);
        this.mContext = context;
        // The list is kept by reference, not copied, so setSelection writes into the caller's
        // list.
        this.mSelections = titles;
        this.isPad = isPad;
        this.mListener = listener;
        this.mCallback = callback;
    }

    private static List<String> getTitles(Context context, int resId){
        // Copies the array into a new ArrayList as plain strings, so text styling is dropped and
        // the list can be changed by setSelection; an array of three items gives a list of size 3
        // in the same order.
        List<String> target = new ArrayList<String>();
        CharSequence[] arrays = context.getApplicationContext().getResources().getTextArray(resId);
        for(CharSequence title : arrays){
            target.add(title.toString());
        }
        return target;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_dialog);

        // On a pad the dialog is widened to 350dp.
        if(isPad){
            LinearLayout ll = (LinearLayout) findViewById(R.id.context_ll);
            LayoutParams params = ll.getLayoutParams();
            params.width = BaseUtil.dp2px(this.getContext(), 350);
            ll.setLayoutParams(params);
        }

        mListView = (ListView) findViewById(R.id.listview);
        ((TextView)findViewById(R.id.title_tv)).setText(this.mTitle);
        // The adapter exists only after onCreate. Before the first show, setSelections,
        // setSelection and showListNewIcon skip the refresh.
        mAdapter = new MenuAdapter() {
            @Override
            public void refreshExtra(String caption, ViewHolder holder) {
                if(mCallback != null){
                    mCallback.execute(caption, holder);
                }
            }
        };
        mListView.setAdapter(mAdapter);
    }

    /**
     * 设置选项标题
     * @param caption
     */
    public void setHeaderTitle(String caption){
        this.mTitle  = caption;
    }

    /**
     * 设置选项
     * @param selections
     */
    public void setSelections(List<String> selections){
        // Replaces the list the adapter reads; before onCreate there is no adapter yet, and the
        // new list is used when rows are first built.
        this.mSelections = selections;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public List<String> getSelections() {
        return mSelections;
    }

    public void setOnItemClickListener(OnItemClickListener l){
        // Takes effect on the next show call, where it is attached to the ListView.
        this.mListener = l;
    }

    public void setSelection(int index, String selection){
        // A null list or an index outside the list is ignored without notice.
        if(mSelections != null && index >= 0 && index < mSelections.size()){
            mSelections.set(index, selection);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setDrawable(int drawableType){
        // Only row views inflated after this call use the type; rows already built keep their
        // image, since it is set only when a row view is created.
        this.mDrawableType = drawableType;
    }

    abstract class MenuAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mSelections.size();
        }

        @Override
        public Object getItem(int position) {
            return mSelections.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to the click listener cannot tell rows
            // apart; the position can.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A row view is inflated only when the list has none to recycle; the holder is tagged
            // on it so recycled rows skip the view lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.menu_dialog_item, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.title = (TextView) convertView.findViewById(R.id.group_item);
                holder.icon = (ImageView) convertView.findViewById(R.id.new_feature);
                switch(mDrawableType){
                case TYPE_NEW:
                    holder.icon.setImageResource(R.drawable.new_img);
                    break;
                case TYPE_WIFI:
                    holder.icon.setImageResource(R.drawable.wifi_device_selected);
                    break;
                }
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(mSelections.get(position));
            // With mPosition2showNewIcon = 2, row 2 shows the icon and every other row hides it,
            // including a recycled view that showed it before.
            if(position == mPosition2showNewIcon){
                holder.icon.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setVisibility(View.GONE);
            }
            refreshExtra(mSelections.get(position),holder);
            
            
            return convertView;
        }

        public abstract void refreshExtra(String caption, ViewHolder holder);
    }
    
    public class ViewHolder{
        public TextView title;
        public ImageView icon;
    }

    /**
     * Pass -1 to hide every icon; before onCreate the value is only stored and used when rows are
     * first built.
     */
    public void showListNewIcon(int position){
        this.mPosition2showNewIcon = position;
        if (mAdapter != null) {
            this.mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first call, which creates mListView, so the listener
        // can only be attached after it.
        super.show();
        mListView.setOnItemClickListener(mListener);
    }

}
