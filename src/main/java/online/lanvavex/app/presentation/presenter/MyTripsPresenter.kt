/*
 * Pages through the order history via OrdersRepository and keeps every loaded order in one list
 * that the view also holds. isLoading stops a second request while one is pending, and isAllLoaded
 * stops paging after a short page.
 */
package online.lanvavex.app.presentation.presenter

import com.arellomobile.mvp.InjectViewState
import com.arellomobile.mvp.MvpPresenter
import online.lanvavex.app.DataModels.OrderShortInfo
import online.lanvavex.app.DataModels.brandinginfo.BrandingInfo
import online.lanvavex.app.data.repository.BrandingDataRepository
import online.lanvavex.app.data.repository.OrdersRepository
import online.lanvavex.app.presentation.view.MyTripsView

/**
 * The trip history, loaded page by page (pages count from 0) as the list scrolls. A page shorter
 * than PAGE_SIZE is the last one.
 */
@InjectViewState
class MyTripsPresenter(private val ordersRepository: OrdersRepository,
                       private val brandingDataRepository: BrandingDataRepository
) : MvpPresenter<MyTripsView>() {
    private val orders = ArrayList<OrderShortInfo>()
    /**
     * Advances on every success except when nothing has loaded. After onDataNotAvailable, the same
     * page is requested again.
     */
    private var nextPage = 0
    private var isLoading = false
    private var isAllLoaded = false

    val branding: BrandingInfo
        get() = brandingDataRepository.cachedBrandingInfo ?: BrandingInfo()

    override fun onFirstViewAttach() {
        // The view keeps this list, and later pages are appended to it.
        viewState.setupOrdersList(orders)
        loadNextPage()
    }

    fun onOrderClick(orderShortInfo: OrderShortInfo) {
        viewState.showOrderDetails(orderShortInfo)
    }

    fun onLoadMore() {
        loadNextPage()
    }

    private fun loadNextPage() {
        // Calls made while a page is pending, or after the last page, are dropped.
        if (isLoading || isAllLoaded) return
        isLoading = true
        viewState.showLoading()
        ordersRepository.getOrders(PAGE_SIZE, nextPage, object : OrdersRepository.GetOrdersCallback {
            override fun onSuccess(orderList: List<OrderShortInfo>) {
                isLoading = false
                viewState.hideLoading()
                // With PAGE_SIZE 20, a page of 20 keeps paging open and nextPage becomes 1. A page
                // of 7 is the last one, so onLoadMore does nothing afterwards. A full final page
                // costs one more request, which returns 0.
                if (orderList.size < PAGE_SIZE) {
                    isAllLoaded = true
                    viewState.stopLoadingOrdersHistory()
                }
                // Applies only when nothing has ever loaded. An empty last page after earlier
                // pages falls through and adds no rows.
                if (orders.isEmpty() && orderList.isEmpty()) {
                    viewState.showNoTripsMessage()
                    return
                }
                nextPage++
                val startPosition = orders.size
                orders.addAll(orderList)
                viewState.updateOrdersList(startPosition, orderList.size)
                // Summed over every loaded order, not just this page, so the total grows as pages
                // arrive.
                viewState.showTotalRun(orders.sumOf { it.mTotalRun })
            }

            // isAllLoaded stays false, so the next onLoadMore retries. Rows already shown are
            // kept.
            override fun onDataNotAvailable() {
                isLoading = false
                viewState.hideLoading()
                if (orders.isEmpty()) {
                    viewState.showNoTripsMessage()
                }
            }
        })
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
