package online.lanvavex.app.Activities

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import online.lanvavex.app.LanvaVexLayoutInflater

/**
 * Built on the framework android.app.DialogFragment, not androidx. Inflation goes through
 * LanvaVexLayoutInflater.
 */
abstract class LanvaVexDialogFragmentSupport : DialogFragment() {

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater =
            LanvaVexLayoutInflater(super.onGetLayoutInflater(savedInstanceState))
}
