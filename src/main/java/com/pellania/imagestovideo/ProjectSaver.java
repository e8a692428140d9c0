/*
 * Turns the editor's project state into flat string lists and back: image segments, per-segment
 * animations and text styles, the static RenderSettings, and the audio selection. saveAndRender
 * writes the lists to .dat files unless skipSave is set, then starts VideoRendererService with the
 * same lists as extras. Records have fixed widths: 4 entries per image, 10 per animation, 13 per
 * text style. Animation and text records begin with the segment's list index, so stringsToImages
 * must fill imageList before stringsToAnimations or stringsToTexts run. RenderSettings is static
 * state that is both written and read here.
 */
package com.pellania.imagestovideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pellania.audio.AudioRange;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class ProjectSaver
{
	/**
	 * When true, saveAndRender skips writing the files and only starts the render service.
	 */
	public static boolean skipSave;
	/**
	 * Supplies the segment list and audio controller, and serves as the Context for files,
	 * preferences and the service start.
	 */
	MainActivity activity;

	public ProjectSaver(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Four entries: offset, start, end, and the sources joined with "~$~". On load the separator
	 * is Pattern.quote'd because "$" is a regex metacharacter, so a source must not contain "~$~"
	 * if it is to load back as a single entry.
	 */
	public static ArrayList<String> audioSettingsToStrings(AudioRange audioRange)
	{
		ArrayList<String> list = new ArrayList<>();
		list.add(String.valueOf(audioRange.offset));
		list.add(String.valueOf(audioRange.start));
		list.add(String.valueOf(audioRange.end));
		list.add(TextUtils.join("~$~", audioRange.sources));
		return list;
	}

	/**
	 * Ten entries whose order must match the indices 0 to 9 read in stringsToVideoSettings.
	 */
	public static ArrayList<String> videoSettingsToStrings()
	{
		ArrayList<String> list = new ArrayList<>();
		list.add(String.valueOf(RenderSettings.frameRate));
		list.add(String.valueOf(RenderSettings.videoHeight));
		list.add(String.valueOf(RenderSettings.videoWidth));
		list.add(String.valueOf(RenderSettings.currentFrame));
		list.add(RenderSettings.videoBaseName);
		list.add(RenderSettings.fileBaseName);
		list.add(RenderSettings.fileExtension);
		// Null audioPaths are saved as "", which loads back as an empty array, not null.
		list.add(RenderSettings.audioPaths != null ? TextUtils.join("~$~", RenderSettings.audioPaths) : "");
		list.add(String.valueOf(RenderSettings.hasAudio));
		list.add(String.valueOf(RenderSettings.frameCount));
		return list;
	}

	/**
	 * Four entries per image: path, duration, width, height.
	 */
	public static ArrayList<String> imagesToStrings(ArrayList<Segment> imageList)
	{
		ArrayList<String> list = new ArrayList<>();
		for (Segment imageItem : imageList)
		{
			list.add(imageItem.path);
			list.add(String.valueOf(imageItem.duration));
			list.add(String.valueOf(imageItem.size.x));
			list.add(String.valueOf(imageItem.size.y));
		}
		return list;
	}

	/**
	 * Emits 13 entries for each segment that has a style with lines: its index, the lines joined
	 * with newlines, then eleven style fields. Alignment is stored as 0 for LEFT, 1 for CENTER,
	 * and 2 for anything else, which loads back as RIGHT.
	 */
	public static ArrayList<String> textsToStrings(ArrayList<Segment> imageList)
	{
		ArrayList<String> list = new ArrayList<>();
		for (Segment imageItem : imageList)
		{
			if (imageItem.style != null && imageItem.style.lines != null)
			{
				list.add(String.valueOf(imageList.indexOf(imageItem)));
				list.add(TextUtils.join("\n", imageItem.style.lines));
				list.add(imageItem.style.fontName);
				list.add(String.valueOf(imageItem.style.offsetX));
				list.add(String.valueOf(imageItem.style.offsetY));
				list.add(String.valueOf(imageItem.style.color));
				list.add(String.valueOf(imageItem.style.textSize));
				list.add(String.valueOf(imageItem.style.strokeWidth));
				list.add(String.valueOf(imageItem.style.strokeColor));
				list.add(String.valueOf(imageItem.style.shadowColor));
				list.add(String.valueOf(imageItem.style.shadowRadius));
				list.add(String.valueOf(imageItem.style.scale));
				list.add(String.valueOf(imageItem.style.align == Paint.Align.LEFT ? 0 : imageItem.style.align == Paint.Align.CENTER ? 1 : 2));
			}
		}
		return list;
	}

	/**
	 * Emits 10 entries for each segment that has settings: its index, then nine animation fields
	 * in the order stringsToAnimations reads them.
	 */
	public static ArrayList<String> animationsToStrings(ArrayList<Segment> imageList)
	{
		ArrayList<String> list = new ArrayList<>();
		for (Segment imageItem : imageList)
		{
			if (imageItem.settings != null)
			{
				list.add(String.valueOf(imageList.indexOf(imageItem)));
				list.add(String.valueOf(imageItem.settings.enterEffect));
				list.add(String.valueOf(imageItem.settings.duringEffect));
				list.add(String.valueOf(imageItem.settings.exitEffect));
				list.add(String.valueOf(imageItem.settings.enterDuration));
				list.add(String.valueOf(imageItem.settings.exitDuration));
				list.add(String.valueOf(imageItem.settings.zoom));
				list.add(String.valueOf(imageItem.settings.focusX));
				list.add(String.valueOf(imageItem.settings.focusY));
				list.add(String.valueOf(imageItem.settings.enabled));
			}
		}
		return list;
	}

	/**
	 * Expects at least four entries, in the order audioSettingsToStrings writes them.
	 */
	public static AudioRange stringsToAudioSettings(ArrayList<String> list)
	{
		AudioRange audioRange = new AudioRange();
		audioRange.offset = Float.parseFloat(list.get(0));
		audioRange.start = Float.parseFloat(list.get(1));
		audioRange.end = Float.parseFloat(list.get(2));
		audioRange.sources = TextUtils.split(list.get(3), Pattern.quote("~$~"));
		return audioRange;
	}

	public static void stringsToVideoSettings(ArrayList<String> list)
	{
		RenderSettings.frameRate = Integer.parseInt(list.get(0));
		RenderSettings.videoHeight = Integer.parseInt(list.get(1));
		RenderSettings.videoWidth = Integer.parseInt(list.get(2));
		RenderSettings.currentFrame = Integer.parseInt(list.get(3));
		RenderSettings.videoBaseName = list.get(4);
		RenderSettings.fileBaseName = list.get(5);
		RenderSettings.fileExtension = list.get(6);
		RenderSettings.audioPaths = list.get(7) == null ? null : TextUtils.split(list.get(7), Pattern.quote("~$~"));
		RenderSettings.hasAudio = Boolean.parseBoolean(list.get(8));
		RenderSettings.frameCount = Integer.parseInt(list.get(9));
	}

	/**
	 * Appends to imageList without clearing it and steps through the entries in groups of four.
	 * For example, ["a.jpg","2.5","640","480"] adds one 2.5-second segment sized 640x480, and a
	 * list whose length is not a multiple of 4 throws on the last group.
	 */
	public static void stringsToImages(ArrayList<Segment> imageList, ArrayList<String> list)
	{
		int i = 0; while (i < list.size())
		{
			String path = list.get(i);
			// A bad duration throws. A bad size leaves both values at 0: if the width parses but the
			// height fails, the width is reset to 0 as well.
			float duration = Float.parseFloat(list.get(i+1));
			int x = 0;
			int y = 0;
			try
			{
				x = Integer.parseInt(list.get(i+2));
				y = Integer.parseInt(list.get(i+3));
			}
			catch (Exception ignored)
			{
				x = 0;
			}
			Segment imageItem = new Segment(path, duration);
			imageItem.size.x = x;
			imageItem.size.y = y;
			imageList.add(imageItem);
			i = i + 4;
		}
	}

	/**
	 * Each record's first entry indexes imageList, so the segments must already be loaded. A new
	 * VideoSettings built for that segment replaces its settings.
	 */
	public static void stringsToAnimations(ArrayList<Segment> imageList, ArrayList<String> list)
	{
		int i = 0; while (i < list.size())
		{
			VideoSettings animation = new VideoSettings(imageList.get(Integer.parseInt(list.get(i))));
			animation.enterEffect = Integer.parseInt(list.get(i+1));
			animation.duringEffect = Integer.parseInt(list.get(i+2));
			animation.exitEffect = Integer.parseInt(list.get(i+3));
			animation.enterDuration = Float.parseFloat(list.get(i+4));
			animation.exitDuration = Float.parseFloat(list.get(i+5));
			animation.zoom = Float.parseFloat(list.get(i+6));
			animation.focusX = Integer.parseInt(list.get(i+7));
			animation.focusY = Integer.parseInt(list.get(i+8));
			animation.enabled = Boolean.parseBoolean(list.get(i+9));
			imageList.get(Integer.parseInt(list.get(i))).settings = animation;
			i = i + 10;
		}
	}

	/**
	 * Reads 13-entry records. Because String.split drops trailing empty strings, text that ends in
	 * blank lines comes back without them.
	 */
	public static void stringsToTexts(Context context, ArrayList<Segment> imageList, ArrayList<String> list)
	{
		int j = 0; while (j < list.size())
		{
			TextStyle textStyle = new TextStyle();
			textStyle.lines = list.get(j+1).split("\n");
			textStyle.fontName = list.get(j+2);
			textStyle.offsetX = Integer.parseInt(list.get(j+3));
			textStyle.offsetY = Integer.parseInt(list.get(j+4));
			textStyle.color = Integer.parseInt(list.get(j+5));
			textStyle.textSize = Integer.parseInt(list.get(j+6));
			textStyle.strokeWidth = Integer.parseInt(list.get(j+7));
			textStyle.strokeColor = Integer.parseInt(list.get(j+8));
			textStyle.shadowColor = Integer.parseInt(list.get(j+9));
			textStyle.shadowRadius = Integer.parseInt(list.get(j+10));
			textStyle.scale = Float.parseFloat(list.get(j+11));
			int align = Integer.parseInt(list.get(j+12));
			if (align == 0) textStyle.align = Paint.Align.LEFT;
			else if (align == 1) textStyle.align = Paint.Align.CENTER;
			else textStyle.align = Paint.Align.RIGHT;

			// Reuse an already loaded typeface with the same font name
			String fontName = textStyle.fontName;
			Typeface tf = null;
			// The search covers styles assigned in earlier iterations, so each font file is loaded
			// from assets once. A match whose typeface is null leaves tf null, and the asset load
			// is tried anyway.
			for (Segment imageItem : imageList)
			{
				if (imageItem.style != null && imageItem.style.fontName.equals(fontName))
				{
					tf = imageItem.style.typeface;
					break;
				}
			}
			if (tf == null)
			{
				try
				{
					tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
					textStyle.typeface = tf;
				}
				catch (Exception e)
				{
					textStyle.fontName = "default";
					textStyle.typeface = null;
				}
			}
			else textStyle.typeface = tf;
			imageList.get(Integer.parseInt(list.get(j))).style = textStyle;
			j = j + 13;
		}
	}

	/**
	 * All four lists are built once, so the saved files and the service extras carry the same
	 * data. Each file is overwritten with "" when serialization gives null or empty, so no earlier
	 * project's data remains, and has_thumb records whether thumbnails were saved. audioparams.dat
	 * is written only when audio is on and a controller exists; otherwise any earlier copy is left
	 * in place.
	 */
	private void saveAndRender()
	{
		ArrayList<String> imageThumbs = imagesToStrings(activity.thumbs);
		ArrayList<String> imageAnims = animationsToStrings(activity.thumbs);
		ArrayList<String> imageStyles = textsToStrings(activity.thumbs);
		ArrayList<String> videoSettings = videoSettingsToStrings();

		if (!skipSave)
		{
			//Thumbs image path
			String thumbs = ObjectSerializer.serialize(imageThumbs);
			if (thumbs != null && !thumbs.equalsIgnoreCase(""))
			{
				ObjectSerializer.writeTextFile(activity, thumbs, "thumbnails.dat");
				FileUtils.putBooleanPref(activity, "has_thumb", true);
			}
			else
			{
				ObjectSerializer.writeTextFile(activity, "", "thumbnails.dat");
				FileUtils.putBooleanPref(activity, "has_thumb", false);
			}

			//ImageAnims
			String animations = ObjectSerializer.serialize(imageAnims);
			if (animations != null && !animations.equalsIgnoreCase(""))
			{
				ObjectSerializer.writeTextFile(activity, animations, "animations.dat");
			}
			else
			{
				ObjectSerializer.writeTextFile(activity, "", "animations.dat");
			}

			//TextStyle
			String texts = ObjectSerializer.serialize(imageStyles);
			if (texts != null && !texts.equalsIgnoreCase(""))
			{
				ObjectSerializer.writeTextFile(activity, texts, "mystrings.dat");
			}
			else
			{
				ObjectSerializer.writeTextFile(activity, "", "mystrings.dat");
			}

			//VideoSettings
			String videos = ObjectSerializer.serialize(videoSettings);
			if (videos != null && !videos.equalsIgnoreCase(""))
			{
				ObjectSerializer.writeTextFile(activity, videos, "videosettings.dat");
			}
			else
			{
				ObjectSerializer.writeTextFile(activity, "", "videosettings.dat");
			}

			//Audio
			if (RenderSettings.hasAudio && activity.audioController != null)
			{
				String audioString = ObjectSerializer.serialize(audioSettingsToStrings(activity.audioController.getSelection()));
				if (audioString != null && !audioString.equalsIgnoreCase(""))
				{
					ObjectSerializer.writeTextFile(activity, audioString, "audioparams.dat");
				}
				else
				{
					ObjectSerializer.writeTextFile(activity, "", "audioparams.dat");
				}
			}
		}

		//Start service
		Intent svc = new Intent(activity, VideoRendererService.class);
		svc.putExtra("thumbnails", imageThumbs);
		svc.putExtra("frame_animations", imageAnims);
		svc.putExtra("my_strings", imageStyles);
		svc.putExtra("video_settings", videoSettings);
		activity.startService(svc);
	}

	/**
	 * Runs saveAndRender on a background thread, so the file writes and the activity.thumbs reads
	 * happen off the UI thread. The pre- and post-execute hooks do nothing, and the returned 0 is
	 * not used.
	 */
	public final class SaveTask extends AsyncTask<Object, Object, Integer>
	{
		@Override
		protected final void onPreExecute()
		{
		}

		@Override
		protected final Integer doInBackground(Object... params)
		{
			saveAndRender();
			return 0;
		}

		@Override
		protected final void onPostExecute(Integer result)
		{
		}
	}
}
