/*
 * Shows a visit's attached files plus one final "add file" row. setData copies the entries and
 * goes through notifyAdapterDataSetChanged, which calls the listener's onFileViewClear before the
 * redraw. Each file row then calls onFileViewCreated during binding so the listener can set up
 * that row's extra views. The add-file row is always the last position, one past the file entries.
 */
package com.torsalia.urbani.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsalia.urbani.R;
import com.torsalia.urbani.model.realm.RealmFileEntry;
import com.torsalia.urbani.utils.AppointmentsUtils;
import com.torsalia.urbani.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {

    private static final int TYPE_ADD_FILE = 0;
    private static final int TYPE_ITEM = 1;

    private final ArrayList<RealmFileEntry> fileEntries = new ArrayList<>();
    private OnFileActionListener fileActionListener;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());

    public FilesAdapter() {
        // Sets the shared static server formatter to GMT for every class that uses it.
        AppointmentsUtils.dateFormatServer.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public FilesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View view;
        // Both view types inflate the same layout; they differ only in holder class and in how
        // they are bound.
        if (viewType == TYPE_ADD_FILE) {
            view = inflater.inflate(R.layout.visit_file_item_layout_new, parent, false);
            return new AddFileViewHolder(view);
        }

        view = inflater.inflate(R.layout.visit_file_item_layout_new, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof AddFileViewHolder) {
            ((AddFileViewHolder) holder).item_name.setText(R.string.add_file);
        } else {
            // The listener is called on every bind, including rebinds of recycled holders, before
            // the file name is set.
            if (fileActionListener != null) {
                fileActionListener.onFileViewCreated(holder, fileEntries.get(position));
            }
            final RealmFileEntry fileEntry = fileEntries.get(position);
            holder.item_name.setText(fileEntry.getFileName());
        }
    }

    @Override
    public int getItemCount() {
        // The count is the file count plus one. Three files give 4, with position 3 as the
        // add-file row; an empty list gives 1, which holds only the add-file row.
        return fileEntries != null && fileEntries.size() != 0 ? fileEntries.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the add-file row, so file entries map one to one onto
        // positions 0 to count minus 2.
        return position == getItemCount() - 1 ? TYPE_ADD_FILE : TYPE_ITEM;
    }

    public void setData(List<RealmFileEntry> fileEntries) {
        this.fileEntries.clear();
        this.fileEntries.addAll(fileEntries);
        // Goes through notifyAdapterDataSetChanged so that the listener clears its per-row state
        // before the rows are rebound.
        notifyAdapterDataSetChanged();
    }

    /**
     * Public so callers can force the same clear-then-redraw sequence without replacing the data.
     */
    public void notifyAdapterDataSetChanged() {
        if (fileActionListener != null) {
            fileActionListener.onFileViewClear();
        }
        notifyDataSetChanged();
    }

    public void setOnFileActionListener(OnFileActionListener l) {
        this.fileActionListener = l;
    }

    // item layout (without header)
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView item_name;
        public final View btnRemoveFile;
        public final View progressbar;
        public final View selected_icon;

        public ViewHolder(View itemView) {
            super(itemView);
            this.item_name = (TextView) itemView.findViewById(R.id.item_name);
            this.btnRemoveFile = (View) itemView.findViewById(R.id.btnRemoveFile);
            this.progressbar = (View) itemView.findViewById(R.id.progressbar);
            this.selected_icon = (View) itemView.findViewById(R.id.selected_icon);
            ViewUtils.setAccentColor(selected_icon);
        }
    }

    class AddFileViewHolder extends ViewHolder {

        /**
         * This field hides the parent's item_name and looks up the same id; the add-file text is
         * set through this field.
         */
        public final TextView item_name;

        public AddFileViewHolder(View itemView) {
            super(itemView);

            item_name = (TextView) itemView.findViewById(R.id.item_name);
        }
    }

    private class FileClickListener implements View.OnClickListener {

        private final RealmFileEntry realmFileEntry;
        private final ViewHolder viewHolder;

        public FileClickListener(ViewHolder view, RealmFileEntry realmFileEntry) {
            this.viewHolder = view;
            this.realmFileEntry = realmFileEntry;
        }

        @Override
        public void onClick(View v) {
            if (fileActionListener != null) {
                fileActionListener.onFileViewCreated(viewHolder, realmFileEntry);
            }
        }
    }

    /**
     * onFileViewClear runs before each full redraw and onFileViewCreated runs once for each file
     * row bound.
     */
    public interface OnFileActionListener {
        void onFileViewCreated(ViewHolder viewHolder, RealmFileEntry realmFileEntry);

        void onFileViewClear();

        void onAppointmentCheckIn(int position);
    }
}
