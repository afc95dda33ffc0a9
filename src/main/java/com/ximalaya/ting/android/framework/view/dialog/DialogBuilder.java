/*
 * Builds and shows a modal alert from one inflated layout holding a title, a message and up to
 * three buttons. The constructor creates the AlertDialog and inflates the layout. The plain
 * setters only store texts, callbacks and cancel flags in fields, while the text-size setters
 * change the views at once. showWarning, showConfirm or showMultiButton then run initMain, which
 * shows the dialog and copies title and message in, and apply the buttons and separators for one,
 * two or three buttons. destory clears listeners and nulls every reference, after which the
 * builder can no longer be shown.
 */
package com.ximalaya.ting.android.framework.view.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.os.Build;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.framework.util.ViewUtil;

public class DialogBuilder{

	private AlertDialog dialog;
	private View layout;
	private Context context;

	/**
	 * Defaults used when no setter is called; they reach the views only when a show method runs,
	 * so a setter called after showing changes nothing until the next show call.
	 */
	private String title = "温馨提示";
	private CharSequence message = "是否确认？";
	private String okBtnText = "确定";
	private String neutralBtnText = "忽略";
	private String cancelBtnText = "取消";

	private UrlCallback urlCallback;
	private DialogCallback okCallback, cancelCallback, neutralCallback;

	//文本
	private TextView msgTv;

	private TextView titleTv;

	//按钮
	private Button cancelBtn, okBtn, neutralBtn;


	/**
	 * These three flags are linked: setCancelable(false) clears the other two, and
	 * setOutsideTouchCancel(false) clears outsideTouchExecCallback. applyCancel installs the
	 * cancel listener only when both outside-touch flags are true.
	 */
	private boolean cancelable = true;
	private boolean outsideTouchCancel = true;
	private boolean outsideTouchExecCallback = true;

	private OnKeyListener onKeyListener;

	private DialogBuilder(){

	}

	public static interface DialogCallback {
		 void onExecute();
	}

	public static interface UrlCallback {
		 void goToUrl(String url);
	}

