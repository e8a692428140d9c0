/*
 * Renders a project's segments into a video file on the service's worker thread. It rebuilds the
 * segment list from three string lists in the intent and sizes an ARGB frame bitmap from the
 * configured video height. It then hands encoding to a native joiner while holding a partial wake
 * lock. On success it registers the output in the MediaStore and redraws its thumbnail; when
 * cancelled, or when the joiner returns non-zero, it deletes the output instead. The static flags
 * are state that the rest of the app reads and writes, and the "rendering" preference and a local
 * "rendering_progress" broadcast report when the job is finished.
 */
package com.pellania.imagestovideo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * As an IntentService, each start intent is queued and handled one at a time by onHandleIntent on
 * a single worker thread, so the instance fields below hold one job's state at a time.
 */
public class VideoRenderer extends IntentService {

    public static boolean isRendering = false;
    /**
     * Volatile because onTaskRemoved sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    public static volatile boolean isCancelled = false;
    public static boolean useTempFile = false;
    public static boolean showNotification = true;
    /**
     * Set once per job to round(total seconds × frame rate), for example 12.5 s at 30 fps gives
     * 375.
     */
    public static int frameCount = 0;
    public static int currentFrame = 0;

    /**
     * The same id is used for the completion notification and for every cancel call, so they all
     * act on one notification.
     */
    public static int notificationId = 51423;
    int imageWidth = 0;
    int imageHeight = 0;
    String imageMimeType = "";
    String diagVideoName="";
    String videoTitle="";

    /**
     * Drawn, scaled to cover, into the rewritten thumbnail, and recycled at the end of
     * onHandleIntent.
     */
    Bitmap sourceImage;
    float segmentStart;

    /**
     * The frame bitmap is shared with frameDrawer through targetBitmap, and its size also decides
     * the pixel buffer handed to the joiner.
     */
    Bitmap frameBitmap = null;
    Canvas frameCanvas = null;
    FrameRenderer frameDrawer = null;
    ArrayList<Segment> frames;
    /**
     * Both are reset to -1 at the start of each job so progress tracking does not carry over from
     * an earlier one.
     */
    int lastFrameSent = -1;
    int lastNotifiedProgress = -1;
    NotificationCompat.Builder notificationBuilder = null;
    NotificationManager notificationManager = null;
    PowerManager.WakeLock wakeLock = null;

    public VideoRenderer() {
        super("VideoRenderer");
    }

    public VideoRenderer(String name) {
        super(name);
    }

