/*
 * Announces called queue numbers aloud and shows the latest ones in a row of digit views. A
 * broadcast number enters onNumberReceived, which checks it, appends it to numberQueue and
 * prepends it to displayNumbers. Speech is chained through MediaPlayer completion callbacks: the
 * intro sound, then one sound per nonzero digit from playNumber, then a closing sound whose
 * completion drops the queue head and starts the next number. initDigitViews must run before any
 * number arrives, and unregisterCallReceiver undoes the registration made in the constructor.
 */
package app.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.widget.DigitView;

import com.jalvavel.app.R;

import java.util.ArrayList;
import java.util.List;

public class QueueView extends LinearLayout {
    private MediaPlayer player;
    private Context context;
    private List<DigitView> digitViews;
    /**
     * Cap on displayNumbers, set by initDigitViews to the number of digit views, so each displayed
     * number has a view.
     */
    private int maxDigitViews;
    /**
     * Index into currentNumber of the digit being spoken; -1 while the intro sound plays, advanced
     * by each sound's completion.
     */
    private int charIndex = -1;
    private String currentNumber = "";
    /**
     * Pending calls in arrival order; index 0 is the call being announced and stays until its
     * closing sound finishes.
     */
    private List<String> numberQueue = new ArrayList<>();
    /**
     * Only ever -1, so currentNumber.length() - startIndex == 4 holds exactly for three-digit
     * numbers.
     */
    private int startIndex = -1;
    /**
     * Reset for each call and set once a digit has been handled, so in a two-digit number the
     * units branch sees whether the tens digit was voiced: 21 picks new_n1_last, 01 picks n1.
     */
    private boolean suffixPlayed = false;
    private QueueReceiver callReceiver = new QueueReceiver();
    private List<String> displayNumbers;

    public QueueView(Context context, int dw, int dh) {
        this(context, null, dw, dh);
    }

    public QueueView(Context context, String backgroundColor, int dw, int dh) {
        super(context);
        this.context = context;
        displayNumbers = new ArrayList<>();
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWeightSum(1);
        // Only a six-character value is used, read as hex RGB after a '#' prefix; any other value
        // keeps the default background.
        if(backgroundColor != null && backgroundColor.length() == 6) {
            setBackgroundColor(Color.parseColor("#" + backgroundColor));
        }

        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalvavel.queue_calling");
        // Stays registered on this context until unregisterCallReceiver is called.
        this.context.registerReceiver(callReceiver, filter);
    }

    private void refreshDisplay() {
        // Clears every view first so views past the list length show nothing, then fills them
        // newest first; the highlighted first view holds the latest number.
        for(int i = 0; i < digitViews.size(); i++) {
            digitViews.get(i).setText("");
        }

        for(int i = 0; i < displayNumbers.size(); i++) {
            digitViews.get(i).setText(displayNumbers.get(i));
        }

        if(digitViews.size() > 0) {
            digitViews.get(0).highlight();
        }
    }

