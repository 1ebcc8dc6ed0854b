/*
 * A bottom-sheet dialog that lets the user take a photo, pick one from the gallery, or cancel, and
 * hands the result to PhotoCallback as the string AppFileUtils.encodeBitmap produces. The camera
 * and gallery buttons first request permissions through XXPermissions on the owning fragment. They
 * then start activities from that fragment with request codes 1000 (camera), 1001 (gallery) and
 * 1002 (crop), and the fragment must forward results to handleActivityResult. A captured photo
 * with an EXIF rotation is first re-saved through Glide; each image then goes either to the system
 * crop activity or to CompressBuilder, depending on cropEnabled. imageUri, photoFile and cropFile
 * carry state from launch to result, and setFragment must be called before any button is pressed.
 */
package com.milevia.cityparking.widget;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.OnPermissionCallback;
import com.milevia.cityparking.common.compress.CompressBuilder;
import com.milevia.cityparking.common.compress.CompressCallback;
import com.milevia.cityparking.newxy.R;
import com.milevia.cityparking.util.AppFileUtils;
import com.milevia.cityparking.fragment.BaseWebFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PhotoPickDialog extends Dialog implements View.OnClickListener {
    private PhotoCallback callback;
    private Button cameraButton, albumButton, cancelButton;
    /**
     * Source image of the current flow: the camera output Uri or the Uri returned by the gallery.
     * Compression, Glide and crop all read it.
     */
    private Uri imageUri = null;
    /**
     * photoFile is where the camera writes and where the rotated copy overwrites it; cropFile
     * receives the crop activity's output.
     */
    private File photoFile,cropFile;

    private LoadingDialog loadingDialog;
    private BaseWebFragment fragment;

    /**
     * When true, both camera and gallery results pass through startCrop before anything is
     * returned.
     */
    private boolean cropEnabled = false;

    public PhotoPickDialog(Context context) {
        super(context, R.style.bottomDialogStyle);
    }

    private void compressImage(String imagePath) {
        if (loadingDialog == null) loadingDialog = new LoadingDialog(getContext());
        // Uses the fragment's context, so setFragment must have been called and the fragment must
        // be attached, or requireContext throws.
        CompressBuilder.Builder builder = CompressBuilder.with(fragment.requireContext());
        // Gallery picks pass a null imagePath, so only imageUri identifies their source.
        builder.load(imageUri, imagePath);
        // Compressed output goes to the app image directory; the filter rejects empty paths and
        // anything ending in .gif.
        builder.setTargetDir(AppFileUtils.getImageDir(getContext()).getPath())
                .filter(f -> !TextUtils.isEmpty(f) && !f.toLowerCase().endsWith(".gif"))
                .setCompressListener(new CompressCallback() {
                    @Override
                    public void onSuccess(File file) {
                        loadingDialog.cancel();
                        if (callback != null) {
                            callback.onPhotoSelected(AppFileUtils.encodeBitmap(BitmapFactory.decodeFile(file.getPath())));
                            // The compressed file is deleted only after a callback has received
                            // its encoded content.
                            file.delete();
                        }
                        PhotoPickDialog.this.cancel();
                    }

                    @Override
                    public void onError(Throwable e, String path) {
                        loadingDialog.cancel();
                        if (callback != null) {
                            // An empty path means there is no source to fall back on; otherwise
                            // the uncompressed file at path is decoded and returned instead.
                            if (TextUtils.isEmpty(path)) {
                                Toast.makeText(fragment.requireContext(), "找不到图片", Toast.LENGTH_SHORT).show();
                            } else {
                                callback.onPhotoSelected(AppFileUtils.encodeBitmap(BitmapFactory.decodeFile(path)));
                            }
                        }
                        // The dialog closes whether or not a result reached the callback.
                        PhotoPickDialog.this.cancel();
                    }

                    @Override
                    public void onStart() {
                        loadingDialog.show();
                    }
                });
        builder.launch();
    }

    /**
     * 处理拍摄的照片
     */
    private void processCapturedPhoto() {
        //读取照片的 EXIF 旋转角度，有角度时先旋转保存
        int degree = readExifRotation(photoFile.getPath());
        // A zero angle, including when EXIF could not be read, skips the Glide pass and uses the
        // file as captured.
        if (degree == 0) {
            if (cropEnabled) {
                //启动裁剪流程
                startCrop();
            } else {
                compressImage(photoFile.getPath());
            }
            return;
        }
        // Shown while Glide decodes. Each branch below cancels it before cropping or compressing,
        // and compressImage shows it again from its own onStart.
        if (loadingDialog == null) loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();
        // Loads from imageUri, which on API 24 and above is the FileProvider Uri created in
        // startCamera.
        Glide.with(getContext()).asBitmap().load(imageUri).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                try {
                    // All three branches continue the same way; if saving fails, the unrotated
                    // file is used.
                    if (resource == null) {
                        loadingDialog.cancel();
                        if (cropEnabled) {
                            //启动裁剪流程
                            startCrop();
                        } else {
                            compressImage(photoFile.getPath());
                        }
                    } else {
                        //Glide解码时已按EXIF方向旋转，直接保存，不再重复旋转
                        saveBitmap(resource);
                        loadingDialog.cancel();
                        if (cropEnabled) {
                            //启动裁剪流程
                            startCrop();
                        } else {
                            compressImage(photoFile.getPath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    loadingDialog.cancel();
                    if (cropEnabled) {
                        //启动裁剪流程
                        startCrop();
                    } else {
                        compressImage(photoFile.getPath());
                    }
                }
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                //加载失败时关闭加载框，按未旋转的原图继续
                onResourceReady(null, null);
            }
        });
    }

    /**
     * Maps the EXIF orientation tag to 0, 90, 180 or 270. Mirrored or unknown orientations and
     * read errors all give 0.
     */
    private int readExifRotation(String path) {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
    }

    private void bindViews() {
        cameraButton = findViewById(R.id.button1);
        albumButton = findViewById(R.id.button2);
        cancelButton = findViewById(R.id.button3);
        cameraButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Overwrites photoFile as a quality-60 JPEG. The bitmap is recycled in the finally block on
     * every path, so it must not be used afterwards. Returns true when no exception was thrown.
     */
    private boolean saveBitmap(Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(photoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bitmap.recycle();
        }
        return false;
    }

    private void startCamera() {
        // Each camera launch gets a new target file in the app image directory.
        photoFile = new File(AppFileUtils.getImageDir(getContext()), AppFileUtils.createFileName() + ".jpg");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //适配Android 7.0文件权限，通过FileProvider创建一个content类型的Uri
            cameraIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // The authority is the package name plus ".fileprovider"; getUriForFile throws
            // IllegalArgumentException if no FileProvider with that authority covers the file.
            imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", photoFile);
        } else {
            imageUri = Uri.fromFile(photoFile);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Started from the fragment so the result arrives there; the fragment must pass code 1000
        // to handleActivityResult.
        fragment.startActivityForResult(cameraIntent, 1000);
    }

    /**
     * 启动裁剪流程
     */
    private void startCrop() {
        // A new "_crop.jpg" file for each crop, which the crop activity writes through
        // EXTRA_OUTPUT.
        cropFile = new File(AppFileUtils.getImageDir(getContext()), AppFileUtils.createFileName() + "_crop.jpg");
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        // Asks for the result in the output file rather than in the result Intent, which is why
        // code 1002 reads cropFile.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//输出格式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the crop activity read a content Uri, whether from FileProvider or from the
            // gallery.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(imageUri, "image/*");
        //裁剪结果输出到 cropFile
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        fragment.startActivityForResult(intent, 1002);
    }

    private void startAlbum() {
        // Picks from external image media; the chosen item's Uri comes back in the result data
        // under code 1001.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        fragment.startActivityForResult(intent, 1001);
    }

    @Override
    public void dismiss() {
        // Dialog.cancel() also ends up here, so every way of closing this dialog also removes a
        // loading dialog that is still showing.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.cancel();
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                String[] permissions = {Manifest.permission.CAMERA};
                // The camera starts only after CAMERA permission is granted; on denial a toast is
                // shown and the dialog stays open.
                XXPermissions.with(fragment).permission(permissions)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                startCamera();
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                Toast.makeText(getContext(), "相机权限禁用", Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            case R.id.button2:
                String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The gallery opens only after both storage permissions are granted; on denial a
                // toast is shown and the dialog stays open.
                XXPermissions.with(fragment).permission(storagePermissions)
                        .request(new OnPermissionCallback() {

                            @Override
                            public void onGranted(List<String> permissions, boolean all) {
                                startAlbum();
                            }

                            @Override
                            public void onDenied(List<String> permissions, boolean never) {
                                Toast.makeText(getContext(), "相册访问权限禁用", Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            case R.id.button3:
                cancel();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_capture);
        Window window = getWindow();
        // A transparent background, bottom gravity and full width make the layout sit as a sheet
        // along the bottom edge.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // The buttons exist only after setContentView, so binding has to come last.
        bindViews();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored, leaving the dialog open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    processCapturedPhoto();
                    break;
                case 1001:
                    // Replaces imageUri with the picked item's Uri, so crop and compression read
                    // the gallery image.
                    imageUri = data.getData();
                    if (cropEnabled) {
                        //启动裁剪流程
                        startCrop();
                    } else {
                        compressImage(null);
                    }
                    break;
                case 1002:
                    if (callback != null) {
                        // Decodes the crop output, which was requested at 200x200, returns it and
                        // deletes the file.
                        callback.onPhotoSelected(AppFileUtils.encodeBitmap(BitmapFactory.decodeFile(cropFile.getPath())));
                        cropFile.delete();
                    }
                    cancel();
                    break;
            }
        }
    }

    public void setCallback(PhotoCallback callback) {
        this.callback = callback;
    }

    /**
     * Read when a camera or gallery result is handled, so it must be set before that result
     * arrives.
     */
    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }

    /**
     * Needed for permission requests, for starting activities and for the compression context.
     */
    public void setFragment(BaseWebFragment fragment) {
        this.fragment = fragment;
    }

    public interface PhotoCallback {
        /**
         * photoInfo is whatever AppFileUtils.encodeBitmap returns for the decoded image.
         */
        void onPhotoSelected(String photoInfo);
    }
}
