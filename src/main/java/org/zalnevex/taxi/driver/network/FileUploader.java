/*
 * Lets a web page pick or photograph an image and upload it. pickPhoto starts a chooser through
 * the controller, and the controller hands the activity result back to onActivityResult. That
 * method resolves the image Uri and starts the background upload. reportStatus later passes the
 * upload's outcome to the page's JavaScript callback. The same instance must receive the result,
 * because photoPath, set when the camera intent is built, is read again there.
 */
package org.zalnevex.taxi.driver.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.zalnevex.taxi.driver.CustomApplication;
import org.zalnevex.taxi.driver.DriverUtils;
import org.zalnevex.taxi.driver.R;

public class FileUploader {

    protected WebViewController controller;
    protected String uploadUrl;
    protected String fieldName;
    protected String cookies;
    protected String callbackId;
    protected String photoPath;

    public FileUploader(WebViewController controller,
            String uploadUrl,
            String fieldName,
            String cookies,
            String callbackId) {
        this.controller = controller;
        this.uploadUrl = uploadUrl;
        this.fieldName = fieldName;
        this.cookies = cookies;
        this.callbackId = callbackId;
    }

    public void pickPhoto() {
        // Only one upload runs at a time; while one is running, no chooser is opened.
        if (controller.isUploadInProgress()) {
            DriverUtils
                    .showToastIfInForeground("File already uploading in background");
        } else {
            final Intent chooserIntent = Intent
                    .createChooser(new Intent(Intent.ACTION_GET_CONTENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("image/*"),
                            CustomApplication.instance
                                    .getString(R.string.common_choose_upload));

            // When a camera intent exists, it becomes the chooser's main target and the gallery
            // chooser is added as an initial intent, so both choices appear in one list; otherwise
            // only the gallery chooser opens.
            final Intent captureIntent = createCaptureIntent();
            if (captureIntent != null) {
                launchIntent(Intent
                        .createChooser(captureIntent,
                                CustomApplication.instance
                                        .getString(R.string.common_choose_upload))
                        .putExtra(
                                Intent.EXTRA_INITIAL_INTENTS,
                                new Intent[] {
                                        chooserIntent
                                }));
            } else {
                launchIntent(chooserIntent);
            }
        }
    }

    public void onActivityResult(int resultCode, Intent data) {
        // A cancelled pick does nothing at all, so the page's callback is not called in that case.
        if (resultCode != Activity.RESULT_CANCELED) {
            Uri result = data != null && resultCode == Activity.RESULT_OK ? data
                    .getData() : null;
            // A camera app may return an intent with no uri; the photo is then in its file. The
            // system may make that file empty before the camera starts, so only content counts.
            if (result == null && photoPath != null
                    && resultCode == Activity.RESULT_OK) {
                final File file = new File(photoPath);
                if (file.length() > 0) {
                    result = Uri.fromFile(file);
                    CustomApplication.instance.sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            result));
                }
            }
            // With no image the page's callback gets a null argument. Otherwise the upload starts
            // in the background, and a progress dialog shows until the result broadcast dismisses
            // it.
            if (result == null) {
                controller.callJs(callbackId, null);
            } else {
                org.zalnevex.taxi.driver.net.FileUploader.startUpload(uploadUrl,
                        fieldName,
                        cookies,
                        result);
                controller.showProgress();
            }
        }
    }

    /**
     * Any failure to start the intent, such as no app able to handle it, is logged and reported
     * with a toast instead of propagating.
     */
    protected void launchIntent(Intent intent) {
        try {
            controller.startIntent(intent);
        } catch (Exception e) {
            DriverUtils.logError(e);
            DriverUtils.showToast(R.string.common_uploads_disabled);
        }
    }

    public void reportStatus(String status) {
        controller.callJs(callbackId, status);
    }

    protected Intent createCaptureIntent() {
        Intent captureIntent = null;

        final File dcimDirectory = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // mkdirs returns false when the folder already exists, so success is judged by exists
        // afterwards.
        dcimDirectory.mkdirs();
        if (!dcimDirectory.exists()) {
            DriverUtils.showToastIfInForeground("Cannot create folder \""
                    + dcimDirectory.getAbsolutePath() + "\"");
        } else {
            final File imageDirectory = new File(
                    dcimDirectory.getAbsolutePath() + File.separator
                            + "driverapp-photos");
            imageDirectory.mkdirs();
            if (!imageDirectory.exists()) {
                DriverUtils.showToastIfInForeground("Cannot create folder \""
                        + imageDirectory.getAbsolutePath() + "\"");
            } else {
                // Named by the current time in milliseconds so each capture gets its own file
                // under DCIM/driverapp-photos; the camera is told to write its output to this
                // path.
                photoPath = imageDirectory.getAbsolutePath() + File.separator
                        + System.currentTimeMillis() + ".jpg";
                captureIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(
                                        photoPath)))
                        .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            }
        }

        return captureIntent;
    }

}
