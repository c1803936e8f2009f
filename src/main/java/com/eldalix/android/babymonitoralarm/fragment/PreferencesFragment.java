/*
 * Loads the preference layout whose resource id is passed in through newInstance, and shows each
 * list or text preference's current value as its summary. It registers a listener so the summary
 * follows every change. onCreate walks the screen's direct entries and one level of categories. A
 * list change to a value missing from its entries is rejected.
 */
package com.eldalix.android.babymonitoralarm.fragment;

import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

public class PreferencesFragment extends android.support.v4.preference.PreferenceFragment {
    /**
     * Stores the resource id in the arguments. onCreate throws for 0, so an id must always be
     * supplied.
     */
    public static PreferencesFragment newInstance(int preferenceResource) {
        PreferencesFragment fragment = new PreferencesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", preferenceResource);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the fragment was not built by newInstance, getArguments() is null and this throws
        // NullPointerException.
        int preferenceResource = getArguments().getInt("preferenceResource");

        if (preferenceResource == 0) {
            throw new IllegalArgumentException("preferenceResource is not set.");
        }

        addPreferencesFromResource(preferenceResource);

        // Only the screen's direct entries and the direct children of its categories are bound;
        // anything nested deeper keeps its own summary.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p instanceof PreferenceCategory) {
                for (int j = 0; j < ((PreferenceCategory) p).getPreferenceCount(); j++) {
                    bindPreference(((PreferenceCategory) p).getPreference(j));
                }
            } else {
                bindPreference(p);
            }
        }
    }

    private void bindPreference(Preference p) {
        if (p instanceof ListPreference) {
            bindListPreference((ListPreference) p);
        } else if (p instanceof EditTextPreference) {
            bindEditTextPreference((EditTextPreference) p);
        } else if (p instanceof DialogPreference) {
        }
    }

    /**
     * Registers the listener, then calls it once with the stored text so the summary shows the
     * value as soon as the screen is created.
     */
    protected void bindEditTextPreference(EditTextPreference p) {
        p.setOnPreferenceChangeListener(textSummaryListener);
        textSummaryListener.onPreferenceChange(p, p.getText());
    }

    /**
     * Registers the listener, then calls it once with the stored value. A stored value missing
     * from the list, or null, gives index -1 and leaves the summary unchanged.
     */
    protected void bindListPreference(ListPreference p) {
        p.setOnPreferenceChangeListener(listSummaryListener);
        listSummaryListener.onPreferenceChange(p, p.getValue());
    }

    Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            preference.setSummary((String) newValue);
            return true;
        }
    };

    Preference.OnPreferenceChangeListener listSummaryListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = (String) newValue;
            ListPreference listPreference = (ListPreference) preference;
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            // Returning false rejects the change so the new value is not saved. For example, "3"
            // against entry values "1" and "2" is rejected.
            if (prefIndex == -1) return false;
            // Shows the label at the value's index, so value "2" at index 1 displays
            // getEntries()[1].
            listPreference.setSummary(listPreference.getEntries()[prefIndex]);
            return true;
        }
    };

    Preference.OnPreferenceChangeListener textSummaryListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = (String) newValue;
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            // The summary shows the raw text as entered.
            editTextPreference.setSummary(stringValue);
            return true;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }
}
