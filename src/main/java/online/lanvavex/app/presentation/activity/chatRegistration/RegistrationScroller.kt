package online.lanvavex.app.presentation.activity.chatRegistration

import android.os.Handler

import androidx.recyclerview.widget.RecyclerView

import online.lanvavex.app.R

class RegistrationScroller(private val activity: ChatRegistrationActivity) {
    // Scrolls to the last item, then repeats count more times with a delay
    operator fun invoke(count: Int = 50) {
        // With the default of 50 this makes 51 scrolls, one every 100 ms, about 5.1 s in all.
        Handler().postDelayed({
            val recycler = activity.findViewById<RecyclerView>(R.id.registrationRecycler)
            // The adapter must already be set when each post runs, or this throws.
            recycler.smoothScrollToPosition(recycler.adapter!!.itemCount - 1)
            if (count > 0) invoke(count - 1)
        }, 100)
    }
}
