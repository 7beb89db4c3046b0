/*
 * Hosts the chakra music player. It starts and binds MultiMusicService, and when the binding
 * connects it builds the song list from the bundled "songs" assets and runs ReLoginVolleyService,
 * which is given the adapter, the service and that list. Playback goes through the service's
 * shared mediaPlayer and its currentPosition track index: attachMusic loads a track by asset path,
 * setControls starts it, and playCycle refreshes the seek bar and elapsed time every 100 ms on the
 * handler while music plays. The previous and next buttons and the completion listener move
 * currentPosition around attachMusic, and onDestroyView stops the handler, drops the listener and
 * unbinds.
 */
package com.evrefen.aura.fragment;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrefen.aura.R;
import com.evrefen.aura.adapter.ChakraCardAdapter;
import com.evrefen.aura.service.MultiMusicService;
import com.evrefen.aura.service.ReLoginVolleyService;
import com.evrefen.aura.utils.Utilities;
import com.google.android.material.appbar.MaterialToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Homepage extends Fragment implements View.OnClickListener{
    private static final String TAG2="Musicz";
    private static final String TAG="Homepage";
    /**
     * Null until onServiceConnected runs; every player action reads it, so the buttons depend on
     * the binding having completed.
     */
    private MultiMusicService multiMusicService;
    private ImageButton imgBtnPlayPause;
    private boolean musicBound=false;
    private Intent musicIntent;
    private TextView txtCurrentSong;
    private ChakraCardAdapter chakraCardAdapter;
    /**
     * Built by getMusic in setUpUI; its indices are the track indices held in
     * multiMusicService.currentPosition.
     */
    private List<SongsList> songsList;
    private SeekBar seekBarController;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    Handler handler;
    Runnable runnable;
    private ServiceConnection serviceConnection;
    private RecyclerView recyclerView;
    /**
     * True when the service was already running as the view was created, or once setControls has
     * started a track; setCurrentUIState restores the player UI only when it is set.
     */
    private boolean checkFlag=false;
    private RelativeLayout rl_loading_screen;
    private boolean isExpired;
    private LinearLayout ll_player;
    /**
     * Stays null if the application context lookup throws, and getMusic is then handed null.
     */
    private AssetManager assetManager=null;

    public Homepage() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_homepage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        FragmentActivity fragmentActivity=requireActivity();
        ll_player=view.findViewById(R.id.ll_include_controls);
        MaterialToolbar topAppBar = view.findViewById(R.id.topAppBar);
        topAppBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Toggles the player panel and consumes the click; any other menu item is left to
                // other handlers by returning false.
                if(menuItem.getItemId()==R.id.btnPlayer){
                    if(ll_player.getVisibility()==View.GONE){
                        ll_player.setVisibility(View.VISIBLE);
                    }
                    else{
                        ll_player.setVisibility(View.GONE);
                    }
                    return true;
                }
                else{
                    return false;
                }
            }
        });
        musicIntent=new Intent(getActivity(),MultiMusicService.class);

        // Starting the service before binding keeps it alive after onDestroyView unbinds, which is
        // why a later view can find it running and take the else branch.
        if (!isMyServiceRunning()) {
            requireActivity().startService(musicIntent);
            isMyServiceRunning();
        }
        else {
            checkFlag=true;
            Log.d(TAG,"Service running");
        }

        // music services
        try {
            assetManager = fragmentActivity.getApplicationContext().getAssets();
        } catch (NullPointerException e){
            Log.d(TAG,"Error: "+e.getMessage());
        }


        bindService();
        // music services end

        // recyclerview
        LinearLayoutManager layoutManager=new LinearLayoutManager(fragmentActivity);
        recyclerView=view.findViewById(R.id.recycler_chakra);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        chakraCardAdapter =new ChakraCardAdapter();
        recyclerView.setAdapter(chakraCardAdapter);
        // Recyclerview end

        // music player screen items
        txtCurrentSong =view.findViewById(R.id.curr_song_title);
        tvCurrentTime =view.findViewById(R.id.tv_current_time);
        tvTotalTime =view.findViewById(R.id.tv_total_time);
        seekBarController =view.findViewById(R.id.seek_bar_controller);
        imgBtnPlayPause =view.findViewById(R.id.img_btn_play);

        // Created on the main thread in onViewCreated, so every runnable posted to it updates
        // views on the UI thread.
        handler = new Handler();
        view.findViewById(R.id.img_btn_previous).setOnClickListener(this);
        view.findViewById(R.id.img_btn_next).setOnClickListener(this);
        imgBtnPlayPause.setOnClickListener(this);

        SharedPreferences sharedPreferences=fragmentActivity.getSharedPreferences("Aura",Context.MODE_PRIVATE);
        String serialNo=sharedPreferences.getString("serialNo",null);
        String expiryDate=sharedPreferences.getString("expiryDate",null);

        // Must follow the view lookups and the handler creation above, since the runnable it posts
        // uses all of them.
        setCurrentUIState();


        // The window ignores all touch input after this call.
        fragmentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // Assigned after bindService was called, but binding callbacks come later on the main
        // thread, so setUpUI receives this field already set.
        rl_loading_screen=view.findViewById(R.id.rl_loading_screen);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the player views go with this view: stop updating them and unbind; onViewCreated binds again
        handler.removeCallbacksAndMessages(null);
        // Clears the listener so that a track ending after the view is gone does not call
        // attachMusic, which touches the destroyed views.
        if(multiMusicService!=null && multiMusicService.mediaPlayer!=null){
            multiMusicService.mediaPlayer.setOnCompletionListener(null);
        }
        try {
            // unbindService throws IllegalArgumentException if the connection is not bound, which
            // the catch only logs.
            requireActivity().unbindService(serviceConnection);
        }
        catch (Exception e){
            Log.d(TAG,"Check any problem in unbinding"+e.getMessage());
        }
    }

    /**
     * Waits 100 ms before reading multiMusicService, which is assigned only when the connection is
     * made. If the service is playing, it restores the pause icon, duration, title and progress
     * loop; otherwise it shows the play icon.
     */
    private void setCurrentUIState(){
        Runnable runnable=()->{
            if(checkFlag){
                if(multiMusicService.isPlaying()){
                    Log.d(TAG,"run: isRunning");
                    imgBtnPlayPause.setImageResource(R.drawable.pause_icon);
                    seekBarController.setMax(multiMusicService.mediaPlayer.getDuration());
                    tvTotalTime.setText(Utilities.getTimeFormatted(multiMusicService.getDuration()));
                    txtCurrentSong.setText(getCurrentSongTitle());
                    playCycle();
                }
                else if(!multiMusicService.isPlaying()){
                    Log.d(TAG,"run: isNotRunning");
                    imgBtnPlayPause.setImageResource(R.drawable.play_icon);
                }

            }
        };
        handler.postDelayed(runnable,100);
    }

    /**
     * Pairs each file in the "songs" asset folder with the chakra name at the same index and a
     * fixed "30:00" label. For files ["a", "b"], entry 0 gets chakra_name[0] with path "a" and
     * entry 1 gets chakra_name[1] with path "b".
     */
    public void getMusic(AssetManager assets) {
        songsList = new ArrayList<>();
        String[] songFiles = null;
        try {
            songFiles = assets.list("songs");
        } catch (IOException e) {
            Log.e(TAG, "Failed to get asset file list.", e);
        }
        String[] chakra_name = getResources().getStringArray(R.array.chakra_name);
        int i = 1;
        for (String element : songFiles) {
            songsList.add(new SongsList(chakra_name[i - 1], "30:00", element));
            i++;
        }
    }

    /**
     * currentPosition is a track index into the chakra names, not a playback position.
     */
    private String getCurrentSongTitle(){
        String[] chakra_name=getResources().getStringArray(R.array.chakra_name);
        return chakra_name[multiMusicService.currentPosition];
    }

    /**
     * Syncs the seek bar maximum and progress and the elapsed-time text with the player. While
     * playing, it posts itself again every 100 ms; once playback stops, the loop ends on its own.
     */
    private void playCycle(){
        try {
            seekBarController.setMax(multiMusicService.mediaPlayer.getDuration());
            seekBarController.setProgress(multiMusicService.getCurrentPosition());
            tvCurrentTime.setText(Utilities.getTimeFormatted(multiMusicService.getCurrentPosition()));
            if(multiMusicService.isPlaying()){
                // Stored in the field so that onDestroyView's removeCallbacksAndMessages(null)
                // also cancels this pending step.
                runnable=()->playCycle();
                handler.postDelayed(runnable,100);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    private void bindService() {
        // The connection object is created once and reused, so the same instance can be passed to
        // unbindService in onDestroyView.
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    MultiMusicService.MultiMusicBinder multiMusicBinder = (MultiMusicService.MultiMusicBinder) service;
                    multiMusicService = multiMusicBinder.getService();
                    musicBound = true;
                    // The song list and the relogin request are set up only after the service
                    // exists, because ReLoginVolleyService is given the service instance.
                    setUpUI(requireActivity(),rl_loading_screen);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    musicBound = false;
                }
            };
        }
        try {
            requireActivity().bindService(musicIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e){
            Log.d(TAG,"Check any problem in binding"+e.getMessage());
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) requireActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the service class name among the running services reported by
        // ActivityManager.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MultiMusicService.class.getName().equals(service.service.getClassName())) {
                Log.d(TAG,"checking service is running true");
                return true;
            }
        }
        Log.d(TAG,"service not running");
        return false;
    }


    /**
     * Plays a single asset from "songs/". The button icon is reset to play first, and setControls
     * switches it to pause once playback starts. On a device that is not authorized, only a toast
     * is shown and the player is left as it was.
     */
    public void attachMusic(String path){
            imgBtnPlayPause.setImageResource(R.drawable.play_icon);
            if(multiMusicService.isAuthorizedDevice()){

                    try {
                        AssetFileDescriptor assetFileDescriptor=requireActivity().getAssets().openFd("songs/"+path);
                        // reset returns the shared player to its idle state so that a new data
                        // source can be set whatever it was doing before.
                        multiMusicService.mediaPlayer.reset();
                        multiMusicService.mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),assetFileDescriptor.getStartOffset(),assetFileDescriptor.getLength());
                        // Closing the descriptor right after setDataSource is enough, since the
                        // player has already been given the file.
                        assetFileDescriptor.close();
                        // A synchronous prepare, so setControls can call start immediately
                        // afterwards.
                        multiMusicService.mediaPlayer.prepare();
                        setControls();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    // Registered even when loading failed in the try block above. When a track
                    // finishes and playContinueFlag is set, the listener moves to the next index.
                    // At the last index it only shows a toast.
                    multiMusicService.mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                        imgBtnPlayPause.setImageResource(R.drawable.play_icon);
                        if(multiMusicService.playContinueFlag){
                            if(multiMusicService.currentPosition+1<songsList.size()){
                                attachMusic(songsList.get(multiMusicService.currentPosition+1).getPath());
                                multiMusicService.currentPosition++;
                                txtCurrentSong.setText(getCurrentSongTitle());
                            }
                            else {
                                Toast.makeText(requireActivity(),"PlayList Ended",Toast.LENGTH_SHORT).show();
                            }
                        }

                    });

        }
        else {
            Toast.makeText(requireActivity(),"Please connect to NST-BSC headset",Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Starts playback, begins the progress loop and marks both this fragment and the service as
     * having a loaded track, which the buttons check before acting.
     */
    private void setControls(){
        multiMusicService.mediaPlayer.start();
        playCycle();
        multiMusicService.checkFlag=true;
        checkFlag=true;
        if (multiMusicService.isPlaying()){
            imgBtnPlayPause.setImageResource(R.drawable.pause_icon);
            tvTotalTime.setText(Utilities.getTimeFormatted(multiMusicService.getDuration()));
            // Delayed 100 ms so that callers that increment currentPosition after attachMusic
            // returns (the next button and the completion listener) have done so before the title
            // is read.
            Runnable runnable=()->txtCurrentSong.setText(getCurrentSongTitle());
            handler.postDelayed(runnable,100);

        }
        seekBarController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // playCycle also moves the bar through setProgress; the fromUser check keeps those
                // programmatic updates from seeking the player back.
                if(fromUser){
                    multiMusicService.mediaPlayer.seekTo(progress);
                    tvCurrentTime.setText(Utilities.getTimeFormatted(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    private void setUpUI(FragmentActivity fragmentActivity, RelativeLayout rl_loading_screen) {
        SharedPreferences sharedPreferences=fragmentActivity.getSharedPreferences("Aura", Context.MODE_PRIVATE);
        String email=sharedPreferences.getString("email",null);
        String password=sharedPreferences.getString("password",null);
        String uuid= UUID.randomUUID().toString();
        // Rebuilds songsList from the assets each time the service connects, before it is handed
        // to ReLoginVolleyService.
        getMusic(assetManager);
        // Sends the stored email and password with a freshly generated random UUID on every
        // connection.
        new ReLoginVolleyService(requireView(),fragmentActivity, rl_loading_screen, chakraCardAdapter, multiMusicService,songsList).execute(email,password,uuid);
    }

    @Override
    public void onClick(View view) {
        SharedPreferences sharedPreferences=requireActivity().getSharedPreferences("Aura",Context.MODE_PRIVATE);
        isExpired=sharedPreferences.getBoolean("isExpired",false);
        switch (view.getId()){
            case R.id.img_btn_play:
                if(multiMusicService.isAuthorizedDevice()){
                    // The service's checkFlag is set by setControls, so play and pause only work
                    // after a track has been loaded.
                    if(multiMusicService.checkFlag){
                        if(multiMusicService.isPlaying()){
                            multiMusicService.mediaPlayer.pause();
                            imgBtnPlayPause.setImageResource(R.drawable.play_icon);
                        }
                        else if(!multiMusicService.isPlaying()){
                            multiMusicService.mediaPlayer.start();
                            imgBtnPlayPause.setImageResource(R.drawable.pause_icon);
                            playCycle();
                        }
                    }
                    else {
                        Toast.makeText(requireActivity(),"Select the Song ..",Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(requireActivity(),"Please connect to NST-BSC headset.",Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.img_btn_next:
                if(multiMusicService.checkFlag){
                    Log.d(TAG2,"next btn: "+multiMusicService.currentPosition);
                    if(multiMusicService.currentPosition+1<songsList.size()){
                        // attachMusic is called with the next index before currentPosition is
                        // incremented; for example, index 2 loads songsList[3] and then becomes 3.
                        attachMusic(songsList.get(multiMusicService.currentPosition+1).getPath());
                        multiMusicService.currentPosition++;
                    }
                    else {
                        Toast.makeText(requireActivity(),"Playlist Ended",Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(requireActivity(),"Select the Song ..",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.img_btn_previous:
                if(multiMusicService.checkFlag){
                    Log.d(TAG2,"previous btn: "+multiMusicService.currentPosition);
                    // getCurrentPosition() is the playback position, in the same units as the seek
                    // bar, while currentPosition is the track index. Past 10 units with index 2,
                    // songsList[1] is loaded and the index becomes 1. At index 0, or at 10 units
                    // or less, the current track is reloaded from the start.
                    if(multiMusicService.getCurrentPosition()>10){
                        if(multiMusicService.currentPosition-1>-1){
                            attachMusic(songsList.get(multiMusicService.currentPosition-1).getPath());
                            multiMusicService.currentPosition--;
                        }
                        else {
                            attachMusic(songsList.get(multiMusicService.currentPosition).getPath());
                        }
                    }
                    else {
                        attachMusic(songsList.get(multiMusicService.currentPosition).getPath());
                    }
                }
                else {
                    Toast.makeText(requireActivity(),"Select a Song . .",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

}
