package online.lanvavex.app.presentation.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/** One instance for as long as the config component lives (until the city or base URL changes). */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigScope {
}
