/*
 * View of the region list; AddToEndSingle keeps only the latest initListRegion call and replays it
 * to a view that attaches again.
 */
package online.lanvavex.app.location

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy
import com.arellomobile.mvp.viewstate.strategy.StateStrategyType

@StateStrategyType(AddToEndSingleStrategy::class)
interface LocationFragmentView : MvpView {
    fun initListRegion(needTestCountry: Boolean)
}
