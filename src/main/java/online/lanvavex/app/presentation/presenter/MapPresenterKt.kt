/*
 * Links the map presenter to session and config data. The selected car is stored in the session
 * repository, and each change is also pushed through a relay to the view. The presenter builds the
 * list of cities to show from the global config JSON. It also decides whether the negative balance
 * warning appears. The relay subscription is made once, at construction, and added to the
 * presenter's composite disposable.
 */
package online.lanvavex.app.presentation.presenter

import android.annotation.SuppressLint
import com.google.android.gms.maps.model.LatLng
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.rxkotlin.plusAssign
import java.util.Locale
import online.lanvavex.app.DataModels.CarBookingResponseData
import online.lanvavex.app.DataModels.CarData
import online.lanvavex.app.DataModels.Coordinates
import online.lanvavex.app.DataModels.Global
import online.lanvavex.app.DataModels.Location
import online.lanvavex.app.data.repository.ConfigRepository
import online.lanvavex.app.presentation.di.Injector
import online.lanvavex.app.utils.NullableWrapper

class MapPresenterKt(private val mapPresenter: MapPresenter) {

  /**
   * The relay starts with a wrapped null, so the subscription in init calls setSelectedCar(null)
   * at once, before any car is chosen.
   */
  private val selectedCarRelay = BehaviorRelay.createDefault(NullableWrapper<CarData?>(null))!!

  init {
    mapPresenter.compositeDisposable += selectedCarRelay.subscribe { mapPresenter.viewState.setSelectedCar(it.value) }
  }

  var selectedCar: CarData?
    get() = Injector.instance.provideSessionComponent().sessionRepository.selectedCar
    set(value) {
      Injector.instance.provideSessionComponent().sessionRepository.selectedCar = value
      // The repository is written before the relay emits, so anything the view does in
      // setSelectedCar already reads the new value through the getter.
      selectedCarRelay.accept(NullableWrapper(value))
    }


  fun getCities(configRepository: ConfigRepository, debug: Boolean): Pair<Global, List<City>> {
    // Gson returns null for empty config text, so an empty Global is used instead.
    val global = CarBookingResponseData.gson.fromJson(configRepository.global, Global::class.java) ?: Global()

    // Debug locations pass only when debug is true, and the same flag makes each City use
    // debugUrl. With showLocationsOnMap off, the list is empty but global is still returned.
    val cities = if (global.showLocationsOnMap) {
      global.countries.flatMap { it.locations }
        .filter { debug || !it.debug }
        .map { City(it, debug) }
    } else {
      emptyList()
    }

    return Pair(global, cities)
  }

  fun focusRoute(location: Coordinates, nearestCar: CarData) {
    mapPresenter.viewState.focusRoute(listOf(location, Coordinates(nearestCar.lat, nearestCar.lon)))
  }

  @SuppressLint("ConstantLocale")
  data class City(private val location: Location, private val beta: Boolean) {

    val lat = location.lat
    val lng = location.lon
    val id = location.id

    /**
     * Tries the device language first, then English, then the first stored name.
     */
    val name = location.name[lang]
      ?: location.name[Locale.ENGLISH.language]
      ?: location.name.values.first()

    val debug = location.debug
    val deeplink = location.deeplink?.getValue("android")
    val url = if (beta) location.debugUrl else location.url
    val download = location.download?.getValue("android")

    val latLng by lazy { LatLng(lat, lng) }
    val radius: Double = location.radius

    companion object {
      /**
       * Read once on first use and cached for the process, so a later locale change keeps the old
       * language.
       */
      private val lang by lazy { Locale.getDefault().language }
    }
  }

  fun checkNegativeBalanceWarning() {
    with(mapPresenter) {
      // Both the session check and the config's showDebtAlert must be true for the warning to
      // show.
      if (!sessionRepository.needToShowNegativeBalanceWarning()) {
        return
      }
      if (!configRepository.showDebtAlert) {
        return
      }
      viewState.showNegativeBalanceWarning()
    }
  }
}

typealias City = MapPresenterKt.City
