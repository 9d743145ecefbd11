/*
 * Holds one field per component and builds each one lazily in its provide method under the
 * object's lock, so concurrent callers get the same instance. Components form a chain of
 * application, config, session and then screen, and each provide method calls its parent's provide
 * method, building any missing parent first. buildApplicationComponent must run before any other
 * provide call, because those read the application component without checking it for null. Destroy
 * methods only clear references; region selection and car report components are never stored and
 * are new on every call.
 */
package online.lanvavex.app.presentation.di;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * Holds the dependency graph. The application component is built once at start; the others are
 * made on first use, and the screen components are dropped again when their screen ends.
 */
public final class Injector {

    /**
     * Public as well as returned by getInstance(); both give the same object.
     */
    public static final Injector instance = new Injector();

    private ApplicationComponent applicationComponent;
    private ConfigComponent configComponent;
    private SessionComponent sessionComponent;
    private LoadingComponent loadingComponent;
    private LoginComponent loginComponent;
    private MapComponent mapComponent;
    private MyTripsComponent myTripsComponent;
    private OrderCompleteComponent orderCompleteComponent;
    private OrderDetailsComponent orderDetailsComponent;
    private RegistrationComponent registrationComponent;

    private Injector() {
    }

    public static Injector getInstance() {
        return instance;
    }

    public synchronized void buildApplicationComponent(Context context) {
        // Only the application context is kept, so the graph never holds on to an activity.
        applicationComponent = new ApplicationComponent(context.getApplicationContext(), new ApplicationModule());
        // a new application: nothing built on the previous one is kept
        destroyConfigComponent();
    }

    public synchronized ApplicationComponent provideApplicationComponent() {
        return applicationComponent;
    }

    public synchronized ConfigComponent provideConfigComponent() {
        if (configComponent == null) {
            configComponent = new ConfigComponent(provideApplicationComponent(), new ConfigModule());
        }
        return configComponent;
    }

    /** After the city (base URL) changes: the config and everything built on it are made anew. */
    public synchronized void destroyConfigComponent() {
        // Clears the session and every screen component as well, since each one holds providers
        // from the config it was built on; a screen component left set would keep using the old
        // REST client.
        configComponent = null;
        sessionComponent = null;
        loadingComponent = null;
        loginComponent = null;
        mapComponent = null;
        myTripsComponent = null;
        orderCompleteComponent = null;
        orderDetailsComponent = null;
        registrationComponent = null;
    }

    /**
     * Session components are never dropped on their own; only destroyConfigComponent clears them.
     */
    public synchronized SessionComponent provideSessionComponent() {
        if (sessionComponent == null) {
            sessionComponent = new SessionComponent(provideConfigComponent(), new SessionModule(), new SessionDomainModule());
        }
        return sessionComponent;
    }

    public synchronized LoadingComponent provideLoadingComponent() {
        if (loadingComponent == null) {
            loadingComponent = new LoadingComponent(provideSessionComponent(), new LoadingModule());
        }
        return loadingComponent;
    }

    public synchronized void destroyLoadingComponent() {
        loadingComponent = null;
    }

    public synchronized LoginComponent provideLoginComponent() {
        if (loginComponent == null) {
            loginComponent = new LoginComponent(provideSessionComponent());
        }
        return loginComponent;
    }

    public synchronized void destroyLoginComponent() {
        loginComponent = null;
    }

    public synchronized MapComponent provideMapComponent() {
        if (mapComponent == null) {
            mapComponent = new MapComponent(provideSessionComponent());
        }
        return mapComponent;
    }

    public synchronized void destroyMapComponent() {
        mapComponent = null;
    }

    public synchronized MyTripsComponent provideMyTripsComponent() {
        if (myTripsComponent == null) {
            myTripsComponent = new MyTripsComponent(provideSessionComponent());
        }
        return myTripsComponent;
    }

    public synchronized void destroyMyTripsComponent() {
        myTripsComponent = null;
    }

    public synchronized OrderCompleteComponent provideOrderCompleteComponent() {
        if (orderCompleteComponent == null) {
            orderCompleteComponent = new OrderCompleteComponent(provideSessionComponent());
        }
        return orderCompleteComponent;
    }

    public synchronized void destroyOrderCompleteComponent() {
        orderCompleteComponent = null;
    }

    /**
     * orderId is used only when the component is built: provide("A") followed by provide("B")
     * returns the component made for A both times, until destroyOrderDetailsComponent runs.
     */
    public synchronized OrderDetailsComponent provideOrderDetailsComponent(@Nullable String orderId) {
        if (orderDetailsComponent == null) {
            orderDetailsComponent = new OrderDetailsComponent(provideSessionComponent(), new OrderDetailsModule(orderId));
        }
        return orderDetailsComponent;
    }

    public synchronized void destroyOrderDetailsComponent() {
        orderDetailsComponent = null;
    }

    /**
     * Built on the application component alone, so this call never builds the config or session
     * components.
     */
    public synchronized RegionSelectionComponent provideRegionSelectionComponent() {
        return new RegionSelectionComponent(provideApplicationComponent(), new RegionSelectionModule());
    }

    public synchronized RegistrationComponent provideRegistrationComponent() {
        if (registrationComponent == null) {
            registrationComponent = new RegistrationComponent(provideSessionComponent(), new RegistrationModule());
        }
        return registrationComponent;
    }

    public synchronized void destroyRegistrationComponent() {
        registrationComponent = null;
    }

    /**
     * Needs no parent component, so no part of the graph is built for it.
     */
    public synchronized CarReportComponent provideCarReportComponent() {
        return new CarReportComponent(new CarReportModule());
    }
}
