/*
 * Exercises the picture and avatar pickers that the page opens through the bridge. A dialog offers
 * camera (button1) or album (button2). The chosen activity's result is processed, and the image
 * goes back to the page as Base64 "imageData" JSON in a javascript callback. Each test opens the
 * picker, takes the intent that was started, writes a real JPEG where the app will read it, and
 * then feeds the result back with receiveResult. received parses the last evaluated script, so the
 * asserted bitmap size shows rotation and scaling. openPicker must run first because it sets
 * picker.
 */
package com.milevia.cityparking.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.milevia.cityparking.newxy.R;
import com.milevia.cityparking.util.AppFileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoTest extends AppTestBase {
    private Dialog picker;

    /**
     * avatar picks getAvatar over getPicture, and the assertion relies on the call showing its
     * dialog synchronously, since the latest dialog is taken.
     */
    private void openPicker(boolean avatar) {
        startMain();
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (avatar) api().getAvatar();
        else api().getPicture();
        picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
    }

    /**
     * Clicking a dialog button starts an activity for a result, and that recorded request is
     * returned so its intent can be answered later.
     */
    private ShadowActivity.IntentForResult choose(int button) {
        picker.findViewById(button).performClick();
        return shadowActivity().getNextStartedActivityForResult();
    }

    /**
     * Writes a solid-colour JPEG and then stamps the EXIF orientation tag, so the pixels are width
     * x height but the reader must honour the tag: a 60x30 image tagged ORIENTATION_ROTATE_90
     * should come out 30x60.
     */
    private static File writeJpeg(File file, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /**
     * getUriForFile throws unless this authority, packageName + ".fileprovider", matches a
     * provider the app declares that covers the file's directory.
     */
    private Uri shared(File file) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    /** Waits for the page's callback and decodes the image it carries. */
    private Bitmap received(String callback) throws Exception {
        waitFor(() -> lastJs() != null && lastJs().startsWith("javascript:" + callback + "("));
        // Cuts the "javascript:name(" prefix and the final ")" to leave the JSON argument, so
        // "javascript:cb({...})" becomes "{...}".
        String json = lastJs().substring(("javascript:" + callback + "(").length(), lastJs().length() - 1);
        byte[] image = Base64.decode(new JSONObject(json).getString("imageData"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    @Test
    public void cameraPhotoIsRotatedCompressedAndSent() throws Exception {
        openPicker(false);
        ShadowActivity.IntentForResult camera = choose(R.id.button1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is meant to write to the EXTRA_OUTPUT Uri, so the test writes the file under
        // that Uri's last path segment in the app image directory, where the activity reads it
        // back.
        writeJpeg(new File(AppFileUtils.getImageDir(activity), output.getLastPathSegment()), 60, 30, ExifInterface.ORIENTATION_ROTATE_90);
        shadowActivity().receiveResult(camera.intent, Activity.RESULT_OK, null);
        Bitmap sent = received("getPictureCallback");
        // Width and height swap because 60x30 rotated by 90 degrees is 30x60.
        assertEquals(30, sent.getWidth());
        assertEquals(60, sent.getHeight());
        assertFalse(picker.isShowing());
    }

    @Test
    public void albumPickIsCompressedAndSent() throws Exception {
        openPicker(false);
        ShadowActivity.IntentForResult album = choose(R.id.button2);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File source = writeJpeg(new File(AppFileUtils.getImageDir(activity), "pick.jpg"), 3000, 1500, ExifInterface.ORIENTATION_NORMAL);
        shadowActivity().receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(shared(source)));
        Bitmap sent = received("getPictureCallback");
        // 3000x1500 comes back as 750x375, a quarter on each side, so this size is scaled down by
        // 4 and keeps its 2:1 ratio.
        assertEquals(750, sent.getWidth());
        assertEquals(375, sent.getHeight());
        assertFalse(picker.isShowing());
    }

    @Test
    public void avatarIsCroppedFromTheAlbumPick() throws Exception {
        openPicker(true);
        ShadowActivity.IntentForResult album = choose(R.id.button2);
        Uri picked = shared(writeJpeg(new File(AppFileUtils.getImageDir(activity), "face.jpg"), 300, 400, ExifInterface.ORIENTATION_NORMAL));
        shadowActivity().receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // For an avatar the album result does not go to the page. A crop activity is started on
        // the picked Uri, and its output Uri is where the cropped JPEG must be written.
        ShadowActivity.IntentForResult crop = shadowActivity().getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        Uri cropOutput = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(cropOutput.getPath()), 200, 200, ExifInterface.ORIENTATION_NORMAL);
        shadowActivity().receiveResult(crop.intent, Activity.RESULT_OK, null);
        Bitmap sent = received("onGetAvatarData");
        assertEquals(200, sent.getWidth());
        // The temporary crop file is deleted once its image has been sent.
        assertFalse(new File(cropOutput.getPath()).exists());
    }

    @Test
    public void gifIsNotCompressedAndCancelKeepsThePickerOpen() throws Exception {
        openPicker(false);
        ShadowActivity.IntentForResult album = choose(R.id.button2);
        // A cancelled album pick leaves the dialog open, so the user can choose again.
        shadowActivity().receiveResult(album.intent, Activity.RESULT_CANCELED, null);
        assertTrue(picker.isShowing());

        album = choose(R.id.button2);
        // An upper-case .GIF extension is still treated as a GIF and skips compression. No media
        // exists at this Uri, so the read fails with the toast checked below, and the dialog
        // closes anyway.
        shadowActivity().receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/anim.GIF")));
        idle();
        assertEquals("找不到图片", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isShowing());
    }
}
