/*
 * Runs the slideshow editor screen: a horizontal timeline of image segments held in the activity's
 * thumbs list, a preview driven by a PlaybackController, an optional soundtrack shown by a
 * WaveformController, and two edit panels, one for animation and one for text. Playback reports a
 * time in seconds. toTimelinePixels scales it to pixels, postPosition hands it to ScrollUpdater on
 * the UI thread, and that stores the playhead on the activity and, while following is on, scrolls
 * the list through updateAutoScroll. The thumbs list is swapped and rebuilt under
 * PreviewRenderer.lock, because the renderer reads the same list. panelMode records which panel is
 * open, and isolateSelectedThumb must be paired with restoreFullThumbList. While audio is
 * decoding, navigation, back presses and cleanup are stored in pending fields, a native stop is
 * requested, and runPendingAction replays them later.
 */
package com.pellania.editor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pellania.audio.AudioDecoder;
import com.pellania.audio.AudioRange;
import com.pellania.audio.DecodeStarter;
import com.pellania.audio.DecoderListener;
import com.pellania.audio.WaveformController;
import com.pellania.audiofx.CutSegment;
import com.pellania.dialogs.ColorPickerDialog;
import com.pellania.dialogs.RemoveOrReplaceDialog;
import com.pellania.dialogs.ThumbnailMenuDialog;
import com.pellania.imagestovideo.BillingManager;
import com.pellania.imagestovideo.FileUtils;
import com.pellania.imagestovideo.PreviewRenderer;
import com.pellania.imagestovideo.Segment;
import com.pellania.imagestovideo.ItemTouchCallback;
import com.pellania.imagestovideo.JNI;
import com.pellania.imagestovideo.MainActivity;
import com.pellania.imagestovideo.MyRecyclerView;
import com.pellania.imagestovideo.ObjectSerializer;
import com.pellania.imagestovideo.PlaybackController;
import com.pellania.imagestovideo.PreviewView;
import com.pellania.imagestovideo.ProjectSaver;
import com.pellania.imagestovideo.R;
import com.pellania.imagestovideo.TempFileFilter;
import com.pellania.imagestovideo.TextStyle;
import com.pellania.imagestovideo.VideoSettings;
import com.pellania.imagestovideo.RenderSettings;
import com.pellania.myviews.ProgressCircle;
import com.pellania.myviews.SoundTrackLayout;
import com.pellania.thumbs.FontsAdapter;
import com.pellania.thumbs.ThumbnailAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Overrides the BaseFragment hooks for back presses, navigation-drawer items, the action bar and
 * screen opening, so the activity can send those events to whichever fragment is current.
 */
public final class EditorFragment extends BaseFragment
{
	/**
	 * Hidden in onActivityCreated and by clearTempFiles, and shown by initAudioTrack and
	 * loadAudioSources once an audio track exists.
	 */
	public SoundTrackLayout soundTrackLayout = null;
	/**
	 * Row the font, size or alignment list scrolls to when it opens. It is taken from fontIndex or
	 * sizeIndex, and the list is then placed one row above it.
	 */
	public int listSelection;
	public MainActivity activity;
	/**
	 * Segment that the thumb menu or an open panel edits. Callers set it before handleThumbAction,
	 * and each closing path sets it back to null.
	 */
	public Segment selectedThumb = null;
	public MyRecyclerView thumbsRecyclerView;
	/**
	 * Created on first use and then reused. showThumbMenu replaces its listener each time it is
	 * called.
	 */
	public ThumbnailMenuDialog thumbMenu = null;
	/**
	 * panelMode is 0 with no panel open, 1 for the animation panel and 2 for the text panel.
	 * textOption picks what the shared list edits: 0 font, 1 size, 2 alignment.
	 */
	public int panelMode = 0, textOption = 0, fontIndex = 0;
	/**
	 * alignIndex 1 is centre in setTextAlignment. seekMode 0 makes the seek bar edit the shadow
	 * radius and 1 makes it edit the timeline zoom.
	 */
	public int sizeIndex = 16, alignIndex = 1, seekMode = 0;
	/**
	 * Set to the requested mode only when showing the thumb menu throws; the same catch block sets
	 * the activity's errorCode to 110.
	 */
	public boolean thumbMenuFlag = false;
	/**
	 * Stops the menu from being shown twice. It is set after a successful show and cleared in
	 * onDismissed.
	 */
	public boolean thumbMenuShown = false;
	/**
	 * Holds a working copy of the audio selection. It is non-null only between reading it from the
	 * controller and calling updateAudioRange, or while the zoom seek bar is being dragged.
	 * updateAudioRange takes a different branch when it is null.
	 */
	public AudioRange audioRange = null;
	/**
	 * Cleared in onDestroyView, so posted runnables that may run after that point test it before
	 * use.
	 */
	public PlaybackController previewController = null;
	/**
	 * Overlay placed behind the pickers and seek bar. Tapping it closes whichever one is open.
	 */
	public LinearLayout screenBlocker = null;
	/**
	 * Inflated into main_layout the first time it is needed and reused after that. onDestroyView
	 * sets it to null so a new view inflates a new one.
	 */
	public ListView fontsList = null;
	/**
	 * Inflated lazily, like fontsList, and also cleared in onDestroyView.
	 */
	public LinearLayout seekBarPanel = null;
	ThumbnailAdapter thumbsAdapter;
	/**
	 * Null until onCreateOptionsMenu runs, and again after openScreen or onDestroyOptionsMenu.
	 * While it is null, showing or hiding the thumb items does nothing.
	 */
	Menu optionsMenu = null;
	View rootView;
	/**
	 * Screen name requested while audio was loading; runPendingAction opens it later.
	 */
	String pendingAction = null;
	/**
	 * Set when loadAudioSources starts decoding. While it is true, back presses, screen changes
	 * and temp-file cleanup are stored and a native stop is requested instead.
	 */
	boolean audioLoading = false;
	/**
	 * Records whether pauseForAudio interrupted running playback.
	 */
	boolean wasPlaying = false;
	/**
	 * Set when back is pressed during audio loading, and cleared once runPendingAction has
	 * replayed it.
	 */
	boolean pendingBack = false;
	boolean pendingCleanup = false;
	boolean resumeAfterTouch = false;

	/**
	 * Length of the timeline in pixels
	 */
	public float timelinePixels = 0;
	/**
	 * True while the timeline follows playback. A seek start clears it, and startFollowingPlayback
	 * and the auto-scroll button set it again.
	 */
	public boolean autoScrolling = false;
	/**
	 * True during the eased catch-up scroll that startAutoScroll begins. updateAutoScroll clears
	 * it once scrollDuration has passed.
	 */
	private boolean scrollAnimating = false;
	/**
	 * Set when the playhead was less than half a view width from the timeline start as the
	 * animation began. In that case the list eases back to scroll 0 instead of centring the
	 * playhead.
	 */
	private boolean scrollNearStart = false;
	/**
	 * Distance in pixels the animation has to cover. Without scrollNearStart it is the playhead's
	 * distance from the view centre; with it, it is the current scroll.
	 */
	private int scrollStartOffset = 0;
	/**
	 * Last scroll applied to the list. Setting it to -1 makes sure the next computed scroll is
	 * applied even if it matches.
	 */
	private int lastScrollOffset = -1;
	/**
	 * Length of the catch-up animation, in seconds.
	 */
	private final float scrollDuration = 0.8f;
	/**
	 * Wall-clock milliseconds at which the current catch-up animation started.
	 */
	private long scrollStartTime = 0L;
	/**
	 * Created once in onActivityCreated and installed on every WaveformController this fragment
	 * builds or reattaches.
	 */
	private WaveformController.TickListener audioPositionListener = null;
	private WaveformController.EditorListener audioStateListener = null;
	private WaveformController.SeekDragListener audioEndListener = null;
	/**
	 * One reused Runnable. postPosition overwrites its offset before each post, so if runs queue
	 * up, they all apply the latest offset.
	 */
	private ScrollUpdater scrollUpdater = new ScrollUpdater();
	//------------------------------------------------------------------------------------------------------//
	private MyRecyclerView.ScrollListener scrollListener = new MyRecyclerView.ScrollListener()
		{
		@Override
		public void onCursorDrawn()
			{
			// Each cursor callback advances the eased animation and then invalidates the list
			// again. The scroll keeps progressing from draw to draw until scrollAnimating turns
			// false.
			if(activity.autoScrollOn && autoScrolling && scrollAnimating)
				{
				updateAutoScroll((int) activity.playheadPosition);
				thumbsRecyclerView.invalidate();
				}
			}
		};

