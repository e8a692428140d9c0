/*
 * Turns a list of image segments into an MP4 file on an IntentService worker thread, then
 * publishes it. onHandleIntent rebuilds the segments and render settings from string extras,
 * allocates one frame bitmap sized from the video height, and starts the native encoder through
 * runEncoder. renderFrame is written as the per-frame callback: it maps a frame number to a
 * segment, loads that segment's image once, draws it with the effect for the current phase plus
 * its text, and copies the pixels out. The static volatile paused and cancelRequested flags are
 * polled for every frame. After encoding, a successful file is registered in MediaStore with a
 * replaced thumbnail, while a cancelled or failed one is deleted; either way the result is
 * reported through shared preferences, a local broadcast and, when the screen is not open, a
 * notification.
 */
package com.pellania.imagestovideo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Servicio que renderiza imágenes a vídeo
 */
public class VideoRendererService extends IntentService {

    /**
     * The same id is used to create the channel on API 26 and above and to build every
     * notification, so both must match for the notifications to appear on those versions.
     */
    public static String notificationChannelId = "my_channel_01";
    /**
     * Copied from RenderSettings.videoBaseName when each intent starts and put into the
     * notification extras as "video_title".
     */
    private String videoTitle = "";

    // flags de pausa y cancelación del renderizado
    public static volatile boolean paused = false;
    /**
     * Set by onTaskRemoved or by a nonzero encoder result, and reset to false just before
     * encoding. renderFrame stops on it, and after encoding it decides between publishing and
     * deleting the file.
     */
    public static volatile boolean cancelRequested = false;

    // id de la notificación mientras se renderiza
    public static int renderNotificationId = 51423;

    // id de la notificación cuando se completa
    public static int completedNotificationId = 51424;

    /**
     * Rewritten for every drawn frame from the elapsed seconds and broadcast as "curr_frame".
     */
    public static int currentFrame = 0;

    // flags para saber de donde se llamo al abrir la app
    public static int fromNotifRendering = 1;
    /**
     * Written both to the "from_notif" preference and to the completion notification's extras.
     */
    public static int fromNotifCompleted = 2;
    public static int fromNotifOther = 3;
    /**
     * Start time in seconds of the segment being drawn, grown by the previous segment's duration
     * on each switch; renderFrame subtracts it to get time within the segment.
     */
    float segmentStart;
    /**
     * Rebuilt for each intent; getTotalDuration and renderFrame both require it to be set before
     * they run.
     */
    ArrayList<Segment> segments;


    /**
     * Width, height and MIME type from the most recent bounds-only decode in decodeBitmap; each
     * call overwrites them.
     */
    int imageWidth = 0;
    int imageHeight = 0;
    String imageMimeType = "";
    /**
     * One frame buffer reused for every frame: renderFrame draws into it through frameCanvas and
     * then copies its pixels out.
     */
    Bitmap frameBitmap = null;
    Canvas frameCanvas = null;
    /**
     * Created from segments in onHandleIntent; renderFrame uses its shared matrix, paint and
     * rectangles for every effect.
     */
    FrameRenderer frameRenderer = null;
    /**
     * -1 means no segment image is loaded yet, so the first frame always loads one.
     */
    int lastSegmentIndex = -1;
    /**
     * Image of the segment being drawn, recycled when the segment changes; the last one loaded is
     * reused for the MediaStore thumbnail.
     */
    Bitmap currentImage;

    /**
     * Starts at -1 so the first drawn frame always posts a progress notification.
     */
    int lastProgress = -1;

    /**
     * Both are set by createNotification; the builder is null-checked before reuse and rebuilt if
     * missing.
     */
    NotificationCompat.Builder notificationBuilder = null;
    NotificationManager notificationManager = null;

    /**
     * Partial wake lock held during encoding so the CPU keeps running with the screen off.
     */
    PowerManager.WakeLock wakeLock = null;
    /**
     * MediaStore Uri of the published video, or a file Uri if the insert threw; it stays null if
     * the insert returned null.
     */
    Uri outputUri = null;
    final ArrayList<Bitmap> bitmaps = new ArrayList<>();

    /**
     * IntentService needs this no-argument constructor so the system can create the service; the
     * string names its worker thread.
     */
    public VideoRendererService() {
        super("VideoRendererService");
    }

    public VideoRendererService(String name) {
        super(name);
    }

    /**
     * When the app's task is removed, this flags a cancel, so renderFrame returns false on its
     * next frame, drops the foreground state, deletes the partial output and releases the wake
     * lock.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cancelRequested = true;
        stopForeground(true);
        deleteOutputFile();
        MainActivity.setRendering(this, false);
        releaseWakeLock();
    }

    /**
     * Only delegates; IntentService queues the intent and hands it to onHandleIntent on its worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set before createNotification because that method puts videoTitle into the
        // notification's extras.
        videoTitle = RenderSettings.videoBaseName;
        // acemos visible y la notificacion de renderización
        createNotification();

        // Called right after createNotification, which guarantees a non-null builder, so the
        // service stays in the foreground during the long encode.
        startForeground(renderNotificationId, notificationBuilder.build());

        // obtenemos los datos que se pasaron
        ArrayList<String> thumbnails = intent.getStringArrayListExtra("thumbnails");
        // Each list is read by its extra key; a key that is missing gives null.
        ArrayList<String> frameAnimations = intent.getStringArrayListExtra("frame_animations");
        ArrayList<String> myStrings = intent.getStringArrayListExtra("my_strings");
        ArrayList<String> videoSettings = intent.getStringArrayListExtra("video_settings");
        // A fresh list per intent, so segments from an earlier render never carry over.
        segments = new ArrayList<>();

        // convertimos los datos strings a datos que entienda el renderizador
        ProjectSaver.stringsToImages(segments, thumbnails);
        // All three segment calls take the same list, with the images call first;
        // stringsToVideoSettings receives only its strings.
        ProjectSaver.stringsToAnimations(segments, frameAnimations);
        ProjectSaver.stringsToTexts(this, segments, myStrings);
        ProjectSaver.stringsToVideoSettings(videoSettings);


        // Built after the segments are filled, since the renderer is given that list.
        frameRenderer = new FrameRenderer(segments);

        // determinamos el ancho y generamos el bitmap al tamaño acorde
        int videoHeight = RenderSettings.videoHeight;
        // Heights map to widths as 240 to 320, 360 to 480, 480 to 640 and 720 to 1280; any other
        // height, such as 1080, gets 1920.
        int videoWidth;
        if (videoHeight == 240) {
            videoWidth = 320;
        } else if (videoHeight == 360) {
            videoWidth = 480;
        } else if (videoHeight == 480) {
            videoWidth = 640;
        } else if (videoHeight == 720) {
            videoWidth = 1280;
        } else {
            videoWidth = 1920;
        }

        // ARGB_8888 uses four bytes per pixel, so a 1280 by 720 frame takes 3,686,400 bytes.
        frameBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        frameCanvas = new Canvas(frameBitmap);
        // pasamos un puntero a frame renderer para que el dibuje el fondo del segmento
        frameRenderer.targetBitmap = frameBitmap;

        // Instance fields survive between intents handled by the same service instance, so the
        // per-render state is reset here.
        lastSegmentIndex = -1;
        lastProgress = -1;
        segmentStart = 0.0f;
        cancelRequested = false;

        // The 30-second timeout releases the lock by itself if releaseWakeLock is never reached.
        final PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
            // mantenemos despierto al procesador hasta por 30 segundos
            // cuando se libere se desbloqueara para que se apague
            wakeLock.acquire(30000);
        }

        // ** renderiza **//
        // a failed encode publishes nothing, as a cancel does
        if (runEncoder() != 0) cancelRequested = true;
        // *************** //

