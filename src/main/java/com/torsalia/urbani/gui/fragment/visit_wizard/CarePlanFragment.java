/*
 * Shows a stored visit's summary, care plan, diagnosis and prescriptions as HTML, hiding each
 * section whose text is empty. A files section lists the attachments and offers a button that
 * opens the visit's CCD document. onCreate loads the visit from realmHelper, taking either the
 * provider-notes visit or the history visit according to the boolean that create stores. The
 * attachments string is parsed with Gson into FileEntry rows, and each row opens its URL with
 * ACTION_VIEW. Tapping the CCD button writes the document text to a private file, exposes it
 * through FileProvider, and onDestroyView deletes that file.
 */
package com.torsalia.urbani.gui.fragment.visit_wizard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.fragment.BaseFragment;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.FileEntry;
import com.torsalia.urbani.model.realm.Visit;
import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.FilenameUtils;
import com.torsalia.urbani.utils.Logger;
import com.torsalia.urbani.utils.StringUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;

public class CarePlanFragment extends BaseFragment implements View.OnClickListener {

    private Visit visit;
    /**
     * Stays false when there are no arguments, which selects the history visit in onCreate.
     */
    private boolean isFromProviderNotes;

    /**
     * Set only after onClick has written the CCD file; onDestroyView deletes it only when it is
     * non-null.
     */
    private File ccdFile;

    /**
     * Passed with both the viewer intent and the fallback chooser intent.
     */
    private final int REQUEST_CODE_SHOW_CCD = 3002;
    private static final String MIME_TYPE_XML = "text/plain";


    public static CarePlanFragment create(boolean isFromProviderNotes) {
        CarePlanFragment fragment = new CarePlanFragment();
        Bundle bundle = new Bundle();
        // The key string must match the literal that onCreate reads back.
        bundle.putBoolean("VISIT_FROM_PROVIDER_NOTES", isFromProviderNotes);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    protected boolean needsDrawer() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            isFromProviderNotes = bundle.getBoolean("VISIT_FROM_PROVIDER_NOTES");
        }

        if (isFromProviderNotes) {
            this.visit = realmHelper.getVisitForProviderNotes();
        } else {
            this.visit = realmHelper.getVisitFromHistory();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_care_plan, container, false);

        // Each of the four text sections follows the same pattern: a null or empty string hides
        // the whole section view, otherwise the text goes through StringUtils.html into its
        // TextViewWithFont. This code needs onCreate to have found a visit.
        String visitSummaryDesc = visit.getVisitSummary();
        if (TextUtils.isEmpty(visitSummaryDesc)) {
            View view =  ViewUtils.find(rootView, R.id.visit_summary_section);
            view.setVisibility(View.GONE);
        } else {
            ((TextViewWithFont) ViewUtils.find(rootView, R.id.visit_summary)).setText(StringUtils.html(visitSummaryDesc));
        }


        String carePlanDesc = visit.getCarePlan();
        if (TextUtils.isEmpty(carePlanDesc)) {
            View view = ViewUtils.find(rootView, R.id.cary_plan_section);
            view.setVisibility(View.GONE);
        } else {
            ((TextViewWithFont) ViewUtils.find(rootView, R.id.cary_plan)).setText(StringUtils.html(carePlanDesc));
        }

        String diagnosisDesc = visit.getDiagnosis();
        if (TextUtils.isEmpty(diagnosisDesc)) {
           View view = ViewUtils.find(rootView, R.id.diagnosis_section);
            view.setVisibility(View.GONE);
        } else {
            ((TextViewWithFont) ViewUtils.find(rootView, R.id.diagnosis)).setText(StringUtils.html(diagnosisDesc));
        }

        String prescriptionsDesc = visit.getPrescriptions();
        if (TextUtils.isEmpty(prescriptionsDesc)) {
            View view = ViewUtils.find(rootView, R.id.prescriptions_section);
            view.setVisibility(View.GONE);
        } else {
            ((TextViewWithFont) ViewUtils.find(rootView, R.id.prescriptions)).setText(StringUtils.html(prescriptionsDesc));
        }


        // filesSection is hidden further down only when there is neither a CCD document nor any
        // attachment.
        View filesSection = ViewUtils.find(rootView, R.id.files_section);
        View btnOpenCcd = ViewUtils.find(rootView, R.id.btnOpenCcd);

        String files = visit.getAttachments();
        FileEntry[] fileEntry = null;

        String ccdDocument = visit.getCcdDocument();
        // With no CCD document the button is hidden; otherwise its clicks go to this fragment's
        // onClick.
        if (TextUtils.isEmpty(ccdDocument)) {
            btnOpenCcd.setVisibility(View.GONE);
        } else {
            btnOpenCcd.setOnClickListener(this);
            TextView view = (TextView) ViewUtils.find(rootView, R.id.ccdFileName);
            if (view != null) {
                ViewUtils.setPrimaryColor(view);
            }
        }

