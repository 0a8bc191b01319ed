/*
 * Stand-in: android.support.v4.preference.PreferenceFragment is not served. This class hands on to
 * the served com.github.machinarius:preferencefragment, which does the work.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
