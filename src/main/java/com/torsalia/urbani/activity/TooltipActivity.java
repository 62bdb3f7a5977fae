package com.torsalia.urbani.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.ViewUtils;

/**
 * Translucent overlay started by the dashboard that explains the tapped status icon. The text is
 * placed beside the tapped widget, and a tap anywhere closes the screen.
 */
public class TooltipActivity extends Activity implements View.OnClickListener {

    public static final String IC_CONNECTION_STATE = "IC_CONNECTION_STATE";
    public static final String IC_CAMERA_STATE = "IC_CAMERA_STATE";
    public static final String IC_MICROPHONE_STATE = "IC_MICROPHONE_STATE";
    public static final String IC_STATUS_STATE = "IC_STATUS_STATE";

    /**
     * True from onCreate to onDestroy. The dashboard holds back its refreshes and dialogs meanwhile.
     */
    private static boolean isCreated;
    /**
     * True while resumed. The screen below is paused then, and pushes still count as in the app.
     */
    private static boolean isVisible;

    public static boolean isCreated() {
        return isCreated;
    }

    public static boolean isVisible() {
        return isVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCreated = true;
        setContentView(R.layout.activity_tooltip);

        final View container = ViewUtils.find(this, R.id.tooltip_container);
        final TextView tooltip = ViewUtils.find(this, R.id.tooltip_text);
        container.setOnClickListener(this);

        Intent intent = getIntent();
        final Rect rectWidget = intent.getParcelableExtra("RECT_WIDGET");
        final Rect rectView = intent.getParcelableExtra("RECT_VIEW");
        String selectedIcon = intent.getStringExtra("SELECTED_ICON");
        if (IC_CONNECTION_STATE.equals(selectedIcon)) {
            tooltip.setText(R.string.tooltip_connection);
        } else if (IC_CAMERA_STATE.equals(selectedIcon)) {
            tooltip.setText(R.string.tooltip_camera);
        } else if (IC_MICROPHONE_STATE.equals(selectedIcon)) {
            tooltip.setText(R.string.tooltip_microphone);
        } else if (IC_STATUS_STATE.equals(selectedIcon)) {
            tooltip.setText(getString(R.string.tooltip_status, intent.getCharSequenceExtra("IC_STATUS")));
        }

        // Sizes are known only after the first layout pass.
        container.post(new Runnable() {
            @Override
            public void run() {
                placeTooltip(container, tooltip, rectWidget, rectView);
            }
        });
    }

    /**
     * The rects are in the dashboard window's coordinates. The text is centred on the tapped icon
     * and kept on screen; it goes above a widget in the lower half of the screen, else below it.
     */
    private void placeTooltip(View container, View tooltip, Rect rectWidget, Rect rectView) {
        int[] origin = new int[2];
        container.getLocationInWindow(origin);
        int x = rectView.centerX() - origin[0] - tooltip.getWidth() / 2;
        x = Math.max(0, Math.min(x, container.getWidth() - tooltip.getWidth()));
        int y = rectWidget.centerY() - origin[1] > container.getHeight() / 2
                ? rectWidget.top - origin[1] - tooltip.getHeight()
                : rectWidget.bottom - origin[1];
        tooltip.setX(x);
        tooltip.setY(y);
    }

    @Override
    public void onClick(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        isCreated = false;
        super.onDestroy();
    }
}