	/**
	 * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
	 * fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		return inf.inflate(R.layout.fr_main, parent, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the whole screen once the activity exists. It wires the preview controller, the
	 * timeline list, the buttons and the panels, then sets the timeline and audio from the
	 * activity's current thumbs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The activity is cached for the life of the view. onDestroyView clears it, so callbacks
		// that can run later check it for null.
		activity = (MainActivity) getActivity();
		rootView = getView();
		// setupActionBar reads this.activity for the drawer, so it has to run after the field is
		// assigned.
		setupActionBar();
		optionsMenu = null;
		// The three audio listeners are built once here so that every new or reattached
		// WaveformController gets the same instances.
		audioPositionListener = new PlaybackListener(this);
		audioStateListener = new PlaybackStateListener(this);
		audioEndListener = new SeekListener(this);
		previewController = new PlaybackController(this);
		previewController.listener = new PlaybackController.PlaybackListener()
			{
			@Override
			public void onPositionChanged(float seconds)
				{
				// When an audio track exists and playback is running, this callback does not move
				// the cursor. Otherwise the time is scaled to pixels: 6 s of a 12 s video on a
				// 2400 px timeline gives 1200.
				if(!activity.hasAudioTrack() || !previewController.playing)
					{
					float position = toTimelinePixels(seconds);
					postPosition(position);
					}
				// Pauses when the reported time reaches the video length. A duration of 0
				// therefore pauses at once.
				if(seconds >= previewController.duration) previewController.pause();
				}

			@Override
			public void onPlaybackStarted()
				{
				startFollowingPlayback();
				}

			@Override
			public void onPlaybackStopped()
				{
				// Playback stopping turns off the list's auto-scroll flag but leaves autoScrolling
				// set, so the next start can resume following.
				thumbsRecyclerView.autoScrollEnabled = false;
				}

			@Override
			public void onSeekStarted()
				{
				// A seek turns following off, so the scroll does not move while the user positions
				// the playhead.
				autoScrolling = false;
				thumbsRecyclerView.autoScrollEnabled = false;
				}

			@Override
			public void onSeekEnded()
				{
				startFollowingPlayback();
				}
			};
		// The list is given the activity, a cursor paint, its fixed height from a dimension, and
		// the listener that drives the catch-up animation.
		thumbsRecyclerView = rootView.findViewById(R.id.thumbs_recycler_view);
		thumbsRecyclerView.activity = activity;
		thumbsRecyclerView.cursorPaint = new Paint();
		thumbsRecyclerView.viewHeight = thumbsRecyclerView.getResources().getDimensionPixelSize(R.dimen.thumbs_container_height);
		thumbsRecyclerView.setMyRecyclerViewListener(scrollListener);
		thumbsRecyclerView.setHasFixedSize(true);
		// A horizontal LinearLayoutManager is required: restoreScrollPosition and updateAutoScroll
		// cast to it to scroll by pixel offsets.
		thumbsRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
		thumbsAdapter = new ThumbnailAdapter(this, thumbsRecyclerView);
		thumbsAdapter.listener = new SliderListener(this);
		thumbsRecyclerView.setAdapter(thumbsAdapter);
		// Attaches the adapter's drag-and-drop and swipe callback to the list through an
		// ItemTouchHelper.
		ItemTouchHelper.Callback callback = new ItemTouchCallback(thumbsAdapter);
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(thumbsRecyclerView);
		// Found and bound before updateControlsState and the panels, which use these fields.
		screenBlocker = rootView.findViewById(R.id.screen_blocker);
		soundTrackLayout = rootView.findViewById(R.id.sound_track);
		// The sound track stays hidden until initAudioTrack or loadAudioSources finds audio to
		// show.
		soundTrackLayout.setVisibility(View.GONE);
		// Setup buttons listeners
		View.OnClickListener listener = new View.OnClickListener()
			{
			@Override
			public void onClick(View view)
				{
				// One listener handles the five bottom buttons and the screen blocker, switching
				// on the clicked view's id.
				switch(view.getId())
					{
					case R.id.add_sound:
						activity.hideKeyboard();
						if(activity.hasAudioTrack())
							{
							// If a track is already loaded, a remove-or-replace dialog is shown
							// and stored on the activity. Otherwise the song chooser opens through
							// the current fragment.
							RemoveOrReplaceDialog removeDialog = new RemoveOrReplaceDialog();
							removeDialog.setCancelable(true);
							removeDialog.listener = new MainActivity.RemoveOrReplaceSongListener(activity);
							removeDialog.show(activity.getSupportFragmentManager(), "RemoveOrReplaceSong");
							activity.removeDialog = removeDialog;
							}
						else if(activity.currentFragment != null) activity.currentFragment.openScreen("CHOOSE_SONG");
						break;
					case R.id.add_thumb:
						openScreen("IMAGE_PICKER");
						break;
					case R.id.produce_video:
						activity.hideKeyboard();
						// The video is produced only if the storage permission is already granted.
						// Otherwise the request is made with code 10 and the click ends there.
						if(!activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 10)) return;
						activity.produceVideo();
						break;
					case R.id.zoom_reel:
						activity.hideKeyboard();
						// seekMode is set before showSeekBarPanel because the panel reads it to
						// choose its range and to hide the colour button.
						setScreenBlockerVisible(true);
						seekMode = 1;
						showSeekBarPanel();
						break;
					case R.id.screen_blocker:
						// Tapping the blocker closes whichever picker is open, then hides the
						// blocker.
						hideOpenPanels();
						setScreenBlockerVisible(false);
						break;
					case R.id.auto_scroll:
						ImageButton button = (ImageButton) view;
						// Turning following on starts the catch-up animation at once. Turning it
						// off only clears the flag and swaps the icon.
						if(activity.autoScrollOn)
							{
							activity.autoScrollOn = false;
							button.setImageResource(R.drawable.ic_auto_scroll_off_54dp);
							Toast.makeText(activity, R.string.help_auto_scroll_disabled, Toast.LENGTH_SHORT).show();
							}
						else
							{
							activity.autoScrollOn = true;
							// startAutoScroll runs before the flags are set and the list is
							// invalidated, so the first redraw already finds the animation
							// running.
							startAutoScroll();
							autoScrolling = true;
							thumbsRecyclerView.autoScrollEnabled = true;
							thumbsRecyclerView.invalidate();
							button.setImageResource(R.drawable.ic_auto_scroll_on_54dp);
							Toast.makeText(activity, R.string.help_auto_scroll_enabled, Toast.LENGTH_SHORT).show();
							}
						break;
					default:
						break;
					}
				}
			};
		// The same listener is attached to every button it handles, the blocker included.
		rootView.findViewById(R.id.add_thumb).setOnClickListener(listener);
		rootView.findViewById(R.id.add_sound).setOnClickListener(listener);
		rootView.findViewById(R.id.zoom_reel).setOnClickListener(listener);
		rootView.findViewById(R.id.produce_video).setOnClickListener(listener);
		rootView.findViewById(R.id.auto_scroll).setOnClickListener(listener);
		screenBlocker.setOnClickListener(listener);
		((ImageButton) rootView.findViewById(R.id.auto_scroll)).setImageResource(activity.autoScrollOn ? R.drawable.ic_auto_scroll_on_54dp : R.drawable.ic_auto_scroll_off_54dp);
		// The timeline is forced left to right, so pixel positions grow to the right in
		// right-to-left locales too.
		rootView.findViewById(R.id.thumbs_layout).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		Spinner startSpinner = rootView.findViewById(R.id.start_spinner);
		Spinner duringSpinner = rootView.findViewById(R.id.during_spinner);
		Spinner endSpinner = rootView.findViewById(R.id.end_spinner);
		Spinner maxZoomSpinner = rootView.findViewById(R.id.max_zoom_spinner);
		// One spinner listener handles all four effect spinners, and one check-box listener
		// handles the smoothing toggle.
		EffectSpinnerListener spinnerListener = new EffectSpinnerListener(this);
		startSpinner.setOnItemSelectedListener(spinnerListener);
		duringSpinner.setOnItemSelectedListener(spinnerListener);
		endSpinner.setOnItemSelectedListener(spinnerListener);
		maxZoomSpinner.setOnItemSelectedListener(spinnerListener);
		((CheckBox) rootView.findViewById(R.id.smooth)).setOnCheckedChangeListener(new ToggleListener(this));
		// The animation panel buttons and the text panel buttons each share one click listener.
		View.OnClickListener animationPanelListener = new ViewClickListener(this);
		rootView.findViewById(R.id.close_ani_panel).setOnClickListener(animationPanelListener);
		rootView.findViewById(R.id.ok_ani_panel).setOnClickListener(animationPanelListener);
		rootView.findViewById(R.id.center_focus).setOnClickListener(animationPanelListener);
		((EditText) rootView.findViewById(R.id.input_text)).addTextChangedListener(new InputTextWatcher(this));
		View.OnClickListener addPanelListener = new ActionClickListener(this);
		rootView.findViewById(R.id.close_add_panel).setOnClickListener(addPanelListener);
		rootView.findViewById(R.id.ok_add_panel).setOnClickListener(addPanelListener);
		rootView.findViewById(R.id.mystr_align).setOnClickListener(addPanelListener);
		rootView.findViewById(R.id.mystr_size).setOnClickListener(addPanelListener);
		rootView.findViewById(R.id.mystr_font).setOnClickListener(addPanelListener);
		rootView.findViewById(R.id.mystr_color).setOnClickListener(addPanelListener);
		rootView.findViewById(R.id.mystr_shadow).setOnClickListener(addPanelListener);
		rootView.findViewById(R.id.mystr_return).setOnClickListener(addPanelListener);
		// The font button is hidden when the idioma string resource reads "arabic".
		if(activity.getString(R.string.idioma).equals("arabic")) rootView.findViewById(R.id.mystr_font).setVisibility(View.GONE);
		// The enabled state of the buttons comes first. The timeline is then set from the thumbs,
		// and the audio comes last because initAudioTrack needs the video duration computed here.
		updateControlsState();
		if(activity.thumbs.size() > 0)
			{
			// A playheadPosition of -1 marks a timeline with no cursor yet, so it starts at 0.
			if(activity.playheadPosition == -1) setTimelinePosition(0);
			updateTimelineLength();
			// Loads the image of the thumb under the preview position and preloads the one after
			// it.
			selectThumb(indexOfThumbAt(previewController.position), true);
			}
		else hideThumbMenuItems();
		initAudioTrack();
		// The refresh is posted so it runs after the preview view has been laid out.
		if(activity.thumbs.size() > 0) previewController.previewScreen.post(new Runnable() { @Override public void run() { previewController.refreshScreen(); } });
	} //end of onActivityCreated()
	//------------------------------------------------------------------------------------------------------//

	@Override
	public void onResume()
	{
		// Shows the activity's overlay view again and redraws it if one exists.
		super.onResume();

		if(activity.overlayView != null)
			{
			activity.overlayView.invalidate();
			activity.overlayView.setVisibility(View.VISIBLE);
			}
		if(activity.thumbs.size() > 0) previewController.previewScreen.post(new Runnable()
			{
			@Override
			public void run()
				{
				// The posted refresh checks previewController because onDestroyView() can clear it
				// before the post runs.
				if(previewController != null) previewController.refreshScreen();
				}
			});
		// With an audio controller present, every region that is not a CutSegment is dropped
		// before the envelope and playback are rebuilt and applied. Regions are added to the view
		// first, and the view's regions are removed again after the list is refreshed.
		if(activity.audioController != null)
			{
			WaveformController controller = activity.audioController;
			controller.addRegionsToView();
			// Walks backwards so each removal leaves the indices still to visit unchanged.
			for(int i = controller.allSegments.size() - 1; i >= 0; --i)
				{
				if(!(controller.allSegments.get(i) instanceof CutSegment))
					{
					// A removed region has its previous link cleared and its index set to -1.
					com.pellania.audiofx.Segment region = controller.allSegments.remove(i);
					region.previous = null;
					region.index = -1;
					}
				}
			controller.refreshRegionList();
			controller.removeRegionsFromView();
			controller.updateEnvelopePath();
			controller.updatePlayback();
			// Applies the rebuilt audio state through the activity's shared helper.
			MainActivity.applyAudioChanges(activity.audioController);
			}
	} //end of onResume()
	//------------------------------------------------------------------------------------------------------//

	@Override
	public void onPause()
	{
		super.onPause();
		// Hides the soft keyboard whenever the fragment pauses.
		activity.hideKeyboard();
	} //end of onPause()
	//------------------------------------------------------------------------------------------------------//

	@Override
	public void onDestroyView()
	{
		// Drops the view-bound references. The lazily inflated panels are then rebuilt against the
		// next view, and late callbacks see a null activity and return.
		super.onDestroyView();
		seekBarPanel = null;
		fontsList = null;
		activity = null;
		rootView = null;
		previewController = null;
		screenBlocker = null;
	} //end of onDestroyView()
	//------------------------------------------------------------------------------------------------------//

	@Override
	public void onBackPressed()
	{
		// Can arrive after onDestroyView, when activity is already null.
		if(activity == null) return;

		// While audio decodes, the back press is stored and a native stop is requested.
		// runPendingAction repeats it later.
		if(audioLoading)
			{
			pendingBack = true;
			JNI.requestStop();
			return;
			}
		// Back works in stages. An open picker is closed first. Next, an open panel is closed
		// through its OK button, so edits are kept. Next, an exit confirmation is shown if there
		// are thumbs. Only with no thumbs does it reset the native side and finish.
		if(!hideOpenPanels())
			{
			if(panelMode == 1)
				{
				handleAnimationPanelClick(rootView.findViewById(R.id.ok_ani_panel));
				return;
				}
			else if(panelMode == 2)
				{
				handleAddPanelClick(rootView.findViewById(R.id.ok_add_panel));
				return;
				}

			if(activity.thumbs.size() > 0)
				{
				activity.showConfirmDialog("", activity.getString(R.string.exit_confirmation), activity.getString(R.string.yes), activity.getString(R.string.no), new MainActivity.ExitConfirmListener(activity));
				return;
				}
			// JNI.initialize runs before finish when there is nothing to confirm.
			JNI.initialize();
			activity.finish();
			}
	} //end of onBackPressed()
	//------------------------------------------------------------------------------------------------------//

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The menu is stored before inflating so showThumbMenuItems and hideThumbMenuItems can
		// find its items.
		optionsMenu = menu;
		inflater.inflate(R.menu.action_bar_main, menu);
		// With no thumbs list, the items stay as the menu resource defines them.
		if(activity.thumbs == null) return;

		if(activity.thumbs.size() > 0) showThumbMenuItems();
		else hideThumbMenuItems();
	} //end of onCreateOptionsMenu()
	//------------------------------------------------------------------------------------------------------//

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The duration item opens the thumb menu in animation mode, which hides delete, text and
		// animation and leaves only the duration editor.
		if(item.getItemId() == R.id.change_duration)
			{
			activity.hideKeyboard();
			selectedThumb = findThumbAtPlayhead();
			showThumbMenu(true);
			}
		else
			{
			// Other items reuse handleThumbAction's switch by building a throwaway View carrying
			// the menu item's id. The target is the thumb under the playhead.
			activity.hideKeyboard();
			View view = new View(activity);
			view.setId(item.getItemId());
			selectedThumb = findThumbAtPlayhead();
			handleThumbAction(view);
			}
		return true;
	} //end of onOptionsItemSelected()
	//------------------------------------------------------------------------------------------------------//

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		// Handles drawer items. Every path closes the drawer except the early return for an
		// unusable saved session.
		int id = item.getItemId();
		if(id == R.id.nav_last_session)
			{
			// Restoring needs the has_thumb preference. Any open panel is closed through its
			// cancel path first, so the full thumb list is back in place before clearAll.
			if(FileUtils.getBooleanPref(activity, "has_thumb", false))
				{
				if(panelMode == 1)
					{
					View view = new View(activity);
					view.setId(R.id.close_ani_panel);
					handleAnimationPanelClick(view);
					}
				else if(panelMode == 2)
					{
					View view = new View(activity);
					view.setId(R.id.close_add_panel);
					handleAddPanelClick(view);
					}
				// The saved project is read back in order: images first, then animations and
				// texts, which apply to the thumbs just loaded, then video settings, then audio.
				clearAll();
				String imgData = ObjectSerializer.readTextFile(activity, "thumbnails.dat");
				if(!imgData.equalsIgnoreCase(""))
					{
					// Checks the image list. With more than 4 entries, entries 2 and 3 must be
					// digits once '-' characters are removed; for example "-12" becomes "12" and
					// passes. Exactly 4 entries pass as they are. Fewer than 4 fail.
					@SuppressWarnings("unchecked") ArrayList<String> imgPaths = (ArrayList<String>) ObjectSerializer.deserialize(imgData);
					boolean haveTempFiles = false;
					if(imgPaths.size() > 4)
						{
						String duration = imgPaths.get(2);
						String duration2 = imgPaths.get(3);
						String num = duration.replace("-", "");
						String num2 = duration2.replace("-", "");
						haveTempFiles = TextUtils.isDigitsOnly(num) && TextUtils.isDigitsOnly(num2);
						}
					else if(imgPaths.size() == 4) haveTempFiles = true;
					// A failed check shows the no-session toast and returns without restoring
					// anything.
					if(haveTempFiles == false)
						{
						activity.showToast(getString(R.string.no_last_session));
						((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
						return true;
						}
					// Fills activity.thumbs from the saved strings.
					ProjectSaver.stringsToImages(activity.thumbs, imgPaths);
					}
				String animData = ObjectSerializer.readTextFile(activity, "animations.dat");
				if(!animData.equalsIgnoreCase(""))
					{
					@SuppressWarnings("unchecked") ArrayList<String> settings = (ArrayList<String>) ObjectSerializer.deserialize(animData);
					ProjectSaver.stringsToAnimations(activity.thumbs, settings);
					}
				String textData = ObjectSerializer.readTextFile(activity, "mystrings.dat");
				if(!textData.equalsIgnoreCase(""))
					{
					@SuppressWarnings("unchecked") ArrayList<String> textSettings = (ArrayList<String>) ObjectSerializer.deserialize(textData);
					ProjectSaver.stringsToTexts(activity, activity.thumbs, textSettings);
					}
				// Video settings are read through the application context and applied through a
				// static ProjectSaver call.
				String veData = ObjectSerializer.readTextFile(activity.getApplicationContext(), "videosettings.dat");
				if(!veData.equalsIgnoreCase(""))
					{
					@SuppressWarnings("unchecked") ArrayList<String> veSettings = (ArrayList<String>) ObjectSerializer.deserialize(veData);
					ProjectSaver.stringsToVideoSettings(veSettings);
					}
				// Once the data is loaded, controls, layout and views are refreshed. With thumbs
				// present, the preview rewinds to 0, the first thumb is selected and the list is
				// rebuilt.
				updateControlsState();
				activity.syncThumbs();
				activity.recalcLayout();
				activity.refreshViews();
				if(activity.thumbs.size() > 0)
					{
					if(activity.playheadPosition == -1) setTimelinePosition(0);
					updateTimelineLength();
					previewController.seekTo(0, true, true);
					selectThumb(indexOfThumbAt(previewController.position), true);
					reloadThumbList();
					// RefreshRunnable is posted to run after the rebuilt views are laid out.
					rootView.post(new RefreshRunnable(this));
					}
				// Load audio settings
				if(RenderSettings.hasAudio)
					{
					// Audio parameters are restored only when RenderSettings.hasAudio is set after
					// the video settings have been applied.
					String data = ObjectSerializer.readTextFile(activity, "audioparams.dat");
					if(!data.equalsIgnoreCase(""))
						{
						@SuppressWarnings("unchecked") ArrayList<String> settings = (ArrayList<String>) ObjectSerializer.deserialize(data);
						audioRange = ProjectSaver.stringsToAudioSettings(settings);
						// The old source list is cleared and dropped before it is rebuilt from the
						// restored range.
						if(activity.audioSources != null)
							{
							activity.audioSources.clear();
							activity.audioSources = null;
							}
						activity.audioSources = MainActivity.toAudioSources(audioRange.sources);
						// Starts decoding the restored sources, which sets audioLoading.
						loadAudioSources();
						}
					}
				}
			else activity.showToast(getString(R.string.no_last_session));
			}
		else if(id == R.id.nav_my_videos) openScreen("MY_VIDEOS");
		else if(id == R.id.nav_refresh_animations) activity.refreshAnimations();
		else if(id == R.id.nav_reverse_order)
			{
			// Reverses the order in place. refreshThumbs then recomputes layout, duration and
			// selection, and reloadThumbList rebinds every row.
			Collections.reverse(activity.thumbs);
			refreshThumbs();
			reloadThumbList();
			}
		else if(id == R.id.nav_remove_ads)
			{
			try
				{
				BillingManager billingManager = activity.billingManager;
				try
					{
					// Starts the in-app purchase flow for the given product id with type "inapp".
					// Exceptions from the flow are printed.
					billingManager.billingClient.initiatePurchaseFlow("pellania.images2video_no_ads", "inapp");
					}
				catch(Exception e)
					{
					e.printStackTrace();
					}
				}
			catch(Exception e)
				{
				activity.onBillingError();
				e.printStackTrace();
				}
			}
		else if(id == R.id.nav_remove_animations)
			{
			// Sets every effect code to 0 on thumbs that have animation settings. Thumbs without
			// settings and the remaining fields stay as they are.
			for(Segment thumb : activity.thumbs)
				{
				if(thumb.settings != null)
					{
					thumb.settings.enterEffect = 0;
					thumb.settings.duringEffect = 0;
					thumb.settings.exitEffect = 0;
					}
				}
			}
		else if(id == R.id.nav_clear_all) clearAll();
		else if(id == R.id.nav_help) openScreen("HELP");
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
		// Every drawer item counts as handled.
		return true;
	}
	//------------------------------------------------------------------------------------------------------//

	@Override
	public void onDestroyOptionsMenu()
	{
		// Leaving the options menu pauses any running preview.
		if(previewController != null && previewController.playing) previewController.pause();
		optionsMenu = null;
	} //end of onDestroyOptionsMenu()
	//------------------------------------------------------------------------------------------------------//

	@Override
	public void setupActionBar()
	{
		// Registers this fragment as the activity's current fragment, restores the app title and
		// unlocks the drawer with its indicator.
		MainActivity activity = (MainActivity) getActivity();
		activity.currentFragment = this;
		activity.setTitle(R.string.app_name);
		this.activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		this.activity.drawerToggle.setDrawerIndicatorEnabled(true);
	} //end of setupActionBar()
	//------------------------------------------------------------------------------------------------------//

	@Override
	public void openScreen(String screen)
	{
		// Navigation is deferred like a back press while audio loads, and each destination opens
		// only if requestPermission returns true for its request code.
		if(audioLoading)
			{
			// Stored and replayed later by runPendingAction, after the native stop request.
			pendingAction = screen;
			JNI.requestStop();
			return;
			}

		activity.hideKeyboard();
		// The menu reference is dropped before leaving, so no thumb items are toggled on a menu
		// that is going away.
		optionsMenu = null;
		switch(screen)
			{
			// HELP opens directly and records HOME as where it came from. The other screens use
			// request codes 50, 60, 30 and 40.
			case "HELP":
				activity.navigate("HELP", "HOME");
				break;
			case "CHOOSE_SONG":
				if(activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 50)) activity.navigate("CHOOSE_SONG", null);
				break;
			case "VIDEO_CREATED":
				if(activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 60)) activity.navigate("VIDEO_CREATED", null);
				break;
			case "MY_VIDEOS":
				if(activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 30)) activity.navigate("MY_VIDEOS", null);
				break;
			case "IMAGE_PICKER":
				if(activity.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 40)) activity.navigate("IMAGE_PICKER", null);
				break;
			default:
				break;
			}
	} //end of openScreen()

	//------------------------------------------------------------------------------------------------------//
	//------------------------------------------------------------------------------------------------------//

	public void postPosition(float pixels)
	{
		// Posts only when the value differs from the integer playhead. For example, 1200.4 against
		// 1200 is still posted, and the float goes into playheadPosition.
		if(pixels != activity.playheadPixels)
			{
			scrollUpdater.offset = (int) pixels;
			// runOnUiThread runs the updater at once when called on the UI thread and queues it
			// otherwise, so playback threads can call this.
			activity.runOnUiThread(scrollUpdater);
			}
	} //end of postPosition()
	//------------------------------------------------------------------------------------------------------//

	public void setTimelinePosition(float pixels)
	{
		// playheadPosition keeps the fraction and playheadPixels holds the integer pixel.
		activity.playheadPosition = pixels;
		int position = (int) pixels;
		// The list is redrawn only when the integer pixel changes or a catch-up animation is
		// running, so animation frames keep coming.
		if(position != activity.playheadPixels || scrollAnimating)
			{
			activity.playheadPixels = position;
			// Auto-scroll is applied here only outside the animation. During it, the cursor-drawn
			// callback drives the scroll.
			if(activity.autoScrollOn && previewController.playing && !scrollAnimating && autoScrolling) updateAutoScroll((int) activity.playheadPosition);
			thumbsRecyclerView.invalidate();
			}
	} //end of setTimelinePosition()
	//------------------------------------------------------------------------------------------------------//

	public void focusThumb(Segment item)
	{ // Seeks to the relative position of the selected item
		// Seeks to the midpoint of the thumb: startTime 10 and duration 4 land at 12 s.
		if(item != null) previewController.seekTo(item.startTime + item.duration / 2, true, true);
	} //end of focusThumb()
	//------------------------------------------------------------------------------------------------------//

	private void updateControlsState()
	{
		// With no thumbs, the preview is hidden, the sound, produce, zoom and follow buttons are
		// disabled and drawn at alpha 0.2, and the timeline shows the empty-state background.
		if(activity.thumbs.size() == 0)
			{
			rootView.findViewById(R.id.preview_cont).setVisibility(View.GONE);
			rootView.findViewById(R.id.add_sound).setEnabled(false);
			rootView.findViewById(R.id.add_sound).setAlpha(0.2f);
			rootView.findViewById(R.id.produce_video).setEnabled(false);
			rootView.findViewById(R.id.produce_video).setAlpha(0.2f);
			rootView.findViewById(R.id.zoom_reel).setEnabled(false);
			rootView.findViewById(R.id.zoom_reel).setAlpha(0.2f);
			rootView.findViewById(R.id.auto_scroll).setEnabled(false);
			rootView.findViewById(R.id.auto_scroll).setAlpha(0.2f);
			rootView.findViewById(R.id.thumbs_layout).setBackgroundResource(R.drawable.add_image_bg);
			}
		else
			{
			rootView.findViewById(R.id.preview_cont).setVisibility(View.VISIBLE);
			// The fit is posted so the container has been measured by the time it runs.
			rootView.findViewById(R.id.preview_cont).post(new Runnable()
				{
				@Override
				public void run()
					{ // Fit the preview screen into its container keeping the aspect ratio
					// Reads the controller field when the runnable runs, not when it is posted.
					PlaybackController controller = previewController;
					if(controller.previewScreen != null)
						{
						PreviewView screen = controller.previewScreen;

						LinearLayout layout = screen.activity.findViewById(R.id.player_screen_container);
						// A 4 dp border is taken off the container, and half of it is added back
						// as the margin on each side.
						int border = (int) FileUtils.dpToPx(screen.activity.getApplicationContext(), 4);
						int availableWidth = layout.getWidth() - border;
						int availableHeight = layout.getHeight() - border;
						int screenWidth = screen.activity.getResources().getDimensionPixelSize(R.dimen.preview_screen_w);
						int screenHeight = screen.activity.getResources().getDimensionPixelSize(R.dimen.preview_screen_h);
						// Keeps the preview's width-to-height ratio from its dimensions. The
						// height is capped at both the preview height and the space available, and
						// the width follows from it.
						float ratio = screenWidth / (screenHeight * 1.0f);
						int height = Math.min(screenHeight, availableHeight);
						int width = (int) (height * ratio);
						// If the width overflows, it is clamped and the height is derived from it.
						// For example, with 992x592 available and a 640x360 preview, the size
						// stays 640x360 at left 180, top 120 when the border is 8 px.
						if(width > availableWidth)
							{
							height = (int) (availableWidth / ratio);
							width = availableWidth;
							}
						int halfBorder = border / 2;
						int left = (availableWidth - width) / 2 + halfBorder;
						int top = (availableHeight - height) / 2 + halfBorder;
						// The preview is drawn into this rectangle, centred in the container.
						screen.destRect.set(left, top, width + left, height + top);
						}
					}
				});
			rootView.findViewById(R.id.add_sound).setEnabled(true);
			rootView.findViewById(R.id.add_sound).setAlpha(1);
			rootView.findViewById(R.id.produce_video).setEnabled(true);
			rootView.findViewById(R.id.produce_video).setAlpha(1);
			rootView.findViewById(R.id.zoom_reel).setEnabled(true);
			rootView.findViewById(R.id.zoom_reel).setAlpha(1);
			rootView.findViewById(R.id.auto_scroll).setEnabled(true);
			rootView.findViewById(R.id.auto_scroll).setAlpha(1);
			rootView.findViewById(R.id.thumbs_layout).setBackgroundResource(R.drawable.add_image_bg_2);
			}
	} //end of updateControlsState()
	//------------------------------------------------------------------------------------------------------//

	final void showThumbMenuItems()
	{
		if(optionsMenu != null)
			{
			// The title is cleared while the four thumb actions are shown. Callers that hide the
			// items set their own title.
			activity.setTitle("");
			optionsMenu.findItem(R.id.del_thumb).setVisible(true);
			optionsMenu.findItem(R.id.add_text).setVisible(true);
			optionsMenu.findItem(R.id.add_animation).setVisible(true);
			optionsMenu.findItem(R.id.change_duration).setVisible(true);
			}
	} //end of showThumbMenuItems()
	//------------------------------------------------------------------------------------------------------//

	private void hideThumbMenuItems()
	{
		// Does nothing while optionsMenu is null.
		if(optionsMenu != null)
			{
			optionsMenu.findItem(R.id.del_thumb).setVisible(false);
			optionsMenu.findItem(R.id.add_text).setVisible(false);
			optionsMenu.findItem(R.id.add_animation).setVisible(false);
			optionsMenu.findItem(R.id.change_duration).setVisible(false);
			}
	} //end of hideThumbMenuItems()
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public final void refreshThumbs()
	{ // Reload the thumbnail list
		// Recomputes the thumbs' positions and layout first, so the duration and selection below
		// use the new times.
		activity.syncThumbs();
		activity.recalcLayout();
		// An emptied list also drops the audio and its temp files, moves the cursor to -1, hides
		// the thumb items and restores the app title.
		if(activity.thumbs.size() == 0)
			{
			updateControlsState();
			if(activity.hasAudioTrack()) clearTempFiles();
			postPosition(-1);
			hideThumbMenuItems();
			activity.setTitle(R.string.app_name);
			}
		else
			{
			// With thumbs left, the duration is recomputed, the cursor is synced to the preview
			// and the thumb under it is selected.
			updateTimelineLength();
			syncTimelineProgress();
			selectThumb(indexOfThumbAt(previewController.position), true);
			if(activity.hasAudioTrack())
				{
				// Stretches the audio selection to end with the video. A 30 s video with a 5 s
				// offset gives an end of 35.
				audioRange = activity.audioController.getSelection();
				audioRange.end = previewController.duration + audioRange.offset;
				updateAudioRange();
				audioRange = null;
				}
			}
	} //end of refreshThumbs()
	// ------------------------------------------------------------------------------------------------------//

	public final void handleThumbAction(View view)
	{// Event listener of the thumbnail menu
		// Handles the thumb menu buttons and the options-menu items routed here. selectedThumb
		// must be set by the caller.
		switch(view.getId())
			{
			case R.id.del_thumb:
				if(thumbMenu != null) thumbMenu.dismiss();
				synchronized(PreviewRenderer.lock)
					{
					// indexOf is taken under the lock so the index still matches the list when
					// remove runs.
					int index = activity.thumbs.indexOf(selectedThumb);
					// Removed under the same lock the renderer uses.
					activity.thumbs.remove(index);
					}
				// After the removal, duration, cursor and audio are recomputed and every row is
				// rebound.
				refreshThumbs();
				reloadThumbList();
				selectedThumb = null;
				break;
			case R.id.close_thumb_menu:
				// Reads the typed duration from the dialog's own view.
				View dialogView = thumbMenu.dialogView;
				EditText input = dialogView.findViewById(R.id.duration_input);
				String durationText = input.getText().toString();
				// An empty field, or text that does not parse as a float such as a lone decimal
				// mark, counts as 5.0 s.
				if(durationText.equals("")) durationText = "5.0";
				float duration; // Duration in seconds
				try
					{
					duration = Float.parseFloat(durationText);
					}
				catch(NumberFormatException e)
					{
					duration = 5.0f;
					}
				// The duration passes through whole timeline pixels and back, so the stored
				// seconds always match a pixel boundary of the timeline.
				int rounded = (int) activity.secondsToPixels(duration); // Duration converted to timeline pixels
				float newDuration = activity.pixelsToSeconds(rounded); // Timeline pixels descaled into seconds again
				// Retrieve check box
				CheckBox applyToAll = dialogView.findViewById(R.id.for_all);
				// The check box applies the snapped duration to every thumb; otherwise only the
				// selected thumb changes.
				if(applyToAll.isChecked())
					{ // Apply duration to all thumbs
					for(Segment item : activity.thumbs) item.duration = newDuration;
					}
				else selectedThumb.duration = newDuration;
				activity.syncThumbs();
				activity.recalcLayout();
				// The timeline and cursor are rebuilt only when no panel is open. With a panel
				// open, restoreFullThumbList rebuilds them when the panel closes.
				if(panelMode == 0)
					{
					updateTimelineLength();
					previewController.updateProgress();
					syncTimelineProgress();
					}
				// Re-ends the audio selection at the new video length plus its offset.
				if(activity.hasAudioTrack())
					{
					audioRange = activity.audioController.getSelection();
					audioRange.end = previewController.duration + audioRange.offset;
					updateAudioRange();
					audioRange = null;
					}
				// If the keyboard is up, it is toggled off first. The menu is dismissed 100 ms
				// later, and after a further second the thumb items are shown again with title "."
				// if the fragment is still alive, on the main mode and with thumbs.
				if(activity.keyboardShown)
					{
					FileUtils.toggleKeyboard(activity);
					rootView.postDelayed(new Runnable()
					{
						@Override
						public void run()
							{
							rootView.postDelayed(new Runnable()
							{
								@Override
								public void run()
									{
									// The nested post can outlive the view, so the activity and
									// list are checked again.
									if(activity != null && activity.thumbs != null && panelMode == 0 && activity.thumbs.size() > 0)
										{
										activity.setTitle(".");
										showThumbMenuItems();
										}
									}
							}, 1000);
							thumbMenu.dismiss();
							showThumbMenuItems();
							}
					}, 100);
					}
				else thumbMenu.dismiss();
				// Cleared once the dialog's dismissal is arranged.
				selectedThumb = null;
				break;
			case R.id.add_animation:
				// Cuts the timeline down to the selected thumb before the panel opens, so the
				// preview plays only that segment.
				isolateSelectedThumb();
				panelMode = 1;
				if(thumbMenu != null) thumbMenu.dismiss();
				// Points the preview controller at the selected thumb while the panel is open.
				previewController.setThumbnail(selectedThumb);
				CheckBox applyToAll2 = rootView.findViewById(R.id.apply_to_all);
				applyToAll2.setChecked(false);
				// A thumb with no animation settings gets new ones focused on its centre.
				// Otherwise the spinners are set from the stored effect and zoom codes.
				if(selectedThumb.settings == null)
					{
					selectedThumb.settings = new VideoSettings(selectedThumb);
					selectedThumb.settings.setFocus(activity.getThumbCentre(selectedThumb));
					}
				else
					{ // Set UI from the video settings otherwise
					Spinner startSpinner = rootView.findViewById(R.id.start_spinner);
					Spinner duringSpinner = rootView.findViewById(R.id.during_spinner);
					Spinner endSpinner = rootView.findViewById(R.id.end_spinner);
					Spinner maxZoomSpinner = rootView.findViewById(R.id.max_zoom_spinner);
					int startSpinnerIndex = spinnerIndexFor(startSpinner, selectedThumb.settings.enterEffect);
					int duringSpinnerIndex = spinnerIndexFor(duringSpinner, selectedThumb.settings.duringEffect);
					int endSpinnerIndex = spinnerIndexFor(endSpinner, selectedThumb.settings.exitEffect);
					int maxZoomSpinnerIndex = spinnerIndexFor(maxZoomSpinner, (int) selectedThumb.settings.zoom);
					startSpinner.setSelection(startSpinnerIndex);
					duringSpinner.setSelection(duringSpinnerIndex);
					endSpinner.setSelection(endSpinnerIndex);
					maxZoomSpinner.setSelection(maxZoomSpinnerIndex);
					}
				// The smoothing box follows the settings' enabled flag.
				CheckBox smoothCheckbox = rootView.findViewById(R.id.smooth);
				smoothCheckbox.setChecked(selectedThumb.settings.enabled);
				// The panel keeps a copy of the settings as they were when it opened.
				// close_ani_panel copies it back, which undoes the edits.
				activity.animationPanel.copyFrom(selectedThumb.settings);
				// Showing the panel hides the sound reel, the timeline and the bottom menu.
				setPanelVisibility(R.id.animation_panel, true);
				hideThumbMenuItems();
				activity.setTitle(R.string.add_animation);
				break;
			case R.id.add_text:
				isolateSelectedThumb();
				panelMode = 2;
				if(thumbMenu != null) thumbMenu.dismiss();
				previewController.setThumbnail(selectedThumb);
				// A new text style is centred horizontally and set 1.2 text sizes above the
				// bottom. On a 1280x720 preview with size 40 that gives offsetX 640 and offsetY
				// 672.
				if(selectedThumb.style == null)
					{
					selectedThumb.style = new TextStyle();
					selectedThumb.style.offsetX = activity.previewBitmap.getWidth() / 2;
					selectedThumb.style.offsetY = activity.previewBitmap.getHeight() - (int) (selectedThumb.style.textSize * 1.2f);
					((EditText) rootView.findViewById(R.id.input_text)).setText("");
					}
				else
					{
					// Stored lines are joined with newlines to fill the editor, and a style with
					// no lines gives an empty field.
					if(selectedThumb.style.lines != null)
						{
						String text = TextUtils.join("\n", selectedThumb.style.lines);
						((EditText) rootView.findViewById(R.id.input_text)).setText(text);
						}
					else ((EditText) rootView.findViewById(R.id.input_text)).setText("");
					}
				// As with the animation panel, textPanel keeps the style as it was when the panel
				// opened, so closing with cancel can restore it.
				activity.textPanel.copyFrom(selectedThumb.style);
				setPanelVisibility(R.id.add_text_panel, true);
				hideThumbMenuItems();
				activity.setTitle(R.string.thumb_addtext);
				break;
			}
	} //end of handleThumbAction()
	//-----------------------------------------------------------------------------------------------------------------//

	private void setPanelVisibility(int panelId, boolean isVisible)
	{
		// Showing a panel hides the sound reel, thumbs and menu, and hiding it brings all three
		// back.
		if(isVisible)
			{
			rootView.findViewById(panelId).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.sound_reel).setVisibility(View.GONE);
			rootView.findViewById(R.id.thumbs_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.menu_layout).setVisibility(View.GONE);
			}
		else
			{
			rootView.findViewById(panelId).setVisibility(View.GONE);
			rootView.findViewById(R.id.sound_reel).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.thumbs_layout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.menu_layout).setVisibility(View.VISIBLE);
			}
	} //end of setPanelVisibility()
	//------------------------------------------------------------------------------------------------------//

	private static int spinnerIndexFor(Spinner spinner, int code)
	{
		// Maps stored effect codes to spinner positions: enterEffect for start, duringEffect for
		// during, exitEffect for end and zoom for max zoom. Unknown codes fall
		// back to position 0. Example: start code 10 → 4, max zoom 12 → 4.
		int index = 0;
		// Codes with no listed position, for the end and during spinners too, leave the index at
		// 0.
		switch (spinner.getId())
			{
			case R.id.end_spinner:
				if(code == 4) index = 1;
				else if(code == 2) index = 2;
				break;
			case R.id.during_spinner:
				if(code == 5) index = 1;
				else if(code == 6) index = 2;
				break;
			case R.id.start_spinner:
				if(code == 3) index = 1;
				else if(code == 8) index = 2;
				else if(code == 1) index = 3;
				else if(code == 10) index = 4;
				else if(code == 7) index = 5;
				else if(code == 9) index = 6;
				break;
			case R.id.max_zoom_spinner:
				if(code == 1) index = 0;
				else if(code == 2) index = 1;
				else if(code == 4) index = 2;
				else if(code == 8) index = 3;
				else if(code == 12) index = 4;
				break;
			}
		return index;
	}

	/**
	 * Counts the thumbs whose startTime is at or before the playhead and subtracts one. With
	 * ascending starts, that is the thumb holding the playhead: starts 0, 5 and 9 with a playhead
	 * of 6 give 1.
	 */
	private int indexOfThumbAt(float playhead)
	{
		int playerIndex = -1; // Get the currently previewed thumbnail
		for(Segment thumb : activity.thumbs)
			{
			if(playhead >= thumb.startTime) playerIndex++;
			}
		// A playhead before the first start falls back to the last index, and an empty list to 0.
		if(playerIndex == -1)
			{
			playerIndex = activity.thumbs.size() - 1;
			if(playerIndex < 0) playerIndex = 0;
			}
		return playerIndex;
	} //end of indexOfThumbAt()
	//-----------------------------------------------------------------------------------------------------------------//

