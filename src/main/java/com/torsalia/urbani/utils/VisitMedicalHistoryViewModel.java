/*
 * Holds one observable string, str; setting it notifies the views bound to it.
 */
package com.torsalia.urbani.utils;

import android.databinding.BaseObservable;
import android.databinding.ObservableField;

public class VisitMedicalHistoryViewModel extends BaseObservable {

    public final ObservableField<String> str = new ObservableField<>();

    public VisitMedicalHistoryViewModel() {
    }

}