        if (!cancelRequested) {

            // obtenemos la hora y el nombre actual para registrar el video en MediaStore
            final long dateTaken = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            // Same path runEncoder wrote to, since both come from RenderSettings.outputFileName.
            File moviesFile = FileUtils.getMoviesFile(RenderSettings.outputFileName());
            String albumName = getResources().getString(R.string.app_name);
            // duration values are seconds, while MediaStore duration is milliseconds. Example: 12.5 s
            // gives 12500.
            long duration = (long)(getTotalDuration() * 1000);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.VideoColumns.TITLE, RenderSettings.videoBaseName);
            // DATA holds the absolute file path that MediaStore records for the entry.
            values.put(MediaStore.Video.VideoColumns.DATA, moviesFile.getAbsolutePath());
            values.put(MediaStore.Video.VideoColumns.DESCRIPTION, "ImagesToVideo");
            values.put(MediaStore.Video.VideoColumns.ALBUM, albumName);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
            // File length in bytes; File.length gives 0 if the file does not exist.
            values.put(MediaStore.Video.VideoColumns.SIZE, moviesFile.length());
            values.put(MediaStore.Video.VideoColumns.DURATION, duration);
            // This is the hash of the lower-cased full folder path. Locale.US keeps the lower-casing
            // the same under every device locale.
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, moviesFile.getParent().toLowerCase(Locale.US).hashCode());
            // Display name is only the last folder name of the path, while BUCKET_ID is built from
            // the full folder path.
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, moviesFile.getParentFile().getName());

            // agremos el video a MediaStore
            ContentResolver contentResolver = getContentResolver();
            try {
                // If insert throws, a file Uri is used instead; its last path segment is the file
                // name, for example "clip.mp4", which fails the numeric test below, so the
                // thumbnail step is skipped but the media scan broadcast is still sent.
                outputUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception ex) {
                outputUri = Uri.fromFile(moviesFile);
            }

            // creamos un nuevo thumbnail para el video
            if (outputUri != null) {
                // For a MediaStore Uri ending in "/42", the text after the last slash is "42", the
                // video's row id.
                String uriString = outputUri.toString();
                final int ind = uriString.lastIndexOf("/");
                String videoId = uriString.substring(ind + 1);

                // Accepts an optional sign, digits and an optional decimal part; "42" passes,
                // while a file name does not.
                if (videoId.matches("[-+]?\\d*\\.?\\d+")) {
                    long id = Long.parseLong(videoId);
                    // The returned thumbnail is used only for its width and height, to size the
                    // replacement image.
                    Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);

                    String thumbUrl = "";
                    String[] projection = { MediaStore.Video.Thumbnails.DATA };
                    // Looks up the file path of the stored thumbnail for this video id; only the
                    // first row is read.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId,
                            null,
                            null);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                            thumbUrl = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }

                    // A replacement is written only when MediaStore reported a thumbnail file
                    // path.
                    if (!thumbUrl.isEmpty()) {
                        // After a complete render, currentImage holds the image of the last
                        // segment drawn.
                        if (currentImage != null) {
                            // escalamos la última imagen cargada al tamaño del thumb (recorte centrado)
                            FrameRenderer renderer = frameRenderer;
                            Bitmap image = currentImage;
                            int thumbWidth = thumb.getWidth();
                            int thumbHeight = thumb.getHeight();
                            // The image is scaled to cover the thumbnail and centered, cropping
                            // the overflow. Example: ratio 0.75 into 512 by 384 gives scaledWidth
                            // 288, which is under 512, so the size becomes 512 by 682 with top at
                            // -149.
                            float ratio = image.getWidth() / (image.getHeight() * 1.0f);
                            Bitmap thumbBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                            Canvas thumbCanvas = new Canvas(thumbBitmap);
                            thumbCanvas.drawColor(0);
                            int scaledWidth = (int) (thumbHeight * ratio);
                            int scaledHeight;
                            // A scaled width narrower than the thumbnail means height-fitting
                            // leaves side gaps, so the width is fitted instead and the height
                            // grows.
                            if (scaledWidth < thumbWidth) {
                                scaledHeight = (int) (thumbWidth / ratio);
                                scaledWidth = thumbWidth;
                            } else {
                                scaledHeight = thumbHeight;
                            }
                            int left = (thumbWidth - scaledWidth) / 2;
                            int top = (thumbHeight - scaledHeight) / 2;
                            // Reuses the renderer's dstRect and paint, which are free once
                            // encoding has ended.
                            renderer.dstRect.set(left, top, scaledWidth + left, scaledHeight + top);
                            // A recycled image can no longer be drawn, so no replacement file is
                            // written in that case.
                            if (!image.isRecycled()) {
                                thumbCanvas.drawBitmap(image, null, renderer.dstRect, renderer.paint);
                            } else {
                                thumbBitmap.recycle();
                                thumbBitmap = null;
                            }

                            if (thumbBitmap != null) {
                                // reemplazamos el thumb actual con esa imagen
                                File prev_image = new File(thumbUrl);
                                if (prev_image.exists()) {
                                    prev_image.delete();
                                }

                                // Overwrites MediaStore's thumbnail file with a JPEG at quality
                                // 90; write failures are only printed.
                                try (FileOutputStream out = new FileOutputStream(prev_image)) {
                                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.flush();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                thumbBitmap.recycle();
                            }
                        }
                    }
                }

                // Asks the media scanner to index the file path, which also runs when the insert
                // fell back to a file Uri.
                Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(moviesFile));
                sendBroadcast(i);
            }
            // Null when the insert returned null.
            MainActivity.createdVideoUri = outputUri;
        } else {
            // A cancel or a nonzero encoder result removes the partial output instead of
            // publishing it.
            deleteOutputFile();
        }

        // liberamos memoria
        frameBitmap.recycle();
        // The frame buffer is released here, after encoding and the thumbnail step; the renderer's
        // reference to it is cleared with it.
        frameBitmap = null;
        frameRenderer.targetBitmap = null;
        frameCanvas = null;
        // Recycled only after the thumbnail step, which still needed it.
        if (currentImage != null && !currentImage.isRecycled()) {
            currentImage.recycle();
            currentImage = null;
        }

        MainActivity.setRendering(this, false);
        releaseWakeLock();

        // si el app no esta abierto y la cancelación no es requerida (es decir se completo el renderizado)
        // notificamos que se completo
        if (!com.pellania.editor.RenderVideoFragment.isActive && !cancelRequested) {

            // recreamos la notificación en caso de que alguien la haya matado
            if (notificationBuilder == null) {
                // Rebuilds the builder if it is missing, so the completion message can still be
                // shown.
                createNotification();
            }

            // ponemos el flag de que se completo la notificación
            FileUtils.putIntPref(this, "from_notif", VideoRendererService.fromNotifCompleted);

            // cuando se abre de la notifificación usaremos este intent
            Intent i = new Intent(this, MainActivity.class);
            // These extras tell MainActivity that it was opened from the completion notification,
            // with the title and the video Uri, which may be null.
            Bundle b = new Bundle();
            b.putInt("from_notif", VideoRendererService.fromNotifCompleted);
            b.putString("video_title", videoTitle);
            b.putString("created_video_uri", outputUri != null ? outputUri.toString() : null);
            i.putExtras(b);

            // Request code 0 and MainActivity match the PendingIntent made in createNotification,
            // so FLAG_UPDATE_CURRENT replaces that intent's extras with the completion ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            // cambiamos el mensaje y hacemos que la notificación se cierre al tocarla
            notificationBuilder.setContentIntent(pendingIntent);
            // Auto-cancel removes the notification once it is tapped.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentText(getResources().getString(R.string.completed));
            notificationBuilder.setProgress(0, 0, false);
            // Posted under a different id from the foreground notification, so
            // stopForeground(true) below removes only the progress notification and leaves this
            // one.
            notificationManager.notify(VideoRendererService.completedNotificationId, notificationBuilder.build());
        }

        // commit writes synchronously, so these flags are stored before the broadcast below is
        // sent.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean("rendering", false);
        if (!cancelRequested) {
            // Set only on success, so a cancelled run never asks for the video-created view.
            editor.putBoolean("show_video_created", true);
        }
        editor.commit();

        // notificamos por broadcast para que aparezca la vista de video creado
        final Intent intent2 = new Intent("rendering_progress");
        // Shares the "rendering_progress" action with the per-frame updates; the
        // "created_video_uri" extra marks the final message, as "cancelled", a Uri string or null.
        if (cancelRequested) {
            intent2.putExtra("created_video_uri", "cancelled");
        } else {
            intent2.putExtra("created_video_uri", outputUri != null ? outputUri.toString() : null);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

        // Drops the foreground state and its progress notification before the service stops.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Ejecuta el renderizador de video con sus parametros correspondientes
     */
    private int runEncoder() {
        int ret;

        // Built from the same output name as in onHandleIntent, so the file that is published or
        // deleted afterwards is this one.
        File moviesFile = FileUtils.getMoviesFile(RenderSettings.outputFileName());
        String outPath = moviesFile.getAbsolutePath();
        String[] pathsStr;

        // arreglo de tamaño 3; el ultimo item es la ruta de salida
        if (RenderSettings.hasAudio) {
            // The encoder gets three strings: the literal "path0", the first audio path or an
            // empty string, and the output path last.
            pathsStr = new String[]{"path0", RenderSettings.audioPaths[0], outPath};
        } else {
            pathsStr = new String[]{"path0", "", outPath};
        }

        // The encoder object receives this service in its constructor.
        JNI jni = new JNI(this);
        try {
            // pasamos los datos del proyecto al renderizador
            float totalDuration = getTotalDuration(); // duración total
            // The frame size comes from frameBitmap, so this must run after onHandleIntent has
            // created it, and frameBuffer gets width times height ints, for example 921,600 for
            // 1280 by 720.
            int frameWidth = frameBitmap.getWidth();
            int frameHeight = frameBitmap.getHeight();
            int frameRate = RenderSettings.frameRate;
            int bitRate = RenderSettings.videoWidth;
            int totalFrames = RenderSettings.currentFrame;

            // jni necesita un arreglo reservado con el tamaño para un frame
            jni.frameBuffer = new int[frameWidth * frameHeight];
            // iniciamos el renderizado de video
            ret = jni.run(pathsStr, totalDuration, frameWidth, frameHeight, frameRate, bitRate, totalFrames);

        } catch (Throwable t) {
            // Any Throwable, including errors raised from native code, is logged and turned into
            // 2; being nonzero, this makes onHandleIntent treat the run as a failure and delete
            // the file.
            Log.e("fromjni", "vk run exeption.", t);
            ret = 2;
        }
        // onHandleIntent treats 0 as success and any other value as failure.
        return ret;
    }

    /**
     * Obtiene la duración total de todos los frames
     */
    private float getTotalDuration() {
        // This is the sum of the segments' duration values in seconds, and 0 when there are no
        // segments.
        float totalDuration = 0.f;

        // Example: durations 2.0, 3.0 and 1.5 give 6.5 seconds.
        for (Segment seg: segments) {
            totalDuration += seg.duration;
        }
        return totalDuration;
    }

    /*
     * Callback para que vaya generando cada frame del video.
     * Retornar false detiene el procesamiento.
     * @param pixels pixels del frame, neceistian ser establecidos
     * @param num numero de frame
     */
    public final boolean renderFrame(int[] pixels, int num) {

        // Any frame numbered above frameCount ends the encode.
        if (num > RenderSettings.frameCount) {
            return false;
        }

        // This blocks the encoding thread while paused, polling every 50 ms. An interrupt is only
        // logged and the wait continues. A cancel ends the wait.
        while (paused && !cancelRequested) {
            try {
                // Sleeping instead of returning keeps the encoder waiting on the current frame, so
                // it resumes at the same frame number.
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        // Checked after the pause loop too, so a cancel during a pause stops encoding at once.
        if (cancelRequested) {
            // cuando retornar false se cancelará el renderizado
            return false;
        }

        // Frame number to seconds; at 30 frames per second, frame 45 is 1.5 s.
        float elapsedSecs = num / (RenderSettings.frameRate * 1.0f);
        // The segment is the first one whose running total of durations reaches the elapsed time.
        // Example: durations 2 and 3 put 1.5 s and exactly 2.0 s in segment 0 and 2.1 s in segment
        // 1.
        int slideIndex = 0;
        float sum = 0;
        Segment currentSlide;

        // averiguamos la posición actual del frame en el proyecto
        for (; slideIndex < segments.size(); slideIndex++) {
            sum += segments.get(slideIndex).duration;
            if (elapsedSecs <= sum) {
                break;
            }
        }

        // A time past the total duration falls through the loop, so it is clamped to the last
        // segment.
        if (slideIndex >= segments.size()) {
            slideIndex = segments.size() - 1;
        }

        // solo procesamos la imagen en caso de que el frame sea de una imagen nueva
        if (slideIndex != lastSegmentIndex) {
            // The previous segment's image is freed before the next is loaded, so only one source
            // image is held at a time.
            if (currentImage != null && !currentImage.isRecycled()) {
                currentImage.recycle();
                currentImage = null;
            }

            // aquí se utiliza Glide para cargar la imagen
            currentSlide = segments.get(slideIndex);
            // Example: video height 720 and a stored height of 3000 give sample 4, so a 4000 by
            // 3000 image is requested at 1000 by 750. A stored height of -1 gives sample 1 and
            // stays -1.
            int sample = calculateSampleSize(currentSlide.size.y);
            int width = currentSlide.size.x / sample;
            int height = currentSlide.size.y / sample;
            // Sizes that stay -1 skip Glide and use the direct decode instead.
            if (width == -1 || height == -1) {
                currentImage = loadSegmentBitmap(segments.get(slideIndex));
            } else {
                try {
                    // Blocks this worker thread until Glide delivers a bitmap fitted inside width
                    // by height, with disk caching off; any exception falls back to
                    // loadSegmentBitmap.
                    currentImage = Glide.with(getApplicationContext())
                            .asBitmap().load(currentSlide.path)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter()
                            .submit(width, height).get();
                } catch (Exception ex) {
                    currentImage = loadSegmentBitmap(segments.get(slideIndex));
                }
            }
            // A 1 by 1 bitmap keeps the drawing code from meeting a null image or a zero size when
            // both loaders fail.
            if (currentImage == null) currentImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

            // aseguramos que se ponga un estilo de texto si lo tiene el frame
            if (segments.get(slideIndex).style != null) {
                // The renderer's text style is set only for segments that have one, and text is
                // drawn only for those segments.
                frameRenderer.setStyle(segments.get(slideIndex).style);
            }

            // calculamos el factor en el que tenemos que multiplicar los valores de los textos
            // para alcanzar el tamaño de preview (ancho 320 y alto 200)
            float scaleFactor;
            // The preview box is 320 by 200. An image narrower than 1.6:1 is height-bound, so the
            // frame height over 200 is used; otherwise the frame width over 320. Example on 1280
            // by 720: ratio 1.333 gives 240 > 200, so 3.6; ratio 2 gives 4.
            float bitmapRatio = (currentImage.getWidth() / (currentImage.getHeight() * 1.f));

            if (320.f / bitmapRatio > 200.f) {
                scaleFactor = frameRenderer.targetBitmap.getHeight() / 200.f;
            } else {
                scaleFactor = frameRenderer.targetBitmap.getWidth() / 320.f;
            }

            // multiplicamos los valores para adecuarlos al nuevo tamaño
            // The Segment's own settings are scaled in place. lastSegmentIndex makes this happen
            // once per switch into the segment.
            if (currentSlide.settings != null) {
                currentSlide.settings.focusX *= scaleFactor;
                currentSlide.settings.focusY *= scaleFactor;
            }

            // Entering a segment adds the previous segment's duration. With durations 2, 3 and 4,
            // segmentStart becomes 2 and then 5. This is only correct when each segment is entered
            // right after the one before it.
            if (slideIndex - 1 >= 0) {
                segmentStart += segments.get(slideIndex - 1).duration;
            }
            // Recording the index here makes the loading and scaling above run once per segment,
            // not per frame.
            lastSegmentIndex = slideIndex;
        }

        // calculamos y dibujamos el frame correspondiente
        FrameRenderer renderer = frameRenderer;
        Canvas canvas = frameCanvas;
        Bitmap image = currentImage;
        // Seconds into the current segment; 3.5 s elapsed with segmentStart 2 gives 1.5.
        float time = elapsedSecs - segmentStart;
        // A segment without settings is drawn by the plain centered branch at the end, with text
        // and no effect.
        VideoSettings settings = renderer.segments.get(slideIndex).settings;
        if (settings != null) {
            // The matrix and alpha are shared and changed by the effects, so they are reset before
            // each frame's drawing.
            renderer.matrix.reset();
            renderer.paint.setAlpha(255);

            // elegimos el efecto según la parte del segmento: entrada, principal o salida
            int effect;
            float effectDuration;
            // The intro covers [0, introDuration) and the outro covers (duration - outroDuration,
            // duration]. The rest is the main part, and effectDuration is the length of whichever
            // part is chosen. Example: duration 5, intro 1 and outro 1 give the intro at t=0.5, the
            // main part at t=2 with effectDuration 3, and the outro at t=4.5.
            if (time < settings.enterDuration) {
                effect = settings.enterEffect;
                effectDuration = settings.enterDuration;
            } else if (time > settings.host.duration - settings.exitDuration) {
                effect = settings.exitEffect;
                effectDuration = settings.exitDuration;
            } else {
                effect = settings.duringEffect;
                // Length of the main part, for example 5 - 1 - 1 = 3 seconds.
                effectDuration = settings.host.duration - settings.enterDuration - settings.exitDuration;
            }

            // Codes 1 and 2 both use drawSlideTransition and codes 3 and 4 both use
            // drawWipeTransition; each code above 4 is drawn inline below, and any other code uses
            // the plain centered drawing.
            switch (effect) {
                case 1:
                    renderer.drawSlideTransition(settings, canvas, image, time, effectDuration);
                    break;
                case 2:
                    renderer.drawSlideTransition(settings, canvas, image, time, effectDuration);
                    break;
                case 3:
                    renderer.drawWipeTransition(settings, canvas, image, time, effectDuration);
                    break;
                case 4:
                    renderer.drawWipeTransition(settings, canvas, image, time, effectDuration);
                    break;
                // Every inline case first fits the image inside the canvas: width-fitted, unless
                // that makes it too tall, then height-fitted. Example: a square image on 1280 by
                // 720 gives fitHeight 1280, so the size becomes 720 by 720.
                case 5: {
                    // acercamiento progresivo
                    int width = canvas.getWidth();
                    int height = canvas.getHeight();
                    float ratio = image.getWidth() / (image.getHeight() * 1.0f);
                    float canvasWidth = width;
                    float fitHeight = canvasWidth / ratio;
                    float canvasHeight = height;
                    float fitWidth;
                    if (fitHeight > canvasHeight) {
                        fitHeight = canvasHeight;
                        fitWidth = canvasHeight * ratio;
                    } else {
                        fitWidth = canvasWidth;
                    }
                    // Grows linearly from the fitted size at the start of the main part to zoom
                    // times it at the end. Example: zoom 1.5 halfway through gives 1.25 times
                    // fitWidth.
                    float zoomRange = settings.zoom - 1.0f;
                    float scaledWidth = (1.0f + (time - settings.enterDuration) / effectDuration * zoomRange) * fitWidth;
                    float scaledHeight = scaledWidth / ratio;
                    // x and y are read from renderer.offset right after these two calls, so they
                    // must run first.
                    renderer.prepareBounds(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                    renderer.computeOffset(settings, canvas, time, renderer.dstRectF, renderer.fillRect);
                    float x = renderer.offset.x;
                    float y = renderer.offset.y;
                    float left = (canvasWidth - scaledWidth) / 2.0f + x;
                    float top = (canvasHeight - scaledHeight) / 2.0f + y;
                    renderer.imageBounds.set(left, top, renderer.dstRectF.width() + left, renderer.dstRectF.height() + top);
                    // preScale then postTranslate on the reset matrix scales source pixels to the
                    // target size and then moves them to left and top.
                    float scaleX = scaledWidth / (image.getWidth() * 1.0f);
                    float scaleY = scaledHeight / (image.getHeight() * 1.0f);
                    renderer.matrix.preScale(scaleX, scaleY);
                    renderer.matrix.postTranslate(left, top);
                    // The background fills the whole frame first, so areas the scaled image does
                    // not cover are not left from the previous frame.
                    canvas.drawColor(renderer.backgroundColor);
                    canvas.drawBitmap(image, renderer.matrix, renderer.paint);
                    break;
                }
                // The mirror of case 5: zoom times the fitted size at the start of the main part,
                // shrinking to 1 by its end. Example: zoom 2 halfway through gives 1.5 times
                // fitWidth.
                case 6: {
                    // alejamiento progresivo
                    int width = canvas.getWidth();
                    int height = canvas.getHeight();
                    float ratio = image.getWidth() / (image.getHeight() * 1.0f);
                    float canvasWidth = width;
                    float fitHeight = canvasWidth / ratio;
                    float canvasHeight = height;
                    float fitWidth;
                    if (fitHeight > canvasHeight) {
                        fitHeight = canvasHeight;
                        fitWidth = canvasHeight * ratio;
                    } else {
                        fitWidth = canvasWidth;
                    }
                    float zoom = settings.zoom;
                    float scaledWidth = fitWidth * (zoom - (time - settings.enterDuration) / effectDuration * (zoom - 1.0f));
                    float scaledHeight = scaledWidth / ratio;
                    renderer.prepareBounds(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                    renderer.computeOffset(settings, canvas, time, renderer.dstRectF, renderer.fillRect);
                    float x = renderer.offset.x;
                    float y = renderer.offset.y;
                    float left = (canvasWidth - scaledWidth) / 2.0f + x;
                    float top = (canvasHeight - scaledHeight) / 2.0f + y;
                    renderer.imageBounds.set(left, top, renderer.dstRectF.width() + left, renderer.dstRectF.height() + top);
                    float scaleX = scaledWidth / (image.getWidth() * 1.0f);
                    float scaleY = scaledHeight / (image.getHeight() * 1.0f);
                    renderer.matrix.preScale(scaleX, scaleY);
                    renderer.matrix.postTranslate(left, top);
                    canvas.drawColor(renderer.backgroundColor);
                    canvas.drawBitmap(image, renderer.matrix, renderer.paint);
                    break;
                }
                // When the main effect is code 6, the image enters already at zoom size, which is
                // the size case 6 draws at its first frame, so the hand-off has no jump.
                case 7: {
                    // la imagen entra deslizándose desde la derecha
                    int width = canvas.getWidth();
                    int height = canvas.getHeight();
                    float ratio = image.getWidth() / (image.getHeight() * 1.0f);
                    float canvasWidth = width;
                    float fitHeight = canvasWidth / ratio;
                    float canvasHeight = height;
                    float fitWidth;
                    if (fitHeight > canvasHeight) {
                        fitHeight = canvasHeight;
                        fitWidth = canvasHeight * ratio;
                    } else {
                        fitWidth = canvasWidth;
                    }
                    float scaledHeight;
                    float scaledWidth;
                    if (settings.duringEffect == 6) {
                        scaledWidth = settings.zoom * fitWidth;
                        scaledHeight = scaledWidth / ratio;
                    } else {
                        scaledWidth = fitWidth;
                        scaledHeight = fitHeight;
                    }
                    renderer.prepareBounds(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                    renderer.computeOffset(settings, canvas, time, renderer.dstRectF, renderer.fillRect);
                    float x = renderer.offset.x;
                    float y = renderer.offset.y;
                    float left = (canvasWidth - scaledWidth) / 2.0f + x;
                    float top = (canvasHeight - scaledHeight) / 2.0f + y;
                    renderer.imageBounds.set(left, top, renderer.dstRectF.width() + left, renderer.dstRectF.height() + top);
                    // shift follows a quarter sine wave, fast at first and slowing at the end.
                    // Example: halfway gives sin(pi/4), about 0.707 of the frame width, so the
                    // image's left edge is moved right by about 0.293 of it.
                    if (time < effectDuration) {
                        float frameWidth = canvas.getWidth();
                        float shift = (float) (Math.sin(Math.PI / 2 * (time / effectDuration)) * frameWidth);
                        float previousOffset = -frameWidth;
                        float remaining = frameWidth - shift;
                        float imageLeft = left + remaining;
                        // For the first segment only the background is drawn; for later ones the
                        // frame bitmap is drawn into a frame-sized rectangle moved one frame width
                        // to the left.
                        if (renderer.segments.indexOf(settings.host) == 0) {
                            canvas.drawColor(renderer.backgroundColor);
                        } else {
                            renderer.dstRectF.set(0.0f, 0.0f, frameWidth, canvas.getHeight());
                            renderer.dstRectF.offset(previousOffset, 0.0f);
                            renderer.fillRect.set(renderer.dstRectF);
                            canvas.drawBitmap(renderer.targetBitmap, null, renderer.dstRectF, renderer.paint);
                        }
                        renderer.dstRectF.set(imageLeft, top, scaledWidth + imageLeft, top + scaledHeight);
                        renderer.paint.setStyle(Paint.Style.FILL);
                        renderer.paint.setColor(renderer.backgroundColor);
                        // The background rectangle is moved so its left edge is at the sliding
                        // edge, then filled before the image is drawn over it.
                        renderer.fillRect.offsetTo(remaining, 0.0f);
                        canvas.drawRect(renderer.fillRect, renderer.paint);
                        canvas.drawBitmap(image, null, renderer.dstRectF, renderer.paint);
                        break;
                    }
                    // Once time reaches effectDuration, the image is drawn in its resting place
                    // with no shift.
                    renderer.dstRectF.set(left, top, scaledWidth + left, top + scaledHeight);
                    canvas.drawColor(renderer.backgroundColor);
                    canvas.drawBitmap(image, null, renderer.dstRectF, renderer.paint);
                    break;
                }
                // The image grows from zero to its resting size, which is zoom times the fitted
                // size when the main effect is code 6 and the fitted size otherwise. Example: zoom
                // 2 halfway through gives 1.0 times fitWidth.
                case 8: {
                    // la imagen crece desde cero
                    int width = canvas.getWidth();
                    int height = canvas.getHeight();
                    float ratio = image.getWidth() / (image.getHeight() * 1.0f);
                    float canvasWidth = width;
                    float fitHeight = canvasWidth / ratio;
                    float canvasHeight = height;
                    float fitWidth;
                    if (fitHeight > canvasHeight) {
                        fitHeight = canvasHeight;
                        fitWidth = canvasHeight * ratio;
                    } else {
                        fitWidth = canvasWidth;
                    }
                    float maxScale;
                    if (settings.duringEffect == 6) {
                        maxScale = settings.zoom;
                    } else {
                        maxScale = 1.0f;
                    }
                    // The scale is capped at maxScale, so times beyond effectDuration keep the
                    // resting size.
                    float scale = time / effectDuration * maxScale;
                    float scaledWidth = fitWidth * (scale > maxScale ? maxScale : scale);
                    float scaledHeight = scaledWidth / ratio;
                    renderer.prepareBounds(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                    renderer.computeOffset(settings, canvas, time, renderer.dstRectF, renderer.fillRect);
                    float x = renderer.offset.x;
                    float y = renderer.offset.y;
                    float left = (canvasWidth - scaledWidth) / 2.0f + x;
                    float top = (canvasHeight - scaledHeight) / 2.0f + y;
                    renderer.imageBounds.set(left, top, renderer.dstRectF.width() + left, renderer.dstRectF.height() + top);
                    float scaleX = scaledWidth / (image.getWidth() * 1.0f);
                    float scaleY = scaledHeight / (image.getHeight() * 1.0f);
                    renderer.matrix.preScale(scaleX, scaleY);
                    renderer.matrix.postTranslate(left, top);
                    canvas.drawColor(renderer.backgroundColor);
                    canvas.drawBitmap(image, renderer.matrix, renderer.paint);
                    break;
                }
                // Like case 8 but also turning one full circle about the frame's center while it
                // grows.
                case 9: {
                    // la imagen crece mientras gira
                    int width = canvas.getWidth();
                    int height = canvas.getHeight();
                    float ratio = image.getWidth() / (image.getHeight() * 1.0f);
                    float canvasWidth = width;
                    float fitHeight = canvasWidth / ratio;
                    float canvasHeight = height;
                    float fitWidth;
                    if (fitHeight > canvasHeight) {
                        fitWidth = ratio * canvasHeight;
                        fitHeight = canvasHeight;
                    } else {
                        fitWidth = canvasWidth;
                    }
                    float maxScale;
                    if (settings.duringEffect == 6) {
                        maxScale = settings.zoom;
                    } else {
                        maxScale = 1.0f;
                    }
                    float progress = time / effectDuration;
                    float scale = progress * maxScale;
                    // This makes maxScale the smaller of scale and maxScale, the same cap as case
                    // 8.
                    if (!(scale > maxScale)) {
                        maxScale = scale;
                    }
                    float scaledWidth = fitWidth * maxScale;
                    // Height scales by the same factor as width, which keeps the fitted
                    // proportions.
                    float scaledHeight = fitHeight * maxScale;
                    renderer.prepareBounds(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                    renderer.computeOffset(settings, canvas, time, renderer.dstRectF, renderer.fillRect);
                    float x = renderer.offset.x;
                    float y = renderer.offset.y;
                    float left = (canvasWidth - scaledWidth) / 2.0f + x;
                    float top = (canvasHeight - scaledHeight) / 2.0f + y;
                    renderer.imageBounds.set(left, top, renderer.dstRectF.width() + left, renderer.dstRectF.height() + top);
                    float scaleX = scaledWidth / (image.getWidth() * 1.0f);
                    float scaleY = scaledHeight / (image.getHeight() * 1.0f);
                    // At progress 0, cos(pi) gives -pi radians, which is -180 degrees, so rotation
                    // 0; at 0.5 it is 180; at 1 it is 360, one full turn, easing in and out.
                    float rotation = 180.0f + (float) Math.toDegrees(Math.cos(progress * Math.PI + Math.PI) * Math.PI);
                    renderer.matrix.preScale(scaleX, scaleY);
                    renderer.matrix.postTranslate(left, top);
                    // Rotation is applied after the translation, about the canvas center in
                    // integer pixels.
                    renderer.matrix.postRotate(rotation, width / 2, height / 2);
                    canvas.drawColor(renderer.backgroundColor);
                    canvas.drawBitmap(image, renderer.matrix, renderer.paint);
                    break;
                }
                // Fades the image in over what the frame already holds.
                case 10: {
                    // la imagen aparece gradualmente
                    int width = canvas.getWidth();
                    int height = canvas.getHeight();
                    float ratio = image.getWidth() / (image.getHeight() * 1.0f);
                    float canvasWidth = width;
                    float fitHeight = canvasWidth / ratio;
                    float canvasHeight = height;
                    float fitWidth;
                    if (fitHeight > canvasHeight) {
                        fitHeight = canvasHeight;
                        fitWidth = canvasHeight * ratio;
                    } else {
                        fitWidth = canvasWidth;
                    }
                    float scaledHeight;
                    float scaledWidth;
                    if (settings.duringEffect == 6) {
                        scaledWidth = settings.zoom * fitWidth;
                        scaledHeight = scaledWidth / ratio;
                    } else {
                        scaledWidth = fitWidth;
                        scaledHeight = fitHeight;
                    }
                    // Example: at time equal to effectDuration, alphaProgress is 1/6 and the alpha
                    // is 42 of 255.
                    float alphaProgress = time / (effectDuration * 6.0f);
                    renderer.prepareBounds(canvas, fitWidth, fitHeight, scaledWidth, scaledHeight);
                    renderer.computeOffset(settings, canvas, time, renderer.dstRectF, renderer.fillRect);
                    float x = renderer.offset.x;
                    float y = renderer.offset.y;
                    float marginX = (canvasWidth - scaledWidth) / 2.0f;
                    float left = x + marginX;
                    float marginY = (canvasHeight - scaledHeight) / 2.0f;
                    float top = y + marginY;
                    renderer.dstRectF.set(left, top, scaledWidth + left, top + scaledHeight);
                    // Above 1 the fade is over, and the image is drawn opaque on a fresh
                    // background.
                    if (alphaProgress > 1.0f) {
                        renderer.paint.setAlpha(255);
                        canvas.drawColor(renderer.backgroundColor);
                        canvas.drawBitmap(image, null, renderer.dstRectF, renderer.paint);
                    } else if (renderer.segments.indexOf(settings.host) == 0) {
                        renderer.paint.setColor(renderer.backgroundColor);
                        renderer.paint.setAlpha(255);
                        renderer.paint.setStyle(Paint.Style.FILL);
                        renderer.fillRect.set(0.0f, 0.0f, canvasWidth, canvasHeight);
                        canvas.drawRect(renderer.fillRect, renderer.paint);
                        renderer.paint.setAlpha((int) (255.0f * alphaProgress));
                        canvas.drawBitmap(image, null, renderer.dstRectF, renderer.paint);
                    } else {
                        renderer.paint.setColor(renderer.backgroundColor);
                        renderer.paint.setAlpha((int) (255.0f * alphaProgress));
                        renderer.paint.setStyle(Paint.Style.FILL);
                        // The left margin strip is filled, then the same rectangle is moved to the
                        // image's right edge; the top and bottom bands follow the same way.
                        renderer.fillRect.set(0.0f, 0.0f, marginX, canvasHeight);
                        canvas.drawRect(renderer.fillRect, renderer.paint);
                        // These strips and the image use the partial alpha, so the previous
                        // frame's pixels show through while the fade runs.
                        renderer.fillRect.offsetTo(renderer.dstRectF.right, 0.0f);
                        canvas.drawRect(renderer.fillRect, renderer.paint);
                        renderer.fillRect.set(0.0f, 0.0f, canvasWidth, marginY);
                        canvas.drawRect(renderer.fillRect, renderer.paint);
                        renderer.fillRect.offsetTo(0.0f, renderer.dstRectF.bottom);
                        canvas.drawRect(renderer.fillRect, renderer.paint);
                        canvas.drawBitmap(image, null, renderer.dstRectF, renderer.paint);
                    }
                    break;
                }
                // Centered fit with integer math. Example: a 4:3 image on 1280 by 720 gives
                // fitHeight 960 > 720, so 960 by 720 at left 160, top 0.
                default: {
                    // imagen centrada sin efecto
                    float ratio = image.getWidth() / (image.getHeight() * 1.0f);
                    int width = canvas.getWidth();
                    int height = canvas.getHeight();
                    int fitHeight = (int) (width / ratio);
                    int fitWidth;
                    if (fitHeight > height) {
                        fitWidth = (int) (ratio * height);
                        fitHeight = height;
                    } else {
                        fitWidth = width;
                    }
                    // Halving each term before subtracting can leave the odd pixel on the right or
                    // bottom.
                    int left = width / 2 - fitWidth / 2;
                    int top = height / 2 - fitHeight / 2;
                    renderer.dstRect.set(left, top, fitWidth + left, fitHeight + top);
                    renderer.imageBounds.set(renderer.dstRect);
                    try {
                        canvas.drawColor(renderer.backgroundColor);
                        canvas.drawBitmap(image, null, renderer.dstRect, renderer.paint);
                    } catch (Exception ignored) {
                        // si falla el dibujo se deja el frame como esta
                    }
                    break;
                }
            }

            // dibujamos el texto del segmento
            if (renderer.segments.get(slideIndex).style != null) {
                renderer.prepareText(renderer.segments.get(slideIndex).style, canvas);
                renderer.drawText(canvas, renderer.text, settings, time);
            }
        } else {
            // Segments without settings get the same centered fit as the default effect, and their
            // text is drawn with null settings at time 0.
            float ratio = image.getWidth() / (image.getHeight() * 1.0f);
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int fitHeight = (int) (width / ratio);
            int fitWidth;
            if (fitHeight > height) {
                fitWidth = (int) (ratio * height);
                fitHeight = height;
            } else {
                fitWidth = width;
            }
            int left = width / 2 - fitWidth / 2;
            int top = height / 2 - fitHeight / 2;
            renderer.dstRect.set(left, top, fitWidth + left, fitHeight + top);
            canvas.drawColor(renderer.backgroundColor);
            canvas.drawBitmap(image, null, renderer.dstRect, renderer.paint);
            // Text is drawn after the image so it lies on top.
            if (renderer.segments.get(slideIndex).style != null) {
                renderer.prepareText(renderer.segments.get(slideIndex).style, canvas);
                renderer.drawText(canvas, renderer.text, null, 0.0f);
            }
        }

        // copiamos los pixels del bitmap del frame en el arreglo requerido
        frameBitmap.getPixels(pixels, 0, frameBitmap.getWidth(), 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());

        // Derived from the elapsed seconds rather than taken from num; 30 frames per second at 1.5
        // s gives 45.
        currentFrame = (int)(RenderSettings.frameRate * elapsedSecs);

        // notificamos por broadcast _rendering_progress para que actualice
        // la barra de progreso
        final Intent intent = new Intent("rendering_progress");
        // The same action as the final result broadcast; progress messages carry "curr_frame"
        // instead of "created_video_uri".
        intent.putExtra("curr_frame", currentFrame);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // The percentage is taken over frameCount frames, one frame behind. Example:
        // frameCount 300 and currentFrame 151 give 150/300 = 50%. The notification is reposted
        // only when the whole percent changes.
        int target = (currentFrame - 1) < 0 ? 0 : (currentFrame - 1);
        float progressCalc = (target / (RenderSettings.frameCount * 1.0f)) * 100.f;
        // Truncation keeps whole percents, so 49.9 shows as 49.
        int progress = (int) progressCalc;
        // actualizamos la notificación de renderizado
        if (progress != lastProgress) {
            /// recreamos la notificación en caso de que alguien la haya matado
            if (notificationBuilder == null) {
                createNotification();
            }

            notificationBuilder.setContentText(getResources().getString(R.string.rendering) + progress + "%");
            notificationBuilder.setProgress(100, progress, false);
            // The notification is reposted under the foreground id, which replaces the progress
            // shown there.
            notificationManager.notify(renderNotificationId, notificationBuilder.build());
            // Stored after posting, so the next frame reposts only when the percent changes.
            lastProgress = progress;
        }

        // retornamos true para continuar el renderizado
        return true;
    }

    /**
     * Obtiene y decodifica un Bitmap
     */
    private Bitmap loadSegmentBitmap(Segment slide) {
        // slide.path is parsed as a Uri and turned by FileUtils.getFilePath into a string that
        // decodeBitmap then reads, either a file path or a content Uri.
        return decodeBitmap(FileUtils.getFilePath(getApplicationContext(), Uri.parse(slide.path)));
    }

    /**
     * Decodificá un bitmap a la memoria RAM simplificado
     * Podemos decirle que lo intente decode con calidad sobre velocidad aunque tardo más
     */
    private Bitmap decodeBitmap(String filePath) {
        // Stays null until a decode succeeds; every failure path returns null, and renderFrame
        // then uses its 1 by 1 fallback.
        Bitmap bitmap = null;

        // A bounds-only decode reads the size and MIME type without allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Content Uris are first copied to a temp file, because decodeFile and
        // ExifInterface below take a file path. The temp name depends only on the MIME type, so
        // each call overwrites the previous copy.
        if (filePath.startsWith("content://")) {
            try {
                // The first stream is used up by the bounds decode, so a second one is opened
                // below for the copy.
                try (InputStream in = getContentResolver().openInputStream(Uri.parse(filePath))) {
                    BitmapFactory.decodeStream(in, null, options);
                }

                imageHeight = options.outHeight;
                imageWidth = options.outWidth;
                imageMimeType = options.outMimeType;

                try (InputStream in2 = getContentResolver().openInputStream(Uri.parse(filePath))) {
                    // Any MIME type containing "png" gets a .png name; every other type gets .jpg.
                    final String tmpImg = (imageMimeType.contains("png")) ? "tempimg.png" : "tempimg.jpg";
                    File f = new File(FileUtils.getAppStorageDir(this), tmpImg);
                    copyStream(in2, f);

                    // From here on, the decode and the EXIF read both use the temp copy.
                    filePath = f.getPath();
                }
            } catch (Exception ignored) {
                // A failure is only printed; decoding continues with the current filePath and size
                // fields.
                ignored.printStackTrace();
            }
        } else {
            BitmapFactory.decodeFile(filePath, options);

            imageHeight = options.outHeight;
            imageWidth = options.outWidth;
            imageMimeType = options.outMimeType;
        }

        // A height of 0 means the bounds decode could not read the image.
        if (imageHeight == 0) {
            return null;
        }

        // The same power-of-two rule as renderFrame, so the decoded height stays above the video
        // height.
        options.inSampleSize = calculateSampleSize(imageHeight);

        // These quality and dither hints are set only through API 23.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            options.inPreferQualityOverSpeed = true;
        }

        options.inMutable = true;
        options.inJustDecodeBounds = false;

        // JPEG has no alpha, so it is decoded as RGB_565 at two bytes per pixel, half of
        // ARGB_8888.
        if (imageMimeType != null && (imageMimeType.contains("jpeg") || imageMimeType.contains("jpg"))) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                options.inDither = true;
            }
        }

        // A null result means the full decode failed, and no rotation is tried.
        Bitmap tempBitmap = BitmapFactory.decodeFile(filePath, options);
        if (tempBitmap == null) {
            return null;
        }

        // chequeamos si la imagen necesita ser rotada
        Matrix matrix = getExifMatrix(filePath);
        // A non-null matrix means the EXIF orientation needs a transformed copy, made with
        // filtering; the original is recycled only when a different bitmap comes back.
        if (matrix != null) {
            bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
            if (bitmap != null && bitmap != tempBitmap) {
                if (tempBitmap != bitmap) {
                    // reciclamos la imagen original
                    tempBitmap.recycle();
                    tempBitmap = null;
                }
            } else {
                bitmap = tempBitmap;
            }
        } else {
            bitmap = tempBitmap;
        }

        return bitmap;
    }

    /**
     * Calcula el sample de la imagen (factor de reducción de tamaño con la mejor calidad posible)
     * Esto es para que Android no se quede sin memoria al decodificar el bitmap a memoria
     */
    private static int calculateSampleSize(int height) {
        // Returns the largest power of two that keeps the divided height above the video height,
        // and at least 1. Example with height 720: 3000 doubles to 8 because 375 is not above 720,
        // and returns 4 for a height of 750; 1000 gives 1.
        int inSampleSize = 2;
        int reqHeight = RenderSettings.videoHeight;

        // Zero or negative heights fail the test at once and return 1.
        while ((height / inSampleSize) > reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize / 2;
    }

    /**
     * Removes the rendered file at the path runEncoder writes to; failures are only printed.
     */
    private void deleteOutputFile() {
        try {
            File moviesFile = FileUtils.getMoviesFile(RenderSettings.outputFileName());
            if (moviesFile.delete()) {
                deleteFile(moviesFile.getAbsolutePath());
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Copies the whole stream into dst; the caller still owns and closes the input stream.
     */
    private static void copyStream(InputStream input, File dst) {
        try {
            OutputStream output = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[4 * 1024];
                int read;

                // Reads until read returns -1; a read of 0 bytes writes nothing and the loop
                // continues.
                while ((read = input.read(buffer, 0, buffer.length)) >= 0) {
                    output.write(buffer, 0, read);
                }
            } finally {
                // The output is closed in finally even when a read or write throws.
                output.close();
            }
        } catch (Exception ignored) {
            // Errors are only printed, so a failed copy can leave a partial file behind for
            // decodeFile to read.
            ignored.printStackTrace();
        }
    }

    /**
     * Obtiene la matriz de rotación de la imagen
     */
    private static Matrix getExifMatrix(String pathName) {
        // orientacion de la imagen
        boolean hasMatrix = false;
        // Null is returned when no change is needed, which lets decodeBitmap skip making a copy.
        Matrix matrix = null;

        try {
            ExifInterface exif = new ExifInterface(pathName);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            matrix = new Matrix();

            // Each orientation maps to a rotation, a mirror, or a rotation followed by a
            // horizontal mirror; normal and unknown values fall to default and return null.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    hasMatrix = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    hasMatrix = true;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // Minus 90 degrees is the same turn as 270.
                    matrix.setRotate(-90);
                    hasMatrix = true;
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    hasMatrix = true;
                    break;
                // A 180-degree turn followed by a horizontal mirror gives a vertical flip.
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    hasMatrix = true;
                    break;
                // Transpose and transverse are quarter turns in opposite directions, each followed
                // by a horizontal mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    hasMatrix = true;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    hasMatrix = true;
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
            // matrix is only assigned after the EXIF read succeeds, so a failure there still
            // returns null despite hasMatrix.
            hasMatrix = true;
        }

        // a fin de poder comprobar si tiene una matrix válida
        if (hasMatrix) {
            return matrix;
        } else {
            return null;
        }
    }

    /**
     * Builds the progress notification and its tap intent, and fetches the NotificationManager,
     * which stays null until this runs.
     */
    private void createNotification() {
        // cuando se abre de la notifificación usaremos este intent
        Intent i = new Intent(this, MainActivity.class);
        Bundle b = new Bundle();
        b.putInt("from_notif", fromNotifRendering);
        b.putString("video_title", videoTitle);
        i.putExtras(b);
        // Request code 0 and MainActivity are shared with the completion intent, which replaces
        // these extras later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // creamos el notification channel
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel is created on every call at API 26 and above, using the same id the
            // builder uses.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            CharSequence name = getString(R.string.channel_rendering_name);
            String description = getString(R.string.channel_rendering_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setDescription(description);
            // Passing null removes the sound, so the frequent progress updates play none.
            mChannel.setSound(null, null);

            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
        builder.setSmallIcon(R.mipmap.ic_render_stat);
        builder.setContentTitle(RenderSettings.videoBaseName);
        // The progress starts at 0 of 100; renderFrame fills it in as frames are drawn.
        notificationBuilder = builder.setProgress(100, 0, false);

        notificationBuilder.setContentIntent(pendingIntent);
        // Fetched here, so the later notify calls rely on createNotification having run.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Safe to call twice: the field is cleared after a successful release, so a second call does
     * nothing.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                // release can throw, for instance if the 30-second timeout has already released
                // the lock; the exception is only printed and the field stays set.
                wakeLock.release();
                wakeLock = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