	@SuppressLint("NewApi")
	public DialogBuilder(Context context){
		this.context = context;
		// On API 11 and later the dialog uses the menuDialog theme; the AlertDialog.Builder
		// constructor taking a theme does not exist below that level.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			dialog = new AlertDialog.Builder(context, R.style.menuDialog).create();
		}
		else{
			dialog = new AlertDialog.Builder(context).create();
		}
		// The layout is inflated with no parent and is attached to the dialog window only in
		// initMain; if inflation returns null the view fields stay null, which the text-size
		// setters check for.
		layout = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.alert_dialog, null);
		if(layout!=null){
			msgTv = (TextView) layout.findViewById(R.id.msg_tv);
			titleTv = (TextView) layout.findViewById(R.id.title_tv);
			cancelBtn = (Button) layout.findViewById(R.id.cancel_btn);
			okBtn = (Button) layout.findViewById(R.id.ok_btn);
			neutralBtn = (Button) layout.findViewById(R.id.neutral_btn);
		}
	}

	public DialogBuilder setTitle(String title){
		this.title = title;
		return this;
	}

	public DialogBuilder setTitle(int titleId){
		// Resolving through the dialog's context means every resource-id setter must run before
		// destory, which sets dialog to null.
		this.title = dialog.getContext().getString(titleId);
		return this;
	}

	public DialogBuilder setMessage(CharSequence message){
		this.message = message;
		return this;
	}
	public DialogBuilder setMessage(int messageId){
		this.message = dialog.getContext().getString(messageId);
		return this;
	}

	public DialogBuilder setOkBtn(String okBtnText){
		this.okBtnText = okBtnText;
		return this;
	}
	public DialogBuilder setOkBtn(int okBtnTextId){
		this.okBtnText = dialog.getContext().getString(okBtnTextId);
		return this;
	}

	public DialogBuilder setOkBtn(String okBtnText, DialogCallback okCallback){
		this.okBtnText = okBtnText;
		this.okCallback = okCallback;
		return this;
	}
	public DialogBuilder setOkBtn(DialogCallback okCallback){
		this.okCallback = okCallback;
		return this;
	}

	public DialogBuilder setOkBtn(int okBtnTextId, DialogCallback okCallback){
		this.okBtnText = dialog.getContext().getString(okBtnTextId);
		this.okCallback = okCallback;
		return this;
	}

	public DialogBuilder setNeutralBtn(String neutralBtnText, DialogCallback neutralCallback){
		this.neutralBtnText = neutralBtnText;
		this.neutralCallback = neutralCallback;
		return this;
	}
	public DialogBuilder setNeutralBtn(int neutralBtnTextId, DialogCallback neutralCallback){
		this.neutralBtnText = dialog.getContext().getString(neutralBtnTextId);
		this.neutralCallback = neutralCallback;
		return this;
	}

	public DialogBuilder setCancelBtn(String cancelBtnText, DialogCallback cancelCallback){
		this.cancelBtnText = cancelBtnText;
		this.cancelCallback = cancelCallback;
		return this;
	}
	public DialogBuilder setCancelBtn(int cancelBtnTextId, DialogCallback cancelCallback){
		this.cancelBtnText = dialog.getContext().getString(cancelBtnTextId);
		this.cancelCallback = cancelCallback;
		return this;
	}
	public DialogBuilder setCancelBtn(DialogCallback cancelCallback){
		this.cancelCallback = cancelCallback;
		return this;
	}
	public DialogBuilder setCancelBtn(String cancelBtnText){
		this.cancelBtnText = cancelBtnText;
		return this;
	}
	public DialogBuilder setCancelBtn(int cancelBtnTextId){
		this.cancelBtnText = dialog.getContext().getString(cancelBtnTextId);
		return this;
	}

	public DialogBuilder setTitleTextSize(float textSize){
		// A size of zero or less is ignored; TextView.setTextSize(float) reads the value as scaled
		// pixels.
		if(textSize>0&&titleTv!=null){
			titleTv.setTextSize(textSize);
		}
		return this;
	}

	public DialogBuilder setMsgTextSize(float textSize){
		if(textSize>0&&msgTv!=null){
			msgTv.setTextSize(textSize);
		}
		return this;
	}

	public DialogBuilder setBtnTextSize(float textSize){
		if(textSize>0){
			if(cancelBtn!=null){
				cancelBtn.setTextSize(textSize);
			}
			if(okBtn!=null){
				okBtn.setTextSize(textSize);
			}
			if(neutralBtn!=null){
				neutralBtn.setTextSize(textSize);
			}
		}
		return this;
	}

	public DialogBuilder setTitleTextSizeId(int textSizeId){
		// The id must name a dimension resource; its value is rounded to whole pixels and applied
		// in pixel units, so any density scaling comes from the resource itself. Non-positive ids
		// are ignored.
		if(textSizeId>0&&titleTv!=null){
			titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialog.getContext().getResources().getDimensionPixelSize(textSizeId));
		}
		return this;
	}

	public DialogBuilder setMsgTextSizeId(int textSizeId){
		if(textSizeId>0&&msgTv!=null){
			msgTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dialog.getContext().getResources().getDimensionPixelSize(textSizeId));
		}
		return this;
	}

	public DialogBuilder setBtnTextSizeId(int textSizeId){
		if(textSizeId>0){
			// Resolved once and shared by all three buttons so they end up the same size.
			int px = dialog.getContext().getResources().getDimensionPixelSize(textSizeId);
			if(cancelBtn!=null){
				cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
			}
			if(okBtn!=null){
				okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
			}
			if(neutralBtn!=null){
				neutralBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
			}
		}
		return this;
	}

	public DialogBuilder setMsgMinLines(int maxLines){
		if(msgTv!=null){
			msgTv.setMaxLines(maxLines);
		}
		return this;
	}

	public DialogBuilder setCancelable(boolean cancelable){
		this.cancelable = cancelable;
		// Turning cancel off also turns off both outside-touch flags, but turning it back on does
		// not restore them; they must be set again explicitly.
		if(!cancelable){//如果不能取消不能执行回调
			setOutsideTouchCancel(false);
			setOutsideTouchExecCallback(false);
		}
		return this;
	}

	public DialogBuilder setOutsideTouchCancel(boolean outsideTouchCancel){
		if(!outsideTouchCancel){//如果不能外面触摸取消，不能执行回调
			outsideTouchExecCallback = false;
		}
		this.outsideTouchCancel = outsideTouchCancel;
		return this;
	}
	/**
	 * Setting this to true after setOutsideTouchCancel(false) has no effect on the dialog, because
	 * applyCancel also requires outsideTouchCancel.
	 */
	public DialogBuilder setOutsideTouchExecCallback(boolean execute){
		this.outsideTouchExecCallback = execute;
		return this;
	}
	public DialogBuilder setUrlCallback(UrlCallback urlCallback){
		this.urlCallback = urlCallback;
		return this;
	}

	public DialogBuilder setOnKeyListener(OnKeyListener onKeyListener){
		this.onKeyListener = onKeyListener;
		return this;
	}

	public void showWarning(){
		initMain();

		applyNeutral(false);
		applyCancel(false);
		applyOk(true);
		// 如果只有确定，调整按钮背景
		layout.findViewById(R.id.ok_btn).setBackgroundResource(R.drawable.round_bottom_btn_bg_selector);

		// With only one button there is nothing to divide, so both separators are hidden.
		refreshBorder(0);
	}

	public void showConfirm(){
		initMain();
		applyOk(true);
		applyCancel(true);
		applyNeutral(false);

		// Two buttons need exactly one separator between them.
		refreshBorder(1);
	}

	public void showMultiButton(){
		initMain();
		applyOk(true);
		applyCancel(true);
		applyNeutral(true);

		// Three buttons need both separators.
		refreshBorder(2);
	}

	/**
	 * Tears down in this order: detach the button click listeners and the message movement method,
	 * drop the key listener, detach the layout from the window's container, then null every
	 * callback, view and the dialog itself. The dialog is not dismissed here.
	 */
	public void destory(){
		if(layout!=null){
			Button okBtn = (Button)layout.findViewById(R.id.ok_btn);
			if(okBtn!=null){
				okBtn.setOnClickListener(null);
			}
			Button cancelBtn = (Button)layout.findViewById(R.id.cancel_btn);
			if(cancelBtn!=null){
				cancelBtn.setOnClickListener(null);
			}
			Button neutralBtn = (Button)layout.findViewById(R.id.neutral_btn);
			if(neutralBtn!=null){
				neutralBtn.setOnClickListener(null);
			}
			onKeyListener = null;
			((TextView)layout.findViewById(R.id.msg_tv)).setMovementMethod(null);
		}
		if(dialog!=null){
			dialog.setOnKeyListener(null);
			if(layout.getParent()!=null){
				((ViewGroup)layout.getParent()).removeAllViews();
			}
		}
		okCallback = null;
		cancelCallback = null;
		neutralCallback = null;
		urlCallback = null;
		dialog = null;
		layout = null;
		cancelBtn = neutralBtn = okBtn = null;
		msgTv = null;
		titleTv = null;

		ViewUtil.flushStackLocalLeaks(Looper.getMainLooper());
	}

	@SuppressLint("NewApi")
	private void initMain(){
		// Nothing is shown unless the context is an Activity that is not finishing; with any other
		// context the show methods still go on to set up buttons and separators on the layout,
		// which never appears.
		if(context instanceof Activity){
			if(!((Activity) context).isFinishing()){
				// show() comes first so the window exists; setting the content afterwards replaces
				// the layout AlertDialog installs during show with the inflated one.
				dialog.show();
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.getWindow().setContentView(layout);
				// Cancel flags are read here at show time, so setCancelable and
				// setOutsideTouchCancel must be called before a show method.
				dialog.setCancelable(cancelable);
				dialog.setCanceledOnTouchOutside(outsideTouchCancel);
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					dialog.getWindow().setDimAmount(0.5f);
				}
				if(onKeyListener!=null){
					dialog.setOnKeyListener(onKeyListener);
				}
				((TextView)layout.findViewById(R.id.title_tv)).setText(title);
				// With a UrlCallback the message is parsed as HTML; toString drops any spans the
				// caller placed on a CharSequence message. Without one, the plain message scrolls
				// when it is taller than its view.
				if(urlCallback!=null){
					setTextWithHtml((TextView)layout.findViewById(R.id.msg_tv), message.toString(), urlCallback);
				}
				else {
					((TextView)layout.findViewById(R.id.msg_tv)).setText(message);
					((TextView)layout.findViewById(R.id.msg_tv)).setMovementMethod(ScrollingMovementMethod.getInstance());
				}
			}
		}
	}

	/**
	 * Accepts 0, 1 or 2; any other value leaves both separators as they were.
	 */
	private void refreshBorder(int borderCount){
		if(borderCount == 0){
			layout.findViewById(R.id.btn_separator_border_1).setVisibility(View.GONE);
			layout.findViewById(R.id.btn_separator_border_2).setVisibility(View.GONE);
		}
		else if(borderCount == 1){
			layout.findViewById(R.id.btn_separator_border_1).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.btn_separator_border_2).setVisibility(View.GONE);
		}
		else if(borderCount == 2){
			layout.findViewById(R.id.btn_separator_border_1).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.btn_separator_border_2).setVisibility(View.VISIBLE);
		}
	}

	private void applyOk(boolean visible) {
		if(visible){
			Button okBtn = (Button)layout.findViewById(R.id.ok_btn);
			okBtn.setText(okBtnText);
			okBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed first and the callback runs afterwards.
					if(dialog!=null){
						dialog.dismiss();
					}
					if(okCallback!=null){
						okCallback.onExecute();
					}
				}
			});
			okBtn.setVisibility(View.VISIBLE);
		}
		else{
			layout.findViewById(R.id.ok_btn).setVisibility(View.GONE);
		}
	}

	private void applyNeutral(boolean visible) {
		if(visible){
			Button neutralBtn = (Button)layout.findViewById(R.id.neutral_btn);
			neutralBtn.setText(neutralBtnText);
			neutralBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog!=null){
						dialog.dismiss();
					}
					if(neutralCallback!=null){
						neutralCallback.onExecute();
					}
				}
			});
		}
		else{
			layout.findViewById(R.id.neutral_btn).setVisibility(View.GONE);
		}
	}

	private void applyCancel(boolean visible) {
		if(visible){
			Button cancelBtn = (Button)layout.findViewById(R.id.cancel_btn);
			cancelBtn.setText(cancelBtnText);
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss() does not trigger the OnCancelListener installed below, so a click
					// on cancel runs cancelCallback only once.
					if(dialog!=null){
						dialog.dismiss();
					}
					if(cancelCallback!=null){
						cancelCallback.onExecute();
					}
				}
			});
			cancelBtn.setVisibility(View.VISIBLE);
		}
		else{
			layout.findViewById(R.id.cancel_btn).setVisibility(View.GONE);
		}
		// This runs even when the cancel button is hidden, so in showWarning a back press or
		// outside touch still reaches cancelCallback when both flags are true. Each show call
		// replaces the listener rather than adding another.
		if(outsideTouchCancel&&outsideTouchExecCallback)
			dialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if(cancelCallback!=null){
						cancelCallback.onExecute();
					}
				}
			});
	}


	/**
	 * Parses content as HTML, then rebuilds the text keeping only link spans, each swapped for a
	 * MyURLSpan that hands its href to the callback. For example, "Read <a href=\"x\">terms</a>"
	 * becomes the text "Read terms" with one clickable span over characters 5 to 10 that passes x
	 * to goToUrl.
	 */
	private static void setTextWithHtml(TextView tv, String content, UrlCallback callback){
		tv.setText(Html.fromHtml(content));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = tv.getText();
		// Only a Spannable can be searched for spans; any other text is left as the parsed HTML
		// set above.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) tv.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// This also removes bold, colour and every other formatting from the HTML, so only the
			// rebuilt link spans survive.
			style.clearSpans();// should clear old spans
			for (URLSpan url : urls) {
				MyURLSpan myURLSpan = new MyURLSpan(url.getURL(), callback);
				// Offsets come from the old text; the copy holds the same characters, so they stay
				// valid.
				style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			tv.setText(style);
		}
	}

	/**
	 * A click goes only to the callback; with a null callback a tap does nothing.
	 */
	private static class MyURLSpan extends ClickableSpan {
		private String mUrl;
		private UrlCallback mCallback;

		MyURLSpan(String url, UrlCallback callback) {
			this.mUrl = url;
			this.mCallback = callback;
		}

		@Override
		public void onClick(View widget) {
			if(mCallback!=null){
				mCallback.goToUrl(mUrl);
			}
		}
	}

	/**
	 * Acts on the view at once; initMain later sets a movement method on the same view in both of
	 * its branches, replacing this one, while the click listener stays.
	 */
	public DialogBuilder setTextClickable(View.OnClickListener clickListener){
		TextView content = (TextView) layout.findViewById(R.id.msg_tv);
		content.setMovementMethod(LinkMovementMethod.getInstance());
		content.setClickable(true);
		content.setOnClickListener(clickListener);
		return this;
	}

}
