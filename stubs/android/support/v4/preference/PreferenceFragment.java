/*
 * Stand-in for a support-v4 PreferenceFragment (no served artifact holds one): shows framework
 * android.preference screens in a support Fragment through the framework's PreferenceManager,
 * hosted in a ListView. Only the members PreferencesFragment and SettingsActivity call.
 */
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Method;

/**
 * Unlike the framework's PreferenceFragment, this stub forwards neither onStop nor
 * onActivityResult to its PreferenceManager. Only destruction is passed on.
 */
public class PreferenceFragment extends Fragment {
    private PreferenceManager preferenceManager;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            screen.bind(listView);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callHidden("dispatchActivityDestroy", new Class<?>[0]);
    }

    public void addPreferencesFromResource(int resId) {
        PreferenceScreen screen = preferenceManager.inflateFromResource(getActivity(), resId, getPreferenceScreen());
        callHidden("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callHidden("getPreferenceScreen", new Class<?>[0]);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager.findPreference(key);
    }

    private Object callHidden(String name, Class<?>[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(preferenceManager, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
