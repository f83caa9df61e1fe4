/*
 * Drives camera capture, gallery picking and square cropping for a web page's file input, and
 * hands the results back through WebView ValueCallbacks. Each launcher stores the page's callback,
 * replacing older ones of its kind, then starts an activity for result. The host activity must
 * pass its onActivityResult here, where the request code selects how the result is read. The
 * RESULT field links a launch to its result: takePhoto and clipPhoto point it at the empty file
 * the other app writes, and the result step reads it back. Crop results go to the
 * OnMediaResultCallback instead of the page callbacks.
 */
package com.ixtalor.sdk.ui.webmenu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;

import com.ixtalor.sdk.core.provider.FileProvider;
import com.ixtalor.sdk.core.util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

public class MediaCompatTools {


    private static final String TAG = "MediaCompatTools";

    /**
     * Receives the cropped file; it is optional, and crop results are dropped when it is unset.
     */
    private OnMediaResultCallback callback;
    /**
     * Request codes tell the three launches apart in onActivityResult; only the picker code is
     * public, so callers can match it too.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 10001;
    public static final int PICTURE_SELECTOR_REQUEST_CODE = 10002;
    private static final int CROP_RESULT_REQUEST_CODE = 10003;
    /**
     * Output file of the last camera or crop launch; each such launch overwrites it, and reading
     * the result does not clear it.
     */
    private File RESULT;
    /**
     * Pending callbacks for the multi-Uri chooser form; CopyOnWriteArraySet iterates over a
     * snapshot, so a callback that changes the set while being answered does not raise
     * ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<ValueCallback<Uri[]>> valueCallbacks = new CopyOnWriteArraySet<>();
    /**
     * Pending callbacks for the single-Uri chooser form, answered with null when nothing was
     * chosen.
     */
    private CopyOnWriteArraySet<ValueCallback<Uri>> uriCallbacks = new CopyOnWriteArraySet<>();