	final public void showThumbMenu(final boolean isAnimationMode)
	{
		// Ignored while a menu is already showing.
		if(thumbMenuShown) return;

		if(thumbMenu == null) thumbMenu = new ThumbnailMenuDialog();
		// The listener is replaced on each call, so it captures this call's isAnimationMode.
		thumbMenu.listener = new ThumbnailMenuDialog.ThumbnailMenuListener()
			{
			@Override
			public void onItemClick(View view)
				{
				handleThumbAction(view);
				}

			@Override
			public void onShown()
				{
				// Without a selected thumb, the dialog opens unfilled.
				if(selectedThumb == null) return;

				final ImageView thumbImgView = thumbMenu.dialogView.findViewById(R.id.thumb_menu_img);
				// Loads the selected thumb's image for the preview and preloads the next one, and
				// clears the dialog's thumbnail image.
				selectThumb(activity.thumbs.indexOf(selectedThumb), true);
				thumbImgView.setImageBitmap(null);
				// Formatted with Locale.US so the decimal mark is '.', which Float.parseFloat
				// accepts when the dialog closes. For example, 3.25 shows as "3.3".
				String duration = String.format(Locale.US, "%.1f", selectedThumb.duration);
				((EditText) thumbMenu.dialogView.findViewById(R.id.duration_input)).setText(duration);
				// Focus goes to the container, not the field, so the field does not grab focus
				// when the dialog opens.
				thumbMenu.dialogView.findViewById(R.id.dur_container).requestFocus();
				// Animation mode leaves only the duration editor. The normal mode also shows
				// delete, text and animation.
				if(isAnimationMode)
					{
					thumbMenu.dialogView.findViewById(R.id.del_thumb).setVisibility(View.GONE);
					thumbMenu.dialogView.findViewById(R.id.add_text).setVisibility(View.GONE);
					thumbMenu.dialogView.findViewById(R.id.add_animation).setVisibility(View.GONE);
					}
				else
					{
					thumbMenu.dialogView.findViewById(R.id.del_thumb).setVisibility(View.VISIBLE);
					thumbMenu.dialogView.findViewById(R.id.add_text).setVisibility(View.VISIBLE);
					thumbMenu.dialogView.findViewById(R.id.add_animation).setVisibility(View.VISIBLE);
					}
				}

			@Override
			public void onDismissed()
				{
				// Every row is rebound right away and again 100 ms later.
				thumbMenuShown = false;
				reloadThumbList();
				thumbsRecyclerView.postDelayed(new Runnable()
				{
					@Override
					public void run()
						{
						reloadThumbList();
						}
				}, 100);
				}
			};
		// If show throws, thumbMenuShown stays false, and the failure is recorded in thumbMenuFlag
		// and the activity's errorCode instead.
		try {
                thumbMenu.show(activity.getSupportFragmentManager(), "ThumbnailMenu");
                thumbMenuShown = true;
                }
		catch(Exception e)
				{
				thumbMenuFlag = isAnimationMode;
				activity.errorCode = 110;
				}
	} //end of showThumbMenu()
	//-----------------------------------------------------------------------------------------------------------------//

