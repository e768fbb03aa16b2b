/*
 * Activity screen that drives a playback engine held by the application object. It sets tempo,
 * pitch, lehra and tanpura volume, instrument, taal, raag and play/pause. Settings are read from
 * shared preferences in onCreate and written back in onStop. Each change updates fields on AppMain
 * and then calls UpdateParameters so the engine picks them up. A 10 ms timer polls the engine for
 * audio level, beat counter and error flag, and shows level and beat through 30-slot ring buffers.
 * Tempo bounds come from tables indexed by upperCatIndex * 4 + middleCatIndex.
 */
package au.com.evrevio.evrevio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class UIMain extends ActionBarActivity {
    LehraApp AppMain;
    TextView    tempoLabel;
    SeekBar     tempoSlider;
    SeekBar     pitchSlider;
    SeekBar     tanpuraVolumeSlider;
    SeekBar     lehraVolumeSlider;
    ImageButton minusButton;
    ImageButton plusButton;
    ImageButton playButton;

    TextView pitchFreqLbl;
    TextView pitchSymbolLbl;
    TextView upperCatLbl;
    TextView middleCatLbl;
    TextView lowerCatLbl;
    TextView centLbl;
    VolumeMeter volumeMeter;

    TextView beatLbl;

    Timer   playTimer;
    Timer   minusTimer = new Timer();
    Timer   plusTimer = new Timer();
    float volumeImageScale=1.0f;

    /**
     * Ring buffers for the beat label and volume meter, sharing one write index. Each timer tick
     * reads the slot written 30 ticks earlier, so at the 10 ms period the display lags the engine
     * by about 300 ms.
     */
    int beatCounterMem[];
    float   audioLevelMem[];
    int beatCounterMemIndex = 0;

    /**
     * The three tempo tables hold one entry per instrument and taal pair (2 instruments × 4
     * taals), indexed by upperCatIndex * 4 + middleCatIndex. In every entry tempoValue equals
     * tempoMax minus tempoMin, the bpm span spread over the tempo slider's 0..210 range.
     */
    int tempoMax[] = {240, 240, 120, 120, 120, 150, 120, 150};
    int tempoMin[] = {30,  110, 30, 30, 30, 70, 30, 70};
    float tempoValue[] = {210, 130, 90, 90, 90, 80, 90, 80};

    /**
     * There are seven selectable semitones with their base frequencies in Hz; pitchIndex selects
     * one, and nextPitch/previousPitch keep it within 0..6.
     */
    String  pitchRecordsStr[] = {"A#", "B", "C", "C#", "D", "D#", "E"};
    float   pitchRecords[] = {116.54f, 123.47f, 130.81f, 138.59f, 146.83f, 155.56f,164.81f};

    String  upperCatRecord[] = {"SARANGI", "SANTOOR"};
    /**
     * Holds the taal names per instrument; the row length sets middleCatCount and the taal popup
     * entries.
     */
    String  middleCatRecord[][] = {
            {"TEEN TAAL", "ROOPAK TAAL", "JHAP TAAL", "EK TAAL"},
            {"TEEN TAAL", "ROOPAK TAAL", "JHAP TAAL", "EK TAAL"}
    };
    /**
     * Holds the raag names per instrument and taal; the innermost length sets lowerCatCount and
     * the raag popup entries, and can be as small as one.
     */
    String  lowerCatRecord[][][] = {
            {
                    {"CHARUKESHI", "DES", "VACHASPATI", "PURIYA DHANA", "SHIVRANJANI", "JANASAMMOHINI"},
                    {"BAIRAGI", "BHAGESHREE", "GARA"},
                    {"MALKAUNS"},
                    {"HEMANT"},
            },
            {
                    {"KIRWANI", "DES", "BHAIRAV"},
                    {"KIRWANI", "DES", "BHAIRAV"},
                    {"KIRWANI", "DES", "BHAIRAV"},
                    {"KIRWANI", "DES", "BHAIRAV"},
            }
    };

    int upperCatCount = upperCatRecord.length;
    int middleCatCount;
    int lowerCatCount;

    /**
     * Has 201 frequency ratios for fine tune offsets of -100..+100 cents; index 100 is 1.0 and
     * index 200 is one semitone up (about 1.0595).
     */
    private float   centTable[];    // pitch finetune cents table

    /**
     * Converts a dp value to pixels using the current display density.
     */
    private float      dpToPx(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getApplicationContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uimain);

        AppMain = (LehraApp)getApplication();

        tempoLabel = findViewById(R.id.bpm);
        pitchFreqLbl = findViewById(R.id.pitchlabel);
        pitchSymbolLbl = findViewById(R.id.semitone);
        centLbl = findViewById(R.id.centlabel);

        upperCatLbl = findViewById(R.id.instrumenttext);
        middleCatLbl = findViewById(R.id.taaltext);
        lowerCatLbl = findViewById(R.id.raagtext);

        beatLbl = findViewById(R.id.matra);

        volumeMeter = findViewById(R.id.volumeMeter);

        minusButton = findViewById(R.id.minus);
        plusButton = findViewById(R.id.plus);

        playButton = findViewById(R.id.play);

        // read settings
        SharedPreferences   sharedPref = AppMain.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        // Default semitone index 4 is "D" at 146.83 Hz, the reference pitch, so with the default
        // fine tune of 100 the pitch coefficient starts at 1.0.
        pitchIndex = sharedPref.getInt("TunerSemitone", 4);
        pitchFinetune = sharedPref.getInt("FineTunerValue", 100);
        AppMain.bpmValue = sharedPref.getInt("Tempo", 90);
        AppMain.lehraVolume = sharedPref.getFloat("LehraVolume", 0.5f);
        AppMain.tanpuraVolume = sharedPref.getFloat("TanpuraVolume", 0.5f);
        AppMain.upperCatIndex = sharedPref.getInt("SelectedInstrument", 1);
        AppMain.middleCatIndex = sharedPref.getInt("SelectedTaal", 0);
        AppMain.lowerCatIndex = sharedPref.getInt("SelectedRaag", 0);

        beatCounterMem = new int[30];
        audioLevelMem = new float[30];
        for (int i = 0; i < beatCounterMem.length; i++) {
            beatCounterMem[i] = 0;
            audioLevelMem[i] = 0;
        }

        // Has one extra semitone on each side of pitchRecords; calculatePitch reads pitchIndex +
        // 1, so pitchFreqs[pitchIndex + 1] equals pitchRecords[pitchIndex] (index 0 reads 116.54,
        // the A# entry).
        pitchFreqs = new float[] {110.0f, 116.54f, 123.47f, 130.81f, 138.59f, 146.83f, 155.56f, 164.81f, 174.61f};
        centTable = new float[201];
        for (int i = 0; i < centTable.length; i++) {
            // Example: i = 0 gives 2^(-100/1200) ≈ 0.9439, i = 100 gives 1.0.
            centTable[i] = (float)Math.pow(2.0, (i - 100) / 1200.0f);
        }

        // The tempo slider is still null here, so this only clamps the saved bpm to the saved
        // selection's range. The saved indexes must fall inside the record tables for the label
        // update to succeed.
        calculationForInstrumentRecord();
        updateInstrumentCatRelatedUI();

        // Rebuilds the frequency from the saved semitone and fine tune instead of the semitone's
        // base value.
        pitchFreq = calculatePitch(pitchFinetune);

        // tempo slider
        tempoSlider = findViewById(R.id.temposlider);
        // Slider progress is the inverse of the listener's mapping. Example: defaults of
        // instrument 1, taal 0 give idx 4 (min 30, span 90), so 90 bpm gives progress 210 * 60 /
        // 90 = 140.
        tempoSlider.setMax(210);
        int idx = AppMain.upperCatIndex * 4 + AppMain.middleCatIndex;
        int progress = (int)(210.0f * (AppMain.bpmValue - tempoMin[idx]) / tempoValue[idx]);
        tempoSlider.setProgress(progress);

        Drawable dr = tempoSlider.getProgressDrawable();
        dr.setColorFilter(0xFF444444, PorterDuff.Mode.MULTIPLY);

        tempoLabel.setText(String.valueOf(AppMain.bpmValue));
        tempoSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This flag limits bpm recalculation to user drags. setProgress from the +/- buttons
            // also fires onProgressChanged, and the truncating round trip would move the bpm.
            // Example at idx 4: 91 bpm gives progress 142, which maps back to 30 + (int)(90 * 142
            // / 210) = 90.
            boolean isTouched = false;
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (isTouched == true) {
                    int idx = AppMain.upperCatIndex * 4 + AppMain.middleCatIndex;

                    // Example at idx 0 (min 30, span 210): progress 60 gives 30 + 60 = 90 bpm.
                    int bpm = tempoMin[idx] + (int) (tempoValue[idx] * (i / 210.0f));
                    AppMain.bpmValue = bpm;
                    Log.d("BPM", "INCREASEBPM progress:" + String.valueOf(i) + " bpm:" + String.valueOf(AppMain.bpmValue));
                    tempoLabel.setText(String.valueOf(AppMain.bpmValue));
                    AppMain.UpdateParameters();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isTouched = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isTouched = false;
            }
        });

        // pitch slider
        pitchSlider = findViewById(R.id.finetuner);
        // Progress 0..200 indexes centTable directly, so 100 means no offset. The listener reacts
        // to programmatic setProgress too, so plusPitch, minusPitch and a semitone change also
        // pass through here when the value actually changes.
        pitchSlider.setMax(200);
        pitchSlider.setProgress(pitchFinetune);
        dr = pitchSlider.getProgressDrawable();
        dr.setColorFilter(0xFF444444, PorterDuff.Mode.MULTIPLY);
        pitchSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The frequency is computed from the new progress before pitchFinetune is stored,
                // and updatePitchRelatedUI then derives the playback coefficient from it.
                pitchFreq = calculatePitch(i);
                pitchFinetune = i;
                updatePitchRelatedUI(true);
             }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // lehra volume slider
        lehraVolumeSlider = findViewById(R.id.lehravolume);
        lehraVolumeSlider.setMax(100);
        // Volumes are kept as 0..1 floats and shown on a 0..100 slider; the listener maps back
        // with i * 0.01.
        lehraVolumeSlider.setProgress(Math.round(AppMain.lehraVolume * 100.0f));
        dr = lehraVolumeSlider.getProgressDrawable();
        dr.setColorFilter(0xFF444444, PorterDuff.Mode.MULTIPLY);
        lehraVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                LehraApp    App = (LehraApp)getApplication();

                if (App != null) {
                    App.lehraVolume = i * 0.01f;
                    App.UpdateParameters();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // tanpura volume slider
        tanpuraVolumeSlider = findViewById(R.id.tanpuravolume);
        tanpuraVolumeSlider.setMax(100);
        tanpuraVolumeSlider.setProgress(Math.round(AppMain.tanpuraVolume * 100.0f));
        dr = tanpuraVolumeSlider.getProgressDrawable();
        dr.setColorFilter(0xFF444444, PorterDuff.Mode.MULTIPLY);
        tanpuraVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                LehraApp    App = (LehraApp)getApplication();

                if (App != null) {
                    App.tanpuraVolume = i * 0.01f;
                    App.UpdateParameters();
                }

            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The saved fine tune is kept, so only the semitone label is set and nothing snaps to 0 cents.
        pitchSymbolLbl.setText(pitchRecordsStr[pitchIndex]);
        // The argument true keeps the saved fine tune and sends the pitchFreq computed above to
        // the engine as a coefficient.
        updatePitchRelatedUI(true);

        // timer for beat indicator
        playTimer = new Timer();
        // Runs immediately and then every 10 ms on the timer's own thread, so the UI work is
        // posted to the main thread with runOnUiThread.
        playTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UIMain.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uiTimerEvent();
                    }
                });
            }
        }, 0, 10);

        // Press-and-hold stepping: ACTION_DOWN steps once at once. A repeating 300 ms task then
        // keeps stepping while the button is held and more than 1 s has passed since that press.
        // The task is scheduled only on the first press and keeps ticking afterwards; isActive
        // gates it, and startTime is reset on each press, so each new hold waits another second.
        minusButton.setOnTouchListener(new View.OnTouchListener() {
            long    startTime;
            boolean isActive = false;
            boolean isRunning = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startTime = SystemClock.elapsedRealtime();
                    isActive = true;
                    decreaseBPM(null);
                    if (!isRunning){
                        minusTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                UIMain.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isActive){
                                            long    timeElapsed = SystemClock.elapsedRealtime() - startTime;
                                            if (timeElapsed > 1000)
                                                decreaseBPM(null);
                                        }
                                    }
                                });
                            }
                        }, 0, 300);
                        isRunning = true;
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isActive = false;
                    return true;
                }
                // Returns false for other actions such as moves, which leaves them unconsumed.
                return false;
            }
        });

        // This is the same press-and-hold scheme as the minus button, stepping the tempo up with
        // its own timer.
        plusButton.setOnTouchListener(new View.OnTouchListener() {
            long    startTime;
            boolean isActive = false;
            boolean isRunning = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startTime = SystemClock.elapsedRealtime();
                    increaseBPM(null);
                    isActive = true;
                    if (!isRunning){
                        plusTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                UIMain.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isActive){
                                            long    timeElapsed = SystemClock.elapsedRealtime() - startTime;
                                            if (timeElapsed > 1000)
                                                increaseBPM(null);
                                        }
                                    }
                                });
                            }
                        }, 0, 300);
                        isRunning = true;
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    isActive = false;
                    return true;
                }
                return false;
            }
        });

    }

    @Override
    protected void onStart(){
        LehraApp    App = (LehraApp)getApplication();
        // Restarts the engine only when the application reports it already initialized.
        if (App.isAudioEngineInitialized == true) {
            App.startEngine();
        }
        super.onStart();
    }

    @Override
    protected void onDestroy(){
        // The timers' threads hold this activity, so they end with it.
        playTimer.cancel();
        minusTimer.cancel();
        plusTimer.cancel();
        super.onDestroy();
    }

    /**
     * Holds the last error code shown. A dialog appears only when the engine reports a nonzero
     * code that differs from it, so a repeated code is not shown again.
     */
    int errorFlag = 0;

    private void uiTimerEvent(){

        try{
            // The beat counter is floored after adding 1, giving a 1-based beat label: a counter
            // of 3.7 displays as 4.
            float vol  = AppMain.Engine.GetAudioLevel() * 0.12f;
            int beat_new = (int)Math.floor(AppMain.Engine.GetBeatCounter() + 1.0);

            // level and beat are shown delayed by one ring buffer cycle
            float volmem = audioLevelMem[beatCounterMemIndex];
            audioLevelMem[beatCounterMemIndex] = vol;
            int beat_old = beatCounterMem[beatCounterMemIndex];
            // Post-increment moves to the next slot, and the check below wraps it to 0 after slot
            // 29.
            beatCounterMem[beatCounterMemIndex++] = beat_new;
            if (beatCounterMemIndex >= beatCounterMem.length)
                beatCounterMemIndex = 0;
            beatLbl.setText(String.valueOf(beat_old));


            // Clamps the delayed level to 2.8 and scales by 180 / 3.14 to get degrees: 2.8 gives
            // about 160.5, so the needle stays below a half turn.
            if (volmem > 2.8f)
                volmem = 2.8f;
            float   angle = 180.0f * volmem / 3.14f;
            volumeMeter.setAngle(angle);



            int merrorFlag = AppMain.Engine.GetErrorFlag();
            if (merrorFlag !=0 && merrorFlag!=errorFlag){
                errorFlag = merrorFlag;
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Internal audio error (" + errorFlag + ")");
                alertDialog.setButton (AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }catch (Exception e){

        }
    }

    @Override
    protected void onStop(){
        // Saves the same keys onCreate reads; commit writes them synchronously before returning.
        super.onStop();
        // save settings
        SharedPreferences   sharedPref = AppMain.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("TunerSemitone", pitchIndex);
        editor.putInt("FineTunerValue", pitchFinetune);
        editor.putInt("Tempo", AppMain.bpmValue);
        editor.putFloat("LehraVolume", AppMain.lehraVolume);
        editor.putFloat("TanpuraVolume", AppMain.tanpuraVolume);
        editor.putInt("SelectedInstrument", AppMain.upperCatIndex);
        editor.putInt("SelectedTaal", AppMain.middleCatIndex);
        editor.putInt("SelectedRaag", AppMain.lowerCatIndex);
        editor.commit();
    }

    /**
     * Pitch state: pitchIndex is 0..6 into the semitone tables, pitchFinetune is the 0..200 slider
     * progress, and pitchFreq is the resulting frequency in Hz.
     */
    float[] pitchFreqs;
    int     pitchIndex;
    float   pitchFreq;
    int     pitchFinetune;

    /**
     * Example: pitchIndex 4 with progress 100 gives 146.83 * 1.0. Progress 200 gives about 155.56,
     * the next semitone up.
     */
    private float   calculatePitch(int progress){
        float freq = pitchFreqs[pitchIndex + 1];
        freq = freq * centTable[progress];
        return freq;
    }

    /**
     * With slide true the current pitchFreq and fine tune are kept. With false (a semitone change)
     * the base frequency is loaded and fine tune resets to 100. That setProgress can re-enter
     * through the pitch slider listener, which recomputes the same frequency.
     */
    private   void    updatePitchRelatedUI(boolean slide){

        if (slide == true){
            // update freq
            pitchFreqLbl.setText(String.format("%.2f Hz", pitchFreq));
        }
        else{
            // change pitch frequency
            float freq = pitchRecords[pitchIndex];
            pitchFreq = freq;
            pitchFreqLbl.setText(String.format("%.2f Hz", pitchFreq));
            // change pitch symbol
            pitchSymbolLbl.setText(pitchRecordsStr[pitchIndex]);
            // change finetune

            pitchFinetune = 100;
            pitchSlider.setProgress(pitchFinetune);
        }

        // The cent label shows progress minus 100, so -100..+100.
        int newProgress = pitchSlider.getProgress();
        centLbl.setText(String.valueOf(newProgress - 100));


        // reference pitch (D) is 146.83 Hz === 1.0 in playback coeff
        AppMain.pitchCoeff = 146.83f / pitchFreq;

        // Pushes the new coefficient together with all other parameters held on AppMain.
        AppMain.UpdateParameters();
    }

    /**
     * Returns a fixed 1.0 whatever the state.
     */
    private float calculateVolumeImageScale(){
        return 1.0f;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_uimain, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Steps the bpm up by one within tempoMax for the current selection, and pulls a bpm above the
     * maximum down to it. The slider move below does not feed back into bpm because the tempo
     * listener ignores changes while it is not being touched. The View argument is not read; the
     * touch listeners pass null.
     */
    public void increaseBPM(View arg0){
        if (AppMain.bpmValue < tempoMax[AppMain.upperCatIndex * 4 + AppMain.middleCatIndex])
            AppMain.bpmValue++;
        else
            AppMain.bpmValue = tempoMax[AppMain.upperCatIndex * 4 + AppMain.middleCatIndex];

        int idx = AppMain.upperCatIndex * 4 + AppMain.middleCatIndex;
        int progress = (int)(210.0f * (AppMain.bpmValue - tempoMin[idx]) / tempoValue[idx]);
        Log.d("BPM", "INCREASEBPM progress:" + String.valueOf(progress) + " bpm:" + String.valueOf(AppMain.bpmValue));
        tempoSlider.setProgress(progress);
        tempoLabel.setText(String.valueOf(AppMain.bpmValue));
        AppMain.UpdateParameters();
    }

    /**
     * This is the mirror of increaseBPM, stepping down and holding the bpm at tempoMin for the
     * current selection.
     */
    public void decreaseBPM(View arg0){
        if(AppMain.bpmValue > tempoMin[AppMain.upperCatIndex * 4 + AppMain.middleCatIndex])
            AppMain.bpmValue--;
        else
            AppMain.bpmValue = tempoMin[AppMain.upperCatIndex * 4 + AppMain.middleCatIndex];

        int idx = AppMain.upperCatIndex * 4 + AppMain.middleCatIndex;
        int progress = (int)(210.0f * (AppMain.bpmValue - tempoMin[idx]) / tempoValue[idx]);
        tempoSlider.setProgress(progress);
        tempoLabel.setText(String.valueOf(AppMain.bpmValue));
        AppMain.UpdateParameters();
    }

    /**
     * Toggles the play state and the button icon; the engine sees the new state only through
     * UpdateParameters.
     */
    public void playPressed(View arg0){
        if ( AppMain.isPlaying == false){
            AppMain.isPlaying = true;
            playButton.setImageResource(R.drawable.pause);
        }else{
            AppMain.isPlaying = false;
            playButton.setImageResource(R.drawable.play);
        }
        AppMain.UpdateParameters();
    }

    /**
     * Moves up one semitone and stops at index 6, the last entry of pitchRecords. It then resets
     * the fine tune to 0 cents.
     */
    public void nextPitch(View arg0){

        if (pitchIndex >= 6)
            pitchIndex = 6;
        else
            pitchIndex++;
        updatePitchRelatedUI(false);
    }

    /**
     * Moves down one semitone and stops at index 0. It resets the fine tune the same way.
     */
    public void previousPitch(View arg0){
        if (pitchIndex <= 0)
            pitchIndex = 0;
        else
            pitchIndex--;
        updatePitchRelatedUI(false);
    }

    /**
     * Steps one cent up to at most 200. pitchFinetune is updated by the slider listener when the
     * progress changes; at 200 the progress stays put and only pitchFreq is recomputed.
     */
    public void plusPitch(View arg0){
        int progress = pitchSlider.getProgress();
        if (progress <= 199)
            progress++;
        else
            progress = 200;

        pitchFreq = calculatePitch(progress);
        pitchSlider.setProgress(progress);
        updatePitchRelatedUI(true);
    }

    /**
     * Steps one cent down to at least 0, with the same listener-driven update of pitchFinetune.
     */
    public void minusPitch(View arg0){
        int progress = pitchSlider.getProgress();
        if (progress >= 1)
            progress--;
        else
            progress = 0;

        pitchFreq = calculatePitch(progress);
        pitchSlider.setProgress(progress);
        updatePitchRelatedUI(true);
    }

    /**
     * Refreshes the taal and raag counts for the current selection, pulls the bpm into that
     * selection's tempo range and places the tempo slider in it. Callers rely on these counts to
     * reset indexes that fall out of range.
     */
    private void calculationForInstrumentRecord(){
        middleCatCount = middleCatRecord[AppMain.upperCatIndex].length;
        lowerCatCount = lowerCatRecord[AppMain.upperCatIndex][AppMain.middleCatIndex].length;

        // Example: switching to instrument 0, taal 1 (idx 1, range 110..240) with 90 bpm raises it
        // to 110 and places the slider at 0.
        int idx = AppMain.upperCatIndex * 4 + AppMain.middleCatIndex;
        int max = tempoMax[idx];
        if (AppMain.bpmValue > max){
            AppMain.bpmValue = max;
            tempoLabel.setText(String.valueOf(AppMain.bpmValue));
        }

        int min = tempoMin[idx];
        if (AppMain.bpmValue < min){
            AppMain.bpmValue = min;
            tempoLabel.setText(String.valueOf(AppMain.bpmValue));
        }
        // onCreate calls this before the slider exists and places it itself.
        if (tempoSlider != null)
            tempoSlider.setProgress((int)(210.0f * (AppMain.bpmValue - min) / tempoValue[idx]));
    }

    /**
     * All three indexes must be valid for the current instrument and taal. Callers reset
     * out-of-range ones to 0 before calling this.
     */
    private void updateInstrumentCatRelatedUI(){
        upperCatLbl.setText(upperCatRecord[AppMain.upperCatIndex]);
        middleCatLbl.setText(middleCatRecord[AppMain.upperCatIndex][AppMain.middleCatIndex]);
        lowerCatLbl.setText(lowerCatRecord[AppMain.upperCatIndex][AppMain.middleCatIndex][AppMain.lowerCatIndex]);
        AppMain.UpdateParameters();
    }

    /**
     * Menu item ids are the positions in the current raag list, so getItemId becomes lowerCatIndex
     * directly. The tempo range does not depend on the raag, so the recalculation leaves bpm
     * unchanged.
     */
    public void raagPressed(View arg0){
        PopupMenu   popup = new PopupMenu(this, arg0);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppMain.lowerCatIndex = item.getItemId();
                calculationForInstrumentRecord();
                updateInstrumentCatRelatedUI();
                return true;
            }
        });
        for(int i=0;i<lowerCatRecord[AppMain.upperCatIndex][AppMain.middleCatIndex].length;i++)
            popup.getMenu().add(0, i, i, lowerCatRecord[AppMain.upperCatIndex][AppMain.middleCatIndex][i]);
        popup.show();
    }
    /**
     * Counts are recomputed for the new taal before the raag check, so lowerCatCount already
     * reflects it. Example: instrument 0, raag 4 of TEEN TAAL, then JHAP TAAL (one raag) resets
     * the raag to 0.
     */
    public void taalPressed(View arg0){
        PopupMenu   popup = new PopupMenu(this, arg0);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppMain.middleCatIndex = item.getItemId();
                calculationForInstrumentRecord();
                if (AppMain.lowerCatIndex >= lowerCatCount)
                    AppMain.lowerCatIndex = 0;
                updateInstrumentCatRelatedUI();
                return true;
            }
        });
        for(int i=0;i<middleCatRecord[AppMain.upperCatIndex].length;i++)
            popup.getMenu().add(0, i, i, middleCatRecord[AppMain.upperCatIndex][i]);
        popup.show();
    }
    /**
     * Refreshes counts and the tempo clamp for the new instrument, then drops any taal or raag
     * index beyond them to 0. Example: instrument 0, raag 5 (JANASAMMOHINI), then instrument 1,
     * which has three raags for that taal, resets the raag to 0.
     */
    public void instrumentPressed(View arg0){
        PopupMenu   popup = new PopupMenu(this, arg0);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppMain.upperCatIndex = item.getItemId();
                calculationForInstrumentRecord();
                if (AppMain.middleCatIndex >= middleCatCount)
                    AppMain.middleCatIndex = 0;
                if (AppMain.lowerCatIndex >= lowerCatCount)
                    AppMain.lowerCatIndex = 0;
                updateInstrumentCatRelatedUI();
                return true;
            }
        });
        for(int i=0;i<upperCatRecord.length;i++)
            popup.getMenu().add(0, i, i, upperCatRecord[i]);
        popup.show();
    }
    /**
     * Item id 0 opens ArtistActivity; any other id opens AboutActivity.
     */
    public void menuPressed(View arg0){
        String  pages[] = {"Artist", "About"};
        PopupMenu   popup = new PopupMenu(this, arg0);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0){
                    Intent intent = new Intent(UIMain.this, ArtistActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(UIMain.this, AboutActivity.class);
                    startActivity(intent);
                }
                return true;
            }
        });
        for(int i=0;i<pages.length;i++)
            popup.getMenu().add(0, i, i, pages[i]);
        popup.show();
    }
}
