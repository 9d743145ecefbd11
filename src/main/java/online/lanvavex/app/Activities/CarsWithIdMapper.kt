/*
 * RxJava mapper that pairs each emitted car list with the car id fixed at construction, giving
 * (carId, list).
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Function

import online.lanvavex.app.DataModels.CarData

internal class CarsWithIdMapper(private val carId: String): Function<List<CarData>, Pair<String,List<CarData>>> {
	override fun apply(it: List<CarData>): Pair<String, List<CarData>> = Pair(carId, it)
}
