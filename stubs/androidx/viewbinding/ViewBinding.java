package androidx.viewbinding;

import android.view.View;

/**
 * Stand-in for androidx.viewbinding's ViewBinding (the Android Gradle plugin's runtime for generated
 * view bindings, not served here): the root view of a binding.
 */
public interface ViewBinding {
    View getRoot();
}
