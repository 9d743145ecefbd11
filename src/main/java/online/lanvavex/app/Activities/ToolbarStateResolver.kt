/*
 * Reduces an array of values to one ToolbarState; each element is cast unchecked, so every element
 * must be a NullableWrapper of ToolbarState, and empty wrappers are dropped.
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Function

import online.lanvavex.app.Activities.MapActivityKt.ToolbarState
import online.lanvavex.app.utils.NullableWrapper

// Picks the present toolbar state with the lowest priority value
internal object ToolbarStateResolver : Function<Array<Any>, ToolbarState> {
	override fun apply(it: Array<Any>): ToolbarState = it.map { it as NullableWrapper<ToolbarState>}.filter { it.value != null }.map { it.value!! }.
			let {
	  // Throws if every wrapper is empty, so at least one source must supply a state.
	  val first = it.firstOrNull()!!
		// The strict > keeps the earlier state on ties; for example, priorities 2, 1, 1 yield the
		// first state with priority 1.
		it.fold(first, {acc, item -> if(acc.priority > item.priority) item
										else acc
									} )
			}
}
