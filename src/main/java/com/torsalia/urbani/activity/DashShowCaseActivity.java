/*
 * Shows a showcase screen that closes when its container is tapped. onCreate makes this activity
 * the container's click listener, and onClick finishes only for that container's id.
 */
package com.torsalia.urbani.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.ViewUtils;

public class DashShowCaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_show_case);

        View showCaseContainer = ViewUtils.find(this, R.id.showCaseContainer);
        showCaseContainer.setOnClickListener(this);
    }

    public void onClick(View view) {

        if (view.getId() == R.id.showCaseContainer){
            finish();
        }
    }
}
