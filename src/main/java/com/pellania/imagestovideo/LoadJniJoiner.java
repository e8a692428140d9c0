/*
 * Turns a frame number into the pixels of one frame of a slideshow video. getFrame converts the
 * frame number to a time and finds the image segment that covers that time. When the segment
 * changes, it loads that segment's image into the renderer, then draws the image onto the
 * renderer's shared canvas with the segment's entry, body or exit effect and any text. It then
 * copies the frame bitmap into one reused int array and reports progress, either by a local
 * broadcast or by a notification. All drawing state lives on the VideoRenderer given to the
 * constructor, and segmentStart only grows, so frames are expected in rising order.
 */
package com.pellania.imagestovideo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LoadJniJoiner {
	/**
	 * getFrame fills this one array in place on every call and returns it, so each call overwrites
	 * the previous frame. It must already be sized to the frame bitmap's width times height before
	 * getFrame runs, because getPixels writes into it directly.
	 */
	int[] pixels = null;

	/**
	 * Owns every piece of shared state this class reads and writes: the segment list, the source
	 * and frame bitmaps, the canvas, the drawer, the last segment index, segmentStart and the
	 * notification objects.
	 */
	private VideoRenderer renderer;

	static {
		// Runs once when the class is loaded, so the native run method can be linked before it is
		// called.
		System.loadLibrary("native");
	}

	public LoadJniJoiner(VideoRenderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Returns null when rendering is cancelled; otherwise it returns the shared pixels array
	 * holding the drawn frame.
	 */
	public int[] getFrame(int currFrameIndex) {
		if (VideoRenderer.isCancelled)
			return null;
		else {
			// Frame time in seconds; for example, frame 45 at 30 fps gives 1.5.
			float frameTime = currFrameIndex / (RenderSettings.frameRate * 1.0f);
			int index = 0;

			float time = 0;

		/* Obtiene el índice del frame actual. */
			for (; index < renderer.frames.size(); index++) {
				// Running total of segment durations. With durations 2 and 3, frameTime 2.5 passes
				// segment 0 (total 2) and stops at segment 1 (total 5). A time exactly on a
				// boundary, such as 2.0, stays in the earlier segment because the test is <=.
				time += renderer.frames.get(index).duration;

				if (frameTime <= time) {
					break;
				}
			}

			// A time past the summed durations holds the last segment instead of running off the
			// list.
			if (index >= renderer.frames.size())
				index = renderer.frames.size() - 1;
		/* Fin de la obtención del índice del frame actual. */

			/* Carga la imagen siguiente si hay un cambio. */
			if (index != renderer.lastFrameSent) {

			/* Descarta la imagen anterior. */
				if (renderer.sourceImage != null && !renderer.sourceImage.isRecycled()) {
					// The previous image is recycled before the next one is loaded, so that only
					// one source bitmap is held in memory at a time.
					renderer.sourceImage.recycle();
					renderer.sourceImage = null;
				}
			/* Fin del descarte de la imagen anterior. */

				Segment frame = renderer.frames.get(index);
				Uri uri = Uri.parse(frame.path);
				// The segment stores a Uri string; loadBitmap takes a file path, so the Uri is
				// resolved to a path first.
				String imgPath = FileUtils.getFilePath(renderer.getApplicationContext(), uri);
				renderer.sourceImage = renderer.loadBitmap(imgPath);

				if (renderer.frames.get(index).style != null) {
					// The style is only replaced when the segment has one, so a segment without a
					// style leaves the drawer's previous style in place.
					renderer.frameDrawer.setStyle(renderer.frames.get(index).style);
				}

				// The focus points are treated as coordinates in a 320x200 preview, and resRatio
				// scales them to the target bitmap. An image with ratio 2 gives 320/2 = 160, which
				// is not above 200, so the width is used: a 1280-wide target gives 4. A square
				// image gives 320 > 200, so the height is used: a 720-high target gives 3.6.
				float previewWidth = 320f;
				float previewHeight = 200f;
				float sourceImageRatio = renderer.sourceImage.getWidth() / (renderer.sourceImage.getHeight() * 1.0f);
				float resRatio;

				if (previewWidth / sourceImageRatio > previewHeight) {
					resRatio = renderer.frameDrawer.targetBitmap.getHeight() / previewHeight;
				} else {
					resRatio = renderer.frameDrawer.targetBitmap.getWidth() / previewWidth;
				}
				VideoSettings t = frame.settings;

				// This changes the segment's own settings object in place, and it runs only when
				// the segment changes, not on every frame.
				if (t != null) t.focusX = (int) (t.focusX * resRatio);
				if (t != null) t.focusY = (int) (t.focusY * resRatio);

			/* Actualiza el tiempo actual del video generado */
				if (index - 1 >= 0) {
					// segmentStart holds the start time of the current frame. It grows by one previous
					// duration per change, so it stays correct only while the index advances one
					// step at a time.
					renderer.segmentStart += renderer.frames.get(index - 1).duration;
				}
			/* Fin de la actualización del tiempo actual del video generado. */

			/* Actualiza el índice de la imagen anterior. */
				renderer.lastFrameSent = index;
			/* Fin de la actualización del índice de la imagen anterior. */
			}
			/* Fin de la carga de la imagen siguiente. */

			FrameRenderer drawer = renderer.frameDrawer;
			Canvas canvas = renderer.frameCanvas;
			Bitmap bitmap = renderer.sourceImage;
			// Time since the current segment began. All effect progress below is measured from
			// this value.
			float segmentTime = frameTime - renderer.segmentStart;

			// drawer.segments must line up index for index with renderer.frames.
			Transition t = Transition.of(drawer.segments.get(index));

			// A segment with no transition takes the else branch at the end, which draws the image
			// fitted and centred, with no effect.
			if (t != null) {
				int type;
				float duration;

				// The drawer's matrix and paint are shared by all frames, so a transform or alpha
				// left by the previous frame's effect is cleared here.
				drawer.matrix.reset();
				drawer.paint.setAlpha(255);

				/* Elige la transición de entrada, de salida o la del cuerpo del frame. */
				if (segmentTime < t.enterDuration) {
					// With a 5 s frame, 1 s in and 1 s out: segmentTime 0.5 uses the in type, 4.5 uses
					// the out type, and 2.0 uses the body type with duration 3.
					type = t.enterEffect;
					duration = t.enterDuration;
				} else if (segmentTime > t.segment.duration - t.exitDuration) {
					type = t.exitEffect;
					duration = t.exitDuration;
				} else {
					type = t.effect;
					// The body effect covers the part of the segment that the entry and exit
					// transitions do not use.
					duration = t.segment.duration - t.enterDuration - t.exitDuration;
				}

				// Types 1 to 4 are drawn by the drawer; types 5 to 10 are drawn here; any other
				// value draws the image fitted and still.
				switch (type) {

				case 1:
				case 2:
					drawer.drawSlideTransition(t.segment.settings, canvas, bitmap, segmentTime,
							duration);

					break;

				case 3:
				case 4:
					drawer.drawWipeTransition(t.segment.settings, canvas, bitmap, segmentTime, duration);
					break;

				case 5:
					// Acercamiento progresivo
				{
					// Fit step, repeated in each case: first fill the width, then fall back to
					// filling the height if the image would be too tall. A 1000x1000 bitmap on a
					// 1280x720 canvas gives 1280 high, so it becomes 720x720.
					int imageWidth = canvas.getWidth();
					int imageHeight = canvas.getHeight();
					float ratio = bitmap.getWidth() / (bitmap.getHeight() * 1.0f);
					float drawWidth, drawHeight;

					drawWidth = imageWidth;
					drawHeight = drawWidth / ratio;

					if (drawHeight > imageHeight) {
						drawHeight = imageHeight;
						drawWidth = drawHeight * ratio;
					}

					float zoomStep = t.zoom - 1.0f;
					// The scale runs from 1 at the end of entry to t.zoom at the end of the body.
					// With zoom 1.5 and a 3 s body, 1.5 s into the body gives 1.25.
					float scaledWidth = drawWidth * ((segmentTime - t.enterDuration) / duration * zoomStep + 1.0f);
					float scaledHeight = scaledWidth / ratio;

					// These two calls fill drawer.dstRectF, fillRect and offset. The lines below
					// read the offset and the rectangle's size from them.
					drawer.prepareBounds(canvas, drawWidth, drawHeight, scaledWidth, scaledHeight);
					drawer.computeOffset(t.segment.settings, canvas, segmentTime, drawer.dstRectF,
							drawer.fillRect);

					float left = drawer.offset.x;
					float top = drawer.offset.y;

					// Centres the scaled image on the canvas and adds the offset from
					// computeOffset.
					left += (imageWidth - scaledWidth) / 2f;
					top += (imageHeight - scaledHeight) / 2f;

					drawer.imageBounds.set(left, top, left + drawer.dstRectF.width(),
							top + drawer.dstRectF.height());

					// The scale is applied before the translation, so the bitmap is sized about
					// its own origin and then moved into place.
					drawer.matrix.preScale(scaledWidth / (bitmap.getWidth() * 1f),
							scaledHeight / (bitmap.getHeight() * 1f));
					drawer.matrix.postTranslate(left, top);

					canvas.drawColor(drawer.backgroundColor);
					canvas.drawBitmap(bitmap, drawer.matrix, drawer.paint);
				}
				break;

				case 6:
					// Alejamiento progresivo
				{
					int imageWidth = canvas.getWidth();
					int imageHeight = canvas.getHeight();
					float ratio = bitmap.getWidth() / (bitmap.getHeight() * 1.0f);
					float drawWidth, drawHeight;

					drawWidth = imageWidth;
					drawHeight = drawWidth / ratio;

					if (drawHeight > imageHeight) {
						drawHeight = imageHeight;
						drawWidth = drawHeight * ratio;
					}

					float zoom = t.zoom;
					// The reverse of case 5: the scale starts at zoom and shrinks to 1 by the end
					// of the body. With zoom 1.5 it starts at 1.5 and is 1.25 halfway.
					float scaledWidth = drawWidth * (zoom - (segmentTime - t.enterDuration) / duration * (zoom - 1.0f));
					float scaledHeight = scaledWidth / ratio;

					drawer.prepareBounds(canvas, drawWidth, drawHeight, scaledWidth, scaledHeight);
					drawer.computeOffset(t.segment.settings, canvas, segmentTime, drawer.dstRectF,
							drawer.fillRect);

					float left = drawer.offset.x;
					float top = drawer.offset.y;

					left += (imageWidth - scaledWidth) / 2f;
					top += (imageHeight - scaledHeight) / 2f;

					drawer.imageBounds.set(left, top, left + drawer.dstRectF.width(),
							top + drawer.dstRectF.height());

					drawer.matrix.preScale(scaledWidth / (bitmap.getWidth() * 1f),
							scaledHeight / (bitmap.getHeight() * 1f));
					drawer.matrix.postTranslate(left, top);

					canvas.drawColor(drawer.backgroundColor);

					canvas.drawBitmap(bitmap, drawer.matrix, drawer.paint);
				}
				break;

				case 7:
					// Desplazamiento desde la derecha
				{
					int imageWidth = canvas.getWidth();
					int imageHeight = canvas.getHeight();
					float ratio = bitmap.getWidth() / (bitmap.getHeight() * 1.0f);
					float drawWidth, drawHeight;

					drawWidth = imageWidth;
					drawHeight = drawWidth / ratio;

					if (drawHeight > imageHeight) {
						drawHeight = imageHeight;
						drawWidth = drawHeight * ratio;
					}

					float scaledWidth, scaledHeight;

					// El tipo 6 aplica el zoom de la transición
					if (t.effect == 6) {
						scaledWidth = drawWidth * t.zoom;
						scaledHeight = scaledWidth / ratio;
					} else {
						scaledHeight = drawHeight;
						scaledWidth = drawWidth;
					}

					drawer.prepareBounds(canvas, drawWidth, drawHeight,
							scaledWidth, scaledHeight);

					drawer
							.computeOffset(t.segment.settings, canvas, segmentTime, drawer.dstRectF, drawer.fillRect);

					float left = drawer.offset.x;
					float top = drawer.offset.y;

					left += (imageWidth - scaledWidth) / 2f;
					top += (imageHeight - scaledHeight) / 2f;

					drawer.imageBounds.set(left, top, left + drawer.dstRectF.width(),
							top + drawer.dstRectF.height());

					// The slide only runs during the first duration seconds. After that the image
					// is drawn still, on a cleared background.
					if (segmentTime < duration) {
						float canvasWidth = canvas.getWidth();
						// The slide is eased with a sine curve. Halfway through, about 0.707 of
						// the canvas width is covered. segmentTime here counts from the start of the
						// frame.
						float startX = (float) (Math.sin((Math.PI / 2) * (segmentTime / duration)) * canvasWidth);
						float ofs = -canvasWidth;
						// At segmentTime 0, startX is 0, so the image sits a full canvas width to
						// the right. At duration, startX equals the width and the image is at its
						// resting place.
						left += canvasWidth - startX;

						Segment frame = t.segment;

						// The position of this segment in the drawer's list decides the backdrop:
						// the first segment slides in over a plain background, and any later one
						// draws targetBitmap into a rectangle shifted one canvas width to the
						// left.
						if (drawer.segments.indexOf(frame) == 0) {
							canvas.drawColor(drawer.backgroundColor);
						} else {
							drawer.dstRectF.set(0, 0, canvasWidth, canvas.getHeight());
							drawer.dstRectF.offset(ofs, 0);
							drawer.fillRect.set(drawer.dstRectF);

							canvas.drawBitmap(drawer.targetBitmap, null, drawer.dstRectF,
									drawer.paint);
						}

						drawer.dstRectF.set(left, top, left + scaledWidth, top + scaledHeight);

						drawer.paint.setStyle(Paint.Style.FILL);
						drawer.paint.setColor(drawer.backgroundColor);
						// Moves the canvas-sized background band to the leading edge of the
						// incoming image, so everything from that edge rightward is cleared before
						// the image is drawn.
						drawer.fillRect.offsetTo(canvasWidth - startX, 0);

						canvas.drawRect(drawer.fillRect, drawer.paint);

						canvas.drawBitmap(bitmap, null, drawer.dstRectF, drawer.paint);
					} else {
						drawer.dstRectF.set(left, top, left + scaledWidth, top
								+ scaledHeight);

						canvas.drawColor(drawer.backgroundColor);

						canvas.drawBitmap(bitmap, null, drawer.dstRectF, drawer.paint);
					}
				}

				break;

				case 8:
					// Crecimiento desde el centro
				{
					int imageWidth = canvas.getWidth();
					int imageHeight = canvas.getHeight();
					float ratio = bitmap.getWidth() / (bitmap.getHeight() * 1.0f);
					float drawWidth, drawHeight;

					drawWidth = imageWidth;
					drawHeight = drawWidth / ratio;

					if (drawHeight > imageHeight) {
						drawHeight = imageHeight;
						drawWidth = drawHeight * ratio;
					}

					float maxZoom;

					// The growth only aims past full size when the body effect is type 6;
					// otherwise it stops at the fitted size.
					if (t.effect == 6) {
						maxZoom = t.zoom;
					} else {
						maxZoom = 1.0f;
					}

					// Size grows linearly from 0 and is clamped at maxZoom. For example, duration
					// 1, segmentTime 0.5 and maxZoom 1 give half size.
					float p = segmentTime / duration * maxZoom;
					// Clamps the scale so the image stops growing at maxZoom once segmentTime goes
					// past duration.
					float scaledWidth = drawWidth * (p > maxZoom ? maxZoom : p);
					float scaledHeight = scaledWidth / ratio;

					drawer.prepareBounds(canvas, drawWidth, drawHeight, scaledWidth, scaledHeight);
					drawer.computeOffset(t.segment.settings, canvas, segmentTime, drawer.dstRectF,
							drawer.fillRect);

					float left = drawer.offset.x;
					float top = drawer.offset.y;

					left += (imageWidth - scaledWidth) / 2f;
					top += (imageHeight - scaledHeight) / 2f;

					drawer.imageBounds.set(left, top, left + drawer.dstRectF.width(),
							top + drawer.dstRectF.height());

					drawer.matrix.preScale(scaledWidth / (bitmap.getWidth() * 1f),
							scaledHeight / (bitmap.getHeight() * 1f));
					drawer.matrix.postTranslate(left, top);

					canvas.drawColor(drawer.backgroundColor);
					canvas.drawBitmap(bitmap, drawer.matrix, drawer.paint);
				}
				break;

				case 9:
					// Crecimiento con rotación
				{
					float widthRatio, heightRatio;
					float zoom = 1.0f;
					int imageWidth = canvas.getWidth();
					int imageHeight = canvas.getHeight();

					float ratio = bitmap.getWidth() / (bitmap.getHeight() * 1.0f);

					float drawWidth = imageWidth;
					float drawHeight = drawWidth / ratio;

					if (drawHeight > imageHeight) {
						drawHeight = imageHeight;
						drawWidth = drawHeight * ratio;
					}

					if (t.effect == 6) {
						zoom = t.zoom;
					}

					float p = segmentTime / duration;
					float scale = p * zoom;

					if (scale > zoom)
						scale = zoom;

					float scaledWidth = drawWidth * scale;
					// Height is scaled by the same factor as width, which keeps the fitted aspect
					// ratio.
					float scaledHeight = drawHeight * scale;

					drawer.prepareBounds(canvas, drawWidth, drawHeight, scaledWidth, scaledHeight);

					drawer
							.computeOffset(t.segment.settings, canvas, segmentTime, drawer.dstRectF, drawer.fillRect);

					float left = drawer.offset.x;
					float top = drawer.offset.y;

					left += (imageWidth - scaledWidth) / 2f;
					top += (imageHeight - scaledHeight) / 2f;

					drawer.imageBounds.set(left, top, left + drawer.dstRectF.width(),
							top + drawer.dstRectF.height());

					widthRatio = scaledWidth / (bitmap.getWidth() * 1f);
					heightRatio = scaledHeight / (bitmap.getHeight() * 1f);

					// The angle sweeps one full turn over duration. At p 0 it is cos(pi) times pi,
					// which is -180 degrees plus 180, so 0. At p 0.5 it is 180, and at p 1 it is
					// 360.
					float ang = (float) Math.toDegrees(Math.cos(Math.PI + Math.PI * p)
							* Math.PI) + 180.0f;

					drawer.matrix.preScale(widthRatio, heightRatio);
					drawer.matrix.postTranslate(left, top);
					// The rotation is applied last, about the canvas centre, so the image spins in
					// place after being scaled and moved.
					drawer.matrix
							.postRotate(ang, imageWidth / 2, imageHeight / 2);

					canvas.drawColor(drawer.backgroundColor);
					canvas.drawBitmap(bitmap, drawer.matrix, drawer.paint);
				}
				break;

				case 10:
					// Aparición gradual
				{

					int imageWidth = canvas.getWidth();
					int imageHeight = canvas.getHeight();
					float ratio = bitmap.getWidth() / (bitmap.getHeight() * 1.0f);
					float drawWidth, drawHeight;

					drawWidth = imageWidth;
					drawHeight = drawWidth / ratio;

					if (drawHeight > imageHeight) {
						drawHeight = imageHeight;
						drawWidth = drawHeight * ratio;
					}

					float scaledWidth, scaledHeight;

					if (t.effect == 6) {
						scaledWidth = t.zoom * drawWidth;
						scaledHeight = scaledWidth / ratio;
					} else {
						scaledHeight = drawHeight;
						scaledWidth = drawWidth;
					}

					float alpha;

					// alpha only reaches 1 at six times duration. For example, duration 0.5 and
					// segmentTime 1.5 give 0.5.
					alpha = (segmentTime / (duration * 6f));

					drawer.prepareBounds(canvas, drawWidth, drawHeight,
							scaledWidth, scaledHeight);

					drawer
							.computeOffset(t.segment.settings, canvas, segmentTime, drawer.dstRectF, drawer.fillRect);

					float left = drawer.offset.x;
					float top = drawer.offset.y;

					left += (imageWidth - scaledWidth) / 2f;
					top += (imageHeight - scaledHeight) / 2f;

					drawer.dstRectF.set(left, top, left + scaledWidth, top + scaledHeight);

					// Once the fade is complete, the image is drawn fully opaque over a cleared
					// background.
					if (alpha > 1) {
						drawer.paint.setAlpha(255);

						canvas.drawColor(drawer.backgroundColor);
						canvas.drawBitmap(bitmap, null, drawer.dstRectF, drawer.paint);
					} else {
						Segment frame = t.segment;

						// The first segment fades in from a solid background. A later segment
						// instead keeps what the canvas already holds and paints only the margins
						// around the image with background at the current alpha.
						if (drawer.segments.indexOf(frame) == 0) {
							drawer.paint.setColor(drawer.backgroundColor);
							drawer.paint.setAlpha(255);
							drawer.paint.setStyle(Paint.Style.FILL);

							drawer.fillRect.set(0, 0, imageWidth, imageHeight);
							canvas.drawRect(drawer.fillRect, drawer.paint);

							drawer.paint.setAlpha((int) (alpha * 255));

							canvas.drawBitmap(bitmap, null, drawer.dstRectF, drawer.paint);
						} else {
							drawer.paint.setColor(drawer.backgroundColor);
							drawer.paint.setAlpha((int) (alpha * 255));
							drawer.paint.setStyle(Paint.Style.FILL);

							// Lateral
							drawer.fillRect.set(0, 0, (imageWidth - scaledWidth) / 2f,
									imageHeight);
							canvas.drawRect(drawer.fillRect, drawer.paint);

							// Moves the side band to start at the image's right edge, so it covers
							// the right margin.
							drawer.fillRect.offsetTo(drawer.dstRectF.right, 0);
							canvas.drawRect(drawer.fillRect, drawer.paint);

							// Vertical
							drawer.fillRect.set(0, 0, imageWidth, (imageHeight - scaledHeight) / 2f);
							canvas.drawRect(drawer.fillRect, drawer.paint);

							// Moves the top band to start at the image's bottom edge, so it covers
							// the bottom margin.
							drawer.fillRect.offsetTo(0, drawer.dstRectF.bottom);
							canvas.drawRect(drawer.fillRect, drawer.paint);

							// The paint still carries the fade alpha here, so the image is drawn
							// partly transparent over the previous content.
							canvas.drawBitmap(bitmap, null, drawer.dstRectF, drawer.paint);
						}
					}
				}
				break;

				default: {
					// Integer version of the fit step. It also records imageBounds, which the
					// other effects set from dstRectF.
					float ratio = bitmap.getWidth() / (bitmap.getHeight() * 1.0f);
					int imageWidth = canvas.getWidth();
					int imageHeight = canvas.getHeight();
					int drawHeight = (int) (imageWidth / ratio);
					int drawWidth;

					if (drawHeight > imageHeight) {
						drawWidth = (int) (imageHeight * ratio);
						drawHeight = imageHeight;
					} else {
						drawWidth = imageWidth;
					}

					int startX = imageWidth / 2 - drawWidth / 2;
					int startY = imageHeight / 2 - drawHeight / 2;

					drawer.dstRect.set(startX, startY, startX + drawWidth, startY + drawHeight);

					drawer.imageBounds.set(drawer.dstRect);

					// A failure while drawing is swallowed, and the canvas keeps whatever was
					// drawn before it.
					try {
						canvas.drawColor(drawer.backgroundColor);
						canvas.drawBitmap(bitmap, null, drawer.dstRect, drawer.paint);
					} catch (Exception e) {
						// Se ignora el fallo al dibujar el frame
					}
				}
				}

				// Text is drawn last, on top of the image. It receives the segment's settings and
				// time, so it can follow the segment's timing.
				if (drawer.segments.get(index).style != null) {
					drawer.prepareText(drawer.segments.get(index).style, canvas);
					drawer.drawText(canvas, drawer.text, t.segment.settings, segmentTime);
				}
			}
			else {
				// Plain fitted drawing with no transition. Text here gets null settings and time
				// 0.
				float ratio = bitmap.getWidth() / (bitmap.getHeight() * 1.0f);
				int imageWidth = canvas.getWidth();
				int imageHeight = canvas.getHeight();
				int drawHeight = (int) (imageWidth / ratio);
				int drawWidth;

				if (drawHeight > imageHeight) {
					drawWidth = (int) (imageHeight * ratio);
					drawHeight = imageHeight;
				} else {
					drawWidth = imageWidth;
				}

				int startX = imageWidth / 2 - drawWidth / 2;
				int startY = imageHeight / 2 - drawHeight / 2;

				drawer.dstRect.set(startX, startY, startX + drawWidth, startY + drawHeight);

				canvas.drawColor(drawer.backgroundColor);
				canvas.drawBitmap(bitmap, null, drawer.dstRect, drawer.paint);

				if (drawer.segments.get(index).style != null) {
					drawer.prepareText(drawer.segments.get(index).style, canvas);
					drawer.drawText(canvas, drawer.text, null, 0);

				}

			}

			// Copies the whole frame bitmap into pixels, with the bitmap's width as the row
			// stride.
			renderer.frameBitmap.getPixels(pixels, 0, renderer.frameBitmap.getWidth(), 0, 0, renderer.frameBitmap
					.getWidth(), renderer.frameBitmap.getHeight());

			// Recomputed from frameTime, so it matches currFrameIndex up to float rounding.
			VideoRenderer.currentFrame = (int) (frameTime
					* RenderSettings.frameRate);

			// When the showNotification flag is true, progress goes out as a local broadcast; when
			// it is false, it updates a notification.
			if (VideoRenderer.showNotification) {
				//envía el frame actual por broadcast local

				Intent intent = new Intent("rendering_progress");
				// Listeners for "rendering_progress" read the frame number from the "curr_frame"
				// extra.
				intent.putExtra("curr_frame", VideoRenderer.currentFrame);
				LocalBroadcastManager.getInstance(renderer).sendBroadcast(intent);
			} else {//actualiza la notificación de progreso
				// Percentage of frames done. For example, currentFrame 51 with
				// frameCount 100 gives 50.
				int progressF = VideoRenderer.currentFrame - 1 < 0 ? 0
						: VideoRenderer.currentFrame - 1;
				int progress = (int) (progressF / (VideoRenderer.frameCount * 1.0f) * 100);

				// The notification is only rebuilt when the whole percentage changes, not on every
				// frame.
				if (progress != renderer.lastNotifiedProgress) {

					// The builder, the tap intent and the notification manager are created on the
					// first update and reused afterwards.
					if (renderer.notificationBuilder == null) {
						renderer.notificationBuilder = new NotificationCompat.Builder(
								renderer)
								.setSmallIcon(R.mipmap.ic_render_stat)
								.setContentTitle(RenderSettings.videoBaseName);

						Intent resultIntent = new Intent(renderer,
								MainActivity.class);
						Bundle dataToResultActivity = new Bundle();
						dataToResultActivity.putInt("from_notif", VideoRendererService.fromNotifRendering);
						dataToResultActivity.putString("diag_video_name", renderer.diagVideoName);
						dataToResultActivity.putString("video_title", renderer.videoTitle);

						resultIntent.putExtras(dataToResultActivity);
						// FLAG_UPDATE_CURRENT keeps any existing pending intent but replaces its
						// extras with this bundle.
						PendingIntent pendingIntent = PendingIntent.getActivity(
								renderer, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

						renderer.notificationBuilder.setContentIntent(pendingIntent);

						renderer.notificationManager = (NotificationManager) renderer
								.getSystemService(
										Context.NOTIFICATION_SERVICE
								);

						renderer.notificationManager.notify(
								VideoRenderer.notificationId,
								renderer.notificationBuilder.build()
						);

					}
					renderer.notificationBuilder.setContentText(renderer.getResources().getString(R.string.progress_dialog_rendering)
							+ progress + "%");
					// A determinate bar out of 100, which matches the percentage computed above.
					renderer.notificationBuilder.setProgress(100, progress, false);
					renderer.notificationManager.notify(VideoRenderer.notificationId,
							renderer.notificationBuilder.build());
					renderer.lastNotifiedProgress = progress;
				}
			}

			// The same array on every call; its contents are valid only until the next call.
			return pixels;
		}
	}

	/* Interface Java-C++ */
	native int run(String[] images, float duration, int width, int height, int quality);
	/* Fin de la interface Java-C++. */

}