	public int findThumbIndex()
	{
		// Works like indexOfThumbAt on the preview position, but returns -1 when the controller is
		// gone or the list is empty.
		if(previewController == null) return -1;

		float position = previewController.position;
		int index = -1;
		for(Segment thumb : activity.thumbs)
			{
			if(position >= thumb.startTime) index++;
			}
		// A position before every start falls back to the last thumb. For example, -0.5 s with
		// three thumbs gives 2.
		if(index == -1 && activity.thumbs.size() > 0)
			{
			index = activity.thumbs.size() - 1;
			if(index < 0) index = 0;
			}
		return index;
	} //end of findThumbIndex()
	//-----------------------------------------------------------------------------------------------------------------//

	public Segment findThumbAtPlayhead()
	{
		// Passes -1 through to getThumb when there is no controller or no thumb.
		return activity.getThumb(findThumbIndex());
	} //end of findThumbAtPlayhead()
	//-----------------------------------------------------------------------------------------------------------------//

	public final void selectThumb(int index, boolean preloadNext)
	{
		// An index of -1 is ignored, so the result of findThumbIndex can be passed straight in.
		if(index == -1) return;

		// The selected thumb is loaded with the value 30 and the preloaded neighbour with 20.
		activity.loadThumbImage(this, activity.getThumb(index), 30);
		if(preloadNext) preloadNextThumb(index);
	} //end of selectThumb()
	//------------------------------------------------------------------------------------------------------------------//

