/*
 * Fetches the files the backend lists into internal storage on a background task, builds an audio
 * engine from them, and hands that engine to the app before moving on to UIMain. onCreate binds
 * the progress bar and status text, then starts LoadTask. doInBackground fetches the URL list and
 * then each file, and loadEngine turns the file names into engine calls. onPostExecute runs on the
 * main thread and either shows the error or stores the engine in LehraApp, starts UIMain and
 * finishes; a failure leaves this screen open with the message.
 */
package au.com.evrevio.evrevio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;
import au.com.solvarix.ParseManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher: downloads the extension files listed on the Parse backend into the app's storage,
 * loads them into a new audio engine and opens UIMain.
 */
public class LoadingActivity extends Activity {
    // The app's keys on the Parse backend (server/start.sh).
    static final String APPLICATION_ID = "lehra";
    static final String CLIENT_KEY = "lehra-client-key";
    // lehra_<instrument>_<taal>_<raag>_<bpm>.<ext>, as indexes of UIMain's tables, or tanpura.<ext>;
    // the server may put a prefix before the name.
    static final Pattern FILE_NAME = Pattern.compile("(lehra_(\\d+)_(\\d+)_(\\d+)_(\\d+)|tanpura)\\.\\w+$");

    // The backend's classes: the list record and the records that hold the files.
    String listClass = "ExtensionFileList";
    String dataClass = "ExtensionFile";
    ProgressBar progressBar;
    TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        progressBar = findViewById(R.id.progress);
        statusText = findViewById(R.id.status);
        // Both class names are read only here, so any change to listClass has to happen before
        // onCreate runs.
        new LoadTask().execute(listClass, dataClass);
    }

    /**
     * Names that don't match the pattern are skipped, and a path is passed on whether or not the
     * file exists; Initialize runs once, after every file has been added.
     */
    static LehraAudioEngineWrapper loadEngine(List<File> files) {
        LehraAudioEngineWrapper engine = new LehraAudioEngineWrapper();
        for (File file : files) {
            Matcher m = FILE_NAME.matcher(file.getName());
            if (!m.find())
                continue;
            if (m.group(2) == null)
                engine.AddTanpuraFile(file.getPath());
            else
                engine.AddLehraFile(file.getPath(), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                        Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
        }
        engine.Initialize();
        return engine;
    }

    /** Takes the list class and the data class; gives the loaded engine, or null and its error. */
    public class LoadTask extends AsyncTask<String, Integer, LehraAudioEngineWrapper> {
        String error;

        public void doProgress(int percent) {
            publishProgress(percent);
        }

        @Override
        protected LehraAudioEngineWrapper doInBackground(String... classes) {
            ParseManager parse = new ParseManager(getApplicationContext(), APPLICATION_ID, CLIENT_KEY);
            File dir = getFilesDir();
            String[] urls = parse.downloadExtensionFiles(this, dir.getPath(), classes[0], classes[1]);
            // A null list ends the load with the backend's message, or with a fixed one when the
            // backend gave none.
            if (urls == null) {
                error = parse.errorMsg != null ? parse.errorMsg : "no files listed";
                return null;
            }
            List<File> files = new ArrayList<File>();
            try {
                for (int i = 0; i < urls.length; i++) {
                    // Each file is named after the last path segment of its URL and overwrites any
                    // earlier copy, so a rerun replaces old files.
                    File file = new File(dir, Uri.parse(urls[i]).getLastPathSegment());
                    try (InputStream in = new URL(urls[i]).openStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    files.add(file);
                    // Scales progress into 81 to 100 with integer division: for three files it
                    // goes 87, 93, 100, and the last file always reaches 100 because 19 * n / n is
                    // 19.
                    publishProgress(81 + 19 * (i + 1) / urls.length);
                }
            } catch (IOException e) {
                error = e.toString();
                return null;
            }
            return loadEngine(files);
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
            progressBar.setProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(LehraAudioEngineWrapper engine) {
            if (engine == null) {
                statusText.setText(getString(R.string.load_failed, error));
                return;
            }
            // The engine and its flag are set before UIMain starts so that it finds them there;
            // finish() removes this screen from the back stack.
            LehraApp app = (LehraApp)getApplication();
            app.Engine = engine;
            app.isAudioEngineInitialized = true;
            startActivity(new Intent(LoadingActivity.this, UIMain.class));
            finish();
        }
    }
}
