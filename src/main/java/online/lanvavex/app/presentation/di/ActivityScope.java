package online.lanvavex.app.presentation.di;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/** One instance for as long as the screen's component lives. */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityScope {
}
