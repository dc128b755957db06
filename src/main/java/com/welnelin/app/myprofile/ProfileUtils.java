/*
 * Runs the profile picture pipeline and holds a few unrelated helpers. A picture comes from the
 * camera (request 5) or the gallery (request 2) and is cropped square into the cache file
 * "cropped". resizeImage then scales and rotates it into the cache file "resized", and it is
 * uploaded with the user's id and token. The upload, download and delete callbacks each change the
 * private file profile.jpg on success, reload the static cached bitmap, then broadcast so
 * listening screens such as ProfilePicFragment redraw. getProfileBitmap reads only that cache, so
 * it goes stale unless loadProfileBitmap runs after profile.jpg changes.
 */
package com.welnelin.app.myprofile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.LinearLayout;

import com.welnelin.app.R;
import com.welnelin.app.Utility.AppLog;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.Utility.AppUtils;
import com.welnelin.app.Utility.PermissionRequester;
import com.welnelin.app.database.calllog.MobileOperatorTable;
import com.welnelin.app.net.ApiEndpoints;
import com.welnelin.app.net.HttpPostTask;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileUtils {
    /**
     * Shared by all callers; null means there is no picture file or the decode failed, and
     * getProfileBitmap then checks the disk again on every call.
     */
    private static Bitmap cachedProfileBitmap = null;

    /**
     * Finds the decode subsampling step in two stages. First it takes the smaller of the rounded
     * height and width ratios, then it raises the step until the decoded pixel count is at most
     * twice reqWidth*reqHeight. Example: 1224x1632 to 612x816 gives ratios 2 and 2, and 1997568/4
     * = 499392 is within 998784, so 2 is returned. An image already inside the request keeps 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int heightRatio;
        int widthRatio;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            heightRatio = Math.round((float) options.outHeight / (float) reqHeight);
            widthRatio = Math.round((float) options.outWidth / (float) reqWidth);
            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        float totalPixels = (float) (options.outWidth * options.outHeight);

        // Keep the decoded pixel count within twice the requested size
        for (; totalPixels / (float) (sampleSize * sampleSize) > (float) (reqWidth * reqHeight * 2); ++sampleSize) {
        }

        return sampleSize;
    }

    /**
     * Decodes profile.jpg lazily on first use; later calls return the same cached object until
     * loadProfileBitmap replaces it.
     */
    public static Bitmap getProfileBitmap(Context context) {
        if (cachedProfileBitmap == null) {
            loadProfileBitmap(context);
        }

        return cachedProfileBitmap;
    }

    /**
     * Handles the crop activity's result; Crop.getOutput gives the destination startCrop set, the
     * cache file "cropped". The image is resized, the camera's temporary file is removed and the
     * resized copy is uploaded; the size logging is wrapped separately so it cannot stop the
     * pipeline.
     */
    public static void processCropResult(Context context, Intent data) {
        String filePath = Crop.getOutput(data).getPath();
        AppLog.logDebug(5, "ProfileUtils", "filePath: " + filePath);

        try {
            AppLog.logDebug(5, "ProfileUtils", "File size after crop: " + getFileSizeKb(filePath) + " KB");
        } catch (Exception e) {
            AppLog.logWarning(5, "ProfileUtils", e);
        }

        // filePath now points at the cache file "resized", or is null when resizeImage failed
        // before choosing it.
        filePath = resizeImage(context, filePath);

        try {
            AppLog.logDebug(5, "ProfileUtils", "File size after resize: " + getFileSizeKb(filePath) + " KB");
        } catch (Exception e) {
            AppLog.logWarning(5, "ProfileUtils", e);
        }

        // The captured camera image is not needed once cropped; exists() guards the delete when no
        // capture file is present.
        if (getCapturedImageFile(context).exists()) {
            getCapturedImageFile(context).delete();
        }

        ProfileUtils.uploadProfilePic(context, filePath);
    }

    /**
     * Copies the file in 1 KB chunks into the app-private profile.jpg; mode 0 is private and
     * replaces any earlier copy. Errors are only logged, so callers cannot tell whether the copy
     * succeeded.
     */
    public static void saveProfileImage(Context context, String filePath) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(filePath);
            outputStream = context.openFileOutput("profile.jpg", 0);
            byte[] buffer = new byte[1024];

            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            inputStream.close();
            outputStream.close();
            AppLog.logDebug(5, "ProfileUtils", "file write complete");
        } catch (FileNotFoundException e) {
            AppLog.logWarning(5, "ProfileUtils", e);
        } catch (IOException e) {
            AppLog.logWarning(5, "ProfileUtils", e);
        }

    }

    /**
     * Inserts one row per name through the content resolver, in array order; an empty array
     * inserts nothing.
     */
    public static void insertOperatorNames(Context context, String[] operatorNames) {
        for (int i = 0; i < operatorNames.length; ++i) {
            String name = operatorNames[i];
            ContentValues cv = new ContentValues();
            cv.put("operatorName", name);
            AppLog.logDebug(5, "ProfileUtils", "operatorName:" + name);
            Uri row = context.getContentResolver().insert(MobileOperatorTable.CONTENT_URI, cv);
            AppLog.logDebug(5, "ProfileUtils", "insert uri : " + row);
        }

    }

    /**
     * Builds a full-width dialog anchored at the bottom with camera, gallery and delete choices,
     * so that activity and permission results come back to the given fragment.
     */
    public static void showProfilePicDialog(final Fragment fragment) {
        final Activity activity = fragment.getActivity();
        final Dialog dialog = new Dialog(activity, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.dialog_profile_picture);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, and gravity 80 is
        // Gravity.BOTTOM.
        dialog.getWindow().setLayout(-1, -2);
        dialog.getWindow().setGravity(80);
        LinearLayout pickFromCameraLayout = (LinearLayout) dialog.findViewById(R.id.pickFromCamera);
        LinearLayout pickFromGalleryLayout = (LinearLayout) dialog.findViewById(R.id.pickFromGallery);
        LinearLayout deletePhotoLayout = (LinearLayout) dialog.findViewById(R.id.deletePhoto);
        dialog.setCancelable(true);
        // The delete choice is GONE (8) when there is no cached picture and VISIBLE (0) otherwise;
        // this call also loads the cache if it is empty.
        if (getProfileBitmap(activity) == null) {
            deletePhotoLayout.setVisibility(8);
        } else {
            deletePhotoLayout.setVisibility(0);
        }

        pickFromCameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionRequester permissionRequester = new PermissionRequester(fragment, "android.permission.CAMERA");
                // If requestPermissions returns true the camera starts now; otherwise a later
                // grant reaches handlePermissionResult through the fragment's
                // onRequestPermissionsResult.
                if (permissionRequester.requestPermissions()) {
                    ProfileUtils.launchCamera(fragment);
                }

                dialog.dismiss();
            }
        });
        pickFromGalleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 2 is what ProfilePicFragment.onActivityResult expects for a gallery
                // pick.
                fragment.startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });
        deletePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends the delete request; ProfileDeleteCallback removes the local file
                // later if the server reports success.
                ProfileUtils.deleteProfilePic(activity);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Starts the camera for each granted CAMERA entry, where 0 is PERMISSION_GRANTED; requestCode
     * is not consulted, and denied or other permissions do nothing.
     */
    public static void handlePermissionResult(Fragment fragment, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] == 0) {
                switch (permissions[i]) {
                    case "android.permission.CAMERA":
                        launchCamera(fragment);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * The destination is the fixed cache file "cropped", so each crop replaces the last; asSquare
     * forces a 1:1 crop, and passing the fragment routes the result to its onActivityResult.
     */
    public static void startCrop(Fragment fragment, Uri sourceImageUri) {
        AppLog.logDebug(5, "ProfileUtils", "sourceImageUri:" + sourceImageUri);
        Uri destination = Uri.fromFile(new File(fragment.getActivity().getCacheDir(), "cropped"));
        Crop.of(sourceImageUri, destination).asSquare().start(fragment.getActivity(), fragment);
    }

    public static boolean isValidEmail(String target) {
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");
        Matcher matcher = pattern.matcher(target);
        return matcher.matches();
    }

    /**
     * Whole kilobytes, truncated: 1536 bytes gives 1, and a missing file gives 0.
     */
    public static long getFileSizeKb(String filePath) {
        File file = new File(filePath);
        return file.length() / 1024L;
    }

    /**
     * Sends the user id and authentication token as form fields and the image as the "file" part,
     * with the progress text taken from resources.
     */
    public static void uploadProfilePic(Context context, String filePath) {
        AppLog.logDebug(5, "ProfileUtils", "Upload Image Path:" + filePath);
        Map<String, String> formParams = new HashMap<>();
        formParams.put("tnumber", AppSharedPreferences.getUserId(context));
        formParams.put("authKey", AppSharedPreferences.getAuthenticationToken(context));
        ImageUploadTask.startUpload(context, filePath, ApiEndpoints.uploadImageUrl, formParams, "file", new ProfileUploadCallback(context), context.getString(R.string.progress_dialog_message));
    }

    /**
     * Returns false when profile.jpg did not exist or could not be removed; the cached bitmap is
     * untouched until loadProfileBitmap runs.
     */
    public static boolean deleteLocalProfilePic(Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        File myPath = new File(context.getFilesDir(), "profile.jpg");
        return myPath.delete();
    }

    /**
     * The same path serves as the camera output in launchCamera and as the crop source in
     * ProfilePicFragment; mkdir creates the images folder on first use and changes nothing later.
     */
    public static File getCapturedImageFile(Context context) {
        File mediaStorageDir = context.getFilesDir();
        File imagesFolder = new File(mediaStorageDir, "images");
        imagesFolder.mkdir();
        return new File(imagesFolder, "captured_image.jpg");
    }

    /**
     * Writes a JPEG that fits within 612x816 and keeps the aspect ratio, rotated upright by the
     * input's EXIF orientation, and returns its path, the cache file "resized". Any exception or
     * OutOfMemoryError is logged. The result is null if the failure comes before the path is
     * chosen, but the path is still returned if writing fails.
     */
    public static String resizeImage(Context context, String filePath) {
        String newfile = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int inputHeight = options.outHeight;
            int inputWidth = options.outWidth;
            // Float division keeps the fractional part of the ratio for the comparison below
            float inputRatio = (float) inputWidth / inputHeight;
            float outputRatio = 612.0F / 816.0F;
            int outputWidth;
            int outputHeight;
            // Scale down to fit within 612x816
            if (inputHeight > 816.0F || inputWidth > 612.0F) {
                // Example: 900x1200 gives 0.75, so the output is 612x816. 1000x1000 gives
                // 1 > 0.75, so the output is 612x612.
                if (inputRatio < outputRatio) {
                    outputHeight = (int) 816.0F;
                    // Height-limited case: for example, 600x1000 has ratio 0.6, so the height
                    // becomes 816 and the width (int)(600*0.816) = 489.
                    outputWidth = (int) (inputWidth * (816.0F / inputHeight));
                } else if (inputRatio > outputRatio) {
                    outputHeight = (int) (612.0F / inputWidth * inputHeight);
                    outputWidth = (int) 612.0F;
                } else {
                    outputHeight = (int) 816.0F;
                    outputWidth = (int) 612.0F;
                }
            } else {
                outputHeight = inputHeight;
                outputWidth = inputWidth;
            }

            // Subsampling during the decode keeps memory close to the output size before the exact
            // scale is drawn.
            options.inSampleSize = calculateInSampleSize(options, outputWidth, outputHeight);
            options.inJustDecodeBounds = false;
            options.inTempStorage = new byte[16384];
            Bitmap decodedBitmap = BitmapFactory.decodeFile(filePath, options);
            Bitmap outputBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            // After the full decode, outWidth and outHeight hold the subsampled size, so these
            // ratios scale the decoded bitmap exactly to the output; 1224x1632 decoded at 2 is
            // 612x816, giving 1.0.
            float ratioX = (float) outputWidth / (float) options.outWidth;
            float ratioY = (float) outputHeight / (float) options.outHeight;
            float middleX = (float) outputWidth / 2.0F;
            float middleY = (float) outputHeight / 2.0F;
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
            Canvas canvas = new Canvas(outputBitmap);
            canvas.setMatrix(scaleMatrix);
            // The bitmap is drawn centred on the output's middle, which is the pivot of the scale,
            // so it fills the output; flag 2 turns on bitmap filtering.
            canvas.drawBitmap(decodedBitmap, middleX - (float) (decodedBitmap.getWidth() / 2), middleY - (float) (decodedBitmap.getHeight() / 2), new Paint(2));
            ExifInterface exif = new ExifInterface(filePath);
            // Orientation values 6, 3 and 8 are rotated by 90, 180 and 270 degrees; any other
            // value, including the default 0 when the tag is missing, leaves the image as it is.
            int orientation = exif.getAttributeInt("Orientation", 0);
            AppLog.logDebug(5, "ProfileUtils", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == 6) {
                matrix.postRotate(90.0F);
                AppLog.logDebug(5, "ProfileUtils", "Exif: " + orientation);
            } else if (orientation == 3) {
                matrix.postRotate(180.0F);
                AppLog.logDebug(5, "ProfileUtils", "Exif: " + orientation);
            } else if (orientation == 8) {
                matrix.postRotate(270.0F);
                AppLog.logDebug(5, "ProfileUtils", "Exif: " + orientation);
            }

            // A 90 or 270 rotation swaps the sides: a 1632x1224 input with orientation 6 scales to
            // 612x459 and ends as 459x612.
            Bitmap bitmap = Bitmap.createBitmap(outputBitmap, 0, 0, outputBitmap.getWidth(), outputBitmap.getHeight(), matrix, true);
            newfile = new File(context.getCacheDir(), "resized").getPath();
            FileOutputStream out = new FileOutputStream(newfile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (OutOfMemoryError e) {
            AppLog.logError(4, "ProfileUtils", e.getMessage());
        } catch (IOException e) {
            AppLog.logWarning(4, "ProfileUtils", e);
        } catch (Exception e) {
            AppLog.logWarning(4, "ProfileUtils", e);
        }

        return newfile;
    }

    /**
     * Points the capture intent at a content URI for getCapturedImageFile, grants write access to
     * it, and starts the camera with request code 5, which ProfilePicFragment turns into a crop.
     */
    private static void launchCamera(Fragment fragment) {
        Activity activity = fragment.getActivity();
        Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        File photoFile = getCapturedImageFile(activity);
        // The authority passed is the package name, so a FileProvider must be registered under
        // that authority for this call to succeed.
        Uri contentUri = FileProvider.getUriForFile(activity, AppUtils.getAppPackageName(activity), photoFile);
        AppLog.logDebug(4, "ProfileUtils", "contentUri:" + contentUri);
        // 65536 is PackageManager.MATCH_DEFAULT_ONLY, matching the apps that could answer the
        // intent when it is started.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(takePictureIntent, 65536);
        Iterator<ResolveInfo> iterator = resInfoList.iterator();

        // Let every camera app write to the content URI
        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();
            String packageName = resolveInfo.activityInfo.packageName;
            AppLog.logDebug(4, "ProfileUtils", "packageName:" + packageName);
            // Mode 3 is read plus write, the same grant the intent flags below carry.
            activity.grantUriPermission(packageName, contentUri, 3);
        }

        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        takePictureIntent.putExtra("output", contentUri);
        fragment.startActivityForResult(takePictureIntent, 5);
    }

    /**
     * Requests the stored picture for the user into the cache file "tempfile";
     * ProfileDownloadCallback copies it to profile.jpg and notifies listeners. A JSON error is
     * logged and nothing is sent.
     */
    public static void downloadProfilePic(Context context) {
        try {
            JSONObject params = new JSONObject();
            params.put("tnumber", AppSharedPreferences.getUserId(context));
            params.put("authKey", AppSharedPreferences.getAuthenticationToken(context));
            String tempFile = (new File(context.getCacheDir(), "tempfile")).getPath();
            ImageDownloadTask.download(context, new ProfileDownloadCallback(context), tempFile, params, ApiEndpoints.fetchImageUrl);
        } catch (JSONException e) {
            AppLog.logWarning(5, "ProfileUtils", e);
        }

    }

    /**
     * Sends only the user id, with a progress dialog while the post runs; ProfileDeleteCallback
     * handles the reply.
     */
    public static void deleteProfilePic(Context context) {
        try {
            JSONObject params = new JSONObject();
            params.put("tnumber", AppSharedPreferences.getUserId(context));
            ProgressDialog progressDialog = HttpPostTask.createProgressDialog(context);
            HttpPostTask.startPost(context, new ProfileDeleteCallback(context), progressDialog, params, ApiEndpoints.deleteImageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the file, not the cache, so it is true right after a save even before
     * loadProfileBitmap runs.
     */
    public static boolean hasProfilePic(Context context) {
        File myPath = new File(context.getFilesDir(), "profile.jpg");
        return myPath.exists();
    }

    /**
     * Replaces the cache from profile.jpg, setting it to null when the file is missing, unreadable
     * or not decodable.
     */
    private static void loadProfileBitmap(Context context) {
        AppLog.logDebug(5, "ProfileUtils", "initProfilePic");
        File myPath = new File(context.getFilesDir(), "profile.jpg");
        if (myPath.exists()) {
            try {
                FileInputStream sourceStream = new FileInputStream(myPath);
                cachedProfileBitmap = BitmapFactory.decodeStream(sourceStream);
                sourceStream.close();
            } catch (IOException e) {
                cachedProfileBitmap = null;
                AppLog.logWarning(5, "ProfileUtils", e);
            }
        } else {
            cachedProfileBitmap = null;
        }

    }

    public static class ProfileDeleteCallback implements HttpPostTask.PostResultListener {
        Context context = null;

        public ProfileDeleteCallback(Context context) {
            this.context = context;
        }

        /**
         * Only the text "success", in any letter case, deletes the local file; an error flag,
         * "fail", null or any other text shows a dialog and keeps the picture.
         */
        @Override
        public void onRequestComplete(boolean error, String result) {
            AppLog.logDebug(5, "ProfileUtils", "result:" + result);
            if (error) {
                AppUtils.showOkDialog(this.context, this.context.getString(R.string.title_connectivity_issue), this.context.getString(R.string.connection_error_message));
            } else if (result != null && result.equalsIgnoreCase("success")) {
                boolean status = ProfileUtils.deleteLocalProfilePic(this.context);
                if (status) {
                    // With the file gone this sets the cache to null, and the broadcast makes an
                    // open ProfilePicFragment pop itself.
                    ProfileUtils.loadProfileBitmap(this.context);
                    Intent intent = new Intent(ProfileFragment.picUpdateAction);
                    this.context.sendBroadcast(intent);
                    Intent profileIntent = new Intent("com.welnelin.app.PROFILEIMAGE");
                    this.context.sendBroadcast(profileIntent);
                } else {
                    AppUtils.showOkDialog(this.context, this.context.getString(R.string.title_server_error), this.context.getString(R.string.server_error));
                }
            } else if (result != null && result.equalsIgnoreCase("fail")) {
                AppUtils.showOkDialog(this.context, this.context.getString(R.string.title_server_error), this.context.getString(R.string.server_error));
            } else {
                AppUtils.showOkDialog(this.context, this.context.getString(R.string.title_server_error), this.context.getString(R.string.server_error));
            }

        }
    }

    private static class ProfileDownloadCallback implements ImageDownloadTask.DownloadCallback {
        Context context = null;

        public ProfileDownloadCallback(Context context) {
            this.context = context;
        }

        /**
         * The result is treated as the path of the downloaded file; null or empty means nothing
         * arrived and nothing changes.
         */
        @Override
        public void onResult(String result) {
            if (result != null && !result.equalsIgnoreCase("")) {
                ProfileUtils.saveProfileImage(this.context, result);
                ProfileUtils.loadProfileBitmap(this.context);
                Intent intent = new Intent(ProfileFragment.picUpdateAction);
                this.context.sendBroadcast(intent);
                Intent profileIntent = new Intent("com.welnelin.app.PROFILEIMAGE");
                this.context.sendBroadcast(profileIntent);
            }

        }
    }

    private static class ProfileUploadCallback implements ImageUploadTask.UploadListener {
        Context context = null;

        public ProfileUploadCallback(Context context) {
            this.context = context;
        }

        /**
         * The file is copied only if it decodes as a bitmap, but the cache reload and both
         * broadcasts happen on any "success" reply.
         */
        @Override
        public void onUploadResult(String result, String filePath) {
            AppLog.logDebug(5, "ProfileUtils", "UploadImageCallBack:" + result);
            if (result != null && result.equalsIgnoreCase("success")) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    ProfileUtils.saveProfileImage(this.context, filePath);
                }

                ProfileUtils.loadProfileBitmap(this.context);
                Intent intent = new Intent(ProfileFragment.picUpdateAction);
                this.context.sendBroadcast(intent);
                Intent profileIntent = new Intent("com.welnelin.app.PROFILEIMAGE");
                this.context.sendBroadcast(profileIntent);
            } else {
                AppUtils.showOkDialog(this.context, this.context.getString(R.string.title_server_error), this.context.getString(R.string.server_error));
            }

        }
    }
}
