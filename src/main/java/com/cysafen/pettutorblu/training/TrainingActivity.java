/*
 * Runs a training session screen. On creation it keeps the screen awake, sets music volume to
 * full, stops Bean discovery, turns on the static reconnect flag, drops null or disconnected Beans
 * from the model's feeder and clicker lists, and binds the pruned lists to an expandable list
 * adapter that it also hands back to BeanDataModel. A seek bar and a mute button both drive
 * globalVolume. Between onResume and onPause a receiver listens for two broadcast actions and
 * refreshes the list on click commands. onStop clears the reconnect flag that onCreate set.
 */
package com.cysafen.pettutorblu.training;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cysafen.pettutorblu.R;
import com.cysafen.pettutorblu.constants.Constants;
import com.cysafen.pettutorblu.generation.three.PTDevice;
import com.cysafen.pettutorblu.generation.two.BeanDataModel;
import com.punchthrough.bean.sdk.Bean;
import com.punchthrough.bean.sdk.BeanManager;

import java.util.ArrayList;
import java.util.List;

public class TrainingActivity extends AppCompatActivity implements Constants {

    TrainingExpListAdapter trainingExpListAdapter;
    ExpandableListView trainingListView;
    AudioManager audioManager;
    /**
     * Volume as a percentage (0-100) of the music stream's maximum index, shared by the seek bar,
     * the mute button and onCreate.
     */
    int globalVolume = 100;
    SeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Every new instance starts at globalVolume (100), matching the seek bar progress set
        // further down. globalVolume is a percentage of the stream's maximum volume index.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, globalVolume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);


        BeanDataModel.getInstance().setContext(this);
        BeanDataModel.getInstance().loadCustomNames();
        // Discovery is stopped and reconnection during training enabled before the device lists
        // are read; onStop turns the reconnect flag off again.
        BeanDataModel.shouldKeepSearching = false;
        BeanManager.getInstance().cancelDiscovery();
        BeanDataModel.shouldReconnectDuringTraining = true;

        //Remove all the Beans that have been disconnected
        List<Bean> feedersToRemove = new ArrayList<>();
        List<Bean> availableFeeders = BeanDataModel.getInstance().getAvailableFeeders();
        // Removal is done in a second pass because removing while indexing forward would skip the
        // element after each removed one. Each collected entry, null included, removes one
        // matching occurrence, so repeated entries are all removed.
        for (int i = 0; i < availableFeeders.size(); i++) {
            Bean bean = availableFeeders.get(i);
            if (bean == null || !bean.isConnected()) {
                feedersToRemove.add(bean);
            }
        }
        for (int i = 0; i < feedersToRemove.size(); i++) {
            availableFeeders.remove(feedersToRemove.get(i));
        }

        List<Bean> clickersToRemove = new ArrayList<>();
        List<Bean> availableClickers = BeanDataModel.getInstance().getAvailableClickers();
        for (int i = 0; i < availableClickers.size(); i++) {
            Bean bean = availableClickers.get(i);
            if (bean == null || !bean.isConnected()) {
                clickersToRemove.add(bean);
            }
        }
        for (int i = 0; i < clickersToRemove.size(); i++) {
            availableClickers.remove(clickersToRemove.get(i));
        }

        trainingListView = (ExpandableListView) findViewById(R.id.trainingListView);
        // The adapter receives only the Beans that passed the connection check above.
        trainingExpListAdapter = new TrainingExpListAdapter(TrainingActivity.this, availableFeeders, availableClickers, trainingListView);
        trainingListView.setAdapter(trainingExpListAdapter);
        BeanDataModel.getInstance().setTrainingListView(trainingListView, trainingExpListAdapter);


        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // Set before the listener is attached, so this call does not apply the volume a second
        // time.
        seekBar.setProgress(globalVolume);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress (0-100) is the percentage of the stream's maximum volume index.
                globalVolume = progress;
                // Integer arithmetic truncates: with a maximum index of 15 and progress 50, 50 *
                // 15 / 100 = 7, not 7.5.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, globalVolume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);
                Log.e("PT", "Volume is now: " + globalVolume);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    /**
     * Toggles between mute and full: any nonzero volume goes to 0 with the mute icon, and 0 goes
     * to 100 with the full icon. The later setProgress call keeps the bar in step and, when the
     * progress changes, also runs onProgressChanged, which applies the same volume again.
     */
    public void volumeButtonPressed(View v) {
        if (globalVolume > 0) {
            globalVolume = 0;
            // A volume of 0 percent is index 0, so no scaling is needed on this branch.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, globalVolume, 0);

            Button volumeButton = (Button) findViewById(R.id.volumeButton);
            volumeButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_volumemute, null));
            seekBar.setProgress(globalVolume);
        } else {
            globalVolume = 100;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, globalVolume * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, 0);

            Button volumeButton = (Button) findViewById(R.id.volumeButton);
            volumeButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_volumefull, null));
            seekBar.setProgress(globalVolume);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before restarting with the same intent; otherwise the new instance's
        // onResume would see it set and restart again.
        if (BeanDataModel.getInstance().shouldRefreshTable()) {
            BeanDataModel.getInstance().setShouldRefreshTable(false);
            Intent refreshIntent = getIntent();
            finish();
            startActivity(refreshIntent);
        }


        // Registered here and unregistered in onPause, so both calls must stay paired:
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cypress.cysmart.backgroundservices.RECEIVE_CLICK_COMMAND");
        intentFilter.addAction("com.cypress.cysmart.backgroundservices.RECEIVER_FEED_COMMAND");
        registerReceiver(mGenerationThreeReceiver, intentFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reconnection is only wanted while this screen is visible.
        BeanDataModel.shouldReconnectDuringTraining = false;

    }

    public void trainingBackPressed(View view) {
        finish();
    }

    /**
     * Cypress devices that report themselves as clickers are skipped. Each Bean is sent the serial
     * command CMD-FEED if it is still connected; each one that is not gets a log line and its own
     * toast.
     */
    public void triggerAllFeedersPressed(View view) {
        List<PTDevice> connectedCypressFeeders = BeanDataModel.getInstance().getConnectedCypress();
        for (int i = 0; i < connectedCypressFeeders.size(); i++) {
            PTDevice feeder = connectedCypressFeeders.get(i);
            if (!feeder.isClickerDevice()) {
                feeder.feed();
            }
        }

        List<Bean> connectedFeeders = BeanDataModel.getInstance().getConnectedFeeders();
        for (int i = 0; i < connectedFeeders.size(); i++) {
            Bean bean = connectedFeeders.get(i);
            if (bean.isConnected()) {
                bean.sendSerialMessage("CMD-FEED");
            } else {
                Log.d("Error", "Bean: " + bean.getDevice().getName() + " is not connected so can't trigger all feed");
                Toast.makeText(this, "Unfortunately this device is no longer connected. Please try connecting again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mGenerationThreeReceiver);
    }


    private final BroadcastReceiver mGenerationThreeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A click command refreshes the list so new counts are drawn; a feed command is
            // accepted but changes nothing here.
            switch (action) {
                case "com.cypress.cysmart.backgroundservices.RECEIVE_CLICK_COMMAND":
                    if (trainingExpListAdapter != null) {
                        trainingExpListAdapter.notifyDataSetChanged();
                    }
                    break;
                case "com.cypress.cysmart.backgroundservices.RECEIVER_FEED_COMMAND":
                    break;
            }
        }
    };


}
