package online.lanvavex.app.widgets.map.vtm.marker;

/**
 * Makes the renderer of a {@link MarkerLayer}.
 */
public interface MarkerRendererFactory {
    MarkerRenderer create(MarkerLayer<? extends MarkerInterface> markerLayer);
}