	public final void preloadNextThumb(int from)
	{ // Preload the next thumb's image. If the selected thumb is the last, then the first thumbnail's
		// With one thumb or none, nothing is preloaded.
		if(activity.thumbs.size() > 1)
			{
			from++;
			// Wraps to the first thumb: with three thumbs, preloading from index 2 loads index 0.
			if(from >= activity.thumbs.size()) from = 0;
			activity.loadThumbImage(this, activity.getThumb(from), 20);
			}
	} //end of preloadNextThumb()
	//------------------------------------------------------------------------------------------------------------------//

	public void handleAnimationPanelClick(View view)
	{
		switch(view.getId())
			{
			// Re-centres the animation focus on the thumb and redraws.
			case R.id.center_focus:
				selectedThumb.settings.setFocus(activity.getThumbCentre(selectedThumb));
				previewController.refreshScreen();
				break;
			// Cancel path. The full list is restored before the settings copy and the timeline
			// update, so focusThumb seeks by the thumb's start time in the whole video.
			case R.id.close_ani_panel:
				panelMode = 0;
				previewController.pause();
				restoreFullThumbList();
				// Copies back the snapshot taken when the panel opened, undoing the edits.
				selectedThumb.settings.copyFrom(activity.animationPanel);
				updateTimelineLength();
				focusThumb(selectedThumb);
				previewController.refreshScreen();
				setPanelVisibility(R.id.animation_panel, false);
				previewController.setThumbnail(null);
				showThumbMenuItems();
				selectedThumb = null;
				break;
			// Confirm path. Edits already made to selectedThumb.settings stay, and the timeline is
			// rebuilt from the full list.
			case R.id.ok_ani_panel:
				panelMode = 0;
				previewController.pause();
				restoreFullThumbList();
				updateTimelineLength();
				focusThumb(selectedThumb);
				previewController.refreshScreen();
				CheckBox applyToAll = rootView.findViewById(R.id.apply_to_all); // Retrieve check box
				// Apply-to-all creates settings centred on each thumb that has none, then copies
				// the selected thumb's settings into every thumb, the selected one included.
				if(applyToAll.isChecked())
					{ // Apply settings to all thumbs?
					for(Segment thumb : activity.thumbs)
						{
						if(thumb.settings == null)
							{
							thumb.settings = new VideoSettings(thumb);
							thumb.settings.setFocus(activity.getThumbCentre(thumb));
							}
						thumb.settings.copyFrom(selectedThumb.settings);
						}
					}
				// Resyncs the cursor and audio to the preview position before the panel hides.
				syncTimelineProgress();
				setPanelVisibility(R.id.animation_panel, false);
				previewController.setThumbnail(null);
				showThumbMenuItems();
				selectedThumb = null;
				break;
			}
	} //end of handleAnimationPanelClick()
	//------------------------------------------------------------------------------------------------------------------//

	public final void syncTimelineProgress()
	{ // Move the timeline cursor to the preview position
		// Scales the preview time to the timeline: 3 s of a 12 s video over 2400 px gives 600.
		PlaybackController controller = previewController;
		postPosition(controller.position / controller.duration * controller.editor.timelinePixels);
		// Moves the audio to the playhead pixel rounded up.
		if(activity.hasAudioTrack()) activity.audioController.scrubTo((float) Math.ceil(activity.playheadPosition));
	} //end of syncTimelineProgress()
	//------------------------------------------------------------------------------------------------------------------//

	public void handleAddPanelClick(View v)
	{
		switch(v.getId())
			{
			// Cancel path. The text style is restored from the snapshot in textPanel, after the
			// full list is back.
			case R.id.close_add_panel:
				panelMode = 0;
				previewController.pause();
				previewController.setThumbnail(null);
				restoreFullThumbList();
				if(selectedThumb != null)
					{
					selectedThumb.style.copyFrom(activity.textPanel);
					updateTimelineLength();
					focusThumb(selectedThumb);
					previewController.refreshScreen();
					setPanelVisibility(R.id.add_text_panel, false);
					showThumbMenuItems();
					selectedThumb = null;
					}
				break;
			// Confirm path. The edited style is kept, and only the timeline, preview and panels
			// are restored.
			case R.id.ok_add_panel:
				panelMode = 0;
				previewController.pause();
				previewController.setThumbnail(null);
				restoreFullThumbList();
				if(selectedThumb != null)
					{
					updateTimelineLength();
					focusThumb(selectedThumb);
					previewController.refreshScreen();
					setPanelVisibility(R.id.add_text_panel, false);
					showThumbMenuItems();
					selectedThumb = null;
					}
				break;
			// Opens the picker for the text colour, not the shadow.
			case R.id.mystr_color:
				showColorPicker(false);
				break;
			// Size, font and alignment share one list. textOption is set first because the list's
			// click handler branches on it.
			case R.id.mystr_size:
				textOption = 1;
				setScreenBlockerVisible(true);
				showFontOrSizePicker();
				break;
			// seekMode 0 makes the shared seek bar edit the shadow radius.
			case R.id.mystr_shadow:
				setScreenBlockerVisible(true);
				seekMode = 0;
				showSeekBarPanel();
				break;
			case R.id.mystr_font:
				textOption = 0;
				setScreenBlockerVisible(true);
				showFontOrSizePicker();
				break;
			case R.id.mystr_align:
				textOption = 2;
				setScreenBlockerVisible(true);
				showFontOrSizePicker();
				break;
			case R.id.mystr_return:
				EditText editText = rootView.findViewById(R.id.input_text);
				String text = editText.getText().toString();
				// Inserts a newline at the selection end and moves the cursor past it: "ab|cd"
				// becomes "ab\ncd" with the cursor at 3.
				int cursorPosition = editText.getSelectionEnd();
				String part1 = text.substring(0, cursorPosition);
				String part2 = text.substring(cursorPosition);
				String newText = part1 + "\n" + part2;
				editText.setText(newText);
				cursorPosition++;
				editText.setSelection(cursorPosition);
				break;
			}
	} //end of handleAddPanelClick()
	//------------------------------------------------------------------------------------------------------------------//

