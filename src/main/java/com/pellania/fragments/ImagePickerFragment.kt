/*
 * Shows a one-column grid of images loaded by the view model and collects image Uris from camera,
 * gallery and pick launchers, handing each non-empty batch to addPickedImagesRoutine. onAttach
 * registers the two launchers and gets the view model, onCreateView builds the binding by hand,
 * and onViewCreated wires the grid, buttons and the images observer. Picker results come back
 * through onActivityResult, which turns each request code's result into Uris and passes them to
 * addPickedImages. The camera path is shared through lastCameraPath: createCameraImageUri sets it
 * and the request 20 result reads it. binding holds views only between onCreateView and
 * onDestroyView.
 */
package com.pellania.fragments

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pellania.imagestovideo.MainActivity
import com.pellania.imagestovideo.R

import contracts.MultiPickContract
import contracts.PickContract

import adapters.ImageAdapter

import observers.PickerObserver

import picker.BaseFragment
import picker.ImagePickerViewModel
import picker.PickResultCallback
import picker.PickerListener
import picker.addPickedImagesRoutine

import utils.cleanDirectory
import utils.extractUris
import utils.lastCameraPath

import views.hide

import databinding.ImagePickerBinding

import java.io.File
import java.util.Calendar

class ImagePickerFragment : BaseFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so every binding!! below depends on the
     * view existing and throws after onDestroyView.
     */
    var binding: ImagePickerBinding? = null
    lateinit var adapter: ImageAdapter
    /**
     * Both launchers are assigned in onAttach, before any view exists, and each gets its own
     * PickResultCallback told apart by its index (0 here, 1 for single pick).
     */
    lateinit var multiPickLauncher: ActivityResultLauncher<*>
    lateinit var singlePickLauncher: ActivityResultLauncher<*>
    /**
     * Scoped to this fragment through ViewModelProvider, so it outlives view recreation; its
     * images LiveData is created lazily in onViewCreated.
     */
    lateinit var vm: ImagePickerViewModel

    companion object {

        const val DEFAULT_INDEX = 0
    }

    //---------------------------------------------------------
    // Overridden methods
    //---------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Without a result intent nothing is read, except a camera result (request 20), which
        // writes to the saved camera path and may come back with no intent.
        val intent = intent ?: if (requestCode == 20) Intent() else return
        // Every branch below adds to this list, and it reaches addPickedImages only when it has at
        // least one Uri.
        val images = mutableListOf<Uri>()
        // Request 40 is read only on RESULT_OK, and clipData (several items) is preferred over
        // data (a single Uri).
        if (resultCode == RESULT_OK && requestCode == 40) {
            if (intent.clipData != null) {
                val clipData = intent.clipData
                for (i in 0 until clipData!!.itemCount) {
                    val item = clipData.getItemAt(i)
                    images.add(item.uri)
                }
            } else if (intent.data != null) {
                val uri = intent.data
                images.add(uri!!)
            }
        } else if (requestCode == 30) {
            // Request 30 is handed to extractUris whatever the result code.
            images.addAll(extractUris(intent))
        }
        // This check stands apart from the chain above, so request 10 is read whatever the result
        // code; after clipData and data it falls back to a "data" extra of paths joined by "|", so
        // "/a.jpg|/b.jpg" gives two file Uris.
        if (requestCode == 10) {
            if (intent.clipData != null) {
                val clipData = intent.clipData
                for (i in 0 until clipData!!.itemCount) {
                    val item = clipData.getItemAt(i)
                    images.add(item.uri)
                }
            } else if (intent.data != null) {
                val uri = intent.data
                images.add(uri!!)
            } else {
                val data = intent.getStringExtra("data")
                if (data != null) {
                    val elements = data.split("|").toTypedArray()
                    for (element in elements) {
                        val uri = Uri.fromFile(File(element))
                        images.add(uri)
                    }
                }
            }
        } else if (requestCode == 20 && resultCode == RESULT_OK) {
            // Photo taken with the camera
            val path = lastCameraPath.trim { it <= ' ' }
            // trim drops leading and trailing characters up to a space, such as spaces and control
            // characters, before the path becomes a file Uri.
            images.add(Uri.fromFile(File(path)))
        }
        if (images.size > 0) {
            addPickedImages(images)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        multiPickLauncher = registerPicker(
            PickResultCallback(this, 0),
            MultiPickContract()
        )
        singlePickLauncher = registerPicker(
            PickResultCallback(this, 1),
            PickContract()
        )
        // The view model is obtained here so it is ready before onViewCreated reads vm.images.
        vm = ViewModelProvider(this).get(ImagePickerViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fr_image_picker, container, false)
        // Binds the layout views, reporting the first one that is missing
        var missingId = R.id.fab_from_camera
        // missingId is moved on before each lookup, so when one returns null it already holds that
        // view's ID for the exception at the end.
        val fabFromCamera = view.findViewById<View>(R.id.fab_from_camera) as ImageButton?
        if (fabFromCamera != null) {
            missingId = R.id.fab_from_gallery
            val fabFromGallery = view.findViewById<View>(R.id.fab_from_gallery) as ImageButton?
            if (fabFromGallery != null) {
                missingId = R.id.fab_google_photos
                val fabGooglePhotos = view.findViewById<View>(R.id.fab_google_photos) as ImageButton?
                if (fabGooglePhotos != null) {
                    missingId = R.id.fab_ok
                    val fabOk = view.findViewById<View>(R.id.fab_ok) as ImageButton?
                    if (fabOk != null) {
                        missingId = R.id.grid
                        val grid = view.findViewById<View>(R.id.grid) as RecyclerView?
                        if (grid != null) {
                            missingId = R.id.no_images_message
                            val noImagesMessage = view.findViewById<View>(R.id.no_images_message) as TextView?
                            if (noImagesMessage != null) {
                                // Assumes the layout root is a ConstraintLayout; any other root
                                // type throws ClassCastException.
                                val root = view as ConstraintLayout
                                binding = ImagePickerBinding(
                                    root,
                                    fabFromCamera,
                                    fabFromGallery,
                                    fabGooglePhotos,
                                    fabOk,
                                    grid,
                                    noImagesMessage
                                )
                                return binding!!.root
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup failed; getResourceName gives the full package:type/name form
        // of the missing ID.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: ".plus(resourceName))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the binding lets the views be collected while the fragment instance lives on.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val grid = binding!!.grid
        // Sets up the recycler view
        val activity = requireActivity() as MainActivity
        // A span count of 1 lays the grid out as a single column.
        grid.layoutManager = GridLayoutManager(activity, 1)
        adapter = ImageAdapter(this)
        // Item clicks use PickerListener index 0; the images observer below uses index 1.
        adapter.onItemClick = PickerListener(this, 0)
        grid.adapter = adapter
        activity.actionBarVisible = false
        // Sets up buttons click listener
        val listener = ScreenClickListener(this, 19)
        binding!!.fabGooglePhotos.setOnClickListener(listener)
        binding!!.fabFromCamera.setOnClickListener(listener)
        binding!!.fabFromGallery.setOnClickListener(listener)
        binding!!.fabOk.setOnClickListener(listener)
        // Hide Google photos button if the app is not installed
        val packageManager = activity.packageManager
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so the
        // try doubles as an installed test.
        val googlePhotosInstalled = try {
            packageManager.getPackageInfo("com.google.android.apps.photos", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        if (googlePhotosInstalled) {
            // The icon is 80% of the dp54 dimension, truncated: at density 2 that is 108 px,
            // giving 86 px.
            val size = (resources.getDimensionPixelSize(R.dimen.dp54) * 0.8f).toInt()
            // Loads the Google Photos icon, scaled to the button size
            val iconActivity = requireActivity() as MainActivity
            var background: Drawable? = null
            val photosFound = try {
                iconActivity.packageManager.getPackageInfo("com.google.android.apps.photos", 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            if (photosFound) {
                try {
                    val appIcon = iconActivity.packageManager.getApplicationIcon("com.google.android.apps.photos")
                    // On API 26 and up an adaptive icon's foreground layer is used alone, leaving
                    // out its background layer.
                    background = if (Build.VERSION.SDK_INT >= 26 && appIcon is AdaptiveIconDrawable) {
                        appIcon.foreground
                    } else {
                        appIcon
                    }
                    // Only a BitmapDrawable is scaled; other drawables are used as they are. Any
                    // failure in loading or scaling is caught and leaves the button with no image.
                    if (background is BitmapDrawable && (appIcon.intrinsicWidth != size || appIcon.intrinsicHeight != size)) {
                        val bitmap = background.bitmap
                        // createScaledBitmap with filtering makes a size by size bitmap, so a
                        // non-square icon is stretched to a square.
                        background = BitmapDrawable(
                            iconActivity.resources,
                            Bitmap.createScaledBitmap(bitmap, size, size, true)
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    background = null
                }
            }
            binding!!.fabGooglePhotos.setOnClickListener(listener)
            // A null drawable, left when loading failed, shows the button with no image.
            binding!!.fabGooglePhotos.setImageDrawable(background)
        } else {
            binding!!.fabGooglePhotos.hide()
        }
        // Sets up the view model and load the images
        activity.showProgress(null, null)
        // Images are created and loaded only on the first view; a recreated view reuses the
        // existing LiveData without reloading.
        if (vm.images == null) {
            vm.images = MutableLiveData()
            vm.loadImages()
        }
        // Observing with the view lifecycle owner removes the observer at onDestroyView, so
        // recreated views never stack observers.
        vm
            .images!!
            .observe(
                getViewLifecycleOwner(),
                PickerObserver(
                    PickerListener(this, 1)
                )
            )
        // If a files filter was defined, reload the images
        if (vm.filter.isNotEmpty() && "" != vm.filter) {
            // The filter is emptied before the reload, so later views do not reload again unless a
            // filter is set anew.
            vm.filter = ""
            vm.loadImages()
        }
    }

    //---------------------------------------------------------
    // Callbacks
    //---------------------------------------------------------

    override fun closeCameraScreen() {
        (requireActivity() as MainActivity).hideCameraScreen()
    }

    /**
     * The intent is not started here; it is stored on the activity as pendingIntent, then the
     * camera screen is closed.
     */
    override fun onStartIntent(intent: Intent) {
        (requireActivity() as MainActivity).pendingIntent = intent
        closeCameraScreen()
    }

    //---------------------------------------------------------
    // Utilities
    //---------------------------------------------------------

    fun getFileUri(path: String): Uri {
        val file = File(path)

        // Up to API 23 a plain file Uri is returned. From 24 on, passing file Uris to other apps
        // throws, so the Uri comes from FileProvider.getUriForFile instead.
        return if (Build.VERSION.SDK_INT <= 23) {
            Uri.fromFile(file)
        } else {
            val activity: MainActivity = requireActivity() as MainActivity
            // getUriForFile throws IllegalArgumentException unless a provider with this authority
            // exists and its configured paths cover the file.
            FileProvider.getUriForFile(activity, "com.pellania.imagestovideo.provider", file)
        }
    }

    fun createCameraImageUri(): Uri {
        val activity: MainActivity = requireActivity() as MainActivity
        val cameraDirectory = File(activity.filesDir, "camera")
        // mkdirs does nothing when the directory already exists, and cleanDirectory runs on every
        // call, before the new name is made.
        cameraDirectory.mkdirs()
        cleanDirectory(cameraDirectory)
        val calendar = Calendar.getInstance()
        // Fields are unpadded; MONTH gets 1 added because Calendar months start at 0, and HOUR is
        // the 12-hour field, 0 to 11.
        val date = String.format(
            "%s-%s-%s-%s-%s-%s",
            calendar[Calendar.DATE],
            calendar[Calendar.MONTH] + 1, calendar[Calendar.YEAR],
            calendar[Calendar.HOUR], calendar[Calendar.MINUTE], calendar[Calendar.SECOND]
        )
        val fileName = "VideoLyrics($date).jpg"
        val file = File(cameraDirectory, fileName)
        // This is the path onActivityResult reads for request 20, so this call must happen before
        // the camera result arrives.
        lastCameraPath = file.path
        // Only a Uri is returned; the file itself is not created here.
        return getFileUri(file.path)
    }

    //---------------------------------------------------------
    // Launchers
    //---------------------------------------------------------

    fun addPickedImages(
        uris: MutableList<Uri>
    ) {
        // Progress is shown before the work starts; launchWhenStarted suspends the block until the
        // fragment is at least STARTED, and lifecycleScope cancels it when the fragment is
        // destroyed.
        val activity: MainActivity = requireActivity() as MainActivity
        activity.showProgress(null, null)
        // Start adding each image
        lifecycleScope.launchWhenStarted {
            addPickedImagesRoutine(
                this@ImagePickerFragment,
                uris
            )
        }
    }
}