    /**
     * Speaks the digit at charIndex by its place, taken from how many digits remain: 3 gives a
     * hundreds sound, 2 a tens sound, 1 a units sound. A zero plays nothing; it advances charIndex
     * and recurses at once. A voiced digit returns and resumes from playSound's completion. Past
     * the last digit the closing sound plays. Example 105: n100, zero skipped, n5, then the
     * closing sound.
     */
    private void playNumber() {
        if(charIndex >= currentNumber.length()) {
            playYesSound();
            return;
        }

        String str = currentNumber.substring(charIndex, charIndex + 1);
        if(str.length() > 3) {
            str = str.substring(0, 2);
        }

        Log.i("TAG_DEBUG_QUEUE", "STR: " + str);

        String regExpString = "\\d+(?:\\.\\d+)?";
        if(str.matches(regExpString)) {
            if(currentNumber.length() - charIndex == 1) {
                // A trailing zero has nothing to say, so the recursive call reaches the end and
                // plays the closing sound; 20 is voiced by its tens sound alone.
                if(str.equals("0")) {
                    charIndex++;
                    Log.i("TAG_DEBUG_QUEUE", "ศูนย์");
                    playNumber();
                }else if(str.equals("1")) {
                    // A lone 1 always plays n1; in a longer number the choice depends on the
                    // digits before it.
                    if(charIndex > 0) {
                        // True only for three-digit numbers: a zero tens digit keeps n1, as in
                        // 101, while 111 or 121 gets new_n1_last.
                        if(currentNumber.length() - startIndex == 4) {
                            String tensDigit = currentNumber.substring(currentNumber.length() - 2, (currentNumber.length() - 1));
                            if(tensDigit.equals("0")){
                                Log.i("TAG_DEBUG_QUEUE", "หนึ่ง");
                                playSound(R.raw.n1);
                            }else{
                                Log.i("TAG_DEBUG_QUEUE", "เอ็ด");
                                playSound(R.raw.new_n1_last);
                            }

                        }else{
                            Log.i("TAG_DEBUG_QUEUE", "เอ็ด");

                            if(!suffixPlayed){
                                playSound(R.raw.n1);
                            }else{
                                playSound(R.raw.new_n1_last);
                            }
                        }
                    }else {
                        Log.i("TAG_DEBUG_QUEUE", "หนึ่ง");
                        playSound(R.raw.n1);
                    }
                }else if(str.equals("2")) {
                    Log.i("TAG_DEBUG_QUEUE", "สอง");
                    playSound(R.raw.n2);
                }else if(str.equals("3")) {
                    playSound(R.raw.n3);
                }else if(str.equals("4")) {
                    Log.i("TAG_DEBUG_QUEUE", "สี่");
                    playSound(R.raw.n4);
                }else if(str.equals("5")) {
                    Log.i("TAG_DEBUG_QUEUE", "ห้า");
                    playSound(R.raw.n5);
                }else if(str.equals("6")) {
                    Log.i("TAG_DEBUG_QUEUE", "หก");
                    playSound(R.raw.new_n6);
                }else if(str.equals("7")) {
                    Log.i("TAG_DEBUG_QUEUE", "เจ็ด");
                    playSound(R.raw.new_n7);
                }else if(str.equals("8")) {
                    Log.i("TAG_DEBUG_QUEUE", "แปด");
                    playSound(R.raw.n8);
                }else if(str.equals("9")) {
                    Log.i("TAG_DEBUG_QUEUE", "เก้า");
                    playSound(R.raw.n9);
                }
            } else if (currentNumber.length() - charIndex == 2) {
                // sip
                if(str.equals("1")) {
                    Log.i("TAG_DEBUG_QUEUE", "สิบ");
                    playSound(R.raw.new_n10);
                }else if(str.equals("2")) {
                    Log.i("TAG_DEBUG_QUEUE", "ยี่สิบ");
                    playSound(R.raw.n20);
                }else if(str.equals("3")) {
                    Log.i("TAG_DEBUG_QUEUE", "สามสิบ");
                    playSound(R.raw.n30);
                }else if(str.equals("4")) {
                    Log.i("TAG_DEBUG_QUEUE", "สี่สิบ");
                    playSound(R.raw.n40);
                }else if(str.equals("5")) {
                    Log.i("TAG_DEBUG_QUEUE", "ห้าสิบ");
                    playSound(R.raw.n50);
                }else if(str.equals("6")) {
                    Log.i("TAG_DEBUG_QUEUE", "หกสิบ");
                    playSound(R.raw.n60);
                }else if(str.equals("7")) {
                    Log.i("TAG_DEBUG_QUEUE", "เจ็ดสิบ");
                    playSound(R.raw.n70);
                }else if(str.equals("8")) {
                    Log.i("TAG_DEBUG_QUEUE", "แปดสิบ");
                    playSound(R.raw.n80);
                }else if(str.equals("9")) {
                    Log.i("TAG_DEBUG_QUEUE", "เก้าสิบ");
                    playSound(R.raw.n90);
                }else if(str.equals("0")) {
                    charIndex++;
                    Log.i("TAG_DEBUG_QUEUE", "-");
                    playNumber();
                }
            } else if (currentNumber.length() - charIndex == 3) {
                if(str.equals("1")) {
                    Log.i("TAG_DEBUG_QUEUE", "หนึ่งร้อย");
                    playSound(R.raw.n100);
                }else if(str.equals("2")) {
                    Log.i("TAG_DEBUG_QUEUE", "สองร้อย");
                    playSound(R.raw.n200);
                }else if(str.equals("3")) {
                    Log.i("TAG_DEBUG_QUEUE", "สามร้อย");
                    playSound(R.raw.n300);
                }else if(str.equals("4")) {
                    Log.i("TAG_DEBUG_QUEUE", "สี่ร้อย");
                    playSound(R.raw.n400);
                }else if(str.equals("5")) {
                    Log.i("TAG_DEBUG_QUEUE", "ห้าร้อย");
                    playSound(R.raw.n500);
                }else if(str.equals("6")) {
                    Log.i("TAG_DEBUG_QUEUE", "หกร้อย");
                    playSound(R.raw.n600);
                }else if(str.equals("7")) {
                    Log.i("TAG_DEBUG_QUEUE", "เจ็ดร้อย");
                    playSound(R.raw.n700);
                }else if(str.equals("8")) {
                    Log.i("TAG_DEBUG_QUEUE", "แปดร้อย");
                    playSound(R.raw.n800);
                }else if(str.equals("9")) {
                    Log.i("TAG_DEBUG_QUEUE", "เก้าร้อย");
                    playSound(R.raw.n900);
                }else if(str.equals("0")) {
                    // A zero hundreds digit, as in 305, skips straight to the tens digit.
                    Log.i("TAG_DEBUG_QUEUE", "-");
                    charIndex++;
                    playNumber();
                }
            }

            // Runs after playSound has returned but before its sound ends, and after any zero
            // recursion has finished.
            suffixPlayed = true;
        }
    }