	public final void showSeekBarPanel()
	{
		// The panel is inflated into main_layout on first use, and its listeners are attached
		// once.
		if(seekBarPanel == null)
			{ // Create the panel if necessary
			final RelativeLayout layout = rootView.findViewById(R.id.main_layout);
			activity.getLayoutInflater().inflate(R.layout.seek_bar, layout);
			seekBarPanel = rootView.findViewById(R.id.seek_bar);
			((SeekBar) seekBarPanel.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
					// Changes made by setProgress from code are ignored, so setting up the panel
					// does not edit anything.
					if(!fromUser) return;

					// Shadow mode writes the radius to the selected thumb's style and redraws.
					if(seekMode == 0)
						{
						if(selectedThumb != null) selectedThumb.style.shadowRadius = progress; // Change the shadow radius
						previewController.refreshScreen();
						return;
						}
					// With audio, the zoom is inverted: progress 4 gives level 0 and progress 0
					// gives level 4.
					if(activity.hasAudioTrack())
						{
						int zoomLevel = 4 - progress;
						WaveformController controller = activity.audioController;
						// Records the sample at the current scroll before the zoom changes, then
						// marks the controller for a new layout.
						controller.initialSample = controller.waveform.pixelsToSamples(controller.scrollOffset);
						controller.zoomLevel = zoomLevel;
						controller.waveform.setZoomLevel(zoomLevel);
						controller.layoutPending = true;
						// The thumb width becomes the pixel width of secondsPerThumb at the new
						// zoom, so thumbs line up with the waveform.
						MainActivity.thumbWidthPx = activity.audioController.waveform.millisToPixels((int) (MainActivity.secondsPerThumb * 1000));
						updateTimelineLength();
						activity.audioController.scrubTo((int) activity.playheadPosition);
						}
					else
						{ // Change the thumbnail size
						// Without audio, the thumb width is the minimum width plus the progress,
						// in pixels.
						MainActivity.thumbWidthPx = getResources().getDimensionPixelSize(R.dimen.min_thumbs_width) + (float) progress;
						updateTimelineLength();
						}
					// Every row is re-laid out and rebound at the new width.
					activity.recalcLayout();
					reloadThumbList();
					// During a drag, audioRange holds the selection captured at touch start, so
					// updateAudioRange re-applies it at the new zoom. The cursor update is posted
					// to run after the list has re-laid out.
					if(activity.hasAudioTrack())
						{
						updateAudioRange();
						activity.audioController.scrubTo(activity.playheadPosition);
						thumbsRecyclerView.post(new Runnable()
						{
							@Override
							public void run()
								{
								thumbsRecyclerView.updateCursor();
								}
						});
						}
					}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
					{
					// Captures the audio selection for the length of the drag; onStopTrackingTouch
					// drops it.
					if(activity.hasAudioTrack()) audioRange = activity.audioController.getSelection();
					}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
					{
					if(activity.hasAudioTrack()) audioRange = null;
					}
			});
			// The colour button opens the picker for the shadow colour.
			seekBarPanel.findViewById(R.id.cpicker).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
					{
					showColorPicker(true);
					}
			});
			seekBarPanel.startAnimation(activity.slideIn);
			seekBarPanel.setVisibility(View.VISIBLE); // Show the panel
			// In zoom mode, the colour button is hidden as soon as the panel is first created.
			if(seekMode == 1) seekBarPanel.findViewById(R.id.cpicker).setVisibility(View.GONE);
			}
		else
			{ // Slide in the panel
			seekBarPanel.startAnimation(activity.slideIn);
			seekBarPanel.setVisibility(View.VISIBLE);
			}
		// Shadow mode uses a range of 0 to 18, starting from the selected style's current radius.
		if(seekMode == 0)
			{ // Refresh the max value according to the mode: shadow or zoom
			((SeekBar) seekBarPanel.findViewById(R.id.seekbar)).setMax(18); // Set the seek bar progress according to the mode
			((SeekBar) seekBarPanel.findViewById(R.id.seekbar)).setProgress(selectedThumb.style.shadowRadius);
			seekBarPanel.findViewById(R.id.cpicker).setVisibility(View.VISIBLE); // Show the color picker button
			}
		else
			{
			// Zoom with audio uses 0 to 4, with the waveform level inverted.
			if(activity.hasAudioTrack())
				{
				((SeekBar) seekBarPanel.findViewById(R.id.seekbar)).setMax(4);
				((SeekBar) seekBarPanel.findViewById(R.id.seekbar)).setProgress(4 - activity.audioController.waveform.getZoomLevel());
				}
			else
				{
				// Zoom without audio spans twice the gap between the normal and minimum thumb
				// widths. With 120 and 60, the maximum is 120, and a current width of 90 shows as
				// progress 30.
				int thnWidth = getResources().getDimensionPixelSize(R.dimen.thumbs_width);
				int minThnWidth = getResources().getDimensionPixelSize(R.dimen.min_thumbs_width);
				((SeekBar) seekBarPanel.findViewById(R.id.seekbar)).setMax((2 * thnWidth) - (2 * minThnWidth));
				((SeekBar) seekBarPanel.findViewById(R.id.seekbar)).setProgress((int) MainActivity.thumbWidthPx - minThnWidth);
				}
			seekBarPanel.findViewById(R.id.cpicker).setVisibility(View.GONE); // Hide the color picker button
			}
		// Raised above the other children of main_layout.
		seekBarPanel.bringToFront();
	} //end of showSeekBarPanel()
	//------------------------------------------------------------------------------------------------------------------//

	private void showFontOrSizePicker()
	{
		// Sets the list's size and start row for the chosen option. Alignment keeps the previous
		// listSelection.
		if(selectedThumb == null) return;

		int listWidth, listHeight;
		if(textOption == 0)
			{
			listWidth = (int) FileUtils.dpToPx(activity.getApplicationContext(), 150);
			listHeight = (int) FileUtils.dpToPx(activity.getApplicationContext(), 260);
			listSelection = fontIndex;
			}
		else if(textOption == 2)
			{
			listWidth = (int) FileUtils.dpToPx(activity.getApplicationContext(), 80);
			listHeight = (int) FileUtils.dpToPx(activity.getApplicationContext(), 320);
			}
		else
			{
			listWidth = (int) FileUtils.dpToPx(activity.getApplicationContext(), 90);
			listHeight = (int) FileUtils.dpToPx(activity.getApplicationContext(), 260);
			listSelection = sizeIndex;
			}
		// The list and its adapter are created on first use; after that the same list is resized
		// and its adapter refreshed for whichever option is open.
		if(fontsList == null)
			{
			final RelativeLayout layout = rootView.findViewById(R.id.main_layout);
			activity.getLayoutInflater().inflate(R.layout.fonts_list, layout);
			fontsList = rootView.findViewById(R.id.fonts_list);
			// The size computed above is written into the list's layout params.
			ViewGroup.LayoutParams params = fontsList.getLayoutParams();
			params.width = listWidth;
			params.height = listHeight;
			FontsAdapter fontsAdapter = new FontsAdapter(activity);
			fontsList.setAdapter(fontsAdapter);
			fontsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
					{
					// A row click applies the choice to the selected thumb, redraws the preview
					// and closes the list and blocker.
					if(textOption == 0)
						{
						fontIndex = i;
						// Rows 0 to 9 pick fixed asset fonts or "default", and any later row picks
						// the last file.
						switch(i)
							{
							case 0:
								setFont("default");
								break;
							case 1:
								setFont("agency_fb.ttf");
								break;
							case 2:
								setFont("capsmall.ttf");
								break;
							case 3:
								setFont("comic_neue_sans.ttf");
								break;
							case 4:
								setFont("digital.ttf");
								break;
							case 5:
								setFont("english.ttf");
								break;
							case 6:
								setFont("forced_square.ttf");
								break;
							case 7:
								setFont("fancy_card.ttf");
								break;
							case 8:
								setFont("tribal.ttf");
								break;
							case 9:
								setFont("we_are_in_love.ttf");
								break;
							default:
								setFont("germania.otf");
								break;
							}
						}
					else if(textOption == 1)
						{
						sizeIndex = i;
						if(selectedThumb.style != null)
							{
							// The size row goes through stepToFontSize, and the overlay is
							// re-rendered with the new size.
							selectedThumb.style.textSize = stepToFontSize(i);
							activity.renderer.updateOverlay(selectedThumb.style);
							}
						}
					else if(textOption == 2)
						{
						alignIndex = i;
						setTextAlignment(i);
						}
					previewController.refreshScreen(); // Redraw the preview with the new text settings
					fontsList.setVisibility(View.GONE);
					setScreenBlockerVisible(false);
					}
			});
			fontsList.startAnimation(activity.slideIn);
			fontsList.setVisibility(View.VISIBLE); // Show the panel
			fontsList.bringToFront();
			// Positions the list one row above the last selection, clamped at 0.
			int selection = listSelection - 1;
			if(selection < 0) selection = 0;
			fontsList.setSelection(selection); // Set the listview position to the last selection
			}
		else
			{
			fontsList.getLayoutParams().width = listWidth;
			fontsList.getLayoutParams().height = listHeight;
			final FontsAdapter fontsAdapter = (FontsAdapter) fontsList.getAdapter();
			// Rebuilds the rows for the current option, and the scroll is posted so it runs after
			// that rebuild.
			fontsAdapter.notifyDataSetChanged();
			fontsList.post(new Runnable()
			{
				@Override
				public void run()
					{
					int selection = listSelection - 1;
					if(selection < 0) selection = 0;
					fontsList.setSelection(selection);
					}
			});
			fontsList.startAnimation(activity.slideIn);
			fontsList.setVisibility(View.VISIBLE); // Show the panel
			fontsList.bringToFront();
			}
	} //end of showFontOrSizePicker()
	//------------------------------------------------------------------------------------------------------------------//

	public final void setFont(String fontName)
	{
		// Needs a selected thumb with a text style, and does nothing otherwise.
		if(selectedThumb == null || selectedThumb.style == null) return;

		// "default" means no typeface. The renderer is not updated on this path.
		if(fontName.equals("default"))
			{
			selectedThumb.style.typeface = null;
			selectedThumb.style.fontName = fontName;
			return;
			}
		// Check if the same typeface is already loaded
		Typeface typeface = null;
		// Reuses a typeface another thumb already loaded under the same name instead of opening
		// the asset again.
		for(Segment thumb : activity.thumbs)
			{
			if(thumb.style != null && thumb.style.fontName.equals(fontName))
				{
				typeface = thumb.style.typeface;
				break;
				}
			}
		// Otherwise loads it from assets/fonts. If that fails, the style falls back to "default"
		// with no typeface.
		if(typeface == null)
			{ // Try to open the typeface from the assets
			try {
			selectedThumb.style.typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/" + fontName);
			} catch (Exception e)
				{
				selectedThumb.style.fontName = "default";
				selectedThumb.style.typeface = null;
				}
			}
		else selectedThumb.style.typeface = typeface;
		// The name is stored only when a typeface is set, so a failed load stays recorded as
		// "default".
		if(selectedThumb.style.typeface != null) selectedThumb.style.fontName = fontName;
		activity.renderer.updateOverlay(selectedThumb.style);
	} //end of setFont()
	//------------------------------------------------------------------------------------------------------------------//

	@SuppressLint("ClickableViewAccessibility")
	public final void showColorPicker(final boolean forShadow)
	{
		// The recent-colour list is created on the activity the first time and handed to each
		// picker.
		if(activity.recentColors == null) activity.recentColors = new ArrayList<>();

		// forShadow edits the text shadow, as chosen from the shadow seek bar panel. Otherwise it edits
		// the text colour. Every pick is appended to recentColors, repeats included.
		int initialColor = forShadow ? selectedThumb.style.shadowColor : selectedThumb.style.color;
		ColorPickerDialog pickerDialog = new ColorPickerDialog();
		pickerDialog.setCancelable(true);
		// The picker starts from the current shadow colour or text colour.
		pickerDialog.initialColor = initialColor;
		pickerDialog.recentColors = activity.recentColors;
		pickerDialog.colorListener = new ColorPickerDialog.ColorSelectedListener()
		{
			@Override
			public void onColorSelected(int color)
				{
				// Selecting a colour with no thumb or style still records it in the recent list
				// and redraws.
				activity.recentColors.add(color);
				if(selectedThumb != null && selectedThumb.style != null)
					{
					if(forShadow) selectedThumb.style.shadowColor = color; // Update the thumbnail
					else selectedThumb.style.color = color;
					}
				previewController.refreshScreen(); // Redraw the screen
				}
		};
		pickerDialog.show(activity.getSupportFragmentManager(), "ColorPicker");
	} //end of showColorPicker()
	//------------------------------------------------------------------------------------------------------------------//

	public final void setScreenBlockerVisible(boolean value)
	{
		if(value)
			{
			// The blocker's text is hidden whenever it slides in as a backdrop.
			screenBlocker.findViewById(R.id.screen_blocker_text).setVisibility(View.GONE);
			screenBlocker.startAnimation(activity.slideIn);
			screenBlocker.setVisibility(View.VISIBLE);
			screenBlocker.bringToFront();
			}
		else screenBlocker.setVisibility(View.GONE);
	} //end of setScreenBlockerVisible()
	//------------------------------------------------------------------------------------------------------------------//

	public static int stepToFontSize(final int step)
	{
		// Turns a list row into a text size that rises in steps: 1 per row up to 20, then 2, 5, 10
		// and 20 per row past 20, 35, 45 and 85. Rows 0, 14, 20, 30 and 40 give 6, 20, 32, 55 and
		// 110.
		int size = step + 6;
		// Each band starts where the one below ends, and at row 80 the size becomes 520.
		if(size > 85) size = 500 + (20 * (size - 85));
		else if(size > 45) size = 100 + (10 * (size - 45));
		else if(size > 35) size = 50 + (5 * (size - 35));
		else if(size > 20) size = 20 + (2 * (size - 20));
		return size;
	} //end of stepToFontSize()
	//------------------------------------------------------------------------------------------------------------------//

	public final boolean hideOpenPanels()
	{ // Hide the panel for fonts and size if visible
		// The font list is checked first, and only one overlay is closed per call. onBackPressed
		// uses the result to decide whether back has been used up.
		if(fontsList != null && fontsList.getVisibility() == View.VISIBLE)
			{
			fontsList.setVisibility(View.GONE); // Hide the font list
			setScreenBlockerVisible(false); // Hide the screen blocker
			return true;
			}
		else if(seekBarPanel != null && seekBarPanel.getVisibility() == View.VISIBLE)
			{
			seekBarPanel.setVisibility(View.GONE); // Hide the seek bar panel
			setScreenBlockerVisible(false); // Hide the screen blocker
			return true;
			}
		return false;
	} //end of hideOpenPanels()
	//------------------------------------------------------------------------------------------------------------------//

	// Restores the full thumbnail list saved by isolateSelectedThumb()
	private void restoreFullThumbList()
	{
		// Must follow isolateSelectedThumb, whose savedThumbs it puts back.
		synchronized(PreviewRenderer.lock)
			{
			// Swapped under the renderer lock, as in isolateSelectedThumb.
			activity.thumbs = activity.savedThumbs;
			}
		// After the swap, the saved list and the filter flag are cleared and positions, layout and
		// duration are recomputed for the full list.
		activity.savedThumbs = null;
		activity.thumbsFiltered = false;
		activity.syncThumbs();
		activity.recalcLayout();
		updateTimelineLength();
	} //end of restoreFullThumbList()
	//------------------------------------------------------------------------------------------------------------------//

	private void isolateSelectedThumb()
	{
		// Builds a one-element list holding the selected thumb. The full list is saved to
		// savedThumbs for restoreFullThumbList.
		ArrayList<Segment> selectedThumbs = new ArrayList<>();
		selectedThumbs.add(activity.getThumb(activity.thumbs.indexOf(selectedThumb)));
		activity.savedThumbs = activity.thumbs;
		synchronized(PreviewRenderer.lock)
			{
			activity.thumbs = selectedThumbs;
			}
		// Marks the list as filtered, then recomputes positions and duration for the single thumb.
		activity.thumbsFiltered = true;
		activity.syncThumbs();
		activity.recalcLayout();
		updateTimelineLength();
		// Seeks to the middle of the lone thumb: a 4 s thumb lands at 2 s, which selects index 0.
		float newSeconds = selectedThumbs.get(0).duration / 2;
		previewController.seekTo(newSeconds, true, true);
		selectThumb(indexOfThumbAt(newSeconds), true);
	}
	//-------------------------------------------------------------------------------------------------------------------//

	private void clearAll()
	{
		activity.hideKeyboard();
		// Order: clear the activity selection, rebind rows, update controls, drop any audio,
		// rewind the preview, then park the cursor at -1 and reset the menu and title.
		activity.setSelectedIndex(-1);
		reloadThumbList();
		updateControlsState();
		if(activity.hasAudioTrack()) clearTempFiles();
		previewController.seekTo(0, true, false);
		setTimelinePosition(-1);
		hideThumbMenuItems();
		activity.setTitle(R.string.app_name);
	}
	//-------------------------------------------------------------------------------------------------------------------//

	private void initAudioTrack()
	{
		// With audio, the controller is rewired only after the waveform has been laid out, since
		// the work is posted on that view.
		if(activity.hasAudioTrack())
			{
			soundTrackLayout.setVisibility(View.VISIBLE);
			soundTrackLayout.findViewById(R.id.progress).setVisibility(View.GONE);
			soundTrackLayout.waveform.post(new Runnable()
			{
				@Override
				public void run()
					{
					// With no layout held, the controller's view references are dropped. With a
					// layout different from the one the controller has, it is attached to this
					// one.
					WaveformController controller = activity.audioController;
					SoundTrackLayout layout = soundTrackLayout;
					if(layout == null)
						{
						controller.waveform = null;
						controller.soundTrackLayout = null;
						}
					else if(layout != controller.soundTrackLayout)
						{
						controller.soundTrackLayout = layout;
						controller.attachViews(true);
						}
					// This fragment's listeners replace whatever the controller held.
					activity.audioController.tickListener = audioPositionListener;
					activity.audioController.editorListener = audioStateListener;
					activity.audioController.seekListener = audioEndListener;
					// The part of the video past the selection is compared with the song left
					// after the selection ends. If the song is too short, the offset and start are
					// moved back by the shortfall, rounded to whole pixels and capped at the
					// current offset.
					audioRange = activity.audioController.getSelection();
					// If the video runs past the end of the song, shrink the audio offset
					float videoDuration = previewController.duration - activity.audioController.getSelectionLength();
					float songGap = activity.audioController.getDuration() - audioRange.end;
					if(videoDuration > songGap)
						{ // La escala sobrepasa la diferencia de segundos entre el final de la seleccion y el final de la cancion?
						// Entonces bajar la escala hasta que alcance la diferencia
						float dif = videoDuration - songGap;
						// For example, a 40 s video with a 30 s selection needs 10 s, and a 100 s
						// song ending at 95 leaves 5. The shortfall is 5, so an offset of 8
						// becomes 3.
						int maxShrink = (int) activity.secondsToPixels(dif);
						int shrinkValue = Math.min(maxShrink, (int) activity.secondsToPixels(audioRange.offset));
						float deltaShrink = activity.pixelsToSeconds(shrinkValue);
						audioRange.offset -= deltaShrink;
						audioRange.start -= deltaShrink;
						if(audioRange.offset < 0) audioRange.offset = 0;
						if(audioRange.start < 0) audioRange.start = 0;
						}
					// The selection then ends with the video, shifted by the offset.
					audioRange.end = previewController.duration + audioRange.offset;
					updateAudioRange();
					audioRange = null;
					// Enables following, updates the limits and seeks the preview to the clamped
					// playhead.
					activity.audioController.followEnabled = true;
					activity.audioController.updateLimits();
					previewController.seekTo(getClampedTimePosition(), true, true);
					}
			});
			}
		else
			{
			// Without a track, saved sources start decoding. With none, the preview just seeks to
			// the clamped playhead.
			if(activity.audioSources.size() > 0) loadAudioSources();
			else if(activity.thumbs.size() > 0) previewController.seekTo(getClampedTimePosition(), true, true);
			}
	} //end of initAudioTrack()
	//------------------------------------------------------------------------------------------------------------------//

	public final void reloadOnResume()
	{
		// Does the same as the end of onActivityCreated, for a fragment that stays alive, and also
		// shows the thumb items once the rows are laid out.
		reloadThumbList();
		updateControlsState();
		if(activity.thumbs.size() > 0)
			{ // And update the cursor
			if(activity.playheadPosition == -1) setTimelinePosition(0);
			updateTimelineLength();
			selectThumb(indexOfThumbAt(previewController.position), true);
			rootView.post(new Runnable()
			{
				@Override
				public void run()
					{
					showThumbMenuItems();
					}
			});
			}
		else hideThumbMenuItems();
		// The audio step comes after the duration is set from the thumbs.
		initAudioTrack();
		if(activity.thumbs.size() > 0) previewController.previewScreen.post(new Runnable() { @Override public void run() { previewController.refreshScreen(); } });
	} //end of reloadOnResume()
	//------------------------------------------------------------------------------------------------------------------//

	private float getClampedTimePosition()
	{ // Playhead position in seconds, clamped to the video duration
		// A playhead of -1 px gives a negative time and is clamped to 0; one past the end is
		// clamped to the video duration.
		float secondsPosition = activity.pixelsToSeconds(activity.playheadPosition);
		if(secondsPosition < 0) secondsPosition = 0;
		else if(secondsPosition > previewController.duration) secondsPosition = previewController.duration;
		return secondsPosition;
	}
	//-------------------------------------------------------------------------------------------------------------------//

	private void loadAudioSources()
	{
		// Releases native sources and loads the paths again, with every source type set to 0.
		JNI.releaseAudioVideoSources(0, true); // Close sources in the native code
		int sourcesCount = activity.audioSources.size();
		int[] sourceTypes = new int[sourcesCount];
		Arrays.fill(sourceTypes, 0);
		int tracksLoaded = JNI.setAudioSources(MainActivity.toAudioPaths(activity.audioSources), sourceTypes);
		// If some paths fail to load, those paths are removed from the list, a toast is shown, and
		// no controller is created.
		if(tracksLoaded != sourcesCount)
			{
			for(int i = activity.audioSources.size() - 1; i >= 0; --i)
				{
				if(!JNI.isSourceLoaded(activity.audioSources.get(i).path)) activity.audioSources.remove(i);
				}
			activity.showToast(getString(R.string.couldnt_open_audio));
			return;
			}
		// On success, a new controller gets this fragment's listeners, is attached to the
		// sound-track views and gets its progress view.
		activity.audioController = new WaveformController(activity, soundTrackLayout);
		activity.audioController.tickListener = audioPositionListener;
		activity.audioController.editorListener = audioStateListener;
		activity.audioController.seekListener = audioEndListener;
		soundTrackLayout.setVisibility(View.VISIBLE);
		WaveformController controller = activity.audioController;
		controller.filePath = MainActivity.toAudioPaths(activity.audioSources);
		controller.attachViews(false);
		controller.progress = controller.soundTrackLayout.findViewById(R.id.progress);
		// The decoder reports through a Handler tied to the calling thread's looper, and decoding
		// starts from a runnable posted on the waveform view.
		controller.source = new AudioDecoder(controller.activity, new Handler(), new DecoderListener(controller));
		controller.waveform.post(new DecodeStarter(controller));
		// From here until it is cleared, back presses, navigation and cleanup are stored rather
		// than carried out.
		audioLoading = true;
	}
	//-------------------------------------------------------------------------------------------------------------------//

	void updateAudioRange()
	{
		// With no working range, the window spans 0 to the end of the last thumb, clamped by the
		// controller. That needs at least one thumb and a controller.
		if(audioRange == null)
			{
			Segment thumb = activity.getThumb(activity.thumbs.size() - 1);
			float videoDuration = thumb.startTime + thumb.duration;
			WaveformController controller = activity.audioController;
			controller.startSample = controller.clampPosition(controller.waveform.timeToPixels(0.0));
			controller.endSample = controller.clampPosition(controller.waveform.timeToPixels(videoDuration));
			controller.windowLength = controller.endSample - controller.startSample;
			controller.updatePlayback();
			return;
			}
		// With a range, the waveform scrolls to the offset and the window runs from start to end,
		// with the end capped at the song: an end of 35 on a 30 s song gives 30.
		WaveformController controller = activity.audioController;
		float videoOffset = audioRange.offset;
		float selectionStart = audioRange.start;
		float end = audioRange.end;
		float selectionEnd;
		if(end > controller.getDuration()) selectionEnd = controller.getDuration();
		else selectionEnd = end;
		controller.scrollX = controller.waveform.timeToPixels(videoOffset);
		controller.startSample = controller.waveform.timeToPixels(selectionStart);
		controller.endSample = controller.waveform.timeToPixels(selectionEnd);
		controller.windowLength = controller.endSample - controller.startSample;
		controller.updatePlayback();
	}
	//-------------------------------------------------------------------------------------------------------------------//

	/**
	 * Takes the selection the waveform now shows, ending with the video.
	 */
	void applyAudioSelection()
	{
		// Same steps as in refreshThumbs: the end becomes video duration plus offset, and the
		// working range is dropped once applied.
		audioRange = activity.audioController.getSelection();
		audioRange.end = previewController.duration + audioRange.offset;
		updateAudioRange();
		audioRange = null;
	}
	//-------------------------------------------------------------------------------------------------------------------//

	public final void restoreScrollPosition()
	{ // Scrolls the thumbnail list back to the offset stored in the recycler view
		// The list's scrollOffset is stored negative, so negating it gives the scroll in pixels.
		int scrollX = (int) -thumbsRecyclerView.scrollOffset;
		float seconds = activity.pixelsToSeconds(scrollX);
		int size = activity.thumbs.size();
		int index = 0;
		int firstVisible = 0;
		// Finds the last thumb whose start (startTime) lies at or before the scrolled time, and adds
		// up the widths of the thumbs before it. The list is then anchored on that thumb with the
		// remainder as its offset. Example: widths 300, 300 and scrollX 450 give thumb 1 at offset
		// -150. The early stop relies on startTime ascending through the list.
		for(int i = 0; i < size && seconds >= activity.thumbs.get(i).startTime; i++) firstVisible = i;
		int widthBefore = 0;
		for(; index < firstVisible; index++) widthBefore += activity.thumbs.get(index).thumbWidth;
		((LinearLayoutManager) thumbsRecyclerView.getLayoutManager()).scrollToPositionWithOffset(firstVisible, -(scrollX - widthBefore));
	}
	//-------------------------------------------------------------------------------------------------------------------//

	public final void clearTempFiles()
	{
		// While audio loads, cleanup is stored for runPendingAction and a native stop is
		// requested.
		if(audioLoading)
			{
			pendingCleanup = true;
			JNI.requestStop();
			return;
			}

		// Hides the track, releases the controller and its sources, then releases the native
		// sources.
		soundTrackLayout.setVisibility(View.GONE);
		if(activity.audioController != null)
			{
			activity.audioController.release();
			activity.audioController = null;
			audioRange = null;
			activity.audioSources.clear();
			}
		int i = 0;
		JNI.releaseAudioVideoSources(0, true);
		File tempDir = FileUtils.getAppStorageDir(activity);
		if(tempDir != null)
			{
			// Deletes the files in the app storage folder that the TempFileFilter with that tag
			// accepts.
			File[] files = tempDir.listFiles(new TempFileFilter("fabrichito"));
			int length = files.length;
			for(; i < length; i++)
				{
				File file = files[i];
				if(file.exists()) file.delete();
				}
			}
	}
	//-------------------------------------------------------------------------------------------------------------------//

	final void reloadThumbList()
	{
		// Returns early once onDestroyView has cleared the activity.
		synchronized(PreviewRenderer.lock)
			{
			if(activity == null) return;

			// Empties the list and notifies, then refills and reports the whole range as inserted,
			// which forces every row to rebind. All of it runs under the lock shared with the
			// renderer, so no other holder of the lock sees the list half-rebuilt.
			ArrayList<Segment> thumbs = new ArrayList<>(activity.thumbs);
			activity.thumbs.clear();
			thumbsAdapter.notifyDataSetChanged();
			activity.thumbs.addAll(thumbs);
			thumbsAdapter.notifyItemRangeInserted(0, activity.thumbs.size());
			}
	}
	//-------------------------------------------------------------------------------------------------------------------//

	public final void updateTimelineLength()
	{
		// Returns early once onDestroyView has cleared the activity; otherwise an empty list gives
		// a duration of 0.
		if(activity == null) return;

		float duration = 0;
		if(activity.thumbs.size() > 0)
			{
			Segment last = activity.getThumb(activity.thumbs.size() - 1);
			// Each thumb covers [startTime, startTime + duration] in seconds, so the video ends where the
			// last thumb ends.
			duration = last.startTime + last.duration;
			}
		PlaybackController controller = previewController;
		controller.duration = duration;
		// Shown as minutes and seconds after rounding: 125.4 s gives "2:05".
		int minutes = Math.round(controller.duration) / 60;
		int seconds = Math.round(controller.duration) % 60;
		controller.totalTimeView.setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds));
		previewController.updateProgress();
		// timelinePixels is recomputed last from the new duration, so toTimelinePixels and
		// syncTimelineProgress scale against it.
		timelinePixels = activity.secondsToPixels(previewController.duration);
	} //end of updateTimelineLength()
	//-------------------------------------------------------------------------------------------------------------------//

	final void startAutoScroll()
	{
		// Measures how far the playhead sits from the view centre. With the playhead at 1500,
		// scroll 800 and a 1000 px view, the offset is 200.
		int begin = (int) activity.playheadPosition;
		int halfWidth = thumbsRecyclerView.getWidth() / 2;
		scrollStartOffset = begin - (getScrollX() + halfWidth);
		// A playhead within half a view of the start cannot be centred, so the animation eases the
		// current scroll back to 0 instead.
		if(begin < halfWidth)
			{
			scrollNearStart = true;
			scrollStartOffset = getScrollX();
			}
		else scrollNearStart = false;
		// Starts the timer and clears lastScrollOffset so the first frame is applied.
		scrollStartTime = System.currentTimeMillis();
		scrollAnimating = true;
		lastScrollOffset = -1;
	} //end of startAutoScroll()
	//-------------------------------------------------------------------------------------------------------------------//

	private int getScrollX()
	{
		// Scroll is read in positive pixels from the list's negative offset.
		return (int) -thumbsRecyclerView.scrollOffset;
	} //end of getScrollX()
	//-------------------------------------------------------------------------------------------------------------------//

	public final void updateAutoScroll(int position)
	{
		// Computes the list scroll for the playhead and applies it only when it changes.
		int halfWidth = thumbsRecyclerView.getWidth() / 2;
		int amount = 0;
		if(scrollAnimating)
			{ // Make the transition smooth
			// t runs from 0 to 1 over scrollDuration. When it reaches 1, the animation ends and
			// the list's auto-scroll follows whether playback is running.
			float t = ((System.currentTimeMillis() - scrollStartTime) / 1000f) / scrollDuration;
			if(t >= 1)
				{
				scrollAnimating = false;
				thumbsRecyclerView.autoScrollEnabled = previewController.playing;
				t = 1;
				}
			if(t < 0) t = 0;
			// ease is 1 minus a smoothstep of t, so it falls from 1 to 0 and is 0.5 at t 0.5.
			// amount is the part of the start offset still to cover.
			float ease = 1 - t * t * (3 - 2 * t);
			amount = (int) (ease * scrollStartOffset);
			}
		int newScroll;
		// Near the start, the scroll eases to 0. Once that ends, a playhead past half the width
		// starts a normal centring animation.
		if(scrollNearStart)
			{ // If the playback is close to window start, then let the position shift until we are in the middle
			if(!scrollAnimating)
				{
				scrollNearStart = false;
				if(position > halfWidth) startAutoScroll();
				}
			newScroll = amount;
			}
		else newScroll = position - halfWidth - amount;
		// Clamped to 0 through the timeline length minus the view width, or 0 when the timeline is
		// shorter than the view.
		int scrollRange = Math.max((int) (activity.secondsToPixels(previewController.duration) - thumbsRecyclerView.getWidth()), 0);
		if(newScroll > scrollRange) newScroll = scrollRange; // New scroll more than right limit
		else if(newScroll < 0) newScroll = 0;
		// At t 0 the result equals the old scroll and at t 1 the playhead is centred, so the jump
		// is smoothed.
		if(newScroll != -1 && newScroll != lastScrollOffset)
        {
            lastScrollOffset = newScroll;
            LinearLayoutManager layoutManager = (LinearLayoutManager) thumbsRecyclerView.getLayoutManager();
            // Scrolls by anchoring the first item at a negative offset, and records the same
            // offset on the list.
            layoutManager.scrollToPositionWithOffset(0, -newScroll);
            thumbsRecyclerView.setScrollLeft(-newScroll);
        }
	} //end of updateAutoScroll()
	//-------------------------------------------------------------------------------------------------------------------//

	float toTimelinePixels(float seconds)
	{
		// Linear scale: 6 s of a 12 s video on 2400 px gives 1200.
		return seconds / previewController.duration * timelinePixels;
	} //end of toTimelinePixels()
	//-------------------------------------------------------------------------------------------------------------------//

	void startFollowingPlayback()
	{
		// Starts the catch-up animation, turns following on and reapplies the current playhead so
		// the list redraws.
		startAutoScroll();
		autoScrolling = true;
		thumbsRecyclerView.autoScrollEnabled = true;
		setTimelinePosition(activity.playheadPosition);
		thumbsRecyclerView.invalidate();
	} //end of startFollowingPlayback()
	//-------------------------------------------------------------------------------------------------------------------//

	void setTextAlignment(int alignment)
	{ // Keep the text anchored in place when its alignment changes
		// Keeps the text in place on screen by moving offsetX. For a 200 px wide line at 640,
		// centre to left gives 540 and centre to right gives 740.
		Paint.Align oldAlign = selectedThumb.style.align;
		if(alignment == 0)
			{
			selectedThumb.style.align = Paint.Align.LEFT;
			if(oldAlign == Paint.Align.CENTER) selectedThumb.style.offsetX -= selectedThumb.style.bounds.width() / 2;
			else if(oldAlign == Paint.Align.RIGHT) selectedThumb.style.offsetX -= selectedThumb.style.bounds.width();
			}
		else if(alignment == 1)
			{
			selectedThumb.style.align = Paint.Align.CENTER;
			if(oldAlign == Paint.Align.LEFT) selectedThumb.style.offsetX += selectedThumb.style.bounds.width() / 2;
			else if(oldAlign == Paint.Align.RIGHT) selectedThumb.style.offsetX -= selectedThumb.style.bounds.width() / 2;
			}
		else if(alignment == 2)
			{
			selectedThumb.style.align = Paint.Align.RIGHT;
			if(oldAlign == Paint.Align.CENTER) selectedThumb.style.offsetX += selectedThumb.style.bounds.width() / 2;
			else if(oldAlign == Paint.Align.LEFT) selectedThumb.style.offsetX += selectedThumb.style.bounds.width();
			}
	} //end of setTextAlignment()
	//-------------------------------------------------------------------------------------------------------------------//

	void runPendingAction()
	{ // Runs the action that was postponed while the audio was loading
		// Runs at most one stored action per call: a screen first, then a back press, then
		// cleanup.
		if(pendingAction != null)
			{
			openScreen(pendingAction);
			pendingAction = null;
			return;
			}
		if(pendingBack)
			{
			onBackPressed();
			pendingBack = false;
			return;
			}
		if(pendingCleanup)
			{
			pendingCleanup = false;
			clearTempFiles();
			}
	} //end of runPendingAction()
	//-------------------------------------------------------------------------------------------------------------------//

	void pauseForAudio()
	{
		// wasPlaying records whether the preview was playing, so resumeAfterAudio restarts it
		// only in that case.
		if(previewController.playing)
			{
			wasPlaying = true;
			previewController.pause();
			return;
			}
		wasPlaying = false;
	} //end of pauseForAudio()
	//-------------------------------------------------------------------------------------------------------------------//

	void resumeAfterAudio()
	{
		// Restarts playback only if pauseForAudio found it running.
		if(wasPlaying) previewController.play();
	} //end of resumeAfterAudio()
	//-------------------------------------------------------------------------------------------------------------------//

	private final class ScrollUpdater implements Runnable
	{
		/**
		 * Target playhead pixel, written by postPosition before each post.
		 */
		int offset = 0;

		@Override
		public void run()
			{
			if(activity == null) return;

			// The same offset goes into both playheadPixels and playheadPosition. The activity
			// check covers runs queued before onDestroyView() cleared it.
			activity.playheadPixels = offset;
			activity.playheadPosition = offset;
			if(activity.autoScrollOn && previewController.playing && !scrollAnimating && autoScrolling) updateAutoScroll((int) activity.playheadPosition);
			thumbsRecyclerView.invalidate();
			}
	} //end of class ScrollUpdater

}
