/*
 * Runs a single download test when the screen is created. onCreate shows a status and starts
 * SpeedTask, whose background step reads the whole response while counting bytes and timing it.
 * Its result text then replaces the status on the UI thread, and the progress bar is hidden.
 */
package com.synolix.thegoattv.speedtest;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.thegoattv.R;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/** Downloads the file at Config.speedTestUrl and shows the measured speed in Mbit/s. */
public class SpeedTestActivity extends Activity {
    TextView statusText;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        statusText = findViewById(R.id.txt_status);
        progressBar = findViewById(R.id.progress_bar);
        statusText.setText("Testing download speed...");
        new SpeedTask().execute();
    }

    private class SpeedTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            long bytes = 0;
            // The timer starts before the connection opens, so connecting time counts in the
            // result.
            long start = System.nanoTime();
            try (InputStream in = new URL(Config.speedTestUrl).openStream()) {
                // The data read is thrown away and only the byte count is kept.
                byte[] buffer = new byte[16384];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bytes += len;
                }
            } catch (IOException e) {
                FileUtils.writeLog("SpeedTestActivity - " + e.toString());
                return "Speed test failed: the test file could not be downloaded.";
            }
            // Math.max keeps the divisor at least 1 ns, so a zero elapsed time cannot divide by
            // zero.
            double seconds = Math.max(System.nanoTime() - start, 1) / 1e9;
            // Bits per second over a million: 10,000,000 bytes in 2 s give 80,000,000 / 2 / 1e6 =
            // 40.00; Locale.US keeps a decimal point whatever the device locale.
            return String.format(Locale.US, "Download speed: %.2f Mbit/s", bytes * 8 / seconds / 1e6);
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
            statusText.setText(result);
        }
    }
}
