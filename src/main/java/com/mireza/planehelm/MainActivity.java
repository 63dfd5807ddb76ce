/*
 * Runs a tilt-controlled helm screen: the user picks one of three helms, and accelerometer
 * readings then tilt and shift a background image while looping and one-shot sounds play. onCreate
 * builds the background drawables and MediaPlayer lists, all indexed by helm number; the nested
 * fragment wires the views and stores several of them back into activity fields. The fields state
 * and screen are shared by the fragment's click handlers, the sensor callback and the lifecycle
 * methods. Helms 1 and 2 stay locked until a rewarded video finishes, which is recorded through
 * sFun. Every return to a menu calls showAd, which spaces out full-screen ads.
 */
package com.mireza.planehelm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

/**
 * Receives unlock results from UnityAd via onOpenLock and accelerometer events via
 * SensorEventListener.
 */
public class MainActivity extends AppCompatActivity implements WazzTrackedActivity, UnityAd.UnityAdCallback, SensorEventListener {

    /**
     * Created and loaded in PlaceholderFragment.onCreateView, so it is null until the fragment's
     * view exists; showAd checks for that.
     */
    public InterstitialAd interstitial;

    private UnityAd unityAd;
    private WazzAdvertising wazzAdvertising;

    private SFun sFun;
    /**
     * Set by the fragment; onSensorChanged uses it only once state is above 0, which happens after
     * the view is built.
     */
    private RotatableImageView bg;
    private FrameLayout lbg;
    private FrameLayout.LayoutParams lp;
    /**
     * The helm chooser layout, kept here so onBackPressed can bring it back.
     */
    public View cho;

    private SensorManager sensorManager;

    /**
     * Most recent accelerometer axes, written only by onSensorChanged.
     */
    double ax, ay, az;
    double startacc = 0.0;

    /**
     * Background drawables, one per helm; index 0 to 2 matches screen.
     */
    private ArrayList<Drawable> bgs;
    private ArrayList<MediaPlayer> sound_idle;
    private ArrayList<MediaPlayer> sound_up;
    private ArrayList<MediaPlayer> sound_down;
    private ArrayList<MediaPlayer> sound_left;
    private ArrayList<MediaPlayer> sound_right;
    private ArrayList<MediaPlayer> sound_beep;

    /**
     * 0 while the start screen or chooser is showing and 1 while a helm is active; sensor handling
     * and back-button behaviour both depend on it.
     */
    private int state = 0;
    /**
     * Currently chosen helm, 0 to MAX_SCREEN-1, used to index bgs and every per-helm sound list.
     */
    private int screen = 0;
    private final int MAX_SCREEN = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // When the activity is recreated, the fragment manager restores the existing fragment, and
        // adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        wazzAdvertising = new WazzAdvertising(this);
        wazzAdvertising.loadAd();

        // The callback must be in place before any video can complete, because UnityAd.onHide
        // calls it.
        unityAd = new UnityAd(this);
        unityAd.setCallback(this);
        sFun = new SFun(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        bgs = new ArrayList<Drawable>();

        bgs.add(getResources().getDrawable(R.drawable.bg1));
        bgs.add(getResources().getDrawable(R.drawable.bg2));
        bgs.add(getResources().getDrawable(R.drawable.bg3));

        // Each sound list holds one player per helm, at the same index as bgs.
        sound_idle = new ArrayList<MediaPlayer>();
        sound_idle.add(MediaPlayer.create(this, R.raw.idle1));
        sound_idle.add(MediaPlayer.create(this, R.raw.idle2));
        sound_idle.add(MediaPlayer.create(this, R.raw.idle3));

        sound_up = new ArrayList<MediaPlayer>();
        sound_up.add(MediaPlayer.create(this, R.raw.up1));
        sound_up.add(MediaPlayer.create(this, R.raw.up2));
        sound_up.add(MediaPlayer.create(this, R.raw.up3));

        sound_down = new ArrayList<MediaPlayer>();
        sound_down.add(MediaPlayer.create(this, R.raw.down1));
        sound_down.add(MediaPlayer.create(this, R.raw.down2));
        sound_down.add(MediaPlayer.create(this, R.raw.down3));

        sound_left = new ArrayList<MediaPlayer>();
        sound_left.add(MediaPlayer.create(this, R.raw.down1));
        sound_left.add(MediaPlayer.create(this, R.raw.down1));
        sound_left.add(MediaPlayer.create(this, R.raw.down1));

        sound_right = new ArrayList<MediaPlayer>();
        sound_right.add(MediaPlayer.create(this, R.raw.down1));
        sound_right.add(MediaPlayer.create(this, R.raw.down1));
        sound_right.add(MediaPlayer.create(this, R.raw.down1));

        // Beeps are played at random by tapping the background, so this list can hold any count
        // greater than zero.
        sound_beep = new ArrayList<MediaPlayer>();
        sound_beep.add(MediaPlayer.create(this, R.raw.beep1));
        sound_beep.add(MediaPlayer.create(this, R.raw.beep2));
        sound_beep.add(MediaPlayer.create(this, R.raw.beep3));
        sound_beep.add(MediaPlayer.create(this, R.raw.beep4));
        sound_beep.add(MediaPlayer.create(this, R.raw.beep5));
        sound_beep.add(MediaPlayer.create(this, R.raw.beep6));
        sound_beep.add(MediaPlayer.create(this, R.raw.beep7));
    }

