package online.lanvavex.app.Activities

import io.reactivex.functions.Predicate

object OnCreateIsTrue6 : Predicate<Boolean> {
    /**
     * Identity predicate: only true passes, so false emissions end here.
     */
    override fun test(it: Boolean) = it
}
