package base;

import androidx.appcompat.app.AppCompatActivity;

public class MeetingRoomView extends AppCompatActivity {
}
