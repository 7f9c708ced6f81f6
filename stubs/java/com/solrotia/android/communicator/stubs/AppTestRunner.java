/*
 * Unlike a plain RobolectricTestRunner, the sandbox class loader does not acquire org.apache.http,
 * so those classes come from the parent loader instead of from android-all.
 */
package com.solrotia.android.communicator.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solrotia.android.communicator.R;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.function.BooleanSupplier;

/**
 * Robolectric, the app's host here, with HttpClient 4.5 taken from the class path in place of the
 * few org.apache.http classes that android-all holds.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    /**
     * Runs the main looper while the app's background tasks work, until the condition holds or
     * twenty seconds have passed; returns whether it holds.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }

    /** Whether the roster lists its rows and every row's badges are loaded and laid out. */
    public static boolean rosterShown(ListView list) {
        if (list.getCount() == 0 || list.getChildCount() != list.getCount()) {
            return false;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup badges = list.getChildAt(i).findViewById(R.id.tca_teammember_row_badge_container);
            for (int j = 0; j < badges.getChildCount(); j++) {
                if (badges.getChildAt(j).getVisibility() != View.VISIBLE) {
                    return false;
                }
            }
        }
        return true;
    }
}
