// Stand-in for RxActivityResult (rx_activity_result2), not the real library.
// startIntent adds a headless androidx Fragment that starts the intent for a result and emits it
// (then completes). The pending emitter is kept by key, so a recreated host still gets the result.
package rx_activity_result2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike RxActivityResult, which launches the intent from its own proxy activity and accepts any
 * Activity, this stub throws IllegalArgumentException for an activity that is not a
 * FragmentActivity. It emits nothing and never completes when the pending emitter was lost, as
 * after process death empties the static map, or when the host fragment or activity is no longer
 * attached.
 */
public final class RxActivityResult {
    private static final Map<String, ObservableEmitter<Result<Object>>> PENDING = new HashMap<>();
    private static Application application;

    private RxActivityResult() {
    }

    public static void register(Application app) {
        application = app;
    }

    public static <T extends Activity> Builder<T> on(T activity) {
        if (!(activity instanceof FragmentActivity)) throw new IllegalArgumentException("needs a FragmentActivity");
        return new Builder<>(((FragmentActivity) activity).getSupportFragmentManager(), false);
    }

    public static <T extends Fragment> Builder<T> on(T fragment) {
        return new Builder<>(fragment.getChildFragmentManager(), true);
    }

    public static final class Builder<T> {
        private final FragmentManager fragmentManager;
        private final boolean fragmentTarget;

        Builder(FragmentManager fragmentManager, boolean fragmentTarget) {
            this.fragmentManager = fragmentManager;
            this.fragmentTarget = fragmentTarget;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public Observable<Result<T>> startIntent(Intent intent) {
            return Observable.create(emitter -> {
                String key = "rx_activity_result:" + UUID.randomUUID();
                synchronized (PENDING) {
                    PENDING.put(key, (ObservableEmitter) emitter);
                }
                emitter.setCancellable(() -> {
                    synchronized (PENDING) {
                        PENDING.remove(key);
                    }
                });
                Bundle args = new Bundle();
                args.putParcelable("intent", intent);
                args.putString("key", key);
                args.putBoolean("fragmentTarget", fragmentTarget);
                ResultFragment fragment = new ResultFragment();
                fragment.setArguments(args);
                fragmentManager.beginTransaction().add(fragment, key).commitAllowingStateLoss();
            });
        }
    }

    /** Headless helper; public with a no-argument constructor so the FragmentManager can recreate it. */
    public static final class ResultFragment extends Fragment {
        private static final int REQUEST_CODE = 0x5a5a;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                startActivityForResult(requireArguments().getParcelable("intent"), REQUEST_CODE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_CODE) return;
            Bundle args = requireArguments();
            ObservableEmitter<Result<Object>> emitter;
            synchronized (PENDING) {
                emitter = PENDING.remove(args.getString("key"));
            }
            Object target = args.getBoolean("fragmentTarget") ? getParentFragment() : getActivity();
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (emitter != null && !emitter.isDisposed() && target != null) {
                emitter.onNext(new Result<>(target, resultCode, data));
                emitter.onComplete();
            }
        }
    }
}