    /**
     * Runs when the app's task is removed. It raises the cancel flag that onHandleIntent checks
     * after renderVideo returns, so the output gets deleted rather than registered, and it clears
     * the progress notification.
     */
    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        VideoRenderer.isCancelled = true;
        showNotification=false;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);

        // set rendering as false:
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed;
        ed = sharedPref.edit();
        ed.putBoolean("rendering", false);
        ed.commit();


        // Released early here; the end of onHandleIntent checks isHeld so it does not release a
        // second time.
        if (wakeLock != null) wakeLock.release();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Captured now because both names go into the completion notification's extras at the end
        // of the job.
        diagVideoName=RenderSettings.videoBaseName;
        videoTitle=RenderSettings.videoBaseName;

        ArrayList<String> thumbnails = intent.getStringArrayListExtra("thumbnails");
        ArrayList<String> effects = intent.getStringArrayListExtra("frame_animations");
        ArrayList<String> textStrings = intent.getStringArrayListExtra("my_strings");

        // Inicializa la lista de frames que se va a renderear
        frames = new ArrayList<>();
        ProjectSaver.stringsToImages(frames, thumbnails);
        ProjectSaver.stringsToAnimations(frames, effects);
        ProjectSaver.stringsToTexts(this, frames, textStrings);
        frameDrawer = new FrameRenderer(frames);


        // Width follows the height: 240→320, 360→480, 480→640 (4:3) and 720→1280 (16:9). Any other
        // height, 1080 for example, keeps 1920.
        int bmpWidth = 1920;
        int h = RenderSettings.videoHeight;
        if (h == 240) bmpWidth = 320;
        else if (h == 360) bmpWidth = 480;
        else if (h == 480) bmpWidth = 640;
        else if (h == 720) bmpWidth = 1280;

        // At 4 bytes per pixel, a 1920×1080 frame takes about 8.3 MB.
        frameBitmap = Bitmap.createBitmap(bmpWidth, h, Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frameBitmap);
        frameDrawer.targetBitmap = frameBitmap;

        // Static and per-job fields are reset here because statics persist across jobs within the
        // process.
        lastFrameSent = -1;
        lastNotifiedProgress = -1;
        segmentStart = 0;
        isCancelled = false;
        showNotification = true;
        frameCount = Math.round(getTotalDuration() * RenderSettings.frameRate);
        isRendering = true;

        // aca se le asigna un wakelock
        final PowerManager pm;
        pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off for the whole render.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        wakeLock.acquire();


        int result = renderVideo();
        // A non-zero result, including 2 for an exception thrown in renderVideo, is handled
        // exactly like a user cancel.
        if (result != 0) VideoRenderer.isCancelled = true;

        if (!VideoRenderer.isCancelled) // if renderer has not been cancelled add the new file to the MediaStore
        {
            // getTimeInMillis gives epoch milliseconds whatever time zone the calendar uses.
            Calendar cale = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            long current = cale.getTimeInMillis();
            File outputFile = FileUtils.getMoviesFile(RenderSettings.outputFileName());
            String albumName = getResources().getString(R.string.app_name);
            // Seconds to milliseconds, for example 12.5 s becomes 12500.
            long totalDuration= (long) (getTotalDuration()*1000);

            ContentValues value = new ContentValues();
            value.put(MediaStore.Images.Media.TITLE, RenderSettings.videoBaseName);
            value.put(MediaStore.Images.Media.DATA, outputFile.getAbsolutePath());
            value.put(MediaStore.Images.Media.DESCRIPTION, "ImagesToVideo");
            value.put(MediaStore.Video.Media.ALBUM, albumName);
            value.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            value.put(MediaStore.Images.Media.DATE_TAKEN, current);
            value.put(MediaStore.Images.Media.SIZE, outputFile.length());
            value.put(MediaStore.Video.Media.DURATION,totalDuration); //duracion del video en milisegundos as a long
            // Lowercasing with Locale.US keeps the bucket hash the same whatever the device
            // locale.
            value.put(MediaStore.Images.Media.BUCKET_ID, outputFile.getParent().toLowerCase(Locale.US).hashCode());
            value.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, outputFile.getParentFile().getName());

            ContentResolver cr = getContentResolver();
            Uri uri = null;
            try {
                uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, value);
            } catch (IllegalArgumentException e) {
                // Android 11 and later refuse a row that names its file (_data): no row, no thumbnail
                e.printStackTrace();
            }

            if (uri!=null) {
                String uriString=uri.toString();
                // The row id is the last path segment of the inserted URI, for example
                // …/video/media/42 gives 42; parseLong throws if that segment is not numeric.
                String videoId=uriString.substring(uriString.lastIndexOf("/")+1);
                Long id=Long.parseLong(videoId);

                // Asking for the MINI_KIND thumbnail makes the provider fetch or build one, which
                // the query below then locates through its file path.
                Bitmap bmp = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(),
                        id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                String filePath="";
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        proj, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId,
                        null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Audio.Media.DATA and Images.Media.DATA both name the same "_data"
                        // column, which is the only column in the projection.
                        int column_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        filePath = cursor.getString(column_index);
                    }
                    cursor.close();
                }
                // The thumbnail is rewritten only when the provider returned a file path for it.
                if (!filePath.isEmpty()){
                    int thumbWidth = bmp.getWidth();
                    int thumbHeight = bmp.getHeight();
                    float ratio = sourceImage.getWidth() / (sourceImage.getHeight() * 1.0f);
                    Bitmap btmp = Bitmap.createBitmap(thumbWidth, thumbHeight,
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(btmp);
                    canvas.drawColor(0);

                    // escala la imagen fuente para cubrir el thumbnail y la centra
                    int drawWidth = (int) (thumbHeight * ratio);
                    int drawHeight;
                    if (drawWidth < thumbWidth) {
                        drawHeight = (int) (thumbWidth / ratio);
                        drawWidth = thumbWidth;
                    } else {
                        drawHeight = thumbHeight;
                    }
                    int left = (thumbWidth - drawWidth) / 2;
                    int top = (thumbHeight - drawHeight) / 2;
                    // Reuses frameDrawer's rectangle and paint instead of allocating new ones.
                    frameDrawer.dstRectF.set(left, top, drawWidth + left, drawHeight + top);
                    canvas.drawBitmap(sourceImage, null, frameDrawer.dstRectF, frameDrawer.paint);

                    File thumbnailFile = new File(filePath);
                    // The provider's file is replaced in place, at quality 90, so its existing row
                    // points at the new image.
                    if (thumbnailFile.exists()) thumbnailFile.delete();
                    // guarda el thumbnail on disk
                    try (FileOutputStream f_out = new FileOutputStream(thumbnailFile))
                    {
                        btmp.compress(Bitmap.CompressFormat.JPEG, 90, f_out);
                        f_out.flush();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Asks the media scanner to index the finished video file.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
            }
        }
        else { // el video ha sido cancelado. Borra el output file si fue creado
            try {
                // This is the same path renderVideo passed to the joiner, so any partial output
                // goes away.
                File outputFile = FileUtils.getMoviesFile(RenderSettings.outputFileName());
                if (outputFile.delete()) {
                    deleteFile (outputFile.getAbsolutePath());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


        //fin de la insercion del nuevo video al mediastore

        frameBitmap.recycle();
        // Clears frameDrawer's reference so the recycled bitmap is not drawn into afterwards.
        this.frameDrawer.targetBitmap = null;
        frameBitmap=null;
        frameCanvas=null;
        // The reference is nulled only when this call does the recycling.
        if(sourceImage!=null) {
            if (!sourceImage.isRecycled()) {
                sourceImage.recycle();
                sourceImage=null;
            }
        }

        // Establece como falsa las flags de rendering
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor ed;
        ed = sharedPref.edit();
        ed.putBoolean("rendering", false);
        if (!VideoRenderer.isCancelled) {
            ed.putBoolean("show_video_created", true);
        }
        ed.commit();

        // Sent once per job, after cleanup and the preference writes, with curr_frame −3 rather
        // than a frame index.
        Intent intent_rendering = new Intent("rendering_progress");
        intent_rendering.putExtra("curr_frame", -3);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_rendering);


        try {
            // The temporary file is removed only when useTempFile is set. Any exception is caught
            // so the notification and wake-lock steps below still run.
            if (VideoRenderer.useTempFile) {
                if (getOutputFile().delete()) { // First try with file.delete
                    // If first delete try fails try with context.deleteFile
                }
                else {
                    deleteFile (getOutputFile()
                            .getAbsolutePath());
                }
            }
        }
        catch (Exception e) {
        }




        if (!VideoRenderer.isCancelled) {
            // The completion notification is posted only on success and only while
            // showNotification is false; the builder is created here if no earlier code built one.
            if (!showNotification) {

                if (notificationBuilder == null) {
                    notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_render_stat)
                            .setContentTitle(RenderSettings.videoBaseName);

                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }

                Intent notificationIntent = new Intent(this, MainActivity.class);
                Bundle bundle=new Bundle();
                bundle.putInt("from_notif", VideoRendererService.fromNotifCompleted);
                bundle.putString("diag_video_name",diagVideoName);
                bundle.putString("video_title",videoTitle);
                notificationIntent.putExtras(bundle);

                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                // so a tap always opens with this job's names.
                PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pIntent);

                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentText(getResources().getString(R.string.completed));
                // Zero max and progress removes the progress bar from the reused builder.
                notificationBuilder.setProgress(0, 0, false);
                Notification notification = notificationBuilder.build();
                notificationManager.notify(notificationId, notification);
            }
        }
        else {
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }

        isRendering = false;
        // isHeld guards against a second release after onTaskRemoved already released the lock.
        if (wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    /**
     * Builds the joiner arguments: a fixed first entry, the temporary path or an empty string,
     * then the final output path. Any Throwable is mapped to 2; otherwise the joiner's own code is
     * returned, where onHandleIntent treats anything non-zero as failure.
     */
    private int renderVideo() {
        String outputPath = FileUtils.getMoviesFile(RenderSettings.outputFileName()).getAbsolutePath();

        String[] param;

        if (useTempFile) {
            File tempFile = getOutputFile();
            param = new String[]{"path0", tempFile.getAbsolutePath(), outputPath};
        } else {
            param = new String[]{"path0", "", outputPath};
        }


        LoadJniJoiner joiner = new LoadJniJoiner(this);

        int result;
        try {
            float totalDur = getTotalDuration();
            int wi = frameBitmap.getWidth();
            int hei = frameBitmap.getHeight();
            int fps = RenderSettings.frameRate;
            // One int per frame pixel, for example 1280×720 = 921,600 ints.
            joiner.pixels = new int[wi * hei];

            result = joiner.run(param, totalDur, wi, hei, fps);
        } catch (Throwable t) {
            Log.e("fromjni", "vk run exeption.", t);
            result = 2;
        }

        return result;
    }

    /**
     * The single temporary file inside MainActivity.workDir, using the configured extension; it is
     * used both when rendering and when cleaning up.
     */
    private static File getOutputFile() {
        return new File(MainActivity.workDir, "fabrito" + RenderSettings.fileExtension);
    }

    /**
     * Sums the segment durations in seconds. An empty list gives 0 and so a frameCount of 0;
     * frames must be built before this is called.
     */
    private float getTotalDuration() {
        float duration = 0;
        for (Iterator iterator = frames.iterator(); iterator.hasNext(); ) {
            duration += ((Segment) iterator.next()).duration;
        }

        return duration;
    }

    /**
     * Decodes in two passes: bounds only first, then the real decode downsampled toward the video
     * height, then rotation from EXIF. Returns null when the bounds pass left the height at 0 or
     * the real decode fails.
     */
    final Bitmap loadBitmap(String filePath) {
        Bitmap bitmap = null;

        BitmapFactory.Options dimentions = new BitmapFactory.Options();
        dimentions.inJustDecodeBounds = true;

        boolean isContent = filePath.startsWith("content://");
        if (isContent) { // this is a path from gallery
            try {
                // The first stream is used up by the bounds decode, so a second one is opened to
                // copy the image.
                try (InputStream stream = getContentResolver().openInputStream(Uri.parse(filePath))) {
                    BitmapFactory.decodeStream(stream, null, dimentions);
                }

                imageHeight = dimentions.outHeight;
                imageWidth = dimentions.outWidth;
                imageMimeType = dimentions.outMimeType;

                try (InputStream inputStream = getContentResolver().openInputStream(Uri.parse(filePath))) {
                    // Content URIs are copied to a fixed-name file in app storage so decodeFile
                    // and ExifInterface can work on a path. Each call overwrites the previous
                    // copy.
                    String fileName = "tempimg.jpg";
                    if (imageMimeType.contains("png")) {
                        fileName = "tempimg.png";
                    }
                    File inputFile = new File(FileUtils.getAppStorageDir(this), fileName);
                    copyStream(inputStream, inputFile);
                    filePath = inputFile.getPath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // decode boundaries:
            BitmapFactory.decodeFile(filePath, dimentions);
            imageHeight = dimentions.outHeight;
            imageWidth = dimentions.outWidth;
            imageMimeType = dimentions.outMimeType;

        }

        if (imageHeight == 0) return null;
        dimentions.inSampleSize = calculateInSampleSize(imageHeight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            dimentions.inPreferQualityOverSpeed = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dimentions.inMutable = true;
        }

        dimentions.inJustDecodeBounds = false;

        // JPEGs have no alpha, so RGB_565 halves the memory to 2 bytes per pixel.
        if (imageMimeType != null && (imageMimeType.contains("jpeg") || imageMimeType.contains("jpg"))) {
            dimentions.inPreferredConfig = Bitmap.Config.RGB_565;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                dimentions.inDither = true;
            }
        }
        // real image decoding:
        bitmap = BitmapFactory.decodeFile(filePath, dimentions);
        if (bitmap == null) return null;

        // Check if it has rotation data:
        Matrix m = getExifRotationMatrix(filePath);
        if (m != null) {
            // createBitmap can return the same instance for an identity matrix, so the source is
            // recycled only when a new bitmap came back.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (rotated != null && rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }


        return bitmap;
    }

    /**
     * Returns the largest power of two s for which height / s still exceeds the video height, or
     * 1. For 3000 with 720: 1500 and 750 pass, 375 does not, so the result is 4. For 1000: 500
     * fails at once, so the result is 1.
     */
    private static int calculateInSampleSize(int height) {
        int inSampleSize = 2;
        int sampleThreshold = RenderSettings.videoHeight;

        for (int h2 = height / 2; h2 > sampleThreshold; h2 = height / inSampleSize) {
            inSampleSize *= 2;
        }
        return inSampleSize / 2;
    }

    /**
     * Copies in 4 KB chunks until read returns −1. The output is closed in finally, exceptions are
     * logged here rather than passed to the caller, and the caller closes the input stream.
     */
    private static void copyStream(InputStream input, File targetFile) {
        try {
            OutputStream outputStream = new FileOutputStream(targetFile);
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer, 0, 4096)) >= 0) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                outputStream.close();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns null for normal, unknown or missing orientation so the caller skips the rotation
     * copy; an exception thrown before the matrix is created also yields null.
     */
    private static Matrix getExifRotationMatrix(String filePath) {
        boolean hasTransform = true;
        Matrix transformMatrix = null;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            transformMatrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    hasTransform = false;
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    transformMatrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    transformMatrix.setRotate(180);
                    break;
                // A vertical flip is a 180° rotation followed by a horizontal mirror; postScale
                // applies after the rotation.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    transformMatrix.setRotate(180);
                    transformMatrix.postScale(-1, 1);
                    break;
                // Transpose is a 90° rotation then a mirror, and transverse below is −90° then a
                // mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    transformMatrix.setRotate(90);
                    transformMatrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    transformMatrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    transformMatrix.setRotate(-90);
                    transformMatrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    transformMatrix.setRotate(-90);
                    break;
                default:
                    hasTransform = false;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!hasTransform) {
            transformMatrix = null;
        }
        return transformMatrix;
    }

}
