/*
 * Runs a full-screen camera flow that takes a series of photos, lets the user confirm or retake
 * each one, and returns the accepted photo URIs to the caller as an activity result. The caller
 * picks a Parameters variant through a companion factory. That variant travels as a Serializable
 * extra and sets each shot's title, overlay, camera facing, photo counts and result type. onCreate
 * keeps a stack of Take and Check states, and a local render function redraws the screen for the
 * top state and rebinds its click handlers. Pictures arrive from the camera listener through a
 * relay, are written as JPEGs into a cache subfolder, and a PNG copy of each is written on an IO
 * thread.
 */
package online.lanvavex.app.presentation.activity.chatRegistration

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Toast

import com.bumptech.glide.Glide
import com.jakewharton.rxrelay2.PublishRelay
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.Serializable

import kotlinx.android.synthetic.main.activity_registration_camera.*

import online.lanvavex.app.R
import online.lanvavex.app.Activities.BaseLanvavexActivity
import online.lanvavex.app.LanvaVexApplication
import online.lanvavex.app.data.net.BackendServiceKt.ImageData
import online.lanvavex.app.utils.KotlinUtils
import online.lanvavex.app.utils.loggedClicks

class RegistrationCameraActivity : BaseLanvavexActivity() {
	companion object {
		/**
		 * Extra key for the Serializable Parameters. KEY_RESULT is public so callers can read back
		 * the Parcelable result, which is a Uri for Selfie.
		 */
		private const val KEY_PARAMETERS = "parameters"
		const val KEY_RESULT = "result"
		
		fun newIntent(photos: List<Parameters.Registration.Photo>): Intent =
			newIntent(Parameters.Registration(photos))
		
		fun newDamageIntent(maxPhotoCount: Int): Intent =
			newIntent(Parameters.Damage(maxPhotoCount))
		
		fun newFinishIntent(minPhotoCount: Int): Intent =
			newIntent(Parameters.Finish(minPhotoCount))
		
		fun newSelfieIntent(): Intent =
			newIntent(Parameters.Selfie())
		
		/**
		 * Every public factory ends here, so each launch carries exactly one Parameters extra. The
		 * application instance is the context, so no activity is needed to build the intent.
		 */
		private fun newIntent(parameters: Parameters): Intent =
			Intent(LanvaVexApplication.instance, RegistrationCameraActivity::class.java).apply {
				putExtra(KEY_PARAMETERS, parameters)
			}
		
		/**
		 * Holds both the JPEG temp files from capture and the PNG copies from saveImage, which go
		 * in a "Photos" subfolder.
		 */
		fun getPhotoDir(context: Context) =
			File(context.cacheDir, "registrationPhotos")
	}
	