    class QueueReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNumberReceived(intent.getStringExtra("number"));
        }
    }

    private void playSound(int soundId) {
        Log.i("TAG_DEBUG", "PLAY SOUND");
        // Each sound gets a new player, released in its own completion callback; the field keeps
        // only the latest one.
        player = MediaPlayer.create(context, soundId);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
                // Advancing here, not before the sound starts, keeps charIndex on the digit being
                // heard; after the intro it moves from -1 to 0.
                charIndex++;
                Log.i("TAG_DEBUG_QUEUE", "ON COMPLETION CALL QUEUE");
                playNumber();
            }
        });
        player.start();
    }


    /**
     * Closing sound for a call; only its completion moves the queue on, through finishCall.
     */
    private void playYesSound() {
        Log.i("TAG_DEBUG", "PLAY SOUND");
        player = MediaPlayer.create(context, R.raw.yes);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
                finishCall();
            }
        });
        player.start();
    }

    /**
     * olds is read after the field is reassigned, but it still references the previous list, so
     * passing displayNumbers itself works.
     */
    private void prependDisplayNumber(String number, List<String> olds) {
        this.displayNumbers = new ArrayList<>();
        this.displayNumbers.add(number);
        this.displayNumbers.addAll(olds);
    }

    private void finishCall() {
        // Guards an empty queue; otherwise the finished head is dropped and the next call chained,
        // leaving the view idle when none remain.
        if(numberQueue.size() <= 0) {
            return;
        }

        numberQueue.remove(0);
        if(numberQueue.size() > 0) {
            startNextCall();
        }
    }

    private void startNextCall() {
        // Resets the per-call state; charIndex -1 makes the intro's completion move to the first
        // digit.
        this.charIndex = -1;
        this.startIndex = -1;
        this.suffixPlayed = false;
        this.currentNumber = numberQueue.get(0);
        playSound(R.raw.please_queue);
        Log.i("TAG_DEBUG_QUEUE", "ขอเชิญหมายเลข");
    }

    public void onNumberReceived(String str) {
        Log.i("TAG_DEBUG_NUMBER", "GET: " + str);
        // Rejects null or empty input, strings Integer.parseInt refuses (letters, values past int
        // range such as 9999999999), and anything not all ASCII digits.
        if(str == null || str.length() == 0) {
            return;
        }

        try {
            Integer.parseInt(str);
        }catch(Exception ex) {
            return;
        }
        // The parse also takes a sign or non-ASCII digits, which have no sound.
        if(!str.matches("\\d+")) {
            return;
        }

        // Only the first three digits are kept, matching the hundreds-to-units places playNumber
        // voices: 1234 becomes 123.
        if(str.length() > 3) {
            str = str.substring(0, 3);
        }

        numberQueue.add(str);

        prependDisplayNumber(str, displayNumbers);
        // One removal suffices because each arrival adds one entry: with four views showing 12, 7,
        // 5, 3, receiving 40 leaves 40, 12, 7, 5.
        if(displayNumbers.size() > this.maxDigitViews) {
            displayNumbers.remove(displayNumbers.size() - 1);
        }

        // Size 1 means nothing was being announced; otherwise the number waits until finishCall
        // reaches it.
        if(numberQueue.size() == 1) {
            startNextCall();
        }

        // Runs for every accepted number, even one only queued, so the screen changes before it is
        // spoken.
        refreshDisplay();
    }

    public void initDigitViews(int maxLength, String title, String titleColor, String titleBgColor, String numberColor, String numberBgColor, String font, String fontStyle) {
        this.maxDigitViews = maxLength;
        this.digitViews = new ArrayList<>();
        DigitView digitView;
        for(int i = 0; i < maxLength; i++) {
            digitView = new DigitView(context, title, titleColor, titleBgColor, numberColor, numberBgColor, font, fontStyle);
            this.digitViews.add(digitView);
            addView(digitView);
        }
    }

    public void unregisterCallReceiver() {
        context.unregisterReceiver(callReceiver);
    }

    /**
     * Any value other than landscape gives a vertical row; a null value throws from equals.
     */
    public void setOrientation(String str) {
        setOrientation(str.equals("landscape") ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }
}
