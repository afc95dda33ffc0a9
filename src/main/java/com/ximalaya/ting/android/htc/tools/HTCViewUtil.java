/*
 * Gives dialogs a fixed set of text sizes and sets the spacing of album list rows. In
 * buildAlbumItemSpace, a row flagged topMargin gets the larger top gap, and a row flagged
 * bottomMargin hides its border. Either flag makes the row taller by the gap difference. The
 * shorter overloads fill in the default dimension resources.
 */
package com.ximalaya.ting.android.htc.tools;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.R;

public class HTCViewUtil {

  public static DialogBuilder createDialog(Activity act) {
    return new DialogBuilder(act)
      .setTitleTextSizeId(R.dimen.text_size_18)
      .setMsgTextSizeId(R.dimen.text_size_15)
      .setBtnTextSizeId(R.dimen.text_size_13);
  }

  public static void buildAlbumItemSpace(Context context, View view, boolean topMargin, boolean bottomMargin) {
     buildAlbumItemSpace(context, view, topMargin, bottomMargin, R.dimen.size_space_default, R.dimen.size_16px, R.dimen.size_list_item_height);
  }

  public static void buildAlbumItemSpace(Context context, View view, boolean topMargin, boolean bottomMargin, int itemHeightSourceId) {
    buildAlbumItemSpace(context, view, topMargin, bottomMargin, R.dimen.size_space_default, R.dimen.size_16px, itemHeightSourceId);
  }

  public static void buildAlbumItemSpace(
          Context context,
          View view,
          boolean topMargin,
          boolean bottomMargin,
          int maxSpaceSourceId,
          int dividerSpaceSourceId,
          int itemHeightSourceId) {
    if (view != null) {
      if(bottomMargin) {
        // The view must contain a child with id border. INVISIBLE still keeps that child's space
        // in the layout.
        view.findViewById(R.id.border).setVisibility(View.INVISIBLE);
      } else {
        view.findViewById(R.id.border).setVisibility(View.VISIBLE);
      }
      if (context != null) {
        int maxSpace = context.getResources().getDimensionPixelSize(maxSpaceSourceId);
        int dividerSpace = context.getResources().getDimensionPixelSize(dividerSpaceSourceId);
        int itemHeight = context.getResources().getDimensionPixelSize(itemHeightSourceId);

        // Only the top padding is set; left, right and bottom padding are reset to 0.
        if (topMargin) {
          view.setPadding(0, maxSpace, 0, 0);
        } else {
          view.setPadding(0, dividerSpace, 0, 0);
        }
        // A flagged row grows by maxSpace minus dividerSpace: with itemHeight 100, dividerSpace 16
        // and maxSpace 30, the height is 114. The cast needs the view's layout params to be
        // AbsListView.LayoutParams.
        if (bottomMargin || topMargin) {
          AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
          if (layoutParams != null) {
            layoutParams.height = itemHeight - dividerSpace + maxSpace;
            view.setLayoutParams(layoutParams);
          }
        } else {
          view.findViewById(R.id.border).setVisibility(View.VISIBLE);
          AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
          if (layoutParams != null) {
            layoutParams.height = itemHeight;
            view.setLayoutParams(layoutParams);
          }
        }
      }
    }
  }
}
