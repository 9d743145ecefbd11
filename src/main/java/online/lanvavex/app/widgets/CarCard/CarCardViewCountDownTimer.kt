/*
 * Counts down for a car card and writes the remaining time into the driveTimer text view inside
 * the card's driveState view. Each tick splits the remaining milliseconds into hours, minutes and
 * seconds. When it finishes it shows 00:00, cancels the card's timer and clears isRunning.
 */
package online.lanvavex.app.widgets.CarCard

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.TimeUnit
import online.lanvavex.app.R

class CarCardViewCountDownTimer(
    private val cardView: CarCardView,
    private val countDownTime: Long,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        cardView.timer?.cancel()
        cardView.findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.driveTimer).text = "00:00"
        cardView.isRunning = false
    }

    override fun onTick(millisUntilFinished: Long) {
        val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished - TimeUnit.HOURS.toMillis(hours))
        // Seconds are what remains after whole hours and minutes are taken away: 3,725,000 ms
        // gives 1 h, 2 min, 5 s, shown as 01:02:05.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished - TimeUnit.HOURS.toMillis(hours) - TimeUnit.MINUTES.toMillis(minutes))
        // Under one hour the hours field is left out, so 125,000 ms shows as 02:05.
        if (hours > 0)
            cardView.findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.driveTimer).text =
                String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
        else
            cardView.findViewById<View>(R.id.driveState).findViewById<TextView>(R.id.driveTimer).text =
                String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
    }

}
