/*
 * Wraps one Picasso instance in a lazily built, process-wide singleton so image views, remote
 * views and background callers can load, cache, blur, round and prefetch images. from() first
 * fixes the shared application context and the permanent cache path. It then builds the manager,
 * whose constructor makes an OkHttp client with a proxy and an HTTP cache, wraps it in a
 * downloader that adjusts each connection and adds the app's user agent, and gives that downloader
 * and an LRU memory cache to Picasso. The display and cache methods all work through the static
 * picasso field, so from() must have run, and release() must not have run since.
 */
package com.ximalaya.ting.android.framework.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.Utils;
import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.R;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.BitmapUtils;
import com.ximalaya.ting.android.framework.util.Blur;
import com.ximalaya.ting.android.framework.util.FreeFlowUtil;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.framework.view.RoundedImageView;
import com.ximalaya.ting.android.opensdk.httputil.BaseBuilder;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.httputil.XimalayaException;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.player.MD5;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ImageManager {

	/**
	 * Built lazily by from() and cleared by release(), which lets a later from() build a fresh
	 * one.
	 */
	private static ImageManager mImageManager;

	private static BaseApplication myapp;
	/**
	 * Set by initContext whenever an application object is known; used both as Picasso's permanent
	 * disk cache and as the folder clearSDCardCache empties.
	 */
	public static String DOWNLOAD_CACHE_DIR = "";
	
	/**
	 * 获取单例
	 * @param context 为空时使用BaseApplication.mAppInstance作为上下文
	 */
	public static ImageManager from(Context context) {
		// Runs before the null check, so each call re-reads the current image path even when the
		// instance already exists.
		initContext(context);
		if (mImageManager == null) {
			// The second null check under the class lock stops two threads that both saw null from
			// each building a manager and overwriting the shared Picasso.
			synchronized(ImageManager.class){
				if (mImageManager == null) {
					mImageManager = new ImageManager(myapp);
				}
			}
		}
		return mImageManager;
	}
	/**
	 * 释放内存
	 */
	public synchronized void release(){
		if(picasso!=null){
			picasso.clearMemoryCache();
		}
		
		myapp = null;
		picasso = null;
		mOkHttpDownloader = null;
		
		mImageManager = null;
	}

	/**
	 * Gives the LRU size in bytes as the memory class divided by 7, in megabytes, capped at 5 and
	 * 4 without an ActivityManager. For example, a class of 64 gives 9, capped to 5 MB, and a
	 * class of 24 gives 3 MB.
	 */
	static int calculateMemoryCacheSize(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int memoryClass = 4;
		if(am!=null){
			if(am.getMemoryClass()/7>5){
				memoryClass = 5;
			}else{
				memoryClass = am.getMemoryClass()/7;
			}
		}
		return 1024 * 1024 * memoryClass;
	}
	/*
	 * 初始化爸爸app
	 */
	private static void initContext(Context context){
		// Only the first context that resolves is kept; its application context is cast to
		// BaseApplication, and a null context falls back to the static app instance.
		if(myapp==null){
			if(context!=null){
				myapp = (BaseApplication)context.getApplicationContext();
			}else{
				myapp = BaseApplication.mAppInstance;
			}
		}
		if(myapp!=null)
			DOWNLOAD_CACHE_DIR = StorageUtils.getCurImagePath();
	}
	/**
	 * Swaps a new proxied client into the existing downloader, so Picasso and its caches stay and
	 * only later downloads use the new proxy; the manager must already be built.
	 */
	public void reSetForProxy(Context context,Proxy proxy){
		initContext(context);
		OkHttpClient okHttpClient = initOkClient(proxy);
		mOkHttpDownloader.setHttpClient(okHttpClient);
	}
	/**
	 * Static and shared by every instance, which is what lets reSetForProxy and release act on the
	 * downloader and Picasso the constructor made.
	 */
	private static OkHttpDownloader mOkHttpDownloader = null;
	private static Picasso picasso;
	private static final String TAG = "ImageManager2";;

	private ImageManager(final Context context) {
		// initOkClient runs first because it creates the DOWNLOAD_CACHE_DIR folder that Picasso is
		// then given as its permanent disk cache.
		OkHttpClient okHttpClient = initOkClient(FreeFlowUtil.configToProxy(FreeFlowUtil.getInstance().getConfigNecessary()));
		mOkHttpDownloader = new OkHttpDownloader(okHttpClient){
			// Each connection Picasso opens passes through the FreeFlowUtil hook, which may return
			// a replacement, before the user agent is set on whichever connection comes back.
			protected java.net.HttpURLConnection openConnection(Uri uri) throws IOException {
				HttpURLConnection httpURLConnection = super.openConnection(uri);
				httpURLConnection = FreeFlowUtil.getInstance().getHttpURLConnection(httpURLConnection);
				if(context instanceof BaseApplication) {
					httpURLConnection.setRequestProperty("User-Agent", ((BaseApplication) context).getUserAgent());
				}
				return httpURLConnection;
			};
		};

		// Built on the shared application, not the caller's context, with the memory cache sized
		// from the given context.
		picasso = new Picasso.Builder(myapp)
				.memoryCache(new LruCache(calculateMemoryCacheSize(context)))
				.permanentDiskCache(DOWNLOAD_CACHE_DIR)
				.downloader(mOkHttpDownloader)
				.build();
		
	}
	/**
	 * Writes one timestamped line to both the SD log and the debug log; the Authorization value is
	 * replaced by asterisks, so only its presence is recorded.
	 */
	private void logToSD(HttpURLConnection httpURLConnection) {
		Map<String, List<String>> map = httpURLConnection.getRequestProperties();
		String header = "ImageManage.class header头 :";
		if(map.containsKey("Authorization"))
			header += "Authorization:" + "***" + "   ";
		if(map.containsKey("spid"))
			header += "spid:" + String.valueOf(map.get("spid")) + "   ";
		header += "是否使用了代理 " + httpURLConnection.usingProxy();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String inputString = dateFormat.format(new Date(System.currentTimeMillis()))  + "     " + header;
		Logger.logToSd(inputString);
		Logger.d(TAG,inputString);

	}
	/**
	 * A failure creating the HTTP cache is printed and ignored, leaving the client without a cache
	 * but still usable.
	 */
	private OkHttpClient initOkClient(Proxy proxy){
		OkHttpClient okHttpClient = new OkHttpClient();
		File cacheDir = Utils.createDefaultCacheDir(myapp);
		try{
			okHttpClient.setCache(new Cache(cacheDir, Utils.calculateDiskCacheSize(cacheDir)));
		}catch(Exception e){
			e.printStackTrace();
		}

		okHttpClient.setProxy(proxy);
		// Creates the permanent image folder ahead of use, including missing parent folders.
		if(!new File(DOWNLOAD_CACHE_DIR).exists()){
			new File(DOWNLOAD_CACHE_DIR).mkdirs();
		}
		return okHttpClient;
	}

	/**
	 * A null key or bitmap is ignored, so nothing is stored.
	 */
	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null)
			picasso.cache(key, bitmap);
	}

	public Bitmap getFromMemCache(String key) {
		return picasso.quickMemoryCacheCheck(key);
	}

	/**
	 * Checks the memory cache first and the permanent disk cache only on a miss; an empty key
	 * returns null without touching either.
	 */
	public Bitmap getFromCacheAndDisk(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		Bitmap result = getFromMemCache(key);
		if (result == null) {
			result = picasso.getFromPermanentDiskCache(key);
		}
		return result;
	}


	/**
	 * Blocks until the whole body is read, so Android forbids calling it on the main thread.
	 * decodeByteArray returns null when the bytes are not a decodable image.
	 */
	public Bitmap getBitmapFromUrl(String url) throws XimalayaException,IOException,Exception {
		Request.Builder builder = BaseBuilder.urlGet(url, null);
		builder.header("user-agent",myapp.getUserAgent());
		ResponseBody body = BaseCall.doSync(builder.build()).body();
		byte[] bytes = body.bytes();
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public void downLoadBitmap(String path) {
		downloadBitmap(path, null);
	}

	public void downloadBitmap(String path, DisplayCallback callback) {
		downloadBitmap(path, null, callback);
	}

	/**
	 * Prefetches without a target; savePermanent(true) keeps the result in the permanent disk
	 * cache. Resize runs when either size is positive, and onError is empty, so the callback hears
	 * only of success.
	 */
	public void downloadBitmap(final String path, final Options options, final DisplayCallback callback){
		if (TextUtils.isEmpty(path))
			return;
		
		RequestCreator reqCreator = picasso.load(path);
		if (options != null) {
			if (options.targetWidth > 0 || options.targetHeight > 0) {
				reqCreator.resize(options.targetWidth, options.targetHeight);
			}
		}
		reqCreator.savePermanent(true).fetch(new Callback() {
			
			@Override
			public void onSuccess(Bitmap bm) {
				if (callback != null)
					callback.onCompleteDisplay(path, bm);
				
			}
			
			@Override
			public void onError() {
			}
		});
	}
	
	/**
	 * 加载图片
	 * @param iv ImageView对象
	 * @param path 图片路径
	 * @param defaultResId 图片默认显示的资源ID
	 */
	public void displayImage(ImageView iv, String path, int defaultResId){
		displayImage(iv, path, defaultResId, false);
	}
	
	public void displayImage(ImageView iv, String path, int defaultResId, DisplayCallback callback) {
		displayImage(iv, path, defaultResId, false, callback);
	}
	
	/**
	 * 加载图片
	 * @param iv ImageView对象
	 * @param path 图片路径
	 * @param defaultResId 图片默认显示的资源ID
	 * @param isSavePermanent 是否将此次URL下载的图片保存到永久沙盒目录下面
	 */
	public void displayImage(ImageView iv, String path, int defaultResId, boolean isSavePermanent){
		displayImage(iv, path, defaultResId, isSavePermanent, null);
	}
	
	/**
	 * With an empty path, only a placeholder of -1 leaves the view unchanged. Otherwise noFade()
	 * is applied when the img_load_istran tag is Boolean false or the view is a RoundedImageView,
	 * and -1 selects noPlaceholder().
	 */
	public void displayImage(final ImageView iv, final String path, int defaultResId, boolean isSavePermanent, final DisplayCallback callback){
		if (iv == null) {
			return;
		}
		if(TextUtils.isEmpty(path)){
			if(defaultResId != -1 && myapp.getResources()!=null && myapp.getResources().getDrawable(defaultResId)!=null){
				iv.setImageDrawable(myapp.getResources().getDrawable(defaultResId));
			}
		}else{
			RequestCreator reqCreator = picasso.load(path);
			boolean noFade = true;
			if (iv.getTag(R.id.img_load_istran)!= null) {
				noFade = (Boolean) iv.getTag(R.id.img_load_istran);
			}
			if (!noFade || iv instanceof RoundedImageView) {
				reqCreator.noFade();
			}
			if(defaultResId != -1)
				reqCreator.placeholder(defaultResId);
			else
				reqCreator.noPlaceholder();
			reqCreator.savePermanent(isSavePermanent);
			// Lightness comes from the blur_lightness tag, default -50, and 0 is also mapped to
			// -50. Adding "/blur" to the key makes Picasso cache the blurred copy apart from the
			// plain image of the same path.
			if (isBlurImageView(iv)) {
				int lightness = -50;
				Object obj = iv.getTag(R.id.blur_lightness);
				if (obj != null) {
					lightness = (Integer) iv.getTag(R.id.blur_lightness);
				}
				final int l = lightness;// 亮度数字越小越暗,默认-50
				final int radius = 40;// 模糊度数字
				final String key = path + "/blur";
				reqCreator.transform(new Transformation() {
					@Override
					public Bitmap transform(Bitmap source) {
						Bitmap result = Blur.fastBlur(myapp, source, radius,
								l != 0 ? l : -50);
						// Picasso requires a transformation that returns a new bitmap to recycle
						// its input.
						source.recycle();
						return result;
					}

					@Override
					public String key() {
						return key;
					}
				});
			}
			// The shared tag lets pause() and resume() hold or release this request with all the
			// others.
			reqCreator.tag(TAG);
			reqCreator.into(iv, new Callback() {

				@Override
				public void onSuccess(Bitmap bm) {
					if (callback != null)
						callback.onCompleteDisplay(path, bm);

				}

				@Override
				public void onError() {
				}
			});
		}
	}

	public void displayImage(ImageView iv, String path, int defaultResId, int w, int h){
		displayImage(iv, path, defaultResId, w, h, false);
	}

	/**
	 * options must not be null and path is not checked for emptiness. Sizes and resource ids act
	 * only when positive, and noPlaceholder is applied after placeholder, so it wins when both are
	 * set.
	 */
	public void displayImage(final ImageView iv, final String path, Options options, final DisplayCallback callback){

		if (iv == null) {
			return;
		}

		RequestCreator reqCreator = picasso.load(path).fadeAlways(options.fadeAlways);

		if (options.placeholder > 0)
			reqCreator.placeholder(options.placeholder);

		if (options.targetWidth > 0 || options.targetHeight > 0) {
			reqCreator.resize(options.targetWidth, options.targetHeight);
		}
		if(options.errorResId > 0)
			reqCreator.error(options.errorResId);

		if (options.noPlaceholder) {
			reqCreator.noPlaceholder();
		}

		reqCreator.tag(TAG);

		reqCreator.fadeAlways(options.fadeAlways);

		reqCreator.into(iv, new Callback() {
			@Override
			public void onSuccess(Bitmap bm) {
				if (callback != null)
					callback.onCompleteDisplay(path, bm);
			}

			@Override
			public void onError() {

			}
		});

	}
	
	/**
	 * Here an empty path shows defaultResId only when it is non-zero. A zero width or height gives
	 * a 120dp square, and a non-zero radius adds a rounding step keyed by the path.
	 */
	public void displayImage(RemoteViews view, int viewId, String path, int defaultResId, int width, int height, final int radius, final DisplayCallback callback) {
		if(view == null){
			return;
		}
		
		if(TextUtils.isEmpty(path)){
			if(defaultResId != 0){
				view.setImageViewResource(viewId, defaultResId);
			}
		}else{
			RequestCreator reqCreator = picasso.load(path);
			if(width == 0 || height == 0) {
				reqCreator.resize(BaseUtil.dp2px(myapp, 120), BaseUtil.dp2px(myapp, 120));
			} else {
				reqCreator.resize(width, height);
			}
			
			reqCreator.tag(TAG);
			final String key = path;
			if (radius != 0) {
				reqCreator.transform(new Transformation() {
					@Override
					public Bitmap transform(Bitmap source) {
						Bitmap result = BitmapUtils.getRoundCornerBitmap(source, radius);
						source.recycle();
						return result;
					}

					@Override
					public String key() {
						return key == null ? "" : key;
					}
				});
			}
			
			
			// The empty id array means no app widget ids are passed, so Picasso updates the given
			// view only.
			reqCreator.into(view, viewId, new int[0], new Callback() {

				@Override
				public void onSuccess(Bitmap bm) {
					if (callback != null)
						callback.onCompleteDisplay(path, bm);

				}

				@Override
				public void onError() {
				}
			});
		}
	}

	/**
	 * With an empty path the drawable placeholder is shown directly, and a null drawable leaves
	 * the view unchanged.
	 */
	public void displayImage(final ImageView iv, String path, Drawable phdrawable, int w, int h){
		if (iv == null) {
			return;
		}

		if(TextUtils.isEmpty(path)){
			if(phdrawable != null){
				iv.setImageDrawable(phdrawable);
			}
		}else{
			RequestCreator reqCreator = picasso.load(path).placeholder(phdrawable);
			// Picasso takes no resize to 0x0, so both sizes 0 load the image at its own size.
			if (w != 0 || h != 0) {
				reqCreator.resize(w, h);
			}
			reqCreator.into(iv);
		}

	}

	/**
	 * The zeros give the 120dp square with no corner rounding.
	 */
	public void displayImage(RemoteViews view, int viewId, String path, int defaultResId, DisplayCallback callback) {
		displayImage(view, viewId, path, defaultResId, 0, 0, 0, callback);
	}

	/**
	 * 加载图片
	 * @param iv ImageView对象
	 * @param path 图片路径
	 * @param defaultResId 图片默认显示的资源ID
	 * @param w 重新设置宽度
	 * @param h 重新设置高度
	 * @param isSavePermanent 是否将此次URL下载的图片保存到永久沙盒目录下面
	 */
	public void displayImage(final ImageView iv, final String path, int defaultResId, int w, int h, boolean isSavePermanent){
		displayImage(iv, path, defaultResId, w, h, isSavePermanent, null);
	}
	
	/**
	 * Unlike the five-argument overload, -1 here only skips the placeholder without calling
	 * noPlaceholder().
	 */
	public void displayImage(final ImageView imgView, final String path, int defaultResId, int w, int h, boolean isSavePermanent, final DisplayCallback callback){
		if (imgView == null) {
			return;
		}

		if(TextUtils.isEmpty(path)){
			if(defaultResId != -1){
				imgView.setImageDrawable(myapp.getResources().getDrawable(defaultResId));
			}
		}else{
			RequestCreator reqCreator = picasso.load(path);
			boolean noFade = true;
			if (imgView.getTag(R.id.img_load_istran)!= null) {
				noFade = (Boolean) imgView.getTag(R.id.img_load_istran);
			}
			if (!noFade || imgView instanceof RoundedImageView) {
				reqCreator.noFade();
			}
			if(defaultResId != -1)
				reqCreator.placeholder(defaultResId);
			
			reqCreator.tag(TAG);
			reqCreator.savePermanent(isSavePermanent);

			if (isBlurImageView(imgView)) {
				int lightness = -50;
				Object obj = imgView.getTag(R.id.blur_lightness);
				if (obj != null) {
					lightness = (Integer) imgView.getTag(R.id.blur_lightness);
				}
				final int l = lightness;// 亮度数字越小越暗,默认-50
				final int radius = 40;// 模糊度数字
				final String key = path + "/blur";
				reqCreator.transform(new Transformation() {
					@Override
					public Bitmap transform(Bitmap source) {
						Bitmap result = Blur.fastBlur(myapp, source, radius,
								l != 0 ? l : -50);
						source.recycle();
						return result;
					}

					@Override
					public String key() {
						return key;
					}
				});
			}
			
			// Resize needs both sizes non-zero. Picasso accepts centerCrop and centerInside only
			// after resize, which is why the crop mode follows the view's scale type inside this
			// branch.
			if (w != 0 && h != 0) {
				reqCreator.resize(w, h);
				ImageView.ScaleType scale = imgView.getScaleType();
				if (scale == ImageView.ScaleType.CENTER_CROP) {
					reqCreator.centerCrop();
				} else if (scale == ImageView.ScaleType.CENTER_INSIDE) {
					reqCreator.centerInside();
				}
			}

			reqCreator.into(imgView, new Callback() {

				@Override
				public void onSuccess(Bitmap bm) {
					if (callback != null)
						callback.onCompleteDisplay(path, bm);
				}

				@Override
				public void onError() {
				}
			});
		}
	}

	/**
	 * Picasso's memory cache only; the permanent disk cache keeps its files.
	 */
	public void clearMemoryCache() {
		picasso.clearMemoryCache();
	}
	
	/**
	 * 清除SDCard上的图片缓存
	 */
	public static void clearSDCardCache(){
		// Deletes only the direct entries of the folder, so a subfolder that still has files is
		// left in place.
		File download_dir = new File(DOWNLOAD_CACHE_DIR);
		if(download_dir!=null && download_dir.isDirectory()){
			for(File path:download_dir.listFiles()){
				path.delete();
			}
		}
	}
	
	/**
	 * True only when the blur_image tag holds Boolean true; a null view or missing tag gives
	 * false.
	 */
	public static boolean isBlurImageView(ImageView iv) {
		if (iv != null) {
			Object obj = iv.getTag(R.id.blur_image);
			if (obj != null && (Boolean) obj) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}
	
	/**
	 * Holds every request made through this manager, since each one carries TAG.
	 */
	public void pause() {
		picasso.pauseTag(TAG);
	}
	
	public void resume() {
		picasso.resumeTag(TAG);
	}
	
	/**
	 * Returns null rather than failing when release() has already cleared Picasso.
	 */
	public Bitmap loadBitmapFromDownLoadCache(String path){
		
		if(TextUtils.isEmpty(path)
				|| picasso == null)
			return null;
		
		return picasso.getFromPermanentDiskCache(path);
	}
	
	/**
	 * Unlike loadBitmapFromDownLoadCache, this does not check for a cleared picasso.
	 */
	public void deleteBitmapFromDownloadCache(String path){
		picasso.removePermanentDiskCache(path);
	}

	/**
	 * Called only on success, with the requested path and the loaded bitmap.
	 */
	public interface DisplayCallback {
		void onCompleteDisplay(String path, Bitmap bm);
	}
	
	/**
	 * Read by the Options overloads of displayImage and downloadBitmap; sizes and resource ids
	 * count only when positive.
	 */
	public static class Options {
		public int targetWidth;
		public int targetHeight;
		public int placeholder;
		public int errorResId;
		public boolean fadeAlways;
		public boolean noPlaceholder = false;
	}

	/**
	 * Joins the MD5 of the whole url to the text after its last dot, with no dot between them. For
	 * example, a url ending in "cover.jpg" gives the hash followed by "jpg", and a url with no dot
	 * returns null.
	 */
	public String urlToFileName(String url){
		int idx = url.lastIndexOf('.');

		if (idx == -1) {
			return null;
		}

		StringBuilder filename = new StringBuilder();
		filename.append(MD5.md5(url)).append(url.substring(idx+1));

		return filename.toString();
	}
}
