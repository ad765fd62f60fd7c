/*
 * Robolectric tests for MeetingRoomListView that build rooms and agendas from JSON, with dates
 * counted from the current day, and compare the rows on screen as text. setUp makes three rooms:
 * A, with one agenda that ended yesterday and two this evening; B, with one agenda running from
 * yesterday to tomorrow; and C, with one agenda that ended two days ago. Each test sets a layout
 * and data, idles the main looper, and reads each row's title, room and time labels. The tests
 * cover grouping by room, the flat list's order, the minute broadcast that drops ended agendas,
 * the subtitles of reused rows, and the auto layout that switches between grouped and single.
 */
package app.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalvavel.app.R;
import com.jalvavel.application.MyApplication;
import com.jalvavel.model.Campaign;
import com.jalvavel.model.MeetingRoom;
import com.jalvavel.model.MeetingRoomAgenda;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingRoomListViewTest {
    private Activity activity;
    private List<MeetingRoom> rooms;

    /**
     * Adds offset days to the current time and formats the result with the default locale and time
     * zone; -1 with "dd MMM," gives yesterday's day and short month followed by a comma.
     */
    private static String day(int offset, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        return new SimpleDateFormat(pattern).format(day.getTime());
    }

    /** An agenda starting on day d0 (0 = today) at t0 and ending on day d1 at t1. */
    private static String agenda(int id, String title, int d0, String t0, int d1, String t1) {
        // Builds a JSON object with unquoted keys and single-quoted values, which org.json's
        // parser accepts; agenda(2, "Plan", 0, "21:00", 0, "23:59") gives a startdatetime of
        // today's date plus " 21:00:00".
        String s = day(d0, "yyyy-MM-dd"), e = day(d1, "yyyy-MM-dd");
        return "{id:" + id + ",title:'" + title + "',startdatetime:'" + s + " " + t0 + ":00',startdate:'" + s + "',starttime:'" + t0
                + "',enddatetime:'" + e + " " + t1 + ":00',enddate:'" + e + "',endtime:'" + t1 + "'}";
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyApplication.getInstance().setCurrentCampaign(new Campaign());
        // Today's agendas all end at 23:59, so they are still running whenever the tests run on
        // the same day; the agendas that ended yesterday or two days ago are always over.
        rooms = MeetingRoom.convertToArray(new JSONArray("[{id:1,name:'A',agendas:[" + agenda(1, "Done", -1, "09:00", -1, "10:00") + ","
                + agenda(2, "Plan", 0, "21:00", 0, "23:59") + "," + agenda(3, "Late", 0, "22:00", 0, "23:59") + "]},"
                + "{id:2,name:'B',agendas:[" + agenda(4, "Trip", -1, "08:00", 1, "18:00") + "]},"
                + "{id:3,name:'C',agendas:[" + agenda(5, "Old", -2, "08:00", -2, "09:00") + "]}]"));
    }

    /**
     * The six colours are hex strings without a leading '#'. The looper is idled once the view is
     * attached, so the adapter has laid out its rows before they are read.
     */
    private MeetingRoomListView show(String layout, int today, int byRoom) {
        MeetingRoomListView view = new MeetingRoomListView(activity, 600, 400);
        view.setLayout(layout);
        view.setColors("000000", "000000", "000000", "000000", "00FF00", "333333");
        view.setData(rooms, today, byRoom);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** The rows on screen as "title@room time", the room only when it is shown. */
    private static List<String> rows(MeetingRoomListView list) {
        // Idles first, because setData and the broadcasts may post their list updates instead of
        // running them at once.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.lblTitle), room = row.findViewById(R.id.lblRoom);
            // Children without an lblTitle are skipped; the room name is appended only while its
            // label is visible.
            if (title != null) rows.add(title.getText() + (room.getVisibility() == View.VISIBLE ? "@" + room.getText() : "")
                    + " " + ((TextView) row.findViewById(R.id.lblAgenda)).getText());
        }
        return rows;
    }

    @Test
    public void roomsGroupWithoutEndedAgendasAndTodaysFilterHolds() {
        MeetingRoomListView view = show("multiple_column", 0, 1);
        // Grouped by room with 0, each room shows its first agenda that has not ended: A's Done
        // ended yesterday, so Plan shows; B's Trip started yesterday, so its start carries the "dd
        // MMM," date; C's only agenda has ended, so C has no row.
        assertEquals(Arrays.asList("Plan@A 21:00 : 23:59", "Trip@B " + day(-1, "dd MMM,") + " 08:00 : 18:00"), rows(view));
        // With 1 instead of 0, B's multi-day Trip drops out and both of A's evening agendas are
        // listed.
        view.setData(rooms, 1, 1);
        assertEquals(Arrays.asList("Plan@A 21:00 : 23:59", "Late@A 22:00 : 23:59"), rows(view));
    }

    @Test
    public void flatListRunsByStartTimeWithRoomNames() {
        // In the flat list, rows are ordered by start time with the room on each row; yesterday's
        // Trip comes first and shows both dates, and this layout separates start and end with " -
        // " rather than " : ".
        assertEquals(Arrays.asList("Trip@B " + day(-1, "dd MMM,") + " 08:00 - " + day(1, "dd MMM,") + " 18:00", "Plan@A 21:00 - 23:59",
                "Late@A 22:00 - 23:59"), rows(show("single_column", 0, 0)));
        // single_agenda shows just one row, here B's Trip, which started earliest.
        assertEquals(Arrays.asList("Trip@B " + day(-1, "dd MMM,") + " 08:00 : 18:00"), rows(show("single_agenda", 0, 1)));
    }

    @Test
    public void minuteBroadcastDropsAnEndedAgendaAndTheAutoLayoutTurnsSingle() {
        // Only room A is kept; subList is a view backed by the list built in setUp.
        rooms = rooms.subList(0, 1);
        MeetingRoomListView view = show("multiple_column_auto_single", 0, 1);
        // With a single room, the room labels are hidden.
        assertEquals(Arrays.asList("Plan 21:00 : 23:59", "Late 22:00 : 23:59"), rows(view));
        // Moving Late's end to yesterday makes it an ended agenda, and the broadcast makes the
        // view check its agendas again. With only one agenda left, the auto layout turns single,
        // shows the room name and uses no divider.
        rooms.get(0).getAgendas().get(2).setEnddatetime(day(-1, "yyyy-MM-dd") + " 23:00:00");
        activity.sendBroadcast(new Intent("ZERO_SEC_BROADCAST_ACTION"));
        assertEquals(Arrays.asList("Plan@A 21:00 : 23:59"), rows(view));
        assertEquals(0, view.getDividerHeight());
    }

    @Test
    public void aReusedRowShowsTheSubtitleOfItsNewAgenda() throws Exception {
        // Each layout first shows "Bare", which has no subtitle, and is then given "Talk" with the
        // subtitle "Budget", so the row that is reused must show the new agenda's subtitle. Each
        // agenda string contains only one "}", so replace adds the subtitle exactly once.
        for (String layout : new String[]{"single_agenda", "multiple_column", "single_column"}) {
            rooms = MeetingRoom.convertToArray(new JSONArray("[{id:1,name:'A',agendas:[" + agenda(6, "Bare", 0, "21:00", 0, "23:59") + "]}]"));
            MeetingRoomListView view = show(layout, 0, 0);
            view.setData(MeetingRoom.convertToArray(new JSONArray("[{id:1,name:'A',agendas:["
                    + agenda(7, "Talk", 0, "21:00", 0, "23:59").replace("}", ",subtitle:'Budget'}") + "]}]")), 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> subtitles = new ArrayList<>();
            for (int i = 0; i < view.getChildCount(); i++) {
                TextView subtitle = view.getChildAt(i).findViewById(R.id.lblSubtitle);
                if (subtitle != null && subtitle.getVisibility() == View.VISIBLE) subtitles.add(subtitle.getText().toString());
            }
            // The layout is the assertion message, so a failure names the layout it happened in.
            assertEquals(layout, Arrays.asList("Budget"), subtitles);
        }
    }

    @Test
    public void newAgendasWithTheSameCountPerRoomReplaceTheShownOnes() throws Exception {
        MeetingRoomListView view = show("multiple_column", 0, 1);
        // The new data still leads to one row for A and one for B, yet the rows change to A's
        // earliest agenda, Talk at 20:00, and to B's Tour.
        view.setData(MeetingRoom.convertToArray(new JSONArray("[{id:1,name:'A',agendas:[" + agenda(6, "Talk", 0, "20:00", 0, "23:59") + ","
                + agenda(7, "Demo", 0, "22:00", 0, "23:59") + "]},{id:2,name:'B',agendas:[" + agenda(8, "Tour", 0, "21:30", 0, "23:59") + "]}]")), 0, 1);
        assertEquals(Arrays.asList("Talk@A 20:00 : 23:59", "Tour@B 21:30 : 23:59"), rows(view));
    }

    @Test
    public void theAutoLayoutFollowsTheAgendaCountBackAndForth() {
        // Late is made to have ended before the first show, so the auto layout starts out single.
        // Each pass restores its end (two rows without room names) and then ends it again (one row
        // with the room name), which checks the switch both ways twice.
        rooms = rooms.subList(0, 1);
        MeetingRoomAgenda late = rooms.get(0).getAgendas().get(2);
        String end = late.getEnddatetime(), ended = day(-1, "yyyy-MM-dd") + " 23:00:00";
        late.setEnddatetime(ended);
        MeetingRoomListView view = show("multiple_column_auto_single", 0, 1);
        for (int i = 0; i < 2; i++) {
            late.setEnddatetime(end);
            activity.sendBroadcast(new Intent("ZERO_SEC_BROADCAST_ACTION"));
            assertEquals(Arrays.asList("Plan 21:00 : 23:59", "Late 22:00 : 23:59"), rows(view));
            late.setEnddatetime(ended);
            activity.sendBroadcast(new Intent("ZERO_SEC_BROADCAST_ACTION"));
            assertEquals(Arrays.asList("Plan@A 21:00 : 23:59"), rows(view));
        }
    }
}
