package online.lanvavex.app.Activities

import android.os.Bundle
import android.view.LayoutInflater
import com.arellomobile.mvp.MvpAppCompatDialogFragment
import online.lanvavex.app.LanvaVexLayoutInflater

/**
 * Every view this dialog inflates goes through LanvaVexLayoutInflater, wrapping the default
 * inflater.
 */
abstract class LanvaVexMvpAppCompatDialogFragment : MvpAppCompatDialogFragment() {

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater =
            LanvaVexLayoutInflater(super.onGetLayoutInflater(savedInstanceState))
}
