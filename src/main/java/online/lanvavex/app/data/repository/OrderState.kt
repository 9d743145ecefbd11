package online.lanvavex.app.data.repository

/**
 * The stage of an order, under the names the backend uses.
 */
enum class OrderState {
    Book, Inspect, Drive, Park
}
