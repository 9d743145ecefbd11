// Stand-in for RxBinding support-v4 (com.jakewharton.rxbinding2.support.v4.view), not the real library: takes the androidx ViewPager.
package com.jakewharton.rxbinding2.support.v4.view;

import androidx.viewpager.widget.ViewPager;
import io.reactivex.Observable;
import io.reactivex.android.MainThreadDisposable;

public final class RxViewPager {
    private RxViewPager() {
    }

    /** Emits the current page at once, then each newly selected page; call on the main thread. */
    public static Observable<Integer> pageSelections(ViewPager view) {
        return Observable.create(emitter -> {
            ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (!emitter.isDisposed()) emitter.onNext(position);
                }
            };
            emitter.setDisposable(new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    view.removeOnPageChangeListener(listener);
                }
            });
            view.addOnPageChangeListener(listener);
            emitter.onNext(view.getCurrentItem());
        });
    }
}
