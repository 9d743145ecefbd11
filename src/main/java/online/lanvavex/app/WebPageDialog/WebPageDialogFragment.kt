/*
 * Shows a web page inside a full-screen, title-less dialog fragment, with a loading spinner,
 * optional extra buttons and an optional agreement mode that blocks closing until the user agrees.
 * show or newInstance copy the url, buttons, preferences and dismiss callback into fields.
 * onCreateView then builds the buttons, configures the WebView and loads the url with an
 * Accept-Language header. Link taps go through the WebViewClient, which hands some schemes and
 * intent: URLs to other apps. A page's file input goes through the chrome client, which opens a
 * chooser and waits for onActivityResult to return the picked Uri to the page.
 */
package online.lanvavex.app.WebPageDialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.FragmentManager

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

import online.lanvavex.app.Activities.LanvaVexDialogFragment
import online.lanvavex.app.Analytics
import online.lanvavex.app.R

class WebPageDialogFragment : LanvaVexDialogFragment() {
    private lateinit var webView: WebView
    private var INPUT_FILE_REQUEST_CODE = 1
    private var FILECHOOSER_RESULTCODE = 1
    private val TAG = "lanvavex"
    /**
     * Pending answer for the page's file input. It is set in onShowFileChooser and is answered and
     * cleared in onActivityResult, or answered with null if the page opens a new chooser first.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * A file: Uri string for the temp file the camera is told to write to. It is read back when
     * the camera returns no data Uri.
     */
    private var cameraPhotoPath: String? = null
    private var capturedImageURI: Uri? = null
    private var url = ""
    private lateinit var imageSpinner: ImageView
    private var pref: SharedPreferences? = null
    /**
     * In agreement mode the close button is hidden and inert, the back key is consumed, and
     * agreeing stores the url in pref.
     */
    private var isUseAgreement = false
    private var additionalButtons: List<ButtonDefinition>? = null
    /**
     * Called from onDismiss, or straight from the agree button when no dialog is attached.
     */
    private var onDismiss : (() -> Unit)? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // newInstance always sets a non-empty url, so an instance without one, such as one
        // recreated after a configuration change, dismisses itself.
        if (url.isEmpty()) {
            dismiss()
            return null
        }

        // The layout must provide imageSpinner, close_button, btnAgree, layoutButtons and webView.
        val view = inflater.inflate(R.layout.web_page_dialog_fragment, container, false)

        imageSpinner = view.findViewById(R.id.imageSpinner)

        val btnClose = view.findViewById<ImageButton>(R.id.close_button)
        if (isUseAgreement) {
            btnClose.visibility = View.INVISIBLE
        }

        btnClose.setOnClickListener {
            // The guard keeps the button inert in agreement mode even though it is only made
            // invisible, not removed.
            if (!isUseAgreement) {
                dismiss()
            }
        }

        val btnAgree = view.findViewById<Button>(R.id.btnAgree)
        if (isUseAgreement) {
            btnAgree.setText(R.string.agreement)
        }

        btnAgree.setOnClickListener {
            // The url is stored under "use_agreement", so the saved value records which agreement
            // page was accepted. Outside agreement mode the button only dismisses.
            if (pref != null && isUseAgreement) {
                pref!!.edit {
                    putString("use_agreement", url)
                }
                Analytics.event(Analytics.AnalyticsEvent.signin_license_ok, "", 0)
            }
            dismiss()
            // Otherwise the callback runs from onDismiss, which is reached through the dialog.
            // With no dialog it has to be called here.
            if (dialog == null) {
                onDismiss?.invoke()
            }
        }

