/*
 * Provides static helpers for Android bitmaps: converting between Bitmap, Drawable and byte
 * arrays, scaling, cropping and rounding, and writing bitmaps to files. The two compress methods
 * each start a new thread. That thread decodes each file with a sample size chosen from its pixel
 * count and rotates the result by the angle ViewUtil reports for the file. It then writes the
 * bitmap through writeBitmapToFile, either over the original or to a copy path from genCopyFile,
 * and reports through a callback on the worker thread. imageZoom32 and calculateInSampleSize
 * shrink images to fit a byte budget or target dimensions.
 */
package com.ximalaya.ting.android.framework.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitmapUtils {

    /** 4k */
    private final static int IO_BUFFER_SIZE = 4 * 1024;

    /**
     * Used only by writeBitmapToFile; PNG is lossless and ignores the quality value, so the 70
     * affects JPEG output only.
     */
    private static CompressFormat mCompressFormatJPG = CompressFormat.JPEG;
    private static CompressFormat mCompressFormatPNG = CompressFormat.PNG;
    private static int mCompressQuality = 70;// 压缩质量

    /**
     * bitmap 转 drawable
     * 
     * @param res
     * @param bitmap
     * @return
     */
    public static Drawable bitmap2drawable(Resources res, Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(res, bitmap);
    }

    /**
     * just for bitmap create a copy
     * 
     * @param bitmap
     * @return
     */
    public static Bitmap clone(Bitmap bitmap) {
        // The copy keeps the source config and is mutable, so callers can draw on it without
        // touching the original.
        return bitmap == null ? null : bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * just for drawable create a copy
     * 
     * @param res
     * @param drawable
     * @return
     */
    public static Drawable clone(Resources res, Drawable drawable) {
        // The new drawable is built from the shared constant state, so it starts from the same
        // image data but gets its own bounds and state.
        return drawable == null ? null : drawable.getConstantState().newDrawable(res);
    }

    /**
     * drawable 转 bitmap
     * 
     * @param drawable
     * @return
     */
    public static Bitmap drawable2bitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // 非不透明的drawable使用带透明通道的格式
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888 : Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the bitmap before drawing; otherwise the drawable paints at
        // whatever bounds it had before.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 取得缩放后的图片<br>
     * 说明:<br>
     * 如果设定宽度width==0 那么按高度等比例计算宽度.<br>
     * 如果设定高度height==0 那么按宽度等比例计算高度.<br>
     */
    public static Bitmap extractBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return bitmap;
        }
        if (width == 0 && height == 0) {
            return bitmap;
        }
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        // A zero width is derived from the height keeping the aspect ratio. For example, a 400x200
        // image with height 100 gives width 100 * 2.0 = 200; a zero height is derived from the
        // width the same way.
        if (width == 0) {
            float percent = (float)imageWidth / imageHeight;
            width = (int)(height * percent);
        } else if (height == 0) {
            float percent = (float)imageHeight / imageWidth;
            height = (int)(width * percent);
        }
        // The factors are computed per axis, so when both sizes are given the image can be
        // stretched: 400x200 to 100x100 scales by 0.25 horizontally and 0.5 vertically.
        float scaleWidth = (float)width / imageWidth;
        float scaleHeight = (float)height / imageHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, true);
    }

    /**
     * Scales the bitmap inside a BitmapDrawable to width x height. If either requested size is
     * negative, the original size is kept, which gives a scale of 1 on both axes.
     */
    public static Bitmap getBitmap(Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }
        // The cast succeeds only for BitmapDrawable; any other drawable type throws
        // ClassCastException here.
        Bitmap bm = ((BitmapDrawable)drawable).getBitmap();

        int imageWidth = bm.getWidth();
        int imageHeight = bm.getHeight();
        if (width < 0 || height < 0) {
            width = imageWidth;
            height = imageHeight;
        }

        float scaleWidth = ((float)width / imageWidth);
        float scaleHeight = ((float)height / imageHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bm, 0, 0, imageWidth, imageHeight, matrix, true);
    }

    public static Bitmap getBitmap(Resources res, int imageId, int width, int height) {
        // A resource id of 0 is treated as no image and yields null without touching the
        // resources.
        if (res == null || imageId == 0) {
            return null;
        }
        Drawable drawable = res.getDrawable(imageId);
        return getBitmap(drawable, width, height);
    }

    /**
     * bitmap to bytes
     * 
     * @param bitmap
     * @return
     */
    public static byte[] getBitmapByte(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        // PNG is lossless, so quality 100 changes nothing, and decoding the bytes with
        // getBitmapFromByte gives back the same pixels.
        bitmap.compress(CompressFormat.PNG, 100, outstr);
        try {
            outstr.flush();
            outstr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
        // returns all written bytes after close.
        return outstr.toByteArray();
    }
    
    /**
     * bytes to bitmap
     * 
     * @param bytes
     * @return
     */
    public static Bitmap getBitmapFromByte(byte[] bytes) {
        if (bytes != null) {
            // decodeByteArray returns null when the bytes do not form a decodable image.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else {
            return null;
        }
    }

    /**
     * 获取圆角Bitmap
     * 
     * @param bitmap
     * @param pixels
     * @return
     */
    public static Bitmap getRoundCornerBitmap(Bitmap bitmap, float pixels) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The output starts fully transparent, and the rounded rectangle drawn next acts as the
        // mask.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        // SRC_IN keeps the source pixels only where the mask was already drawn, so the corners
        // outside the radius stay transparent. This works only because the mask is drawn before
        // the bitmap.
        paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * 将bitmap保存到指定的文件中
     * 
     * @param bitmap 要保存的图片
     * @param fileDir 文件存储的路径
     * @param url 用来判断图片格式，包含".png"时按PNG保存
     * @return 是否保存成功
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static boolean writeBitmapToFile(Bitmap bitmap, String fileDir, String url) throws IOException,
            FileNotFoundException {

        // The finally block closes this stream on every path, including the early return for a
        // null bitmap.
        final OutputStream out = new BufferedOutputStream(new FileOutputStream(fileDir), IO_BUFFER_SIZE);
        boolean result = false;
        try {
            if (null == bitmap || TextUtils.isEmpty(fileDir)) {
                return result;
            } else {
                // The format is chosen by a case-sensitive search for ".png". For example,
                // "a/b.png" is written as PNG but "a/b.PNG" as JPEG. The compress methods pass the
                // file path here, so the format follows the file's own extension.
                if (url.contains(".png")) {
                    result = (bitmap.compress(mCompressFormatPNG, mCompressQuality, out));
                } else {
                    result = (bitmap.compress(mCompressFormatJPG, mCompressQuality, out));
                }
                return result;
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * 压缩图片
     * @param uri 图片
     * @param override 是否覆盖
     * @param callback 回调接口
     */
    public static void compressImage(final Uri uri,
            final boolean override, final CompressCallback callback) {
        // Everything runs on a new thread, so the callback is invoked on that thread, not on the
        // caller's.
        new Thread() {

            @Override
            public void run() {
                File file = null;
                // An absolute uri, one that has a scheme, is converted through java.net.URI, whose
                // File constructor accepts only file: URIs. A relative uri is used as a plain
                // path.
                if (uri.isAbsolute()) {
                    file = new File(URI.create(uri.toString()));
                } else {
                    file = new File(uri.toString());
                }

                boolean canDelete = false;
                String newFilePath = null;
                if (!file.exists()) {
                    if (callback != null)
                        callback.onFinished(null, canDelete);
                    return;
                } else {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inSampleSize = 1;
                    opt.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, only outWidth and outHeight are filled; no
                    // pixels are allocated.
                    BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                    // 图片原始大小
                    int originalSize = opt.outHeight * opt.outWidth * 4;
                    // The size estimate assumes 4 bytes per pixel, so the threshold is 1,200,000
                    // pixels. Above it, the sample size is the truncated square root of the
                    // megapixel count. For example, 4000x3000 gives 48,000,000 bytes, then
                    // 48,000,000 / 4 / 1000 / 1000 = 12, and sqrt(12) = 3.46 gives 3. The decoder
                    // rounds a sample size down to a power of two, so this image decodes at half
                    // size.
                    if(originalSize > 4800000){
                        opt.inSampleSize = (int) Math.sqrt(originalSize /4/1000/1000);
                    }
                    opt.inJustDecodeBounds = false;
                    Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                    if (decoded == null) {
                        // A file that cannot be decoded is reported as a failure and left as it is.
                        if (callback != null)
                            callback.onFinished(null, canDelete);
                        return;
                    }

                    // A non-zero angle from ViewUtil rotates the decoded bitmap, so the file that
                    // is written carries that rotation.
                    int degree = ViewUtil.getBitmapDegree(file.getAbsolutePath());
                    Bitmap rotated = null;
                    if (degree != 0) {
                        // 旋转图片
                        Matrix m = new Matrix();
                        m.postRotate(degree);
                        try {
                            // If the rotated copy runs out of memory, the error is swallowed,
                            // rotated stays null, and the unrotated bitmap is written.
                            rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
                        } catch (OutOfMemoryError ex) {

                        }

                    }
                    try {
                        // With override, the source file is overwritten, and the callback gets the
                        // original uri with canDelete false. Otherwise the bitmap goes to the copy
                        // path, and canDelete is set to true only after that write returns.
                        if (override) {
                            writeBitmapToFile(rotated == null ? decoded : rotated, file.getAbsolutePath(),
                                    file.getAbsolutePath());
                        } else {
                            newFilePath = genCopyFile(file.getAbsolutePath());
                            writeBitmapToFile(rotated == null ? decoded : rotated, newFilePath, newFilePath);
                            canDelete = true;
                        }
                        if (callback != null) {
                            Uri resultUri = override ? uri : Uri.fromFile(new File(newFilePath));
                            callback.onFinished(resultUri, canDelete);
                        }

                    } catch (FileNotFoundException e) {
                        Logger.e("ImageManager2.compressImage", "\u627e\u4e0d\u5230\u6307\u5b9a\u6587\u4ef6", e);
                        if (callback != null)
                            callback.onFinished(null, canDelete);
                    } catch (IOException e) {
                        Logger.e("ImageManager2.compressImage", "\u5199\u5165\u6587\u4ef6\u53d1\u751f\u9519\u8bef",
                                e);
                        if (callback != null)
                            callback.onFinished(null, canDelete);
                    } finally{
                        // Recycling happens after the write and the callback, so the bitmap is not
                        // freed while it is still being compressed.
                        if (decoded != null && decoded.isRecycled() == false) {
                            decoded.recycle();
                        }
                    }
                }
            }

        }.start();
    }

    
    /**
     * 批量压缩图片
     * 
     * @param filePathList 文件列表
     * @param override 是否覆盖原图
     * @param callback 回调接口
     */
    public static void compressImages(final List<String> filePathList, final boolean override,
            final CompressCallback2 callback) {
        // Applies the compressImage pipeline to each path in turn on a single new thread, then
        // calls the callback once at the end.
        new Thread() {

            @Override
            public void run() {
                final Map<String, Uri> resultUriList = new HashMap<String, Uri>();
                // canDelete is shared by the whole loop: it becomes true as soon as any file is
                // written to a copy, and stays true for the single callback.
                boolean canDelete = false;
                for (String path : filePathList) {
                    String newFilePath = null;
                    File file = new File(path);
                    // Missing files, and files that fail to decode or to write, are left out of the
                    // result map, and left as they are.
                    if (file.exists()) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inSampleSize = 1;
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                        // 图片原始大小
                        int originalSize = opt.outHeight * opt.outWidth * 4;
                        if (originalSize > 4800000) {
                            opt.inSampleSize = (int) Math.sqrt(originalSize / 4 / 1000 / 1000);
                        }
                        opt.inJustDecodeBounds = false;
                        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                        if (decoded == null) {
                            // A file that cannot be decoded is skipped, so it gets no entry in the
                            // result map.
                            continue;
                        }
                        int degree = ViewUtil.getBitmapDegree(file.getAbsolutePath());
                        Bitmap rotated = null;
                        if (degree != 0) {
                            // 旋转图片
                            Matrix m = new Matrix();
                            m.postRotate(degree);
                            try {
                                rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
                            } catch (OutOfMemoryError ex) {

                            }
                        }
                        try {
                            if (override) {
                                writeBitmapToFile(rotated == null ? decoded : rotated, file.getAbsolutePath(),
                                        file.getAbsolutePath());
                            } else {
                                newFilePath = genCopyFile(file.getAbsolutePath());
                                writeBitmapToFile(rotated == null ? decoded : rotated, newFilePath, newFilePath);
                                canDelete = true;
                            }
                            // Keyed by the input path, so a caller can look up each file's result;
                            // with override the value points at the original file.
                            resultUriList.put(path, override ? Uri.fromFile(new File(path)) : Uri.fromFile(new File(
                                    newFilePath)));

                        } catch (FileNotFoundException e) {
                            Logger.e("ImageManager2.compressImage", "\u627e\u4e0d\u5230\u6307\u5b9a\u6587\u4ef6", e);
                        } catch (IOException e) {
                            Logger.e("ImageManager2.compressImage", "\u5199\u5165\u6587\u4ef6\u53d1\u751f\u9519\u8bef", e);
                        } finally {
                            if (decoded != null && decoded.isRecycled() == false) {
                                decoded.recycle();
                            }
                            // Unlike compressImage, this also recycles the rotated bitmap, after
                            // it has been written.
                            if (rotated != null && rotated.isRecycled() == false) {
                                rotated.recycle();
                            }
                        }
                    }
                }
                // Called exactly once, on the worker thread, even when the map is empty; the
                // callback must be non-null here.
                callback.onFinished(resultUriList, canDelete);
            }

        }.start();

    }

    /**
     * For example, "/a/b.jpg" becomes "/a/b_copy.jpg", and "/a.d/b" becomes "/a.d/b_copy". An
     * existing copy is reused and later overwritten. If the copy cannot be created, the original
     * path is returned, so the caller writes over the original.
     */
    private static String genCopyFile(String fullPathName) throws IOException {
        int lastDotIdx = fullPathName.lastIndexOf(".");
        int fileNameIdx = fullPathName.lastIndexOf(File.separator);
        // A dot at or before the last separator belongs to a directory name, or there is no dot at
        // all, so the suffix is empty and "_copy" goes at the end.
        if (lastDotIdx <= fileNameIdx) {
            lastDotIdx = fullPathName.length();
        }
        fullPathName.substring(fileNameIdx, lastDotIdx);
        String suffixName = fullPathName.substring(lastDotIdx, fullPathName.length());
        String resultPath = fullPathName.substring(0, lastDotIdx) + "_copy" + suffixName;
        File resultFile = new File(resultPath);
        // An existing copy is reused without checking its contents, and the write that follows
        // replaces them.
        if (resultFile.exists()) {
            return resultPath;
        } else if (resultFile.createNewFile()) {
            return resultPath;
        } else {
            return fullPathName;
        }
    }

    /**
     * result is null whenever the file is missing, cannot be decoded, or cannot be written.
     */
    public interface CompressCallback {
        public void onFinished(Uri result, boolean canDelete);
    }
    /**
     * Only files that were compressed and written appear in resultUriList.
     */
    public interface CompressCallback2 {
        public void onFinished(Map<String,Uri> resultUriList, boolean canDelete);
    }

    
    /**
     * The centre square is cropped and then scaled to dip on each side. For example, 300x200 with
     * dip 100 crops 200x200 from x=50 and scales it by 1/2, giving 100x100. The corner radius
     * equals the result width.
     */
    public static RoundedBitmapDrawable getRoundedDrawable(Context context ,Bitmap bitmap , int dip){

        
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        
        // Both axes use the same factor, taken from the shorter side, so the cropped square comes
        // out at dip x dip.
        float scaleWidth = dip / (float)Math.min(imageWidth, imageHeight);
        float scaleHeight = dip / (float)Math.min(imageWidth, imageHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        
        Bitmap resizedBitmap = null;
        // The crop starts at half the difference between the two sides, so the square is centred
        // on the longer side.
        if (bitmap.getWidth() >= bitmap.getHeight()) {
        resizedBitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2, 0, bitmap.getHeight(), bitmap.getHeight(), matrix, true);
        } else {
        resizedBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth(), matrix, true);
        }
        
        
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resizedBitmap);
        roundedDrawable.setCornerRadius(resizedBitmap.getWidth());
        roundedDrawable.setAntiAlias(true);
        return roundedDrawable;
    }
    
    
    // 将图片缩放为150x150的缩略图并以JPEG格式压缩
    public static byte[] imageZoom32(byte[] image){
        // Null or empty input is returned unchanged.
        if(image == null || image.length ==0){
            return image;
        }

        // image is replaced only after the thumbnail has been compressed, so if decoding or
        // compression throws, the catch leaves the original bytes to be returned.
        try{
        Bitmap bitmap=BitmapFactory.decodeByteArray(image, 0, image.length);

        // extractThumbnail crops to the 150x150 aspect from the centre, and OPTIONS_RECYCLE_INPUT
        // recycles the full-size decoded bitmap once the thumbnail exists.
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 150, 150, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        
        ByteArrayOutputStream bao32 =new ByteArrayOutputStream();
        thumbnail.compress(CompressFormat.JPEG, 70, bao32);
        
        image= bao32.toByteArray();
        
        Logger.log("\u538b\u7f29\u540e\u56fe\u7247\u5927\u5c0fbitmap.compress\uff1a"+image.length/1024);
        bao32.close();
        }catch(Exception e){
        }

        return image;
    }
    
    /**
     * Tries to bring JPEG output near 32 KB. The bitmap is first encoded at quality 100; if that
     * exceeds 32 KB, both sides are shrunk and the result is encoded once more. The input bitmap
     * is not recycled.
     */
    public static byte[] imageZoom32(Bitmap bitmap) {

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(CompressFormat.JPEG, 100, bao);
        byte[] image = bao.toByteArray();

        // Integer division truncates to whole kilobytes, so 32.9 KB counts as 32 and is not
        // shrunk.
        long size = image.length / 1024;


        double maxSize = 32;
        // 判断bitmap占用空间是否大于允许最大空间 如果大于则压缩 小于则不压缩
        if (size > maxSize) {
            // 先压缩大小
            double i = size / maxSize;

            // Each side is divided by sqrt(i), so the pixel count shrinks by about i, aiming the
            // encoded size at maxSize. For example, 128 KB gives i = 4, and a 1000x800 bitmap
            // becomes 500x400.
            float newWidth = (float)(bitmap.getWidth() / Math.sqrt(i));
            float newHeight = (float)(bitmap.getHeight() / Math.sqrt(i));
            // 使用matrix压缩尺寸
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();

            Matrix matrix = new Matrix();
            float scaleWidth = newWidth / width;
            float scaleHeight = newHeight / height;
            matrix.postScale(scaleWidth, scaleHeight);

            // There is only one scaling pass; the re-encoded bytes are returned without checking
            // their size again.
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int)width, (int)height, matrix, true);

            bao.reset();
            scaledBitmap.compress(CompressFormat.JPEG, 100, bao);
            image = bao.toByteArray();

            try {
                bao.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logger.log("\u538b\u7f29\u540e\u56fe\u7247\u5927\u5c0fbitmap.compress\uff1a" + image.length);
        } else {
            try {
                bao.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return image;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay above the request.
     * For example, 4000x3000 with a 500x500 request has halves 2000 and 1500. The loop passes at 1
     * (1500 > 500) and at 2 (750 > 500), and stops at 4 (375), returning 4 for a 1000x750 decode.
     * An image already within the request returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
