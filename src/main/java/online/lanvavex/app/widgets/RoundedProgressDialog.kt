/*
 * A ProgressDialog whose window background is replaced with the app's window drawable at
 * construction.
 */
package online.lanvavex.app.widgets

import android.app.ProgressDialog
import android.content.Context
import online.lanvavex.app.R

class RoundedProgressDialog @JvmOverloads constructor(context: Context, theme: Int = 0) : ProgressDialog(context, theme) {
    init {
        window!!.setBackgroundDrawable((context.resources.getDrawable(R.drawable.window)))
    }
}
