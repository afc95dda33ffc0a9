/*
 * Lays a flat list of Category objects out as a two-column grid in a ListView, adding a thin
 * spacer row after every three grid rows. getCount sizes the list from the data, getItemViewType
 * decides from the position alone whether a row is a spacer or a grid row, and getView maps a grid
 * row back to the two data indices it shows. Each cell shows the category name and a cover image,
 * falling back to a bundled drawable chosen by the category's kind string. Taps are reported
 * through OnCellClickListener with the data index.
 */
package com.ximalaya.ting.android.htc.adapter.category;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.opensdk.model.category.Category;

import java.util.HashMap;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {
    private static final int ITEM = 0;
    private static final int DIVIDER = 1;
    /**
     * Six categories (three rows of two) form one group, and one divider row follows each group,
     * including the last, even when it is short.
     */
    private static final int COLUMNS = 2;
    private static final int GROUP_ROWS = 3;
    private static final int GROUP_ITEM_COUNT = GROUP_ROWS * COLUMNS;

    private LayoutInflater mInflater;
    private Context mContext;
    private List<Category> mData;
    /**
     * Shared by every instance and filled by the first constructor; maps a kind string to the
     * drawable used both as loading placeholder and as fallback image.
     */
    private static HashMap<String, Integer> sDefaultDrawables;
    /**
     * Read when a cell is tapped, not when it is bound, so a listener set after rows are shown
     * still receives taps.
     */
    private OnCellClickListener mCellClickListener;

    public CategoryAdapter(Context context, List<Category> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mData = data;
        buildDefaultDrawable();
    }

    private void buildDefaultDrawable() {
        // The map is static, so this check limits the build to once per process.
        if(sDefaultDrawables == null){
            sDefaultDrawables = new HashMap<>();
            sDefaultDrawables.put("book",R.drawable.category_novel);
            sDefaultDrawables.put("music",R.drawable.category_music);
            sDefaultDrawables.put("entertainment",R.drawable.category_entertainmate);
            sDefaultDrawables.put("comic",R.drawable.category_crosstalk);
            sDefaultDrawables.put("news",R.drawable.category_news);
            sDefaultDrawables.put("emotion",R.drawable.category_life);
            sDefaultDrawables.put("culture",R.drawable.category_history);
            sDefaultDrawables.put("train",R.drawable.category_language);
            sDefaultDrawables.put("chair",R.drawable.category_train);
            sDefaultDrawables.put("baijia",R.drawable.category_speech);

            sDefaultDrawables.put("radioplay",R.drawable.category_radio_play);
            sDefaultDrawables.put("opera",R.drawable.category_comic);
            sDefaultDrawables.put("kid",R.drawable.category_children);
            sDefaultDrawables.put("radio",R.drawable.category_radio);
            sDefaultDrawables.put("finance",R.drawable.category_finance);
            sDefaultDrawables.put("it",R.drawable.category_it);
            sDefaultDrawables.put("health",R.drawable.category_health);
            sDefaultDrawables.put("xiaoyuan",R.drawable.category_school);
            sDefaultDrawables.put("qiche",R.drawable.category_car);
            sDefaultDrawables.put("lvyou",R.drawable.category_travel);
            sDefaultDrawables.put("dianying",R.drawable.category_moive);
            sDefaultDrawables.put("youxi",R.drawable.category_game);
            sDefaultDrawables.put("other", R.drawable.category_other);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, ITEM and DIVIDER, so the ListView keeps separate recycle pools and
        // getView never gets a divider View where a grid row is expected.
        return COLUMNS;
    }

    @Override
    public int getItemViewType(int position) {
        // divider
        int dividers = position/(GROUP_ROWS+1);
        // Every fourth position (3, 7, 11, ...) is a divider, and position/(GROUP_ROWS+1) counts
        // the dividers before it. Positions past the last data row also come out as dividers,
        // which is how a short final group still gets its trailing divider. Example with 8
        // categories: positions 0-2 are rows 0-2, 3 is a divider, 4 is row 3 (indices 6 and 7),
        // and 5 is the final divider.
        if((position-dividers)*COLUMNS<mData.size() && (position+1)%(GROUP_ROWS+1)!=0){
            return ITEM;
        }else{
            return DIVIDER;
        }
    }

    @Override
    public int getCount() {
        if(mData == null){
            return 0;
        }
        // count is ceil(size/2) grid rows plus ceil(size/6) divider rows; 8 categories give 4 + 2
        // = 6, and an empty list gives 0.
        int count;
        if(mData.size()%COLUMNS==0){
            count = mData.size()/COLUMNS;
        }else{
            count = mData.size()/ COLUMNS +1;
        }
        if(mData.size()%GROUP_ITEM_COUNT==0){
            count += mData.size()/GROUP_ITEM_COUNT;
        }else{
            count += mData.size()/GROUP_ITEM_COUNT + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(getItemViewType(position)==DIVIDER){
            // A divider is a bare View 10dp high; a recycled divider already carries these layout
            // params, so it is built only when convertView is null.
            if (convertView == null) {
                convertView = new View(mContext);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        BaseUtil.dp2px(mContext, 10));
                convertView.setLayoutParams(lp);
            }
        }else{
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_category, parent, false);
                holder = new ViewHolder();
                holder.leftCell = convertView.findViewById(R.id.left_cell);
                holder.leftCellIv = (ImageView) convertView.findViewById(R.id.left_cell_img);
                holder.leftCellTv = (TextView) convertView.findViewById(R.id.left_cell_txt);
                holder.rightCell = convertView.findViewById(R.id.right_cell);
                holder.rightCellIv = (ImageView) convertView.findViewById(R.id.right_cell_img);
                holder.rightCellTv = (TextView) convertView.findViewById(R.id.right_cell_txt);
                holder.leftSpace = convertView.findViewById(R.id.left_space);
                holder.rightSpace = convertView.findViewById(R.id.right_space);
                holder.borderSpace = convertView.findViewById(R.id.border_space);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Height and spacer visibility are set in both branches because a recycled row may
            // have been either kind; the first row is 55dp with its spacers shown, every other row
            // is 45dp with spacers gone.
            if (position == 0) {
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                lp.height = BaseUtil.dp2px(mContext, 55);
                convertView.setLayoutParams(lp);
                holder.leftSpace.setVisibility(View.VISIBLE);
                holder.rightSpace.setVisibility(View.VISIBLE);
                holder.borderSpace.setVisibility(View.VISIBLE);
            } else {
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                lp.height = BaseUtil.dp2px(mContext, 45);
                convertView.setLayoutParams(lp);
                holder.leftSpace.setVisibility(View.GONE);
                holder.rightSpace.setVisibility(View.GONE);
                holder.borderSpace.setVisibility(View.GONE);
            }
            // Subtracts the dividers before this position to get the grid row; position 5 gives
            // row 4, which shows data indices 8 and 9.
            final int row = position-position/(GROUP_ROWS+1);
            if(row*COLUMNS<mData.size()){
                final Category leftModel = mData.get(row*COLUMNS);
                holder.leftCellTv.setText(leftModel.getCategoryName());
                // A kind with no map entry, including a null kind, keeps category_other; the
                // chosen drawable also serves as placeholder while ImageManager loads the URL.
                int default_id = R.drawable.category_other;
                if(sDefaultDrawables.get(leftModel.getKind())!=null){
                    default_id = sDefaultDrawables.get(leftModel.getKind());
                }
                if(!TextUtils.isEmpty(leftModel.getCoverUrlSmall())){
                    ImageManager.from(mContext).displayImage(holder.leftCellIv,leftModel.getCoverUrlSmall(),default_id);
                }else{
                    holder.leftCellIv.setImageResource(default_id);
                }
                // The listener is replaced on every bind so a recycled cell reports its current
                // category; the index passed is the data index row*COLUMNS.
                holder.leftCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(null!=mCellClickListener){
                            mCellClickListener.onCellClick(row*COLUMNS, leftModel, v);
                        }
                    }
                });
            }
            // The right cell exists only when the data has an element after the left one, so with
            // an odd count the last row's right cell is empty.
            if(row*COLUMNS+1<mData.size()){
                // Made visible again because a recycled row may have had its right cell hidden.
                holder.rightCell.setVisibility(View.VISIBLE);
                final Category rightModel = mData.get(row*COLUMNS+1);
                holder.rightCellTv.setText(rightModel.getCategoryName());
                int default_id = R.drawable.category_other;
                if(sDefaultDrawables.get(rightModel.getKind())!=null){
                    default_id = sDefaultDrawables.get(rightModel.getKind());
                }
                if(!TextUtils.isEmpty(rightModel.getCoverUrlSmall())){
                    ImageManager.from(mContext).displayImage(holder.rightCellIv,rightModel.getCoverUrlSmall(),default_id);
                }else{
                    holder.rightCellIv.setImageResource(default_id);
                }
                holder.rightCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(null!=mCellClickListener){
                            mCellClickListener.onCellClick(row*COLUMNS+1, rightModel, v);
                        }
                    }
                });
            }else {
                // INVISIBLE keeps the cell's space in the layout; a later bind that shows the cell
                // makes it clickable again through setOnClickListener.
                holder.rightCell.setVisibility(View.INVISIBLE);
                holder.rightCell.setClickable(false);
            }
        }
        return convertView;
    }

    public interface OnCellClickListener {
        /**
         * position is the index in the adapter's data list, not the ListView position.
         */
        void onCellClick(int position, Category model, View v);
    }

    public void setOnCellClickListener(OnCellClickListener l) {
        this.mCellClickListener = l;
    }

    /**
     * Holds the views looked up once per inflated row, kept as the row's tag.
     */
    private static class ViewHolder {
        public View leftCell;
        public ImageView leftCellIv;
        public TextView leftCellTv;
        public View rightCell;
        public ImageView rightCellIv;
        public TextView rightCellTv;
        public View leftSpace;
        public View rightSpace;
        public View borderSpace;
    }

}
