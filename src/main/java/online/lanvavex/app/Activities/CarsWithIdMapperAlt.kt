/*
 * Behaves the same as CarsWithIdMapper: it tags each emitted car list with the constructor's car
 * id as a Pair.
 */
package online.lanvavex.app.Activities

import io.reactivex.functions.Function

import online.lanvavex.app.DataModels.CarData

internal class CarsWithIdMapperAlt(private val carId: String): Function<List<CarData>, Pair<String,List<CarData>>> {
	override fun apply(it: List<CarData>): Pair<String, List<CarData>> = Pair(carId, it)
}
