package online.lanvavex.app.Activities

import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import online.lanvavex.app.LanvaVexLayoutInflater

/**
 * Every view this dialog inflates goes through LanvaVexLayoutInflater wrapping the default.
 */
abstract class LanvaVexDialogFragment : DialogFragment() {

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater =
            LanvaVexLayoutInflater(super.onGetLayoutInflater(savedInstanceState))
}