    public void takePhoto(Activity activity, ValueCallback<Uri[]> valueCallback) {
        // Clearing first leaves only this request's callback pending.
        valueCallbacks.clear();
        valueCallbacks.add(valueCallback);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles image capture, and the
        // callback is then released with an empty array.
        if (takePhotoIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                // The empty target file is made ahead and remembered, because the camera writes
                // the full image there and returns no data to read.
                File file = createImageFile(activity);
                RESULT = file;
                Uri fileUriPath;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String packageName = activity.getApplicationInfo().packageName;
                    fileUriPath = FileProvider.getUriForFile(activity, packageName + ".fileprovider", file);
                } else {
                    fileUriPath = Uri.fromFile(file);
                }
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUriPath);
                // These flags let the camera app write into the content Uri.
                takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST_CODE);
            } catch (Exception e) {
                Log.e(TAG, "启动相机失败,msg:" + e.getMessage());
                ToastHelper.show("启动相机失败");
                returnEmpty();
            }
        } else {
            Log.e(TAG, "intent.resolveActivity(activity.getPackageManager()) ==NULL ");
            ToastHelper.show("启动相机失败");
            returnEmpty();
        }
    }

    /**
     * Opens the gallery filtered to images; the picked row is resolved in onActivityResult under
     * PICTURE_SELECTOR_REQUEST_CODE. Only the Uri[] set is cleared here.
     */
    public void startPictureForUris(Activity activity, ValueCallback<Uri[]> valueCallback) {
        valueCallbacks.clear();
        valueCallbacks.add(valueCallback);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, PICTURE_SELECTOR_REQUEST_CODE);
    }

    /**
     * Opens the same picker for the single-Uri callback form; both forms share one request code
     * and are answered together by answerCallbacks.
     */
    public void startPictureForUri(Activity activity, ValueCallback<Uri> valueCallback) {
        uriCallbacks.clear();
        uriCallbacks.add(valueCallback);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, PICTURE_SELECTOR_REQUEST_CODE);
    }


    /**
     * Returns this so the setter can be chained after construction.
     */
    public MediaCompatTools setOnMediaResultCallback(OnMediaResultCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Results are delivered only for RESULT_OK. Any other result code, or a pick that gives no path,
     * answers every pending Uri[] callback with an empty array and every single-Uri one with null,
     * and clears the sets, so the page's file input is released instead of waiting forever.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every other result code, such as RESULT_CANCELED, goes to returnEmpty.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_REQUEST_CODE:
                    // The camera wrote into RESULT; returnPic(File) answers only the Uri[]
                    // callbacks.
                    if (RESULT != null) {
                        returnPic(RESULT);
                    } else {
                        ToastHelper.show("获取失败");
                    }

                    break;
                case PICTURE_SELECTOR_REQUEST_CODE:
                    if (data != null) {
                        // The picker returns a content Uri; querying its DATA column gives the
                        // file path on disk. If the column is absent, getColumnIndex gives -1,
                        // which is handled as a null path.
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = activity.getContentResolver().query(
                                data.getData(),
                                filePathColumn, null, null, null);
                        if (cursor != null) {
                            // On any error the cursor is closed and the error rethrown, with a
                            // close failure kept as suppressed, so the cursor is closed exactly
                            // once on either path.
                            try {
                                if (cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    String picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                                    if (picturePath != null) {
                                        returnPic(picturePath);
                                    } else {
                                        ToastHelper.show("获取失败");
                                    }
                                }
                            } catch (Throwable throwable) {
                                try {
                                    cursor.close();
                                } catch (Throwable throwable2) {
                                    throwable.addSuppressed(throwable2);
                                }
                                throw throwable;
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Callbacks that returnPic did not answer (no data, no row, no path) are released.
                    returnEmpty();
                    break;
                // The cropper wrote into the RESULT file set by clipPhoto; a null data Intent is
                // treated as failure.
                case CROP_RESULT_REQUEST_CODE:
                    if (callback != null) {
                        if (data == null || RESULT == null) {
                            ToastHelper.show("获取失败");
                        } else {
                            callback.onMediaResult(RESULT);
                        }
                    }
                    break;
            }
        } else {
            returnEmpty();
        }
    }

    // 以下是辅助方法
    private void returnPic(File file) {
        Uri[] results = {Uri.fromFile(file)};
        for (ValueCallback<Uri[]> valueCallback : valueCallbacks) {
            valueCallback.onReceiveValue(results);
        }
        valueCallbacks.clear();
    }

    private void returnPic(String filePath) {
        File file = new File(filePath);
        Uri[] results = {Uri.fromFile(file)};
        answerCallbacks(results, results[0]);
    }

    private void returnEmpty() {
        // Uri[] callbacks get an empty array, not null.
        answerCallbacks(new Uri[]{}, null);
    }

    // Answers every pending callback once: Uri[] ones with results, single-Uri ones with result.
    private void answerCallbacks(Uri[] results, Uri result) {
        // Each set is cleared after its loop, so later results do not answer these callbacks
        // again.
        for (ValueCallback<Uri[]> valueCallback : valueCallbacks) {
            valueCallback.onReceiveValue(results);
        }
        valueCallbacks.clear();
        for (ValueCallback<Uri> uriCallback : uriCallbacks) {
            uriCallback.onReceiveValue(result);
        }
        uriCallbacks.clear();
    }

    /**
     * Opens the system crop action on inputFile with a 1:1 aspect and a 480 by 480 output, and
     * points RESULT at a new file that receives the crop.
     */
    public void clipPhoto(Activity activity, File inputFile) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri inputUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String packageName = activity.getApplicationInfo().packageName;
                inputUri = FileProvider.getUriForFile(activity, packageName + ".fileprovider", inputFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            } else {
                inputUri = Uri.fromFile(inputFile);
            }
            intent.setDataAndType(inputUri, "image/*");//设置Uri及类型
            intent.putExtra("crop", "true");//进行修剪
            intent.putExtra("scale", true);

            intent.putExtra("aspectX", 1); // 输出是X方向的比例
            intent.putExtra("aspectY", 1);

            intent.putExtra("outputX", 480);
            intent.putExtra("outputY", 480);
            intent.putExtra("circleCrop", true);//圆形剪裁


            intent.putExtra("return-data", false); //若为false则表示不返回数据
            intent.putExtra("noFaceDetection", false); // 人脸识别功能

            // With return-data false, the cropped image comes back only through this output file,
            // which the CROP_RESULT case hands to the listener.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(RESULT = createImageFile(activity)));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//输出格式
            activity.startActivityForResult(intent, CROP_RESULT_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.show("裁剪失败");
        }
    }

    /**
     * 创建本地图片文件
     *
     * @return 本地图片文件
     */
    public File createImageFile(Activity activity) {
        // Builds Pictures/<app label>/IMG_yyyyMMdd_HHmmss.jpg in public external storage, creating
        // the folders and an empty file as needed; returns null if file creation throws
        // IOException.
        try {
            // 标准相机存储路径
            String APP_DIRECTORY_NAME = getAppName(activity);
            File parentDir;
            parentDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath(), APP_DIRECTORY_NAME);
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            // The name only goes down to the second, so two calls in the same second get the same
            // path, and the existing file is reused.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "IMG_" + timeStamp + ".jpg";
            File imageFile = new File(parentDir.getAbsolutePath() + File.separator + imageFileName);

            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            return imageFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the app's shown label, used as the picture folder name; returns null if the package
     * lookup fails.
     */
    public String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationInfo(context.getPackageName(), 0)
                    .loadLabel(pm)
                    .toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 文件回调
     */

    public interface OnMediaResultCallback {

        /**
         * Called with the crop output file after a successful crop.
         */
        void onMediaResult(File file);
    }
}
