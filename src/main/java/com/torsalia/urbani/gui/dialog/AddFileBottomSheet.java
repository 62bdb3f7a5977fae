/*
 * Bottom sheet offering three choices: choose a file, take a photo, or record a video. Each tap is
 * forwarded to an optional listener and the sheet then hides itself. onCreateDialog adds a show
 * listener that captures the sheet's BottomSheetBehavior and expands it fully; onClick uses that
 * captured behavior, so clicks are handled only once the dialog has been shown. The listener is
 * set through setOnBottomSheetActionListener; without one, a tap just hides the sheet.
 */
package com.torsalia.urbani.gui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torsalia.urbani.R;
import com.torsalia.urbani.utils.ViewUtils;

public class AddFileBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * May stay null; every call is guarded.
     */
    private onBottomSheetActionListener onBottomSheetAction;
    /**
     * Remains null until the dialog's show listener runs.
     */
    private BottomSheetBehavior bottomSheetBehavior;



    /**
     * Callbacks for the three sheet choices; exactly one fires per tap.
     */
    public interface onBottomSheetActionListener {
        public void attachFile();

        public void makePhoto();

        public void makeVideo();
    }

    @Override
    public void onClick(View v) {
        // Each case calls the listener before hiding; the hidden state closes the
        // BottomSheetDialog.
        switch (v.getId()) {
            case R.id.choose_file:
                if (onBottomSheetAction != null) {
                    onBottomSheetAction.attachFile();
                }
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
            case R.id.make_photo:
                if (onBottomSheetAction != null) {
                    onBottomSheetAction.makePhoto();
                }
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
            case R.id.make_video:
                if (onBottomSheetAction != null) {
                    onBottomSheetAction.makeVideo();
                }
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the three option views share this fragment
        // as their click listener and are told apart by id in onClick.
        View rootView = inflater.inflate(R.layout.add_file_bottom_sheet, container, false);
        View make_photo = ViewUtils.find(rootView, R.id.make_photo);
        View make_video = ViewUtils.find(rootView, R.id.make_video);
        View choose_file = ViewUtils.find(rootView, R.id.choose_file);
        make_photo.setOnClickListener(this);
        make_video.setOnClickListener(this);
        choose_file.setOnClickListener(this);
        return rootView;
    }

    /**
     * Создание диалога, который при показе сразу раскрывается полностью
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the support library's id for the sheet container inside
                // BottomSheetDialog.
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                // Expanded state opens the sheet at full content height instead of the peek
                // height.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    public void setOnBottomSheetActionListener(onBottomSheetActionListener listener) {
        this.onBottomSheetAction = listener;
    }
}
