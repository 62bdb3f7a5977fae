/*
 * Shows a single-choice list of credit card types and returns the one the user picks to the
 * calling activity. The adapter is built once per fragment instance. When the view is created, the
 * adapter is told which type to mark, using the "CC_TYPE_INFO_EXTRA" string from the launching
 * intent. A tap reads the name at that row from the adapter, puts it under the same extra key in a
 * new result intent, sets RESULT_OK and finishes the activity.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.adapter.CreditCardTypeAdapter;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.utils.ViewUtils;

public final class CreditCardListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

  /**
   * Created in the constructor, so it lives as long as the fragment instance rather than one view.
   */
  private final CreditCardTypeAdapter creditCardTypeAdapter;

  public CreditCardListFragment() {
    creditCardTypeAdapter = new CreditCardTypeAdapter(Application.getContext());
  }

  @Override
  protected boolean needsDrawer() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View rootView = inflater.inflate(R.layout.fragment_credit_card, container, false);
    ListView listView = (ListView) ViewUtils.find(rootView, R.id.list_view);
    listView.setAdapter(creditCardTypeAdapter);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setOnItemClickListener(this);

    setupActionBar(rootView);

    Intent intent = activity.getIntent();
    // getStringExtra gives null when the key is absent, and that null goes to setSelected as is.
    if (intent != null) {
      String card = intent.getStringExtra("CC_TYPE_INFO_EXTRA");
      creditCardTypeAdapter.setSelected(card);
    }

    return rootView;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ViewUtils.hideKeyboard(activity);

    String card = creditCardTypeAdapter.getSelectItemName(position);
    Intent intent = new Intent();
    // The caller reads the answer under the same key it used to pass the current type in.
    intent.putExtra("CC_TYPE_INFO_EXTRA", card);
    activity.setResult(Activity.RESULT_OK, intent);
    activity.finish();
  }

}
