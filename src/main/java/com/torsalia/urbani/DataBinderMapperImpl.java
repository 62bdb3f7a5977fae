/*
 * Maps twelve layout resources to their data binding classes and back, so the data binding runtime
 * can create a binding for an inflated view. A layout id is first translated to a small local
 * number through INTERNAL_LAYOUT_ID_LOOKUP. The root view's tag, which must read layout/<name>_0,
 * then selects the binding class. getLayoutId performs the reverse lookup from tag to layout id,
 * convertBrIdToString turns bindable-property ids into names, and collectDependencies lists one
 * further mapper from the data binding library.
 */
package com.torsalia.urbani;

import android.databinding.DataBinderMapper;

import java.util.ArrayList;

public class DataBinderMapperImpl extends android.databinding.DataBinderMapper {
  /**
   * Local numbers start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 can mean
   * only an unknown layout.
   */
  private static final int LAYOUT_FRAGMENTMEDICALHISTORYALCOHOL = 1;
  private static final int LAYOUT_FRAGMENTMEDICALHISTORYALLERGIES = 2;
  private static final int LAYOUT_FRAGMENTMEDICALHISTORYCONDITIONS = 3;
  private static final int LAYOUT_FRAGMENTMEDICALHISTORYFAMILYCONDITIONS = 4;
  private static final int LAYOUT_FRAGMENTMEDICALHISTORYHEIGHT = 5;
  private static final int LAYOUT_FRAGMENTMEDICALHISTORYMEDICATIONS = 6;
  private static final int LAYOUT_FRAGMENTMEDICALHISTORYSMOKER = 7;
  private static final int LAYOUT_FRAGMENTMEDICALHISTORYSURGERIES = 8;
  private static final int LAYOUT_FRAGMENTMEDICALHISTORYWEIGHT = 9;
  private static final int LAYOUT_FRAGMENTPROFILE = 10;
  private static final int LAYOUT_FRAGMENTVISITMEDICALHISTORY = 11;
  private static final int LAYOUT_FRAGMENTVISITMEDICALHISTORYCONTAINER = 12;
  /**
   * Layout resource id to local number; filled once in the static block below and sized for its
   * twelve entries.
   */
  private static final android.util.SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new android.util.SparseIntArray(12);
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_medical_history_alcohol, LAYOUT_FRAGMENTMEDICALHISTORYALCOHOL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_medical_history_allergies, LAYOUT_FRAGMENTMEDICALHISTORYALLERGIES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_medical_history_conditions, LAYOUT_FRAGMENTMEDICALHISTORYCONDITIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_medical_history_family_conditions, LAYOUT_FRAGMENTMEDICALHISTORYFAMILYCONDITIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_medical_history_height, LAYOUT_FRAGMENTMEDICALHISTORYHEIGHT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_medical_history_medications, LAYOUT_FRAGMENTMEDICALHISTORYMEDICATIONS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_medical_history_smoker, LAYOUT_FRAGMENTMEDICALHISTORYSMOKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_medical_history_surgeries, LAYOUT_FRAGMENTMEDICALHISTORYSURGERIES);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_medical_history_weight, LAYOUT_FRAGMENTMEDICALHISTORYWEIGHT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_profile, LAYOUT_FRAGMENTPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_visit_medical_history, LAYOUT_FRAGMENTVISITMEDICALHISTORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.torsalia.urbani.R.layout.fragment_visit_medical_history_container, LAYOUT_FRAGMENTVISITMEDICALHISTORYCONTAINER);
  }
  @Override
  public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent component, android.view.View view, int layoutId) {
    // Example: a layout id not in the table yields 0, skips the switch and ends in the null return
    // below.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked only for known layouts; a null tag there throws RuntimeException rather
      // than returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTMEDICALHISTORYALCOHOL: {
          // Exact equality with the tag string rejects a view whose tag names another layout; any
          // other tag throws IllegalArgumentException naming the received value.
          if ("layout/fragment_medical_history_alcohol_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentMedicalHistoryAlcoholBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_medical_history_alcohol is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDICALHISTORYALLERGIES: {
          if ("layout/fragment_medical_history_allergies_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentMedicalHistoryAllergiesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_medical_history_allergies is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDICALHISTORYCONDITIONS: {
          if ("layout/fragment_medical_history_conditions_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentMedicalHistoryConditionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_medical_history_conditions is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDICALHISTORYFAMILYCONDITIONS: {
          if ("layout/fragment_medical_history_family_conditions_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentMedicalHistoryFamilyConditionsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_medical_history_family_conditions is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDICALHISTORYHEIGHT: {
          if ("layout/fragment_medical_history_height_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentMedicalHistoryHeightBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_medical_history_height is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDICALHISTORYMEDICATIONS: {
          if ("layout/fragment_medical_history_medications_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentMedicalHistoryMedicationsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_medical_history_medications is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDICALHISTORYSMOKER: {
          if ("layout/fragment_medical_history_smoker_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentMedicalHistorySmokerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_medical_history_smoker is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDICALHISTORYSURGERIES: {
          if ("layout/fragment_medical_history_surgeries_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentMedicalHistorySurgeriesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_medical_history_surgeries is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMEDICALHISTORYWEIGHT: {
          if ("layout/fragment_medical_history_weight_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentMedicalHistoryWeightBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_medical_history_weight is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTPROFILE: {
          if ("layout/fragment_profile_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVISITMEDICALHISTORY: {
          if ("layout/fragment_visit_medical_history_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentVisitMedicalHistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_visit_medical_history is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVISITMEDICALHISTORYCONTAINER: {
          if ("layout/fragment_visit_medical_history_container_0".equals(tag)) {
            return new com.torsalia.urbani.databinding.FragmentVisitMedicalHistoryContainerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_visit_medical_history_container is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids absent from INTERNAL_LAYOUT_ID_LOOKUP, since every known id
    // either returns a binding or throws.
    return null;
  }

  /**
   * Multi-root variant: null or empty input gives null, and a known layout whose first view has no
   * tag throws. Every remaining path, including a known layout with a tag, returns null.
   */
  @Override
  public android.databinding.ViewDataBinding getDataBinder(android.databinding.DataBindingComponent component, android.view.View[] views, int layoutId) {
    if (views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * Reverse of the tag check in getDataBinder: turns a tag such as layout/fragment_profile_0 into
   * R.layout.fragment_profile, and gives 0 for a null or unknown tag.
   */
  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // The first call here triggers the static initializer of InnerLayoutIdLookup, so its map is
    // built only when needed.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Returns the bindable-property name for an id from InnerBrLookup, for example 2 gives profile,
   * or null for an id outside 0 to 6, since SparseArray.get returns null for absent keys.
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns a new list on each call, holding one mapper instance from the library's baseAdapters
   * package.
   */
  @Override
  public java.util.List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  /**
   * Bindable-property id to name, covering id 0 (_all) and six named properties; as a nested class
   * it is filled only on first use.
   */
  private static class InnerBrLookup {
    static final android.util.SparseArray<String> sKeys = new android.util.SparseArray<String>(8);
    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "special");
      sKeys.put(2, "profile");
      sKeys.put(3, "previewHandlers");
      sKeys.put(4, "detailHandlers");
      sKeys.put(5, "history");
      sKeys.put(6, "isFromVisit");
    }
  }

  /**
   * Tag to layout resource id for the same twelve layouts as INTERNAL_LAYOUT_ID_LOOKUP. A layout
   * added to one table needs entries in both and a matching case in getDataBinder.
   */
  private static class InnerLayoutIdLookup {
    static final java.util.HashMap<String, Integer> sKeys = new java.util.HashMap<String, Integer>(12);
    static {
      sKeys.put("layout/fragment_medical_history_alcohol_0", com.torsalia.urbani.R.layout.fragment_medical_history_alcohol);
      sKeys.put("layout/fragment_medical_history_allergies_0", com.torsalia.urbani.R.layout.fragment_medical_history_allergies);
      sKeys.put("layout/fragment_medical_history_conditions_0", com.torsalia.urbani.R.layout.fragment_medical_history_conditions);
      sKeys.put("layout/fragment_medical_history_family_conditions_0", com.torsalia.urbani.R.layout.fragment_medical_history_family_conditions);
      sKeys.put("layout/fragment_medical_history_height_0", com.torsalia.urbani.R.layout.fragment_medical_history_height);
      sKeys.put("layout/fragment_medical_history_medications_0", com.torsalia.urbani.R.layout.fragment_medical_history_medications);
      sKeys.put("layout/fragment_medical_history_smoker_0", com.torsalia.urbani.R.layout.fragment_medical_history_smoker);
      sKeys.put("layout/fragment_medical_history_surgeries_0", com.torsalia.urbani.R.layout.fragment_medical_history_surgeries);
      sKeys.put("layout/fragment_medical_history_weight_0", com.torsalia.urbani.R.layout.fragment_medical_history_weight);
      sKeys.put("layout/fragment_profile_0", com.torsalia.urbani.R.layout.fragment_profile);
      sKeys.put("layout/fragment_visit_medical_history_0", com.torsalia.urbani.R.layout.fragment_visit_medical_history);
      sKeys.put("layout/fragment_visit_medical_history_container_0", com.torsalia.urbani.R.layout.fragment_visit_medical_history_container);
    }
  }
}