        if (!TextUtils.isEmpty(files)) {
            Gson gson = new Gson();
            // The attachments string is read as a JSON array of FileEntry. A null result or an
            // empty array adds no rows.
            fileEntry = gson.fromJson(files, FileEntry[].class);

            if (fileEntry != null && fileEntry.length > 0) {
                LinearLayout linksContainer = (LinearLayout) ViewUtils.find(rootView, R.id.linksContainer);
                FileEntry fileItem = null;
                for (int i = 0, length = fileEntry.length; i < length; i++) {
                    fileItem = fileEntry[i];

                    View ItemView = null;
                    // The row is inflated with no parent, so its size comes from the LayoutParams
                    // built just before addView.
                    ItemView = inflater.inflate(R.layout.attach_file_item_layout, null);

                    TextView Item_name = (TextView) ViewUtils.find(ItemView, R.id.item_name);
                    View vTopLine = ViewUtils.find(ItemView, R.id.vTopLine);

                    if (Item_name != null) {
                        Item_name.setText(fileItem.getFileName());
                        ViewUtils.setPrimaryColor(Item_name, false);
                    }

                    // A final copy for each row, so every click listener opens its own entry's URL
                    // rather than the loop variable's last value.
                    final FileEntry fileEntryIn = fileItem;
                    ItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileEntryIn.getUrl()));
                            startActivity(myIntent);
                        }
                    });

                    // Only the first row added hides its top divider, because the container is
                    // empty only before the first addView. For example, with three entries only
                    // row one has no top line.
                    if (linksContainer.getChildCount() == 0) {
                        vTopLine.setVisibility(View.GONE);
                    }

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) getResources().getDimension(R.dimen.state_list_item_height));

                    linksContainer.addView(ItemView, lp);
                }
            }
        }

        // The CCD check and the attachment check must both be empty to hide the section; either
        // one alone keeps it visible.
        if (TextUtils.isEmpty(ccdDocument) && (fileEntry == null || fileEntry.length == 0)) {
            filesSection.setVisibility(View.GONE);
        }

        webApi.subscribe(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        webApi.unsubscribe(this);
        // Removes the CCD copy that onClick wrote; the delete result is only logged.
        if (ccdFile != null) {
            boolean isCcdFileDeleted = ccdFile.delete();
            Logger.e("onDestroyView isCcdDocumentDeleted = " + isCcdFileDeleted);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        } else {
            navigator.openSideBar();
            return true;
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }


    @Override
    public void onClick(View v) {
        // The CCD text is written to a private app file named by a string resource, then offered
        // to a viewer app through a FileProvider content URI. If no app can handle ACTION_VIEW, it
        // falls back to an ACTION_SEND chooser. Nothing happens when the visit has no CCD text.
        if (v.getId() == R.id.btnOpenCcd) {
            FileOutputStream fos = null;
            String ccdDocument = visit.getCcdDocument();
            try {
                if (!TextUtils.isEmpty(ccdDocument)) {
                    // MODE_PRIVATE replaces any earlier file of the same name, so repeated taps
                    // reuse a single file.
                    fos = activity.openFileOutput(getString(R.string.visit_summury_ccd_name), Context.MODE_PRIVATE);
                    byte[] bytesArray = ccdDocument.getBytes();
                    fos.write(bytesArray);
                    // Closed here so the file is complete before it is shared. FileUtils.close in
                    // the finally block covers the case where write throws.
                    fos.close();

                    ccdFile = activity.getFileStreamPath(getString(R.string.visit_summury_ccd_name)); //'activity' is the reference to the Activity
                    // Besides the deletion in onDestroyView, this asks for the file to be removed
                    // when the VM exits.
                    ccdFile.deleteOnExit();

                    // The authority, the package name plus ".fileprovider", must match a
                    // FileProvider declared for this app, or getUriForFile throws.
                    Uri contentUri = FileProvider.getUriForFile(getContext(), activity.getPackageName() + ".fileprovider", ccdFile);
                    String fileExt = FilenameUtils.getExtension(getString(R.string.visit_summury_ccd_name));
                    MimeTypeMap myMime = MimeTypeMap.getSingleton();
                    // getMimeTypeFromExtension returns null for an extension it does not know, and
                    // that null mime type is then used for both intents.
                    String mimeType = myMime.getMimeTypeFromExtension(fileExt);

                    Intent intentOpen = new Intent(Intent.ACTION_VIEW);
                    intentOpen.setDataAndType(contentUri, mimeType);
                    // The read grant lets the receiving app open the content URI without access to
                    // the app's private storage.
                    intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivityForResult(intentOpen, REQUEST_CODE_SHOW_CCD);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Intent intentSend = new Intent(Intent.ACTION_SEND);
                        intentSend.setType(mimeType);
                        intentSend.putExtra(Intent.EXTRA_STREAM, contentUri);
                        intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(Intent.createChooser(intentSend, getString(R.string.visit_summury_ccd_name)), REQUEST_CODE_SHOW_CCD);
                    }
                }
            } catch (Exception e) {
                Logger.e(e);
            } catch (Throwable e) {
                throw e;
            } finally {
                FileUtils.close(fos);
            }
        }
    }

    /**
     * Reapplies the primary color to the CCD file name, but only while the CCD button is visible,
     * and to every attachment row's name in linksContainer.
     */
    @Override
    public void updateViewColors() {
        super.updateViewColors();
        View rootView = getView();
        View btnOpenCcd = ViewUtils.find(rootView, R.id.btnOpenCcd);
        if (btnOpenCcd != null && btnOpenCcd.getVisibility() == View.VISIBLE) {
            TextView view = (TextView) ViewUtils.find(rootView, R.id.ccdFileName);
            if (view != null) {
                ViewUtils.setPrimaryColor(view);
            }
        }
        LinearLayout linksContainer = (LinearLayout) ViewUtils.find(rootView, R.id.linksContainer);
        if (linksContainer != null && linksContainer.getChildCount() > 0) {
            for (int i = 0; i < linksContainer.getChildCount(); i++) {
                TextView Item_name = (TextView) ViewUtils.find(linksContainer.getChildAt(i), R.id.item_name);
                if (Item_name != null) {
                    ViewUtils.setPrimaryColor(Item_name, false);
                }
            }
        }
    }

}
