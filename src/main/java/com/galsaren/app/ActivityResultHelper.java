/*
 * Wraps one androidx result launcher so that each launch can carry its own callback. The launcher
 * is registered once, in the constructor, and its single result lambda forwards every result to
 * whatever callback the latest launch stored.
 */
package com.galsaren.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Registers an activity result launcher while the activity is constructed and hands each result
 * to the callback given with the launch.
 */
public class ActivityResultHelper<I, O> {
    public interface Callback<O> {
        void onResult(O result);
    }

    private final ActivityResultLauncher<I> launcher;
    private Callback<O> callback;

    private ActivityResultHelper(ActivityResultCaller caller, ActivityResultContract<I, O> contract) {
        // registerForActivityResult has to run before the caller reaches STARTED, which is why
        // registration happens here and not in launch.
        launcher = caller.registerForActivityResult(contract, result -> {
            if (callback != null) callback.onResult(result);
        });
    }

    public static ActivityResultHelper<Intent, ActivityResult> register(ActivityResultCaller caller) {
        return new ActivityResultHelper<>(caller, new ActivityResultContracts.StartActivityForResult());
    }

    public void launch(I input, Callback<O> callback) {
        // Stored before launching so it is in place when the result arrives; a second launch
        // before the first returns replaces it, and a result with no stored callback is dropped.
        this.callback = callback;
        launcher.launch(input);
    }
}
