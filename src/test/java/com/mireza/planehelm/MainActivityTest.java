/*
 * Drives MainActivity under Robolectric through its start screen, helm chooser and helm, checking
 * views, stored unlocks, sounds, sensor listening and ads. setUp gives every media source a short
 * duration and registers an accelerometer before the activity is built, so players can prepare and
 * the activity finds a sensor. Helpers tap a view and then run the main looper for a second, read
 * the activity's private MediaPlayer lists by reflection, and send fake accelerometer readings to
 * every listener. Unlocks live in SFun's stored values, so they outlast a rebuilt activity within
 * one test.
 */
package com.mireza.planehelm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.ads.android.UnityAds;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SensorManager sensorManager;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Every data source reports 500 ms of media and no preparation delay, so each player the
        // activity creates can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Added before the activity is built, so a default accelerometer already exists when it
        // starts; launch() then checks that the activity is a listener.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        start();
    }

    /** Builds the activity as Android starts it, as after a launch or a restart. */
    private void start() {
        // setup() takes the activity through create, start and resume, so each test begins with a
        // resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        // Running the looper for a second lets posted or delayed work from the click happen, such
        // as showing a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @SuppressWarnings("unchecked")
    private List<MediaPlayer> sounds(String list) throws Exception {
        // The name must be a MainActivity field holding a List of MediaPlayer, or getDeclaredField
        // throws NoSuchFieldException.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField(list);
        field.setAccessible(true);
        return (List<MediaPlayer>) field.get(activity);
    }

    private void tilt(float ay, float az) {
        // Values are x, y, z with x always 0, so only y and z vary the tilt.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{0, ay, az}).build());
    }

    private int topMargin() {
        // The bg view's top margin shows how far the horizon has moved.
        return ((FrameLayout.LayoutParams) view(R.id.bg).getLayoutParams()).topMargin;
    }

    @Test
    public void launch() throws Exception {
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, view(R.id.start_screen).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.chooser).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.b2_lock).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.b3_lock).getVisibility());
        assertTrue(shadowOf(sensorManager).hasListener(activity));
        // Seven beep players; later tests use indices 0 and 6.
        assertEquals(7, sounds("sound_beep").size());
    }

    @Test
    public void tapStartShowsChooserWithStoredUnlocks() {
        // Stored before the start tap so the chooser reads it: "1" under choose1 hides only the b2
        // lock.
        new SFun(activity).setVar("choose1", "1");
        tap(R.id.start_screen);
        assertEquals(View.INVISIBLE, view(R.id.start_screen).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.b2_lock).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.b3_lock).getVisibility());
    }

    @Test
    public void lockedHelmAsksBeforeVideoAndUnlocksNothingWithout() {
        tap(R.id.start_screen);
        tap(R.id.b2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so only the two buttons close it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(R.string.video), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertEquals(activity.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // With no video ready, OK shows the notdownload toast, stores nothing and leaves the
        // chooser up.
        tap(R.id.b2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.notdownload), ShadowToast.getTextOfLatestToast());
        assertEquals("", new SFun(activity).getVar("choose1"));
        assertEquals(View.VISIBLE, view(R.id.chooser).getVisibility());
    }

    @Test
    public void videoWatchedThroughUnlocksHelmForGood() throws Exception {
        tap(R.id.start_screen);
        // The ready video will report itself skipped, so confirming b3 leaves choose2 empty.
        UnityAds.readyVideo(true);
        tap(R.id.b3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", new SFun(activity).getVar("choose2"));

        // This video plays through, so confirming b2 stores "1" under choose1 and hides its lock.
        UnityAds.readyVideo(false);
        tap(R.id.b2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", new SFun(activity).getVar("choose1"));
        assertEquals(View.INVISIBLE, view(R.id.b2_lock).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.b3_lock).getVisibility());

        // A full teardown and a new activity; only the stored preference carries the unlock over.
        controller.pause().stop().destroy();
        start();
        tap(R.id.start_screen);
        assertEquals(View.INVISIBLE, view(R.id.b2_lock).getVisibility());
        // Cleared so that a null latest dialog proves the unlocked b2 opens without asking.
        ShadowDialog.reset();
        tap(R.id.b2);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.INVISIBLE, view(R.id.chooser).getVisibility());
        assertTrue(sounds("sound_idle").get(1).isPlaying());
    }

    @Test
    public void openHelmShowsItsPictureAndLoopsItsIdleSound() throws Exception {
        tap(R.id.start_screen);
        tap(R.id.b1);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.INVISIBLE, view(R.id.chooser).getVisibility());
        // Choosing b1 sets the helm picture from bg1.
        assertEquals(R.drawable.bg1, shadowOf(((ImageView) view(R.id.ibg)).getDrawable()).getCreatedFromResId());
        MediaPlayer idle = sounds("sound_idle").get(0);
        assertTrue(idle.isPlaying());
        assertTrue(idle.isLooping());
    }

    /** Records the angle that a view's drawing turns the canvas by. */
    private static class TurnCanvas extends Canvas {
        /**
         * Sum of every rotate call, so several turns during one draw add up.
         */
        float degrees;

        @Override
        public void rotate(float degrees) {
            this.degrees += degrees;
            super.rotate(degrees);
        }
    }

    @Test
    public void tiltMovesHorizonAndPlaysUpDownSoundsOnlyWithHelmActive() throws Exception {
        MediaPlayer up = sounds("sound_up").get(0);
        MediaPlayer down = sounds("sound_down").get(0);
        // Before a helm is chosen, a tilt neither moves the horizon nor plays a sound.
        tilt(3, 9.81f);
        assertEquals(0, topMargin());
        assertFalse(up.isPlaying());

        tap(R.id.start_screen);
        tap(R.id.b1);
        tilt(3, 9.81f);
        // With a helm active, y 3 and z 9.81 move the horizon up 45 and turn it by -12 degrees.
        assertEquals(-45, topMargin());
        TurnCanvas canvas = new TurnCanvas();
        view(R.id.bg).draw(canvas);
        assertEquals(-12, canvas.degrees, 0);
        assertTrue(up.isPlaying());

        up.pause();
        // A reading sent right after the previous one leaves the margin at -45.
        tilt(-3, 0);
        assertEquals(-45, topMargin());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        // After 30 ms this reading is applied: y 3 with z 0 sets the margin back to 0 without
        // starting the paused up sound again.
        tilt(3, 0);
        assertFalse(up.isPlaying());
        assertEquals(0, topMargin());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        // Another 30 ms later a negative y starts the down sound.
        tilt(-3, 0);
        assertTrue(down.isPlaying());
    }

    @Test
    public void tapPictureBeepsOnceAndHidesStartScreen() throws Exception {
        List<MediaPlayer> beeps = sounds("sound_beep");
        // Two beeps already play; after the click exactly one plays, so the click stops the others
        // and starts a single beep.
        beeps.get(0).start();
        beeps.get(6).start();
        view(R.id.ibg).performClick();
        assertEquals(View.INVISIBLE, view(R.id.start_screen).getVisibility());
        assertEquals(1, beeps.stream().filter(MediaPlayer::isPlaying).count());
    }

    @Test
    public void menuAndBack2startLeaveTheHelm() throws Exception {
        MediaPlayer idle = sounds("sound_idle").get(0);
        tap(R.id.start_screen);
        tap(R.id.b1);
        // Menu returns to the chooser, stops the idle loop and stops tilts from moving the
        // horizon.
        tap(R.id.menu);
        assertEquals(View.VISIBLE, view(R.id.chooser).getVisibility());
        assertFalse(idle.isPlaying());
        tilt(3, 9.81f);
        assertEquals(0, topMargin());

        tap(R.id.b1);
        tap(R.id.back2start);
        assertEquals(View.VISIBLE, view(R.id.start_screen).getVisibility());
        assertFalse(idle.isPlaying());
        tilt(3, 9.81f);
        assertEquals(0, topMargin());
    }

    @Test
    public void backLeavesHelmThenActivityAndMenuKeyIsConsumed() throws Exception {
        tap(R.id.start_screen);
        tap(R.id.b1);
        // The first back leaves the helm for the chooser without finishing; the second finishes
        // the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view(R.id.chooser).getVisibility());
        assertFalse(sounds("sound_idle").get(0).isPlaying());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The menu key is reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    /** An interstitial that is always loaded, counting what is asked of it. */
    @Implements(InterstitialAd.class)
    public static class LoadedInterstitial {
        /**
         * Static, so counts run on across activities; shows is reset by the test and loads is read
         * as a difference.
         */
        static int loads;
        static int shows;

        @Implementation
        protected void loadAd(AdRequest request) {
            loads++;
        }

        @Implementation
        protected boolean isLoaded() {
            return true;
        }

        @Implementation
        protected void show() {
            shows++;
        }
    }

    @Test
    @Config(shadows = LoadedInterstitial.class, instrumentedPackages = "com.google.android.gms.ads")
    public void adsRotateBetweenScreens() {
        LoadedInterstitial.shows = 0;
        // Cumulative interstitial shows after each tap in the order start, b1, menu, b1, menu, b1,
        // menu: the start tap and the first and third menu taps show one, b1 taps show none.
        int[] interstitials = {1, 1, 2, 2, 2, 2, 3};
        for (int count = 0; count < interstitials.length; count++) {
            tap(count == 0 ? R.id.start_screen : count % 2 == 1 ? R.id.b1 : R.id.menu);
            assertEquals("count " + count, interstitials[count], LoadedInterstitial.shows);
            // The second menu tap, count 4, shows the Wazz toast in place of an interstitial; no
            // other tap shows a toast.
            assertEquals("count " + count, count == 4 ? "Wazz ad" : null, ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        int loads = LoadedInterstitial.loads;
        // Closing an interstitial loads the next one.
        activity.interstitial.getAdListener().onAdClosed();
        assertEquals(loads + 1, LoadedInterstitial.loads);
    }

    @Test
    public void pauseSilencesSoundsAndTiltResumeRestoresThemDestroyReleasesPlayers() throws Exception {
        List<MediaPlayer> beeps = sounds("sound_beep");
        beeps.get(6).start();
        sounds("sound_idle").get(2).start();
        // Pausing stops playing players and unregisters the activity from the sensor.
        controller.pause();
        assertFalse(beeps.get(6).isPlaying());
        assertFalse(sounds("sound_idle").get(2).isPlaying());
        assertFalse(shadowOf(sensorManager).hasListener(activity));

        // With no activity, canShow is false until resume hands an activity back to UnityAds.
        UnityAds.changeActivity(null);
        controller.resume();
        UnityAds.readyVideo(false);
        assertTrue(UnityAds.canShow());
        assertTrue(shadowOf(sensorManager).hasListener(activity));

        controller.pause().stop().destroy();
        // After destroy each player in all six lists is in the END state, meaning it was released.
        for (String list : new String[]{"sound_idle", "sound_up", "sound_down", "sound_left", "sound_right", "sound_beep"}) {
            for (MediaPlayer player : sounds(list)) {
                assertEquals(list, ShadowMediaPlayer.State.END, shadowOf(player).getState());
            }
        }
    }
}