    /**
     * pause keeps each player's position, which is why the code that starts a clip calls seekTo(0)
     * first.
     */
    public void stopSound(){
        // Reads index 0 to MAX_SCREEN-1 of every helm's list, so each needs at least MAX_SCREEN
        // players.
        for(int i=0;i<MAX_SCREEN;i++){
            if(sound_up.get(i).isPlaying()){
                sound_up.get(i).pause();
            }
            if(sound_down.get(i).isPlaying()){
                sound_down.get(i).pause();
            }
            if(sound_left.get(i).isPlaying()){
                sound_left.get(i).pause();
            }
            if(sound_right.get(i).isPlaying()){
                sound_right.get(i).pause();
            }
            if(sound_idle.get(i).isPlaying()){
                sound_idle.get(i).pause();
            }
        }
        // Beeps are not tied to a helm, so every one of them is paused.
        for(int i=0;i<sound_beep.size();i++){
            if(sound_beep.get(i).isPlaying()){
                sound_beep.get(i).pause();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * true when the next accelerometer event may be handled; onSensorChanged clears it and
     * updRunnable sets it again.
     */
    private boolean timerOff = true;
    /**
     * Latches so a tilt starts its clip once rather than on every event; they reset only when ay
     * returns to between -2 and 2.
     */
    private boolean isLeft = false;
    private boolean isRight = false;
    private boolean isUp = false;
    private boolean isDown = false;

    // Re-enables sensor handling after the throttle delay
    final Handler updHdl = new Handler();
    Runnable updRunnable = new Runnable() {
        public void run() {
            timerOff = true;
        }
    };

    /**
     * While a helm is active, it redraws bg and, at most once every 30 ms, turns the accelerometer
     * reading into sounds and into bg's angle and top margin.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(state>0){
            // Redraws on every event, including the ones the 30 ms gate skips.
            bg.invalidate();

            if(timerOff) {
                timerOff=false;
                // Events arriving before this runnable fires are ignored except for the redraw.
                updHdl.postDelayed(updRunnable, 30);


                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    ax = event.values[0];
                    ay = event.values[1];
                    az = event.values[2];

                    // With ay = 3 this branch runs once: it pauses sound_down for the helm and
                    // restarts sound_up from the start; it stays latched until ay is back within
                    // -2 to 2.
                    if (ay>2) {
                        if(!isDown) {
                            isDown = true;
                            if(sound_down.get(screen).isPlaying())sound_down.get(screen).pause();
                            if(!sound_up.get(screen).isPlaying()) {
                                sound_up.get(screen).seekTo(0);
                                sound_up.get(screen).start();
                            }
                        }
                    } else if (ay<-2) {
                        if(!isUp) {
                            isUp=true;
                            if(sound_up.get(screen).isPlaying())sound_up.get(screen).pause();
                            if(!sound_down.get(screen).isPlaying()) {
                                sound_down.get(screen).seekTo(0);
                                sound_down.get(screen).start();
                            }
                        }
                    } else {
                        isUp = false;
                        isDown = false;
                    }

                    // The angle is ay scaled by -4, so ay = 3 gives -12 and ay = -2.5 gives 10.
                    bg.setTAngle((int)(-ay*4));

                    lp = (FrameLayout.LayoutParams) bg.getLayoutParams();
                    // The cast applies to -az before the multiply, so az = 9.8 gives (int)-9.8 =
                    // -9, then -45.
                    lp.topMargin = (int)-az *5;
                    bg.setLayoutParams(lp);
                }
            }
        }
    }

    private int countGames = 0;
    /**
     * Alternates two ad sources by countGames before incrementing it: 0 and 2 show the
     * interstitial, 4 shows the WazzAdvertising ad, 6 the interstitial, 8 WazzAdvertising, and odd
     * counts show nothing; an ad that is not ready is skipped and the turn is not retried.
     */
    private void showAd(){

            if(countGames%4==0&&countGames>1) {
                if (wazzAdvertising.isAdReady()) {
                    wazzAdvertising.showAd();
                }
            } else {
                if(countGames%2==0){
                    if(interstitial != null && interstitial.isLoaded()){
                        interstitial.show();
                    }
                }
            }
        countGames++;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the menu key stops the system from handling it.
        if ( keyCode == KeyEvent.KEYCODE_MENU ) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // With a helm active, back returns to the chooser instead of leaving the activity.
        if(state==1) {
            if(cho != null) {
                cho.clearAnimation();
                cho.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.Landing)
                        .duration(300)
                        .playOn(cho);
            }
            state = 0;
            stopSound();
            showAd();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        // Playing sounds would otherwise keep going after the activity leaves the screen, and
        // tilt would start new ones.
        stopSound();
        // Unregistering stops accelerometer events while the activity is hidden; onResume
        // registers again.
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        unityAd.onResume();
        // Re-registered on each resume to match the unregister in onPause.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        // The idle loop paused in onPause plays on while a helm is active.
        if(state==1) sound_idle.get(screen).start();
    }

    @Override
    public void onDestroy() {
        // After release these players can no longer be used, so nothing may start sounds after
        // this point.
        super.onDestroy();
        stopSound();
        for(int i=0;i<MAX_SCREEN;i++){
            sound_up.get(i).release();
            sound_down.get(i).release();
            sound_left.get(i).release();
            sound_right.get(i).release();
            sound_idle.get(i).release();
        }
        for(int i=0;i<sound_beep.size();i++){
            sound_beep.get(i).release();
        }
    }

    @Override
    public void onOpenLock(){
        // Called after an unskipped rewarded video; screen still holds the helm that setHelm tried
        // to open, so that helm is the one stored as unlocked.
        sFun.setVar("choose" + screen, "1");
        checkLock();
    }

    public void checkLock(){
        // An empty stored value means the helm is locked: choose1 controls the lock overlay on b2
        // and choose2 the one on b3.
        if(sFun.getVar("choose1").equals("")){
            findViewById(R.id.b2_lock).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.b2_lock).setVisibility(View.INVISIBLE);
        }
        if(sFun.getVar("choose2").equals("")){
            findViewById(R.id.b3_lock).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.b3_lock).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getActivityName() {
        return "MainActivity";
    }

    /**
     * Builds the UI and binds every control to the activity's fields and methods; it must be
     * attached to a MainActivity because of the cast below.
     */
    public static class PlaceholderFragment extends Fragment {

        private View contentView;
        private int adCnt = 0;
        private MainActivity activity;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            contentView = rootView;
            activity = (MainActivity) getActivity();

            // Keeps the display awake while the user tilts the device without touching it.
            rootView.setKeepScreenOn(true);

            AdView adView = rootView.findViewById(R.id.adVi);
            final AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            adView.loadAd(adRequest);

            // Stored on the activity so showAd can reach it.
            activity.interstitial = new InterstitialAd(getActivity());
            activity.interstitial.setAdUnitId("YOUR_AD_UNIT_ID");

            final AdRequest adRequestI = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            activity.interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Loading again on close means the next showAd turn can find a loaded ad.
                    activity.interstitial.loadAd(adRequestI);
                }
            });
            activity.interstitial.loadAd(adRequest);

            activity.bg = rootView.findViewById(R.id.bg);
            activity.lbg = rootView.findViewById(R.id.lbg);

            final ImageView ibg = rootView.findViewById(R.id.ibg);

            final ImageView start = rootView.findViewById(R.id.start_screen);

            ibg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for(int i=0;i<activity.sound_beep.size();i++)if(activity.sound_beep.get(i).isPlaying())activity.sound_beep.get(i).pause();
                    // Picks an index from 0 to size-1; with 7 beeps and a random value of 0.5, 3.5
                    // - 1 = 2.5, which rounds up to 3.
                    int snd = (int)Math.ceil(Math.random() * activity.sound_beep.size() - 1);
                    activity.sound_beep.get(snd).seekTo(0);
                    activity.sound_beep.get(snd).start();
                    // Tapping the background also dismisses the start screen without its exit
                    // animation.
                    start.setVisibility(View.INVISIBLE);
                }
            });

            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    start.clearAnimation();

                    YoYo.with(Techniques.TakingOff)
                            .duration(300)
                            .withListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Hiding waits for the exit animation to finish so the
                                    // animation stays visible.
                                    start.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            })
                            .playOn(start);

                    // Refreshes the lock overlays before the chooser is seen, since a video may
                    // have unlocked a helm.
                    activity.checkLock();

                    activity.showAd();
                }
            });

            final ImageView menu = rootView.findViewById(R.id.menu);

            final RelativeLayout chooser = rootView.findViewById(R.id.chooser);
            activity.cho = chooser;

            rootView.findViewById(R.id.b1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setHelm(0);
                }
            });
            rootView.findViewById(R.id.b2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setHelm(1);
                }
            });
            rootView.findViewById(R.id.b3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setHelm(2);
                }
            });

            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooser.setVisibility(View.VISIBLE);
                    chooser.clearAnimation();
                    YoYo.with(Techniques.Landing)
                            .duration(300)
                            .playOn(chooser);

                    // Leaving the helm here stops sensor handling, and stopSound silences the idle
                    // loop along with any tilt clips.
                    activity.state = 0;
                    activity.stopSound();

                    activity.showAd();
                }
            });

            rootView.findViewById(R.id.back2start).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    start.setVisibility(View.VISIBLE);
                    start.clearAnimation();
                    YoYo.with(Techniques.Landing)
                            .duration(300)
                            .playOn(start);

                    // Same reset as the menu button, but it returns to the start screen rather
                    // than the chooser.
                    activity.state = 0;
                    activity.stopSound();

                    activity.showAd();

                }
            });

            return rootView;
        }

        private void setHelm(int h){
            // screen is set before the lock check so onOpenLock knows which helm to unlock. Helm 0
            // is always free; helms 1 and 2 open the video offer while their stored value is
            // empty.
            activity.screen = h;

            // Locked helms are unlocked by watching a rewarded video
            if(activity.sFun.getVar("choose"+activity.screen).equals("") && activity.screen>0){
                activity.unityAd.show();
            } else {
                activity.showAd();

                contentView.findViewById(R.id.chooser).clearAnimation();

                YoYo.with(Techniques.TakingOff)
                        .duration(300)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                contentView.findViewById(R.id.chooser).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .playOn(contentView.findViewById(R.id.chooser));
                // From here onSensorChanged begins handling tilt for this helm.
                activity.state = 1;
                // Silences the previous helm's clips before the new helm's idle loop starts.
                activity.stopSound();
                ((ImageView) contentView.findViewById(R.id.ibg)).setImageDrawable(activity.bgs.get(h));

                // The idle loop starts from the beginning and repeats until stopSound pauses it.
                activity.sound_idle.get(activity.screen).seekTo(0);
                activity.sound_idle.get(activity.screen).setLooping(true);
                activity.sound_idle.get(activity.screen).start();
            }
        }
    }
}