        // While the agreement is shown, the back key is swallowed
        dialog?.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && isUseAgreement) {
                if (event.action == KeyEvent.ACTION_UP) {
                }
                // Returning true for both the down and up events consumes the back key, so the
                // dialog stays open.
                true
            } else false
        }

        val layoutButtons = view.findViewById<LinearLayout>(R.id.layoutButtons)
        // Each ButtonDefinition becomes a new Button added after the layout's own buttons, in list
        // order.
        additionalButtons?.let{ buttons ->
            var count = buttons.size
            for (i in 0 until count) {
                val btnDef = buttons[i]
                val btn = Button(context)
                layoutButtons.addView(btn)
                btn.text = getString(btnDef.TextResourceId)
                btn.height = btnAgree.height
                btn.width = btnAgree.width

                // An appearance other than 0 or 1 leaves the button with default colours and no
                // copied layout params.
                when (btnDef.ButtonAppearance)
                {
                    // dark: primary background, white text
                    0 -> {
                        btn.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                        btn.layoutParams = btnAgree.layoutParams
                        btn.setTextColor(Color.WHITE)
                    }
                    // light: light background, primary text
                    1 -> {
                        btn.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.textLightButton))
                        btn.layoutParams = btnAgree.layoutParams
                        btn.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                    }
                }
                // A definition without OnClick gets a button that does nothing when tapped.
                btnDef.OnClick?.let { onClick->
                    btn.setOnClickListener {
                        // If onClick throws, dismiss is skipped, so the dialog stays open and the
                        // trace is printed.
                        try {
                            onClick.run()
                            dismiss()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        webView = view.findViewById(R.id.webView)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.settings.javaScriptEnabled = true
        webView.webChromeClient = MyGoogleChromeClient()
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowFileAccessFromFileURLs = true
        webView.settings.allowContentAccess = true
        webView.settings.allowUniversalAccessFromFileURLs = true
        // Return true means the app handled the link and the WebView does not navigate. Return
        // false lets the WebView load the link itself.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                if (url != null && !TextUtils.isEmpty(url)) {
                    // Plain URLs are checked against a fixed list of prefixes. Each match hands
                    // the link to another app. The first matching prefix wins, so at most one
                    // branch runs per link.
                    if (!url.startsWith("intent:")) {
                        try {
                            // An sms: link becomes a chat with the number after the prefix. For
                            // example "sms:+123" passes "+123" to shareWithWhatsApp.
                            if (url.startsWith("sms:")) {
                                installTheAppIfNeed("com.whatsapp")
                                shareWithWhatsApp(url.replace("sms:", ""))
                            } else if (url.startsWith("mailto:")) {
                                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.refueling))
                                intent.putExtra(Intent.EXTRA_TEXT, "")
                                startActivity(Intent.createChooser(intent, "Send email..."))
                            } else if (url.startsWith("tel:")) {
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                                startActivity(intent)
                                // Returns at once, skipping the app-install check that the other
                                // handled schemes run.
                                return true
                            } else if (url.startsWith("skype:")) {
                                installTheAppIfNeed("com.skype.raider")
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                startActivity(intent)
                            } else if (url.startsWith("https://telegram.me")) {
                                installTheAppIfNeed("org.telegram.messenger")
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                startActivity(intent)
                            } else if (url.startsWith("viber:")) {
                                installTheAppIfNeed("com.viber.voip")
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(url)
                                startActivity(intent)
                            } else {
                                // Any other scheme, including http and https apart from the
                                // telegram.me prefix, loads inside the WebView.
                                return false
                            }
                            return true
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Reached only when starting the other app threw. The link is then loaded
                        // in the WebView instead.
                        view.loadUrl(url)
                        return true
                    }
                    try {
                        // Clearing the component and selector and adding the browsable category
                        // means the intent can only reach activities that accept browsable
                        // intents, matched by action and data.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (intent.resolveActivity(activity!!.packageManager) != null) {
                            activity!!.startActivity(intent)
                            return true
                        }
                        //try to find fallback URL
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        fallbackUrl?.let {
                            // The page's browser_fallback_url extra is tried only when no activity
                            // can handle the intent.
                            webView.loadUrl(it)
                            return true
                        }
                        //invite user to install the app
                        val marketIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()))
                        if (marketIntent.resolveActivity(requireContext().packageManager) != null) {
                            activity!!.startActivity(marketIntent)
                            return true;
                        }

                    } catch (e: Exception) {
                        return true        //unparsable or unresolvable intent uri
                    }
                }
                // Also covers null or empty URLs, and intent: URLs with no handler, no fallback
                // and no store app. Returning true keeps the WebView on the current page.
                return true //do nothing in other cases
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every page load, including about:blank, so the spinner started before
                // the first load is cleared.
                stopSpinner()
                webView.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        startSpinner()
        val headerMap = HashMap<String, String>()
        val language = Locale.getDefault().toString()
        // Locale.toString joins parts with underscores. For example "en_US" becomes "en-US", the
        // form the header uses.
        headerMap["Accept-Language"] = language.replace("_", "-")
        webView.loadUrl(url, headerMap)
        return view
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog
        // Stretches the dialog window to fill the screen. This is done here because the dialog
        // window exists by the time the fragment resumes.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Results for other request codes, or arriving with no pending callback, go to the
            // default handling.
            if (requestCode != INPUT_FILE_REQUEST_CODE || filePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent)
                return
            }

            var results: Array<Uri>? = null
            // A cancelled or failed pick leaves results null, which tells the page that no file
            // was chosen.
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes to EXTRA_OUTPUT and may return no data Uri. In that case the
                // saved cameraPhotoPath, such as "file:/…/JPEG_…jpg", becomes the single result.
                if (intent?.data == null) {
                    val cameraPhotoPath = this.cameraPhotoPath
                    if (cameraPhotoPath != null) {
                        results = arrayOf(Uri.parse(cameraPhotoPath))
                    }
                } else {
                    val dataString = intent?.dataString
                    if (dataString != null) {
                        results = arrayOf(Uri.parse(dataString))
                    }
                }
            }
            // The callback is answered exactly once and then cleared, so the next chooser starts
            // fresh and later results are ignored.
            filePathCallback!!.onReceiveValue(results)
            filePathCallback = null

        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

            // This path handles only the single-Uri uploadMessage callback.
            if (requestCode != FILECHOOSER_RESULTCODE || uploadMessage == null) {
                super.onActivityResult(requestCode, resultCode, intent)
                return
            }
            var result: Uri? = null
            if (resultCode == Activity.RESULT_CANCELED) {
                if (intent == null) {
                    try {
                        result = capturedImageURI
                    } catch (e: java.lang.Exception) {
                        Log.e(TAG, e.toString(), e)
                    }

                } else {
                    result = intent.data
                }
            }
            uploadMessage!!.onReceiveValue(result)
            uploadMessage = null
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Must be requested before the dialog's content is set, which is why it happens as the
        // dialog is created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The caller's callback runs before the page is blanked and before the base class tears
        // the dialog down.
        onDismiss?.invoke()
        // A dialog that dismissed itself before its view was built has no web view.
        if (::webView.isInitialized) {
            // Loading a blank page stops the current page so it does no more work after the dialog
            // closes.
            webView.loadUrl("about:blank")
        }
        super.onDismiss(dialog)
    }

    /**
     * Routes the page's file input to a system chooser. The answer arrives later through
     * onActivityResult.
     */
    private inner class MyGoogleChromeClient:WebChromeClient() {
        // For Android API >= 21 (5.0 OS)
        override fun onShowFileChooser(view: WebView, filePath: ValueCallback<Array<Uri>>,
                                       fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            // Callback used to send a selected file back to webpage
            if (filePathCallback != null) {
                // An earlier chooser that was never answered gets null first, so that callback
                // does not stay pending.
                filePathCallback!!.onReceiveValue(null)
            }
            filePathCallback = filePath

            var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // A camera option is offered only when some app can take pictures and a temp file for
            // the photo can be created.
            if (takePictureIntent!!.resolveActivity(requireActivity().packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex)
                }
                if (photoFile != null) {

                    cameraPhotoPath = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                } else {
                    // Dropping the camera intent leaves the chooser with gallery content only.
                    takePictureIntent = null
                }
            }

            // Picking is limited to images through openable content.
            val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            contentSelectionIntent.type = "image/*"

            // The array is empty or holds only the camera intent. The chooser lists it next to the
            // apps that handle the content intent.
            val intentArray: Array<Intent> = listOfNotNull(takePictureIntent).toTypedArray()

            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

            // Uses INPUT_FILE_REQUEST_CODE so that onActivityResult can tell this result apart
            // from others.
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE)

            // Returning true tells the WebView the chooser was handled and filePathCallback will
            // be answered.
            return true
        }
    }

    /**
     * Creates an empty .jpg in the public Pictures directory. Its name is "JPEG_", then the
     * timestamp, then "_", followed by the random digits createTempFile adds. It throws
     * IOException if the file cannot be created.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName,  /* prefix */".jpg",  /* suffix */
                storageDir      /* directory */
        )
    }

    /**
     * Shows the spinner and rotates it until stopSpinner clears the animation.
     */
    private fun startSpinner() {
        imageSpinner.visibility = View.VISIBLE
        imageSpinner.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate_infinite))
    }

    private fun stopSpinner() {
        imageSpinner.visibility = View.GONE
        imageSpinner.clearAnimation()
    }

    /**
     * Turns the number into an smsto: URI and restricts the intent to the named package. It opens
     * through a chooser, and any failure is only printed.
     */
    private fun shareWithWhatsApp(phone: String) {
        try {
            val uri = Uri.parse("smsto:" + phone)
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            intent.setPackage("com.whatsapp")
            startActivity(Intent.createChooser(intent, ""))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the store page for the package when it is not installed. The caller still goes on to
     * start its own intent afterwards.
     */
    private fun installTheAppIfNeed(packageName: String) {
        val packageManager = requireContext().packageManager
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            val appName = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            startActivity(appName)
        }

    }

    companion object {
        /**
         * Shows a new instance with an empty tag. The JvmOverloads annotation gives Java callers
         * overloads for the trailing defaults.
         */
        @JvmStatic
        @JvmOverloads
        fun show(url:String,
                 fragmentManager: FragmentManager,
                 buttons: List<ButtonDefinition>? = null,
                 isUseAgreement: Boolean = false,
                 pref: SharedPreferences? = null,
                 onDismissCallback: (() -> Unit)? = null)
        {
            newInstance(url, buttons, isUseAgreement, pref, onDismissCallback).show(fragmentManager, "")
        }

        fun newInstance(
                url:String,
                buttons: List<ButtonDefinition>? = null,
                isUseAgreement: Boolean = false,
                pref: SharedPreferences? = null,
                onDismissCallback: (() -> Unit)? = null): WebPageDialogFragment {
            // Values go into fields rather than fragment arguments, so they belong to this
            // instance only.
            val res = WebPageDialogFragment()
            res.pref = pref
            res.url = url
            res.isUseAgreement = isUseAgreement
            res.additionalButtons = buttons
            res.onDismiss = onDismissCallback
            return res
        }

    }
}
