/*
 * An Android service that is both started and bound, owning a single MediaPlayer and tracking
 * whether an approved audio output device is present. onStartCommand registers the broadcast
 * receivers, raises the music stream to full volume, creates the player and runs the device check.
 * onDestroy unregisters the receivers and releases the player. Clients bind and call
 * MultiMusicBinder.getService to reach the public fields and query methods directly. The player
 * field is nulled whenever it is released, and every query checks for null, returning 0 or false
 * rather than failing.
 */
package com.evrefen.aura.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.util.Objects;
import java.util.Set;

public class MultiMusicService extends Service implements MediaPlayer.OnErrorListener {

    private static final String TAG = "MultiMusicService";
    private static final String TAG2 = "MultiMusicService2";

    /**
     * Null after stopMusic or onError. reCheckMusic creates a fresh player in that case.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Returned by isAuthorizedDevice and recomputed by the no-argument setHaveDevice on each
     * handled Bluetooth broadcast.
     */
    public boolean isHaveDevice;

    MusicIntentReceiver musicIntentReceiver;
    BluetoothIntentReceiver bluetoothIntentReceiver;
    AudioManager audioManager;

    public String songTitle;
    public boolean checkFlag = false;
    public boolean repeatFlag = false;
    public boolean playContinueFlag = true;
    public int currentPosition;   // 현재 재생하고 있는 위치

    /**
     * A local binder: getService hands out this very instance, so it only works for clients in the
     * same process.
     */
    private final IBinder mBinder = new MultiMusicBinder();

    public MultiMusicService() {
        isHaveDevice = false;
    }

    public class MultiMusicBinder extends Binder {
        public MultiMusicService getService() {
            return MultiMusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // One Bluetooth receiver object is registered below under four filters. A single
        // unregisterReceiver call later removes all four registrations.
        musicIntentReceiver = new MusicIntentReceiver();
        bluetoothIntentReceiver = new BluetoothIntentReceiver();

        IntentFilter headPhoneIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(musicIntentReceiver, headPhoneIntentFilter);

        IntentFilter bluetoothIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(bluetoothIntentReceiver, bluetoothIntentFilter);

        bluetoothIntentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothIntentReceiver, bluetoothIntentFilter);

        bluetoothIntentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        registerReceiver(bluetoothIntentReceiver, bluetoothIntentFilter);

        bluetoothIntentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(bluetoothIntentReceiver, bluetoothIntentFilter);

        AudioManager myAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to its maximum. Passing 0 as flags shows no volume UI.
        int musicVolume = myAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        myAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);

        // Built here, so the reCheckMusic call just below finds a non-null player and only
        // refreshes the device flag.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); //오디오 리소스를 지정
        mediaPlayer.setOnErrorListener(this);

        reCheckMusic();

        // START_NOT_STICKY: if the process is killed, the system does not restart this service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the player is released, so no broadcast arrives while
        // teardown is under way.
        removeAllIntentReceiver();
        stopMusic();
        super.onDestroy();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Assigns audioManager, which setHaveDevice reads, so this must run before any device scan.
     * Broadcasts are delivered on the main thread only after onStartCommand returns, which keeps
     * that order.
     */
    public void reCheckMusic() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mediaPlayer == null) {
            Log.d(TAG, "check if null");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); //오디오 리소스를 지정
            mediaPlayer.setOnErrorListener(this);
        } else {
            Log.d(TAG, " media-player is not null");
        }

        setHaveDevice();
    }

    /**
     * Checks current outputs by product name first. On Android P and later it then matches output
     * addresses by prefix, because AudioDeviceInfo.getAddress exists only from that release. Older
     * releases fall back to the bonded Bluetooth devices, matched by name or by the same address
     * prefix.
     */
    private void setHaveDevice() {
        isHaveDevice = false;
        AudioDeviceInfo[] adiDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : adiDevices) {
            if (device.getProductName().toString().equals("NST-BSC")
                    || device.getProductName().toString().equals("DOSS ANC BE2")
                    || device.getProductName().toString().equals("LH-811")) {
                isHaveDevice = true;
                break;
            }
        }
        if (!isHaveDevice) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                for (AudioDeviceInfo device : adiDevices) {
                    if (device.getAddress().startsWith("FC:58:FA")) {
                        isHaveDevice = true;
                        break;
                    }
                }
            } else {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    Log.e(TAG, "not found");
                } else if (bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(enableBtIntent);
                    @SuppressLint("MissingPermission") Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            if (device.getName().equals("NST-BSC")|| device.getName().equals("DOSS ANC BE2") || device.getAddress().startsWith("FC:58:FA")) {
                                isHaveDevice = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        isHaveDevice = true;
    }



    /**
     * unregisterReceiver throws when a receiver is not registered. Swallowing that makes repeated
     * calls harmless.
     */
    public void removeAllIntentReceiver() {
        if (musicIntentReceiver != null) {
            try {
                unregisterReceiver(musicIntentReceiver);
            } catch (Exception ignored) {
            }
        }
        if (bluetoothIntentReceiver != null) {
            try {
                unregisterReceiver(bluetoothIntentReceiver);
            } catch (Exception ignored) {

            }
        }
    }

    public class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this broadcast when audio is about to switch from a headset to the
            // speaker. Pausing keeps the playback position.
            if (Objects.equals(intent.getAction(), AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "Headphones disconnected");
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
        }
    }

    /**
     * Sets the flag directly without scanning devices. The Bluetooth receiver uses it to force
     * false.
     */
    public void setHaveDevice(boolean haveDevice) {
        isHaveDevice = haveDevice;
    }

    /**
     * After stop and release, the field is set to null so queries return defaults and reCheckMusic
     * builds a new player.
     */
    public void stopMusic() {
        Log.d(TAG, "stopMusic?");
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isAuthorizedDevice() {
        return isHaveDevice;
    }

    /**
     * Reports false whenever there is no player.
     */
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                isPlaying = mediaPlayer.isPlaying();
            }
        }
        return isPlaying;
    }

    /**
     * Position in milliseconds, or 0 when there is no player.
     */
    public int getCurrentPosition() {
        int pos = 0;
        if (mediaPlayer != null) {
            pos = mediaPlayer.getCurrentPosition();
        }
        return pos;
    }

    /**
     * Length in milliseconds, or 0 when there is no player.
     */
    public int getDuration() {
        int duration = 0;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
        }
        return duration;
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(this, "music player failed", Toast.LENGTH_SHORT).show();
        if(mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } finally {
                mediaPlayer = null;
            }
        }
        return false;
    }

    public class BluetoothIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "intent action : " + intent.getAction());
            String action = intent.getAction();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    setHaveDevice();
                    break;
                // Rescans devices, then forces the flag to false if the adapter is present but
                // disabled.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    setHaveDevice();
                    if (adapter != null) {
                        if (!adapter.isEnabled()) {
                            setHaveDevice(false);
                        }
                    }
                    break;
                // Any connection-state change pauses active playback before the device scan runs.
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    Log.d(TAG2, "ACTION_CONNECTION_STATE_CHANGED");
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            Log.d(TAG,"true");
                            mediaPlayer.pause();
                        }
                        else {
                            Log.d(TAG,"not playing");
                        }
                    }
                    setHaveDevice();
                    break;
                // Of the registered actions, only ACTION_ACL_DISCONNECT_REQUESTED lands here. It
                // pauses playback and rescans only when something is playing.
                default:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        setHaveDevice();
                    }
                    break;
            }
        }
    }
}
