/*
 * Shows meeting-room agendas in an ExpandableListView. It drops agendas that have already ended
 * and, when dayFilter is 1, agendas that do not start today, then chooses one of three adapters
 * from the layout string. setLayout must run before setData or any broadcast, because both refresh
 * paths call layout.equals. setData and the receiver registered in the constructor both send work
 * to refreshByRoom (displayMode 1 and a layout other than single_agenda) or to refreshByAgenda.
 * Those methods fill groupedRooms or agendas, and the inner adapters read those lists and
 * displayMode straight from this view.
 */
package app.display;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.MeetingRoom;
import com.jalvavel.model.MeetingRoomAgenda;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MeetingRoomListView extends ExpandableListView {
    /**
     * Used to register the receiver, build adapters and create blank group views. setFontSize
     * casts it to Activity, so it must be an Activity when that method is called.
     */
    private Context context;
    private BroadcastReceiver receiver;
    private LayoutInflater inflater;
    /**
     * Block width in pixels, fixed at construction; setFontSize scales the text size from it.
     */
    private int width;
    /**
     * Compared against "single_column", "multiple_column", "multiple_column_auto_single" and
     * "single_agenda". It is null until setLayout, and every refresh dereferences it.
     */
    private String layout;

    // 1 = only agendas starting today
    private int dayFilter = 0;
    // 1 = grouped by room, 0 = flat agenda list
    private int displayMode = 1;
    /**
     * Raw input from setData; each refresh rereads it. The table and column adapters check its
     * size when inflating a row to decide whether to show the room label.
     */
    private List<MeetingRoom> rooms = new ArrayList<MeetingRoom>();
    /**
     * Copies of the rooms that still have at least one agenda after filtering, each holding only
     * those agendas. Adapters read it when displayMode is 1.
     */
    private List<MeetingRoom> groupedRooms = new ArrayList<MeetingRoom>();
    /**
     * Flat list of filtered agendas sorted by start, built by refreshByAgenda. The table and
     * column adapters read it when displayMode is 0, and SingleAgendaAdapter shows only its first
     * entry.
     */
    private List<MeetingRoomAgenda> agendas = new ArrayList<MeetingRoomAgenda>();

    /**
     * Created on the first refresh that matches a layout. Afterwards it is replaced only for the
     * auto layout, where the agenda count picks the adapter type.
     */
    private BaseExpandableListAdapter adapter;
    private Typeface font;
    /**
     * The colour fields hold the parsed ARGB ints set by setColors; rows copy them only when first
     * inflated.
     */
    private int titleColor;
    private int subtitleColor;
    private int agendaColor;
    private int roomColor;
    private int roomBackgroundColor;
    private int childDividerColor;
    /**
     * Pixel size computed by setFontSize. Rows read it only at inflation, so a later change
     * reaches only newly inflated rows.
     */
    private int fontSize;

    public MeetingRoomListView(Context context, int width, int height) {
        super(context);
        this.context = context;
        this.width = width;

        this.inflater = LayoutInflater.from(context);

        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Default child divider until setColors replaces it with the configured colour.
        this.setChildDivider(new ColorDrawable(Color.parseColor("#444444")));
        // Group divider is white and one pixel high; the single-agenda adapter paths remove it.
        this.setDivider(getResources().getDrawable(android.R.color.white));
        this.setDividerHeight(1);

        // Each broadcast carrying this action reruns the same refresh routing as setData, so
        // agendas drop out as their end time passes without new data arriving.
        receiver = new ZeroSecondReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ZERO_SEC_BROADCAST_ACTION");
        this.context.registerReceiver(receiver, filter);
    }

    /** -------------------------- Refresh --------------------------  */
    private void refreshByRoom() {
        // Collects per-room copies holding only the agendas that pass both filters.
        List<MeetingRoom> filteredRoom = new ArrayList<MeetingRoom>();

        Date today       = new Date();
        Date dateNow     = new Date();
        int  agendaCount = 0;
        SimpleDateFormat daySdf    = new SimpleDateFormat("yyyy-MM-dd");
        // The trailing "00" is literal text in this pattern, not a field. Formatting always writes
        // ":00", and parsing needs agenda strings whose seconds are exactly 00; any other value
        // throws ParseException and that agenda is skipped.
        SimpleDateFormat dateSdf   = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        String currentDate = daySdf.format(today);
        try {
            // Formatting and then reparsing truncates now to the whole minute; for example,
            // 10:15:42 becomes 10:15:00. The end-time comparison below therefore works at minute
            // precision.
            dateNow = dateSdf.parse(dateSdf.format(today));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        //Get rooms that have agendas
        for (int i = 0; i < rooms.size(); i++) {
            MeetingRoom originRoom = rooms.get(i);
            // A fresh room object gets the filtered agendas, so the agenda lists inside rooms are
            // never replaced.
            MeetingRoom chosenRoom = new MeetingRoom();
            chosenRoom.setId(originRoom.getId());
            chosenRoom.setUuid(originRoom.getUuid());
            chosenRoom.setName(originRoom.getName());
            chosenRoom.setDescription(originRoom.getDescription());

            List<MeetingRoomAgenda> filteredAgenda = new ArrayList<MeetingRoomAgenda>();
            for (int j = 0; j < rooms.get(i).getAgendas().size(); j++) {
                MeetingRoomAgenda agenda  = rooms.get(i).getAgendas().get(j);
                try {
                    // If either the end or the start fails to parse, the stack trace is logged and
                    // only that agenda is left out.
                    Date dateEnd = dateSdf.parse(agenda.getEnddatetime());
                    String dateAgenda  = daySdf.format(dateSdf.parse(agenda.getStartdatetime()));

                    // With dayFilter 1, the start is reduced to its yyyy-MM-dd day and must equal
                    // today's day string. An agenda that started yesterday and ends today is
                    // therefore dropped.
                    if (dayFilter == 1 && !currentDate.equals(dateAgenda)) {
                        continue;
                    }

                    // before is strict, so an agenda ending at the current minute stays. An agenda
                    // ending at 10:15 is still shown at 10:15:42 because dateNow is 10:15:00, and
                    // it disappears on the first refresh at 10:16.
                    if (dateEnd.before(dateNow)) {
                        continue;
                    }

                    // Counts kept agendas across all rooms. The auto layout uses this total, not
                    // the room count.
                    agendaCount++;
                    filteredAgenda.add(agenda);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
            // Rooms left with no agendas get no group at all.
            if (filteredAgenda.size() > 0) {
                chosenRoom.setAgendas(filteredAgenda);
                filteredRoom.add(chosenRoom);
            }
        }

        // A single agenda in the auto layout is shown as one agenda. The room list is forgotten,
        // so a later count above one rebuilds the table.
        if (agendaCount == 1 && layout.equals("multiple_column_auto_single")) {
            groupedRooms = new ArrayList<MeetingRoom>();
            refreshByAgenda();
            return;
        }

        boolean isRefresh = true;
        // The room list is rebuilt when the room count differs or some room's agendas differ, so
        // an agenda swapped for another one is shown too.
        if (groupedRooms != null && groupedRooms.size() > 0 && groupedRooms.size() == filteredRoom.size()) {
            isRefresh = false;
            for (int i = 0; i < groupedRooms.size(); i++) {
                if (!groupedRooms.get(i).getAgendas().equals(filteredRoom.get(i).getAgendas())) {
                    isRefresh = true;
                }
            }
        }

        if (isRefresh) {
            // The flat list is forgotten, so a later single agenda rebuilds its view.
            agendas = new ArrayList<MeetingRoomAgenda>();
            //Initialize as New Data
            if (agendaCount == 0) {
                // Both branches start from a new list. With no agendas the adapters see zero
                // groups, and the list shows nothing but its dividers.
                groupedRooms = new ArrayList<MeetingRoom>();
            } else {
                groupedRooms = new ArrayList<MeetingRoom>();
                for (int i = 0; i < filteredRoom.size(); i++) {
                    groupedRooms.add(filteredRoom.get(i));
                }
            }

            //Initialize as New Adapter
            if (adapter == null) {
                // An unrecognised layout string matches no branch, so adapter stays null and is
                // chosen again on the next refresh.
                if (layout.equals("single_column")) {
                    adapter = new ColumnAgendaAdapter(context);
                } else if (layout.equals("multiple_column") ||
                        (layout.equals("multiple_column_auto_single") && agendaCount != 1)) {
                    adapter = new TableAgendaAdapter(context);
                } else if (layout.equals("single_agenda") ||
                        (layout.equals("multiple_column_auto_single") && agendaCount == 1)) {
                    // Divider removed so the single agenda row is drawn without a separator line.
                    this.setDividerHeight(0);
                    this.setDivider(null);
                    adapter = new SingleAgendaAdapter(context);
                }
                this.setAdapter(adapter);
            } else {
                // Only the auto layout swaps adapters after the first refresh. For example, two
                // agendas give a TableAgendaAdapter; when one of them ends, refreshByRoom hands
                // over to refreshByAgenda, which installs a SingleAgendaAdapter here.
                if (layout.equals("multiple_column_auto_single")) {
                    if (agendaCount == 1) {
                        this.setDividerHeight(0);
                        this.setDivider(null);
                        adapter = new SingleAgendaAdapter(context);
                    } else {
                        adapter = new TableAgendaAdapter(context);
                    }
                    this.setAdapter(adapter);
                }
                // Redraws from groupedRooms or agendas, which were just reassigned above.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Flattens every room's filtered agendas into one list sorted by start time. It serves
     * displayMode 0, the single_agenda layout and the one-agenda case of the auto layout. The
     * filters and the minute truncation match refreshByRoom.
     */
    private void refreshByAgenda() {
        List<MeetingRoomAgenda> filteredAgenda = new ArrayList<MeetingRoomAgenda>();

        Date today       = new Date();
        Date dateNow     = new Date();
        int  agendaCount = 0;
        SimpleDateFormat daySdf    = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateSdf   = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        String currentDate = daySdf.format(today);
        try {
            dateNow = dateSdf.parse(dateSdf.format(today));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        //Flatten All Agendas
        for (int i = 0; i < rooms.size(); i++) {
            MeetingRoom originRoom = rooms.get(i);
            MeetingRoom chosenRoom = new MeetingRoom();
            chosenRoom.setId(originRoom.getId());
            chosenRoom.setUuid(originRoom.getUuid());
            chosenRoom.setName(originRoom.getName());
            chosenRoom.setDescription(originRoom.getDescription());

            for (int j = 0; j < rooms.get(i).getAgendas().size(); j++) {
                MeetingRoomAgenda agenda  = rooms.get(i).getAgendas().get(j);
                try {
                    Date dateEnd = dateSdf.parse(agenda.getEnddatetime());
                    String dateAgenda  = daySdf.format(dateSdf.parse(agenda.getStartdatetime()));

                    if (dayFilter == 1 && !currentDate.equals(dateAgenda)) {
                        continue;
                    }

                    if (dateEnd.before(dateNow)) {
                        continue;
                    }

                    agendaCount++;
                    // Sets the room on the agenda object that is still held inside rooms. The
                    // adapters in displayMode 0 and SingleAgendaAdapter read the room name back
                    // through getMeetingRoom.
                    agenda.setMeetingRoom(chosenRoom);
                    filteredAgenda.add(agenda);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }

        }

        //SORT Agenda by DateTime
        Collections.sort(filteredAgenda, new Comparator<MeetingRoomAgenda>(){
            @Override
            public int compare(MeetingRoomAgenda agenda1,  MeetingRoomAgenda agenda2) {
                SimpleDateFormat dateSdf   = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
                try {
                    // Sorts ascending by parsed start; a start that cannot be parsed compares as
                    // equal. Collections.sort is stable, so agendas with the same start keep room
                    // order and then their order within the room.
                    return dateSdf.parse(agenda1.getStartdatetime()).compareTo(dateSdf.parse(agenda2.getStartdatetime()));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                return 0;
            }
        });

        boolean isRefresh = true;
        // Skips the rebuild only when size and every id match in order. An agenda whose title
        // changed but whose id did not is not redrawn until something else differs.
        if (agendas != null && agendas.size() > 0 && agendas.size() == filteredAgenda.size()) {
            if (agendas.size() == filteredAgenda.size()) {
                isRefresh = false;
                for (int i = 0; i < agendas.size(); i++) {
                    if (agendas.get(i).getId() != filteredAgenda.get(i).getId()) {
                        isRefresh = true;
                    }
                }
            }
        }

        // groupedRooms is not touched here. A later switch back to refreshByRoom compares against
        // whatever room list it last stored.
        if (isRefresh) {
            //Initialize as New Data
            if (agendaCount == 0) {
                // As in refreshByRoom, a fresh list is assigned in both branches, so adapters
                // never see the old list once the rebuild starts.
                agendas = new ArrayList<MeetingRoomAgenda>();
            } else {
                agendas = new ArrayList<MeetingRoomAgenda>();
                for (int i = 0; i < filteredAgenda.size(); i++) {
                    agendas.add(filteredAgenda.get(i));
                }
            }

            //Initialize as New Adapter
            if (adapter == null) {
                // Same adapter choice as refreshByRoom. With a single agenda the auto layout lands
                // on SingleAgendaAdapter, which shows agendas.get(0).
                if (layout.equals("single_column")) {
                    adapter = new ColumnAgendaAdapter(context);
                } else if (layout.equals("multiple_column") ||
                        (layout.equals("multiple_column_auto_single") && agendaCount != 1)) {
                    adapter = new TableAgendaAdapter(context);
                } else if (layout.equals("single_agenda") ||
                        (layout.equals("multiple_column_auto_single") && agendaCount == 1)) {
                    this.setDividerHeight(0);
                    this.setDivider(null);
                    adapter = new SingleAgendaAdapter(context);
                }
                this.setAdapter(adapter);
            } else {
                // Other layouts keep their adapter and are only notified.
                if (layout.equals("multiple_column_auto_single")) {
                    if (agendaCount == 1) {
                        this.setDividerHeight(0);
                        this.setDivider(null);
                        adapter = new SingleAgendaAdapter(context);
                    } else {
                        adapter = new TableAgendaAdapter(context);
                    }
                    this.setAdapter(adapter);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** -------------------------- Customization (Getters & Setters) --------------------------  */
    public void setColors(String _titleColor, String _subtitleColor, String _agendaColor,
                          String _roomColor, String _roomBackgroundColor, String _childDividerColor) {
        // Each argument is hex without the leading '#'. For example, "FF0000" parses to opaque
        // red; Color.parseColor throws IllegalArgumentException on malformed input. Only rows
        // inflated afterwards pick up the new values.
        this.titleColor           = Color.parseColor("#" + _titleColor);
        this.subtitleColor        = Color.parseColor("#" + _subtitleColor);
        this.agendaColor          = Color.parseColor("#" + _agendaColor);
        this.roomColor            = Color.parseColor("#" + _roomColor);
        this.roomBackgroundColor  = Color.parseColor("#" + _roomBackgroundColor);
        this.childDividerColor    = Color.parseColor("#" + _childDividerColor);

        // Also restores the white one-pixel group divider, including after an adapter path that
        // removed it.
        this.setChildDivider(new ColorDrawable(this.childDividerColor));
        this.setDivider(getResources().getDrawable(android.R.color.white));
        this.setDividerHeight(1);
    }

    /**
     * A null typeface makes the adapters skip every setTypeface call.
     */
    public void setFont(Typeface val) {
        this.font = val;
    }

    public void setFont(String val) {
        // Capitalises the first letter and loads fonts/<Name>-Regular.ttf from assets; for
        // example, "roboto" loads "fonts/Roboto-Regular.ttf". An empty string throws at
        // substring(0, 1).
        val = val.substring(0, 1).toUpperCase() + val.substring(1);
        this.font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + val + "-Regular.ttf");
    }

    public void setFontSize(int val) {
        // The metrics are only logged; the size below uses width alone.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.i("TAG_DEBUG_FONT_SIZE", "REAL WIDTH: " + dm.widthPixels);
        Log.i("TAG_DEBUG_FONT_SIZE", "BLOCK WIDTH: " + (float)width / dm.density);
        // val is read as a fifth of a percent of the block width. With val 10 and width 1000, the
        // result is 10 / 5 × 1000 / 100 = 20 px, truncated to an int.
        this.fontSize = (int) (val / 5.0f * width / 100.0f);
        Log.i("TAG_DEBUG_FONT_SIZE", "REAL FONT SIZE: " + this.fontSize);
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    /**
     * Replaces the room list and both modes, then refreshes at once. layout must already be set.
     * The single_agenda layout always takes the flat agenda path, even with displayMode 1.
     */
    public void setData(List<MeetingRoom> rooms, int dayFilter, int displayMode) {
        this.rooms = rooms;
        this.dayFilter = dayFilter;
        this.displayMode = displayMode;

        // This condition is repeated in the receiver; both places must agree on which refresh
        // runs.
        if (displayMode == 1 && !layout.equals("single_agenda")) {
            refreshByRoom();
        } else {
            refreshByAgenda();
        }
    }

    /** -------------------------- Broadcast Receiver --------------------------  */
    public class ZeroSecondReceiver extends BroadcastReceiver {

        /**
         * A broadcast registered without a handler is delivered on the main thread, so these
         * refreshes touch the adapters on the UI thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("TAG_DEBUG_ZERO_SEC", "HERE");

            if (displayMode == 1 && !layout.equals("single_agenda")) {
                refreshByRoom();
            } else {
                refreshByAgenda();
            }
        }
    }

    /** -------------------------- BaseExpandableListAdapter Class -------------------------- */
    private class SingleAgendaAdapter extends BaseExpandableListAdapter {
        /**
         * today is assigned again on each bind, so the value set in the constructor is never read.
         */
        private String today;
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat dayFormat;

        public SingleAgendaAdapter(Context context) {
            Date currDate = Calendar.getInstance().getTime();
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            this.dayFormat = new SimpleDateFormat("dd MMM,");
            today = dateFormat.format(currDate);
        }

        /**
         * Shows at most one agenda: a single blank group whose only child is agendas.get(0), the
         * earliest start after the sort in refreshByAgenda.
         */
        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPos) {
            // Zero children when nothing passed the filters, which leaves only the empty group
            // view.
            if (agendas.size() > 0) {
                return 1;
            }
            return 0;
        }

        @Override
        public MeetingRoom getGroup(int groupPos) {
            // No room object is given for the group; the row reads the room from the agenda
            // instead.
            return null;
        }

        @Override
        public MeetingRoomAgenda getChild(int parentPos, int childPos) {
            if (agendas.size() > 0) {
                return agendas.get(0);
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPos) {
            return 0;
        }

        @Override
        public long getChildId(int parentPos, int childPos) {
            if (agendas.size() > 0) {
                // childPos can only be 0 here because there is at most one child.
                return agendas.get(childPos).getId();
            }
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPos, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            ((ExpandableListView) parent).expandGroup(groupPos);

            // The expandGroup call above keeps the group open so the child row appears without a
            // tap. The group itself renders as an empty View.
            return new View(context);
        }

        @Override
        public View getChildView(final int groupPos, final int childPos, boolean isLastChild, View convertView, ViewGroup viewGroup) {
            Log.i("TAG_DEBUG_ROOM", "DO HERE CHILD VIEW");
            SingleViewHolder holder = null;
            // A new row is inflated and styled only when there is nothing to recycle. A recycled
            // row keeps the styling it had when it was inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_meeting_room_agenda_single_agenda, viewGroup, false);

                // getHeight is this list view's pixel height, so once laid out the agenda row
                // fills the whole view. Before layout the height is 0 and the inflated height
                // stays.
                if (!Double.isNaN(getHeight()) && getHeight() > 0) {
                    convertView.getLayoutParams().height = getHeight();
                }

                holder = new SingleViewHolder();
                holder.title      = convertView.findViewById(R.id.lblTitle);
                holder.subtitle   = convertView.findViewById(R.id.lblSubtitle);
                holder.agendaTime = convertView.findViewById(R.id.lblAgenda);
                holder.room       = convertView.findViewById(R.id.lblRoom);

                // The second setTypeface call on agendaTime replaces the bold one set two lines
                // earlier.
                if (font != null) {
                    holder.title.setTypeface(font, Typeface.BOLD);
                    holder.agendaTime.setTypeface(font, Typeface.BOLD);
                    holder.subtitle.setTypeface(font);
                    holder.agendaTime.setTypeface(font);
                    holder.room.setTypeface(font);
                }

                holder.title.setLineSpacing(0, 1.2f);
                holder.title.setTextColor(titleColor);
                holder.subtitle.setTextColor(subtitleColor);
                holder.agendaTime.setTextColor(agendaColor);

                holder.room.setTextColor(roomColor);
                holder.room.setBackgroundColor(roomBackgroundColor);

                // Title and time use fontSize, and the subtitle is 5 px smaller. The room uses
                // fontSize when fontSize − 5 is at least 6 and uses 6 otherwise. For example, 20
                // gives subtitle 15 and room 20, while 8 gives room 6.
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize - 5);
                holder.agendaTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                holder.room.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize - 5 >= 6 ? fontSize : 6);
            } else {
                holder = (SingleViewHolder) convertView.getTag();
            }
            // The tag is written on each bind, so a recycled row keeps its holder.
            convertView.setTag(holder);

            MeetingRoomAgenda agenda = getChild(groupPos, childPos);
            holder.title.setText(agenda.getTitle());
            // The room name comes from the setMeetingRoom call in refreshByAgenda.
            holder.room.setText(agenda.getMeetingRoom().getName());

            // A null or empty subtitle hides the view so the remaining lines close up.
            if (agenda.getSubtitle() == null || agenda.getSubtitle().equals("")) {
                holder.subtitle.setVisibility(GONE);
            } else {
                holder.subtitle.setVisibility(VISIBLE);
            }
            holder.subtitle.setText(agenda.getSubtitle());

            // Recomputed on every bind, so a redraw after the day rolls over compares against the
            // new date.
            Date currDate = Calendar.getInstance().getTime();
            today = dateFormat.format(currDate);

            // getStartdate must be a yyyy-MM-dd string. A match gives "09:00 : 10:00"; otherwise
            // the start day is prefixed in the "dd MMM," pattern, a two-digit day, a short month
            // name and a comma.
            if (agenda.getStartdate().equals(today)) {
                holder.agendaTime.setText(agenda.getStarttime() + " : " + agenda.getEndtime());
            } else {
                try {
                    holder.agendaTime.setText(dayFormat.format(dateFormat.parse(agenda.getStartdate())) + " " + agenda.getStarttime() + " : " + agenda.getEndtime());
                } catch (ParseException ex) {
                    // If the start day cannot be parsed, the raw start-date string is shown
                    // instead of the short form.
                    holder.agendaTime.setText(agenda.getStartdate() + " " + agenda.getStarttime() + " : " + agenda.getEndtime());
                    ex.printStackTrace();
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPos, int childPos) {
            return true;
        }

        /** Inner Class */
        public class SingleViewHolder {
            public TextView title;
            public TextView subtitle;
            public TextView agendaTime;
            public TextView room;
        }
    }
    /**
     * Table rows with separate title, time and room columns. In displayMode 1 there is one group
     * per remaining room. In displayMode 0 there is one group holding the flat agenda list.
     */
    private class TableAgendaAdapter extends BaseExpandableListAdapter {
        private String today;
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat dayFormat;

        public TableAgendaAdapter(Context context) {
            Date currDate = Calendar.getInstance().getTime();
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            this.dayFormat = new SimpleDateFormat("dd MMM,");
            today = dateFormat.format(currDate);
        }

        @Override
        public int getGroupCount() {
            // displayMode is read at each call, so the group structure follows whatever setData
            // last stored.
            if (displayMode == 1) {
                return groupedRooms.size();
            } else {
                return 1;
            }
        }

        @Override
        public int getChildrenCount(int groupPos) {
            if (displayMode == 1) {
                // With more than one room, each group shows exactly one child, that room's first
                // agenda. A single room shows up to 20 agendas. For example, three rooms give
                // three rows, and one room with 25 agendas gives 20.
                if (groupedRooms.size() > 1) {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: 1;;");
                    return 1;
                } else if (groupedRooms.get(groupPos).getAgendas().size() > 20) {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: 10");
                    return 20  ;
                } else {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: " + groupedRooms.get(groupPos).getAgendas().size());
                    return groupedRooms.get(groupPos).getAgendas().size();
                }
            } else {
                // The flat list is also capped at 20 rows.
                if (agendas.size() > 20) {
                    return 20;
                }
                return agendas.size();
            }
        }

        @Override
        public MeetingRoom getGroup(int groupPos) {
            // Returns null in flat mode; getChildView then takes the room from the agenda.
            if (displayMode == 1) {
                return groupedRooms.get(groupPos);
            } else {
                return null;
            }
        }

        @Override
        public MeetingRoomAgenda getChild(int parentPos, int childPos) {
            if (displayMode == 1) {
                return groupedRooms.get(parentPos).getAgendas().get(childPos);
            } else {
                return agendas.get(childPos);
            }
        }

        @Override
        public long getGroupId(int groupPos) {
            // The group id is the room id in room mode and 0 for the single flat group. Ids are
            // not stable because hasStableIds returns false.
            if (displayMode == 1) {
                return groupedRooms.get(groupPos).getId();
            } else {
                return 0;
            }
        }

        @Override
        public long getChildId(int parentPos, int childPos) {
            if (displayMode == 1) {
                return groupedRooms.get(parentPos).getAgendas().get(childPos).getId();
            } else {
                return agendas.get(childPos).getId();
            }
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPos, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            ((ExpandableListView) parent).expandGroup(groupPos);

            Log.i("TAG_DEBUG_ROOM", "DO HERE GROUP VIEW");

            // Both branches return an empty View, so groups draw no header, and expandGroup above
            // keeps their rows visible.
            if (groupedRooms.size() > 1) {
                return new View(context);
            } else {
                return new View(context);
            }
        }

        @Override
        public View getChildView(final int groupPos, final int childPos, boolean isLastChild, View convertView, ViewGroup viewGroup) {
            Log.i("TAG_DEBUG_ROOM", "DO HERE CHILD VIEW");
            TableViewHolder holder = null;
            // Styling, sizes and column weights are applied only at inflation. Recycled rows keep
            // them even if rooms or colours change later.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_meeting_room_agenda_table, viewGroup, false);

                holder = new TableViewHolder();
                holder.titleDivider = convertView.findViewById(R.id.viewTitle);
                holder.title        = convertView.findViewById(R.id.lblTitle);
                holder.subtitle     = convertView.findViewById(R.id.lblSubtitle);
                holder.agendaTime   = convertView.findViewById(R.id.lblAgenda);
                holder.room         = convertView.findViewById(R.id.lblRoom);

                // As in the single adapter, agendaTime's plain setTypeface overrides the bold one
                // set just before it.
                if (font != null) {
                    holder.title.setTypeface(font, Typeface.BOLD);
                    holder.agendaTime.setTypeface(font, Typeface.BOLD);
                    holder.subtitle.setTypeface(font);
                    holder.agendaTime.setTypeface(font);
                    holder.room.setTypeface(font);
                }

                holder.title.setLineSpacing(0, 1.2f);
                holder.title.setTextColor(titleColor);
                holder.subtitle.setTextColor(subtitleColor);
                holder.agendaTime.setTextColor(agendaColor);

                holder.room.setTextColor(roomColor);
                holder.room.setBackgroundColor(roomBackgroundColor);

                // Same size rule as the single adapter: the room label gets fontSize when fontSize
                // ≥ 11 and 6 otherwise.
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize - 5);
                holder.agendaTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                holder.room.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize - 5 >= 6 ? fontSize : 6);

                // Counts the raw rooms from setData, not the filtered ones. With one room or none,
                // the room column is hidden and time and title split the width 0.25 to 0.75.
                if (rooms.size() <= 1) {
                    holder.room.setVisibility(View.GONE);
                    holder.agendaTime.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f ));
                    holder.titleDivider.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.75f));
                } else if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_PORTRAIT) {
                    // In portrait with several rooms, the room, time and title columns take 0.25,
                    // 0.2 and 0.55 of the width. In other orientations the weights from the layout
                    // XML stay.
                    holder.room.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.25f ));
                    holder.agendaTime.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.2f ));
                    holder.titleDivider.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.55f));
                }
            } else {
                holder = (TableViewHolder) convertView.getTag();
            }
            // The tag is rewritten on each bind, so later recycled binds find the holder.
            convertView.setTag(holder);

            // In flat mode getGroup returns null, so the branch below replaces it before getName
            // is called.
            MeetingRoom chosenRoom = getGroup(groupPos);
            MeetingRoomAgenda agenda = getChild(groupPos, childPos);

            MeetingRoom room = chosenRoom;
            // In flat mode the room set by refreshByAgenda names each row.
            if (displayMode == 0) {
                room = agenda.getMeetingRoom();
            }

            holder.title.setText(agenda.getTitle());
            holder.room.setText(room.getName());

            if (agenda.getSubtitle() == null || agenda.getSubtitle().equals("")) {
                holder.subtitle.setVisibility(GONE);
            } else {
                holder.subtitle.setVisibility(VISIBLE);
            }
            holder.subtitle.setText(agenda.getSubtitle());

            // today is refreshed per bind so the same-day test follows the current date.
            Date currDate = Calendar.getInstance().getTime();
            today = dateFormat.format(currDate);

            // Same time format as the single adapter: "start : end" for today, with the start day
            // prepended on other days.
            if (agenda.getStartdate().equals(today)) {
                holder.agendaTime.setText(agenda.getStarttime() + " : " + agenda.getEndtime());
            } else {
                try {
                    holder.agendaTime.setText(dayFormat.format(dateFormat.parse(agenda.getStartdate())) + " " + agenda.getStarttime() + " : " + agenda.getEndtime());
                } catch (ParseException ex) {
                    holder.agendaTime.setText(agenda.getStartdate() + " " + agenda.getStarttime() + " : " + agenda.getEndtime());
                    ex.printStackTrace();
                }
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPos, int childPos) {
            return true;
        }

        /** Inner Class */
        public class TableViewHolder {
            public View titleDivider;
            public TextView title;
            public TextView subtitle;
            public TextView agendaTime;
            public TextView room;
        }
    }
    /**
     * Single-column rows with the same group and child rules as TableAgendaAdapter. The room label
     * has a rounded background, and the time text uses "-" and shows both days for agendas that
     * cross a day.
     */
    private class ColumnAgendaAdapter extends BaseExpandableListAdapter {
        private String today;
        private SimpleDateFormat dateFormat;
        private SimpleDateFormat dayFormat;

        public ColumnAgendaAdapter(Context context) {
            Date currDate = Calendar.getInstance().getTime();
            this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            this.dayFormat = new SimpleDateFormat("dd MMM,");
            today = dateFormat.format(currDate);
        }

        @Override
        public int getGroupCount() {
            // Group count follows the same displayMode rule as the table adapter.
            if (displayMode == 1) {
                return groupedRooms.size();
            } else {
                return 1;
            }
        }

        @Override
        public int getChildrenCount(int groupPos) {
            // One child per room when several rooms remain; otherwise up to 20 agendas, or up to
            // 20 flat agendas in displayMode 0.
            if (displayMode == 1) {
                if (groupedRooms.size() > 1) {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: 1;;");
                    return 1;
                } else if (groupedRooms.get(groupPos).getAgendas().size() > 20) {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: 10");
                    return 20  ;
                } else {
                    Log.i("TAG_DEBUG_ROOM", "CHILD COUNT: " + groupedRooms.get(groupPos).getAgendas().size());
                    return groupedRooms.get(groupPos).getAgendas().size();
                }
            } else {
                if (agendas.size() > 20) {
                    return 20;
                }
                return agendas.size();
            }
        }

        @Override
        public MeetingRoom getGroup(int groupPos) {
            // Null in flat mode, as in the table adapter.
            if (displayMode == 1) {
                return groupedRooms.get(groupPos);
            } else {
                return null;
            }
        }

        @Override
        public MeetingRoomAgenda getChild(int parentPos, int childPos) {
            if (displayMode == 1) {
                return groupedRooms.get(parentPos).getAgendas().get(childPos);
            } else {
                return agendas.get(childPos);
            }
        }

        @Override
        public long getGroupId(int groupPos) {
            if (displayMode == 1) {
                return groupedRooms.get(groupPos).getId();
            } else {
                return 0;
            }
        }

        @Override
        public long getChildId(int parentPos, int childPos) {
            if (displayMode == 1) {
                return groupedRooms.get(parentPos).getAgendas().get(childPos).getId();
            } else {
                return agendas.get(childPos).getId();
            }
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPos, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            ((ExpandableListView) parent).expandGroup(groupPos);

            Log.i("TAG_DEBUG_ROOM", "DO HERE GROUP VIEW");

            // Both branches yield an empty group view; rows start directly with agendas.
            if (groupedRooms.size() > 1) {
                return new View(context);
            } else {
                return new View(context);
            }
        }

        @Override
        public View getChildView(final int groupPos, final int childPos, boolean isLastChild, View convertView, ViewGroup viewGroup) {
            Log.i("TAG_DEBUG_ROOM", "DO HERE CHILD VIEW");
            ColumnViewHolder holder = null;
            if (convertView == null) {
                // Like the other adapters, this row is styled once, when it is first inflated.
                convertView = inflater.inflate(R.layout.row_meeting_room_agenda, viewGroup, false);

                holder = new ColumnViewHolder();
                holder.title      = convertView.findViewById(R.id.lblTitle);
                holder.subtitle   = convertView.findViewById(R.id.lblSubtitle);
                holder.agendaTime = convertView.findViewById(R.id.lblAgenda);
                holder.room       = convertView.findViewById(R.id.lblRoom);

                if (font != null) {
                    holder.title.setTypeface(font, Typeface.BOLD);
                    holder.subtitle.setTypeface(font);
                    holder.agendaTime.setTypeface(font);
                    holder.room.setTypeface(font);
                }

                holder.title.setLineSpacing(0, 1.2f);
                holder.title.setTextColor(titleColor);
                holder.subtitle.setTextColor(subtitleColor);
                holder.agendaTime.setTextColor(agendaColor);

                holder.room.setTextColor(roomColor);
                // The cast below needs this drawable resource to load as a GradientDrawable;
                // setColor then tints the rounded shape with the configured room background
                // colour.
                holder.room.setBackgroundResource(R.drawable.bg_corner_radius);
                ((GradientDrawable) holder.room.getBackground()).setColor(roomBackgroundColor);

                // Title uses fontSize, subtitle fontSize − 1 and time fontSize − 3. The room uses
                // fontSize − 5 with a floor of 6. For example, 20 gives 19, 17 and 15; 9 gives a
                // room size of 6.
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize - 1);
                holder.agendaTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize - 3);
                holder.room.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize - 5 >= 6 ? fontSize - 5 : 6);

                // With one raw room or none, the room label is hidden, and the title's margins are
                // zeroed so it starts flush with the row.
                if (rooms.size() <= 1) {
                    holder.room.setVisibility(View.GONE);
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.title.getLayoutParams();
                    param.setMargins(0, 0, 0, 0);
                    holder.title.setLayoutParams(param);
                }
            } else {
                holder = (ColumnViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);

            // getGroup is null in flat mode and is swapped for the agenda's own room just below.
            MeetingRoom chosenRoom = getGroup(groupPos);
            MeetingRoomAgenda agenda = getChild(groupPos, childPos);

            MeetingRoom room = chosenRoom;
            if (displayMode == 0) {
                room = agenda.getMeetingRoom();
            }

            holder.title.setText(agenda.getTitle());
            holder.room.setText(room.getName());

            if (agenda.getSubtitle() == null || agenda.getSubtitle().equals("")) {
                holder.subtitle.setVisibility(GONE);
            } else {
                holder.subtitle.setVisibility(VISIBLE);
            }
            holder.subtitle.setText(agenda.getSubtitle());

            // today is recomputed on each bind so the format below follows the current date.
            Date currDate = Calendar.getInstance().getTime();
            today = dateFormat.format(currDate);

            // Four formats. Starts today and ends the same day: "09:00 - 10:00". Starts today but
            // ends on a later day: the end day is added before the end time. Starts another day:
            // the start day is added. Crosses days: both days are shown.
            if (agenda.getStartdate().equals(today)) {
                if (agenda.getStartdate().equals(agenda.getEnddate())) {
                    holder.agendaTime.setText(agenda.getStarttime() + " - " + agenda.getEndtime());
                } else {
                    try {
                        // If the end date cannot be parsed, the raw end-date string replaces the
                        // short day form.
                        holder.agendaTime.setText(agenda.getStarttime() + " - " + dayFormat.format(dateFormat.parse(agenda.getEnddate())) + " " + agenda.getEndtime());
                    } catch (ParseException ex) {
                        holder.agendaTime.setText(agenda.getStarttime() + " - " + agenda.getEnddate() + " " + agenda.getEndtime());
                    }
                }
            } else {
                // Starts on another day but ends the same day, so only one day prefix is needed.
                if (agenda.getStartdate().equals(agenda.getEnddate())) {
                    try {
                        holder.agendaTime.setText(dayFormat.format(dateFormat.parse(agenda.getStartdate())) + " " + agenda.getStarttime() + " - " + agenda.getEndtime());
                    } catch (ParseException ex) {
                        // The parse-failure fallback shows raw dates joined with " : " instead of
                        // "-".
                        holder.agendaTime.setText(agenda.getStartdate() + " " + agenda.getStarttime() + " : " + agenda.getEndtime());
                        ex.printStackTrace();
                    }
                } else {
                    // Both the start and end days are formatted; a parse failure in either one
                    // drops to the raw fallback below.
                    try {
                        holder.agendaTime.setText(dayFormat.format(dateFormat.parse(agenda.getStartdate())) + " " + agenda.getStarttime() + " - " + dayFormat.format(dateFormat.parse(agenda.getEnddate())) + " " + agenda.getEndtime());
                    } catch (ParseException ex) {
                        holder.agendaTime.setText(agenda.getStartdate() + " " + agenda.getStarttime() + " : " + agenda.getEndtime());
                        ex.printStackTrace();
                    }
                }
            }

            // Returns the recycled or newly inflated row, now bound to the agenda at this
            // position.
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPos, int childPos) {
            // Every row reports as selectable.
            return true;
        }

        /** Inner Class */
        public class ColumnViewHolder {
            public TextView title;
            public TextView subtitle;
            public TextView agendaTime;
            public TextView room;
        }
    }
}
