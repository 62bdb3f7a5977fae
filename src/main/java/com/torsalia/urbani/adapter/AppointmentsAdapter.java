/*
 * Shows a list of appointments in which the first entry is drawn as a larger "next appointment"
 * header and every later entry as a compact row. setData replaces the backing list and redraws
 * everything. onBindViewHolder parses each start time with the shared server date format and adds
 * the duration to get an end time. The header uses that time span to decide whether to show a
 * check-in button. Row taps and check-in taps are passed to one OnAppointmentActionListener, along
 * with the position that was bound.
 */
package com.torsalia.urbani.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;
import com.torsalia.urbani.gui.view.TextViewWithFont;
import com.torsalia.urbani.model.json.Appointment;
import com.torsalia.urbani.utils.AppointmentsUtils;
import com.torsalia.urbani.utils.ViewUtils;
import com.torsalia.urbani.utils.WordUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class AppointmentsAdapter extends RecyclerView.Adapter<AppointmentsAdapter.ViewHolder> {

    /**
     * Only position 0 gets TYPE_HEADER and all other positions get TYPE_ITEM, so the header is
     * itself an appointment taken from the list.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final ArrayList<Appointment> appointments = new ArrayList<>();
    private OnAppointmentActionListener appointmentSelectListener;
    /**
     * Formats the header's calendar date as full month name, two-digit day and four-digit year, in
     * the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());

    public AppointmentsAdapter() {
        // The formatter is a static shared by other classes, so creating this adapter switches
        // parsing to GMT for every user of AppointmentsUtils.dateFormatServer.
        AppointmentsUtils.dateFormatServer.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public AppointmentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View view;
        // viewType comes from getItemViewType, so only position 0 is inflated with the header
        // layout.
        if (viewType == TYPE_HEADER) {
            view = inflater.inflate(R.layout.appointments_list_header, parent, false);
            return new HeaderViewHolder(view);
        }

        view = inflater.inflate(R.layout.appointment_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Indexes the list directly by adapter position, with no header offset.
        final Appointment appointment = appointments.get(position);

        // The listener keeps the position from bind time and looks up the appointment again when
        // it is clicked.
        final AppointmentClickListener appointmentClickListener = new AppointmentClickListener(position);
        Date aptDate = null;
        try {

            // A start string that cannot be parsed throws, which skips all time and header
            // formatting and goes to the catch block.
            aptDate = AppointmentsUtils.dateFormatServer.parse(appointment.getStartDate());

            // The end time is the start plus the duration in minutes; for example, a 10:00 start
            // with a duration of 45 gives 10:45.
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTime(aptDate);
            calendar.add(Calendar.MINUTE, appointment.getDuration());
            Date aptEndDate = calendar.getTime();
            if (holder instanceof HeaderViewHolder) {
                // When the formatted span is null, the raw server start string is shown instead.
                SpannableStringBuilder timeStr = AppointmentsUtils.getTimeFormattedString(aptDate, aptEndDate);
                if (timeStr != null) {
                    holder.appointmentTime.setText(timeStr);
                } else {
                    holder.appointmentTime.setText(appointment.getStartDate());
                }
                ((HeaderViewHolder) holder).appointmentDate.setText(dateFormat.format(aptDate));

                // Takes a fresh calendar because the one above now holds the end time and not the
                // current moment.
                calendar = Calendar.getInstance(Locale.getDefault());
                long millisUntilStart = aptDate.getTime() - calendar.getTimeInMillis();
                long checkInWindowMillis = 15 * DateUtils.MINUTE_IN_MILLIS;
                // Check-in shows from 15 minutes before the start until the end. For a 10:00 to
                // 10:45 slot, at 9:50 millisUntilStart is 10 minutes, so the button shows; at
                // 10:50 the current time is no longer before the end, so it is hidden.
                if (millisUntilStart <= checkInWindowMillis && calendar.getTime().before(aptEndDate)) {
                    ((HeaderViewHolder) holder).btnCheckInContainer.setVisibility(View.VISIBLE);

                    // The check-in listener is attached only while the button is visible; outside
                    // the window the container is GONE, so the old listener cannot be reached.
                    final AppointmentCheckInListener appointmentCheckInListener = new AppointmentCheckInListener(position);
                    ((HeaderViewHolder) holder).btnCheckIn.setOnClickListener(appointmentCheckInListener);
                } else {
                    ((HeaderViewHolder) holder).btnCheckInContainer.setVisibility(View.GONE);
                }

                // The future-appointments title shows only when at least one row follows the
                // header.
                if (getItemCount() > 1) {
                    ((HeaderViewHolder) holder).titleFuture.setVisibility(View.VISIBLE);
                } else {
                    ((HeaderViewHolder) holder).titleFuture.setVisibility(View.GONE);
                }
                ((HeaderViewHolder) holder).textViewYourNextAppointment.setText(WordUtils.capitalizeFully(Application.getContext().getString(R.string.appointment_next)));

                ViewUtils.setButtonPrimaryColor(((HeaderViewHolder) holder).btnCheckIn, false);
            } else {
                // Non-header rows use the date-style span rather than the header's time-only span,
                // and fall back to the raw start string the same way.
                SpannableStringBuilder timeStr = AppointmentsUtils.getDateFormattedString(aptDate, aptEndDate);
                if (timeStr != null) {
                    holder.appointmentTime.setText(timeStr);
                } else {
                    holder.appointmentTime.setText(appointment.getStartDate());
                }

            }


        } catch (Exception e) {
            // Any exception in the try block lands here, so on a bad date the header's date,
            // check-in and title views keep whatever they last showed.
            holder.appointmentTime.setText(appointment.getStartDate());
        }

        ViewUtils.setPrimaryColor(holder.moreButton);

        holder.serviceName.setText(appointment.getServiceLine());

        // The header takes clicks on its inner container, while rows take clicks on the whole item
        // view.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).headerContainer.setOnClickListener(appointmentClickListener);
        } else {
            // The last row gets a frame background with a rounded bottom, loses its side shadows
            // and gets an extra bottom margin to close the list visually.
            if (position == getItemCount() - 1) {
                holder.itemContainer.setBackgroundResource(R.drawable.bg_frame_half_bottom);
                holder.shadowLeft.setVisibility(View.GONE);
                holder.shadowRight.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemContainer.getLayoutParams();
                // The bottom margin is read from a dimension resource each time the last row is
                // bound.
                layoutParams.bottomMargin = Application.getContext().getResources().getDimensionPixelSize(R.dimen.frame_top_margin);
                holder.itemContainer.setLayoutParams(layoutParams);
            } else {
                holder.itemContainer.setBackgroundResource(R.drawable.bg_white_selector);

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemContainer.getLayoutParams();
                // Holders are recycled, so a holder that was once the last row must have its
                // original margin, background and shadows put back here.
                layoutParams.bottomMargin = holder.itemContainerBottomMargin;
                holder.itemContainer.setLayoutParams(layoutParams);
                holder.shadowLeft.setVisibility(View.VISIBLE);
                holder.shadowRight.setVisibility(View.VISIBLE);
            }
            holder.itemView.setOnClickListener(appointmentClickListener);
        }
    }

    @Override
    public int getItemCount() {
        return appointments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The header is the appointment at position 0, not an extra slot, so getItemCount is just
        // the list size.
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list are
     * not shown until setData is called again.
     */
    public void setData(List<Appointment> appointments) {
        this.appointments.clear();
        this.appointments.addAll(appointments);
        notifyDataSetChanged();
    }

    public void setOnAppointmentSelectListener(OnAppointmentActionListener l) {
        this.appointmentSelectListener = l;
    }

    // item layout (without header)
    class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView moreButton;
        public final TextView serviceName;
        public final TextView appointmentTime;

        public final View itemContainer;
        public final View shadowLeft;
        public final View shadowRight;
        /**
         * Captured once at inflation, before any binding changes it, so that onBindViewHolder can
         * restore it; it is 0 when the layout has no itemContainer.
         */
        public final int itemContainerBottomMargin;

        public ViewHolder(View itemView) {
            super(itemView);
            moreButton = (ImageView) itemView.findViewById(R.id.show_more);
            serviceName = (TextView) itemView.findViewById(R.id.service_name);
            appointmentTime = (TextView) itemView.findViewById(R.id.appointment_time);

            itemContainer = itemView.findViewById(R.id.itemContainer);
            shadowLeft = itemView.findViewById(R.id.shadowLeft);
            shadowRight = itemView.findViewById(R.id.shadowRight);
            itemContainerBottomMargin = itemContainer != null
                    ? ((ViewGroup.MarginLayoutParams) itemContainer.getLayoutParams()).bottomMargin : 0;
        }
    }

    class HeaderViewHolder extends ViewHolder {

        public final TextView appointmentDate;
        public final View titleFuture;
        public final Button btnCheckIn;
        public final View btnCheckInContainer;
        public final View headerContainer;

        public TextViewWithFont textViewYourNextAppointment;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            appointmentDate = (TextView) itemView.findViewById(R.id.appointment_date);
            titleFuture = itemView.findViewById(R.id.titleFuture);
            btnCheckIn = (Button) itemView.findViewById(R.id.btnCheckIn);
            btnCheckInContainer = itemView.findViewById(R.id.btnCheckInContainer);
            headerContainer = itemView.findViewById(R.id.headerContainer);

            textViewYourNextAppointment = (TextViewWithFont) itemView.findViewById(R.id.tvwf_your_next_app);
        }
    }

    /**
     * Reports the appointment found at the stored position in the current list, so it relies on a
     * rebind after every setData.
     */
    private class AppointmentClickListener implements View.OnClickListener {
        private final int position;

        public AppointmentClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (appointmentSelectListener != null) {
                appointmentSelectListener.onAppointmentSelected(appointments.get(position), position);
            }
        }
    }

    /**
     * Passes only the position; the receiver must resolve the appointment itself.
     */
    private class AppointmentCheckInListener implements View.OnClickListener {
        private final int position;

        public AppointmentCheckInListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (appointmentSelectListener != null) {
                appointmentSelectListener.onAppointmentCheckIn(position);
            }
        }
    }

    /**
     * Set through setOnAppointmentSelectListener; both click listeners do nothing while it is
     * null.
     */
    public interface OnAppointmentActionListener {
        void onAppointmentSelected(Appointment appointment, int position);

        void onAppointmentCheckIn(int position);
    }
}