	@SuppressLint("CheckResult")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_registration_camera)
		
		// Any denied storage permission ends the screen with RESULT_CANCELED. The toast appears
		// only when no rationale will be shown. Camera setup below goes on without waiting for
		// this answer.
		RxPermissions(this)
			.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			.subscribe { permission ->
				if (!permission.granted) {
					if (permission.shouldShowRequestPermissionRationale) {
						setResult(Activity.RESULT_CANCELED)
						finish()
					} else {
						Toast.makeText(this, "Storage permissions needed", Toast.LENGTH_SHORT).show()
						setResult(Activity.RESULT_CANCELED)
						finish()
					}
				}
			}
			.addTo(createDisposable)
		
		registrationCameraView.setLifecycleOwner(this)
		
		// render subscribes with take(1) for each Take state, so a picture goes to the state
		// showing when it arrives. A PublishRelay does not buffer, so a picture that arrives with
		// no subscriber is dropped.
		val relay = PublishRelay.create<PictureResult>()
		
		registrationCameraView.addCameraListener(object : CameraListener() {
			override fun onPictureTaken(result: PictureResult) {
				relay.accept(result)
			}
		})
		
		val parameters = intent.getSerializableExtra(KEY_PARAMETERS) as Parameters
		
		// The stack of states, whose last element is the screen shown. Capture pushes Check n on
		// Take n, Ok pushes Take n+1, and Retake pops back to Take n. For example: Take0, Check0,
		// Take1, Check1.
		val states = mutableListOf<State>()
		states.add(State.Take(0, parameters.getPhotoData(0)))
		
		// The result includes every Check still on the stack, in capture order, including one
		// still waiting for Ok.
		fun done() {
			setResult(
				Activity.RESULT_OK,
				Intent().putExtra(
					KEY_RESULT,
					parameters.toResult(states.filterIsInstance<State.Check>())
				)
			)
			finish()
		}
		
		// Only Damage and Finish set showDone; a Done button replaces the counter so the user can
		// stop early.
		if (parameters.showDone) {
			registrationCameraCount.visibility = View.GONE
			registrationCameraDone.visibility = View.VISIBLE
			
			registrationCameraDone.loggedClicks().subscribe {
				// The last state's position counts confirmed photos. With minPhotoCount 3, Take(3)
				// passes, but Check(2) gives 2 < 3 and is refused even though a third photo is on
				// screen.
				parameters.minPhotoCount?.let { minPhotoCount ->
					if (states.last().position < minPhotoCount) {
						Toast.makeText(this, getString(R.string.pleaseAddAtLeastNPhotos, minPhotoCount), Toast.LENGTH_SHORT).show()
						return@subscribe
					}
				}
				done()
			}.addTo(createDisposable)
		}
		
		// Lazy, so the directory File is only built at the first capture.
		val photoDir by lazy { getPhotoDir(this) }
		
		registrationCameraClose.loggedClicks().subscribe {
			finish()
		}.addTo(createDisposable)
		
		registrationCameraFlash.setImageResource(R.drawable.ic_flash_off_white_24dp)
		registrationCameraView.flash = Flash.OFF
		// Starting from OFF, taps alternate between OFF and TORCH, because TORCH falls to the else
		// branch. The ON and AUTO branches run only if the view already holds those modes.
		registrationCameraFlash.setOnClickListener {
			when (registrationCameraView.flash) {
				Flash.ON -> {
					registrationCameraFlash.setImageResource(R.drawable.ic_flash_auto_white_24dp)
					registrationCameraView.set(Flash.AUTO)
				}
				Flash.OFF -> {
					registrationCameraFlash.setImageResource(R.drawable.ic_flash_on_white_24dp)
					// Torch, not ON: photos are preview snapshots, and the default Camera1 engine
					// fires no flash for them, so only the torch lights the picture.
					registrationCameraView.set(Flash.TORCH)
				}
				Flash.AUTO -> {
					registrationCameraFlash.setImageResource(R.drawable.ic_flash_off_white_24dp)
					registrationCameraView.set(Flash.OFF)
				}
				else -> {
					registrationCameraFlash.setImageResource(R.drawable.ic_flash_off_white_24dp)
					registrationCameraView.set(Flash.OFF)
				}
			}
		}
		
		// Holds the handlers bound to the current state. render clears it first, so buttons and
		// the relay subscription of the previous state stop firing. It is also added to
		// createDisposable, so it is disposed with the activity.
		val disposable = CompositeDisposable()
		createDisposable += disposable
		
		fun render() {
			disposable.clear()
			
			// The stack is never empty here: it starts with a Take, and Retake only pops a Check
			// that sits on a Take.
			val state = states.last()
			
			when (state) {
				is State.Take -> {
					registrationCameraPreview.visibility = View.GONE
					registrationCameraTake.visibility = View.VISIBLE
					registrationCameraTitle.text = state.photoData.title
					
					if (state.photoData.showPassportOverlay) {
						registrationCameraOverlay.visibility = View.VISIBLE
						registrationCameraOverlay.setResource(R.drawable.passport_photo_overlay)
					} else {
						registrationCameraOverlay.visibility = View.INVISIBLE
					}
					
					// Only selfie shots force the front camera; other shots keep the facing the
					// view or the toggle left.
					if (state.photoData.selfie) {
						registrationCameraView.facing = Facing.FRONT
					}
					
					registrationCameraCount.text = state.photoData.bottomText
					
					run {
						// take(1) ends after one picture. The async file callback pushes a Check
						// and re-renders, and render then clears this subscription.
						relay.take(1).subscribe { result ->
							photoDir.mkdirs()
							
							// createTempFile gives each capture a unique name, so a retake never
							// overwrites an earlier photo.
							result.toFile(File.createTempFile("registration", ".jpg", photoDir)) { file ->
								states += State.Check(state.position, state.photoData, Uri.fromFile(file!!))
								render()
							}
							
							// A PNG copy is also stored in the app's private photo folder, next to the photo itself
							result.toBitmap { bitmap ->
								bitmap?.let {
									// The Single's result is ignored; saveImage catches and logs
									// its own exceptions.
									Single
										.fromCallable { saveImage(bitmap, "Photos") }
										.subscribeOn(Schedulers.io())
										.subscribe()
								}
							}
						}
							.let { disposable += it }
						
					}
					
					registrationCameraCapture.loggedClicks().subscribe {
						// This only starts the capture; the picture comes back through the
						// listener and relay.
						registrationCameraView.takePictureSnapshot()
					}.addTo(disposable)
					
					registrationCameraToggle.loggedClicks().subscribe {
						registrationCameraView.toggleFacing()
					}.addTo(disposable)
					
					registrationCameraFooterCheck.visibility = View.GONE
				}
				
				is State.Check -> {
					registrationCameraPreview.visibility = View.VISIBLE
					// Shows the saved JPEG from its file URI, which is the same URI the result
					// returns.
					Glide
						.with(this)
						.load(state.uri)
						.into(registrationCameraPreview)
					registrationCameraTake.visibility = View.GONE
					registrationCameraFooterCheck.visibility = View.VISIBLE
					
					registrationCameraRetake.loggedClicks().subscribe {
						// Drops the Check, so the Take below it at the same position becomes
						// current again. The JPEG stays in the cache folder.
						states.removeAt(states.size - 1)
						render()
					}.addTo(disposable)
					
					registrationCameraOk.loggedClicks().subscribe {
						// Ok on the last allowed position finishes at once. Selfie (max 1)
						// finishes on Ok at position 0. Registration with 3 photos finishes on Ok
						// at position 2. Finish has no maximum and never ends here.
						parameters.maxPhotoCount?.let { maxPhotoCount ->
							if (state.position == maxPhotoCount - 1) {
								done()
								return@subscribe
							}
						}
						
						// Only Damage has both a maximum and a Done button, so only Damage shows
						// this hint after each Ok below its maximum.
						if (parameters.maxPhotoCount != null && parameters.showDone) {
							Toast.makeText(this, R.string.youCanTakeMorePhotos, Toast.LENGTH_SHORT).show()
						}
						
						// For Registration, getPhotoData indexes photos. The maximum check above
						// keeps position + 1 below photos.size.
						states += State.Take(state.position + 1, parameters.getPhotoData(state.position + 1))
						render()
					}.addTo(disposable)
				}
			}
		}
		
		render()
	}
	
	/**
	 * Writes the bitmap as a PNG, named by the current milliseconds, into a subfolder of the photo
	 * directory. Exceptions are caught and logged, so the background Single does not fail from
	 * them.
	 */
	private fun saveImage(finalBitmap: Bitmap, image_name: String) {
		var fos: OutputStream?
		
		try {
			val root = getPhotoDir(this).toString()
			val myDir = File("$root/$image_name")
			if (!myDir.exists()) {
				myDir.mkdirs()
			}
			val fname = System.currentTimeMillis().toString() + ".png"
			val file = File(myDir, fname)
			fos = FileOutputStream(file)
			saveImageToStream(finalBitmap, fos)
		} catch (e: Exception) {
			KotlinUtils.logException(e)
			e.printStackTrace()
		}
	}
	
	/**
	 * PNG is lossless, so the quality value of 100 has no effect.
	 */
	private fun saveImageToStream(bitmap: Bitmap, outputStream: OutputStream?) {
		if (outputStream != null) {
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
				outputStream.close()
			} catch (e: Exception) {
				KotlinUtils.logException(e)
				e.printStackTrace()
			}
		}
	}
	
	/**
	 * Display data for one shot, built by Parameters.getPhotoData for each position.
	 */
	interface PhotoData {
		val title: String
		val showPassportOverlay: Boolean
		val selfie: Boolean
		val bottomText: String
	}
	
	/**
	 * position is the zero-based shot index, and the Take and Check for the same shot share it.
	 */
	sealed class State {
		abstract val position: Int
		abstract val photoData: PhotoData
		
		class Take(
			override val position: Int,
			override val photoData: PhotoData
		) : State()
		
		class Check(
			override val position: Int,
			override val photoData: PhotoData,
			val uri: Uri
		) : State()
	}
	
	/**
	 * minPhotoCount is checked when Done is tapped, maxPhotoCount ends the flow on Ok, and
	 * showDone shows the Done button.
	 */
	sealed class Parameters : Serializable {
		abstract fun getPhotoData(position: Int): PhotoData
		abstract fun toResult(states: List<State.Check>): Parcelable
		
		abstract val minPhotoCount: Int?
		abstract val maxPhotoCount: Int?
		
		abstract val showDone: Boolean
		
		class Registration(val photos: List<Photo>) : Parameters() {
			override fun getPhotoData(position: Int): PhotoData {
				val photo = photos[position]
				
				return object : PhotoData {
					override val title = photo.title
					/**
					 * Passport and driver's-license shots get the framing overlay. A null opt
					 * matches neither and gives a plain shot.
					 */
					override val showPassportOverlay = photo.opt == "passport" || photo.opt == "driversLicense"
					override val selfie = photo.opt == "selfie"
					/**
					 * Position 0 of 4 photos shows "1/4".
					 */
					override val bottomText = "${position + 1}/${photos.size}"
				}
			}
			
			override fun toResult(states: List<State.Check>) =
				RegistrationResult(
					states.map {
						// Each Check's position selects its photo, pairing that photo's data
						// string with the captured URI.
						ImageData(
							photos[it.position].data,
							it.uri
						)
					}
				)
			
			override val showDone = false
			/**
			 * Minimum and maximum both equal the list size, so the flow ends exactly on Ok of the
			 * last listed photo.
			 */
			override val minPhotoCount = photos.size
			override val maxPhotoCount = photos.size
			
			class Photo(
				val title: String,
				val data: String,
				val opt: String?
			) : Serializable
		}
		
		class Damage(
			override val maxPhotoCount: Int
		) : Parameters() {
			/**
			 * Built on the first getPhotoData call and then reused for every position.
			 */
			private val titleText by lazy { damageTitleText() }
			
			override fun getPhotoData(position: Int): PhotoData {
				return object : PhotoData {
					/**
					 * With maxPhotoCount 5, position 1 gives the title followed by "(2/5)".
					 */
					override val title = "$titleText (${position + 1}/$maxPhotoCount)"
					override val showPassportOverlay = false
					override val selfie = false
					override val bottomText = ""
				}
			}
			
			override fun toResult(states: List<State.Check>) =
				DamageResult(states.map { it.uri })
			
			override val showDone = true
			/**
			 * A null minimum skips the check, so Done is accepted even with no photo.
			 */
			override val minPhotoCount: Int? = null
		}
		
		class Finish(
			override val minPhotoCount: Int
		) : Parameters() {
			private val titleText by lazy { finishTitleText() }
			
			override fun getPhotoData(position: Int): PhotoData {
				return object : PhotoData {
					override val title = titleText
					override val showPassportOverlay = false
					override val selfie = false
					override val bottomText = ""
				}
			}
			
			/**
			 * Returns the same DamageResult type as Damage, a plain list of URIs.
			 */
			override fun toResult(states: List<State.Check>) =
				DamageResult(states.map { it.uri })
			
			override val showDone = true
			/**
			 * No maximum, so only Done ends this flow, and only once at least minPhotoCount photos
			 * are confirmed.
			 */
			override val maxPhotoCount: Int? = null
		}
		
		class Selfie : Parameters() {
			override fun getPhotoData(position: Int): PhotoData {
				return SelfiePhotoData()
			}
			
			/**
			 * A count other than one is logged rather than thrown, and the first URI is returned.
			 */
			override fun toResult(states: List<State.Check>): Uri {
				if (states.size != 1) {
					KotlinUtils.logException(SelfieException("${states.size}"))
				}
				
				return states.first().uri
			}
			
			private class SelfieException(
				message: String
			) : Exception(message)
			
			/**
			 * Minimum and maximum of 1, so Ok on the single shot finishes the flow.
			 */
			override val minPhotoCount: Int? = 1
			override val maxPhotoCount: Int? = 1
			override val showDone = false
		}
	}
	
	data class RegistrationResult(
		val imageDatas: List<ImageData>
	) : Parcelable {
		override fun describeContents() = 0
		
		/**
		 * Writes a count, then each ImageData. createFromParcel reads them in the same order, so
		 * the two must change together.
		 */
		override fun writeToParcel(dest: Parcel, flags: Int) {
			dest.writeInt(imageDatas.size)
			
			for (data in imageDatas) {
				data.writeToParcel(dest, 0)
			}
		}
		
		companion object {
			@JvmField
			val CREATOR = object : Parcelable.Creator<RegistrationResult> {
				override fun createFromParcel(source: Parcel): RegistrationResult {
					return RegistrationResult(
						List(source.readInt()) {
							ImageData.CREATOR.createFromParcel(source)
						}
					)
				}
				
				override fun newArray(size: Int): Array<RegistrationResult?> {
					return arrayOfNulls(size)
				}
			}
		}
	}
	
	data class DamageResult(
		val uris: List<Uri>
	) : Parcelable {
		override fun describeContents() = 0
		
		/**
		 * Same count-then-items layout; the reader rebuilds each Uri with this class's class
		 * loader.
		 */
		override fun writeToParcel(dest: Parcel, flags: Int) {
			dest.writeInt(uris.size)
			
			for (uri in uris) {
				dest.writeParcelable(uri, flags)
			}
		}
		
		companion object {
			@JvmField
			val CREATOR = object : Parcelable.Creator<DamageResult> {
				override fun createFromParcel(source: Parcel): DamageResult {
					return DamageResult(
						List<Uri>(source.readInt()) {
							source.readParcelable(DamageResult::class.java.classLoader)!!
						}
					)
				}
				
				override fun newArray(size: Int): Array<DamageResult?> {
					return arrayOfNulls(size)
				}
			}
		}
	}
}
