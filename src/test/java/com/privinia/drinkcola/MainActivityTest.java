/*
 * Robolectric tests drive MainActivity from the menu through the drink chooser, the filling and
 * draining glass, the unlock popup and back navigation, checking views, sounds, animations and
 * ads. Each test starts from Launcher.launch(), then setUp idles briefly and records the water
 * layer's resting Y and the display height that every fill and drain check measures against.
 * Private state such as sounds, fruit animator sets and the Unity ad is read by reflection, and
 * shown ads are counted from log lines tagged "Ads". Simulated time moves only through idle(),
 * while tilt() also sleeps real time before each sensor event.
 */
package com.privinia.drinkcola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private View layer;
    /**
     * Y of the water layer before any pour; back navigation must return the layer exactly here.
     */
    private float startY;
    /**
     * Display height in pixels; a full glass is expected to sit 0.7 of it above the resting
     * position.
     */
    private float displayH;

    @Before
    public void setUp() throws Exception {
        activity = Launcher.launch();
        // Runs posted layout work first so that the layer's Y is final when read.
        idle(100);
        layer = activity.findViewById(R.id.waterup_layout);
        startY = layer.getY();
        displayH = activity.getResources().getDisplayMetrics().heightPixels;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Resolves ids by name so tests can loop over choose1 to choose12 and their "_lock" views;
     * getIdentifier gives 0 when no such id exists.
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Lets ms pass on the main looper, a frame at a time. */
    private void idle(long ms) {
        // Steps in 15 ms frames until the total reaches ms, so the time rounds up: idle(100) runs
        // 7 steps, 105 ms, and idle(4100) runs 274 steps, 4110 ms.
        for (long t = 0; t < ms; t += 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        }
    }

    /** The app reads the accelerometer at most once per 100 ms of the wall clock, so each reading waits that long. */
    private void tilt(float x, float y, float z) throws InterruptedException {
        // idle() moves only Robolectric's simulated clock, so a real sleep is needed to get past
        // the gap between readings.
        Thread.sleep(110);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Delivers to every registered listener one reading from the accelerometer that Launcher
        // registered.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
    }

    private Object field(String name) throws Exception {
        // Looks fields up by their exact name, so renaming one in MainActivity makes these tests
        // throw NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @SuppressWarnings("unchecked")
    private List<AnimatorSet> fruitSets() throws Exception {
        // The field "as" is expected to hold one AnimatorSet per fruit; the cast is unchecked.
        return (List<AnimatorSet>) field("as");
    }

    private boolean playing(String sound) throws Exception {
        MediaPlayer player = (MediaPlayer) field(sound);
        // A null player counts as silent, since the activity is expected to clear sound fields
        // after back and before any shake.
        return player != null && player.isPlaying();
    }

    private int shownAds(String kind) {
        // Filters by message prefix: the ad libraries log "interstitial ..." and "video ..." under
        // the tag "Ads".
        return (int) ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith(kind)).count();
    }

    /** Opens drink n from the menu and waits the 4 s that the glass takes to fill. */
    private void pour(int n) {
        // Drink n must be unlocked; a locked one opens the popup instead and the glass never
        // fills.
        click(R.id.playText);
        click(id("choose" + n));
        idle(4100);
    }

    @Test
    public void startOpensTheMenuFullScreen() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Tests the single fullscreen bit of the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(activity.getSupportActionBar());
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.choose_layout).getVisibility());
        assertEquals(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM,
                TextViewCompat.getAutoSizeTextType((TextView) view(R.id.playText)));
    }

    @Test
    public void playShowsTwelveDrinksWithLocks() {
        click(R.id.playText);
        assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.choose_layout).getVisibility());
        for (int n = 1; n <= 12; n++) {
            String name = "choose" + n;
            assertTrue(view(id(name)).isShown());
            int lock = id(name + "_lock");
            // && binds tighter than ||, so drinks 5, 6, 9, 10 and 11 expect a visible lock and the
            // rest none; lock != 0 makes a drink without a lock view count as unlocked instead of
            // looking up id 0.
            assertEquals(name, n == 5 || n == 6 || n >= 9 && n <= 11, lock != 0 && view(lock).isShown());
        }
    }

    @Test
    public void pouringADrinkFillsTheGlass() throws Exception {
        click(R.id.playText);
        click(R.id.choose7);
        assertTrue(view(R.id.water_layout).isShown());
        assertEquals(View.INVISIBLE, view(R.id.choose_layout).getVisibility());
        assertTrue(((ImageView) view(R.id.water)).getDrawable() != null);
        AnimationDrawable surface = (AnimationDrawable) ((ImageView) view(R.id.waterup)).getDrawable();
        assertEquals(3, surface.getNumberOfFrames());
        assertTrue(surface.isRunning());
        assertTrue(playing("sound_in"));
        // Drink 7 is expected to carry five fruit.
        assertEquals(5, ((ViewGroup) view(R.id.fruit_layout)).getChildCount());
        idle(4100);
        assertTrue(((ViewGroup) view(R.id.bubble_layout)).getChildCount() > 0);
        // Full means raised by 0.7 of the display, within 1 pixel: on an 800 pixel display, a
        // translation of -560.
        assertEquals(-0.7f * displayH, layer.getTranslationY(), 1);
        // The extra 7 s lets every fruit animation start.
        idle(7000);
        for (AnimatorSet fruit : fruitSets()) {
            assertTrue(fruit.isStarted());
            assertEquals(3, fruit.getChildAnimations().size());
        }
    }

    @Test
    public void aPlainDrinkHasNoFruitOrBubbles() {
        pour(1);
        assertEquals(0, ((ViewGroup) view(R.id.fruit_layout)).getChildCount());
        assertEquals(0, ((ViewGroup) view(R.id.bubble_layout)).getChildCount());
    }

    @Test
    public void tiltingDrainsTheGlass() throws Exception {
        pour(1);
        tilt(8, 0, 0);
        // An x reading of 8 is expected to tilt the layer 54 degrees; the next test expects 27
        // degrees for 3.
        assertEquals(54f, layer.getRotation(), 0);
        assertTrue(playing("sound_out"));
        idle(1000);
        // Draining moves the layer down, so after 1 s its Y is more than 1 pixel below the full
        // position of startY minus 0.7 of the display.
        assertTrue(layer.getY() > startY - 0.7f * displayH + 1);
        assertFalse(view(R.id.shake).isShown());
        idle(10000);
        // Empty means a full display height below full, at startY plus 0.3 of the display; only
        // then is the shake hint shown.
        assertTrue(layer.getY() >= startY + 0.3f * displayH);
        assertTrue(view(R.id.shake).isShown());

        // A second activity, paused then resumed, checks that the sensor listener is dropped on
        // pause and registered again on resume.
        ActivityController<MainActivity> paused = Robolectric.buildActivity(MainActivity.class).setup().pause();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(sensors).hasListener(paused.get()));
        paused.resume();
        assertTrue(shadowOf(sensors).hasListener(paused.get()));
    }

    @Test
    public void aSmallTiltDoesNotDrainAndTiltingBackPauses() throws Exception {
        pour(1);
        float full = layer.getY();
        tilt(3, 0, 0);
        assertEquals(27f, layer.getRotation(), 0);
        idle(1000);
        // A 3 unit tilt rotates the glass but must not drain it.
        assertEquals(full, layer.getY(), 0);
        tilt(8, 0, 0);
        idle(1000);
        tilt(0, 0, 0);
        assertFalse(playing("sound_out"));
        // Lets any draining already under way settle before the paused level is measured.
        idle(500);
        float paused = layer.getY();
        idle(1000);
        assertEquals(paused, layer.getY(), 0);
        tilt(8, 0, 0);
        idle(1000);
        assertTrue(playing("sound_out"));
        assertTrue(layer.getY() > paused);
    }

    @Test
    public void shakeRefillsADrainedGlass() throws Exception {
        pour(1);
        tilt(8, 0, 0);
        idle(10000);
        // A level reading first keeps the shake apart from the draining tilt.
        tilt(0, 0, 0);
        tilt(0, 20, 20);
        assertTrue(playing("sound_shake"));
        assertFalse(view(R.id.shake).isShown());
        idle(4100);
        assertEquals(-0.7f * displayH, layer.getTranslationY(), 1);
    }

    @Test
    public void aShakeBeforeTheGlassIsDrainedDoesNothing() throws Exception {
        pour(1);
        tilt(0, 0, 0);
        tilt(0, 20, 20);
        // A shake on a glass that is not empty must not even create the shake sound.
        assertNull(field("sound_shake"));
        assertEquals(-0.7f * displayH, layer.getTranslationY(), 1);
    }

    @Test
    public void watchingTheVideoUnlocksADrinkForGood() throws Exception {
        click(R.id.playText);
        click(R.id.choose5);
        assertTrue(view(R.id.popup).isShown());
        assertFalse(view(R.id.water_layout).isShown());
        // The video is shown and reported finished at once, so the unlock happens before the next
        // assertion.
        click(R.id.popup_ok);
        assertEquals(1, shownAds("video"));
        assertFalse(view(R.id.popup).isShown());
        assertFalse(view(R.id.choose5_lock).isShown());
        click(R.id.choose5);
        assertTrue(view(R.id.water_layout).isShown());

        // A fresh activity shows that the unlock outlasts the activity instance, while drink 6
        // stays locked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.playText);
        assertEquals(View.INVISIBLE, view(R.id.choose5_lock).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.choose6_lock).getVisibility());
    }

    @Test
    public void closingThePopupOrSkippingTheVideoUnlocksNothing() throws Exception {
        click(R.id.playText);
        click(R.id.choose6);
        click(R.id.popup_close);
        assertFalse(view(R.id.popup).isShown());
        ((UnityAd) field("unityAd")).onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        click(R.id.choose6);
        assertTrue(view(R.id.popup).isShown());
        assertFalse(view(R.id.water_layout).isShown());
    }

    @Test
    public void everySecondScreenChangeShowsAnInterstitial() {
        click(R.id.playText);
        assertEquals(0, shownAds("interstitial"));
        // Menu to chooser shows no ad, chooser to glass shows one, back shows none, and play shows
        // the second; each show is possible at once because the interstitial reloads as soon as it
        // closes.
        click(R.id.choose1);
        assertEquals(1, shownAds("interstitial"));
        activity.onBackPressed();
        assertEquals(1, shownAds("interstitial"));
        click(R.id.playText);
        assertEquals(2, shownAds("interstitial"));
    }

    @Test
    public void moreGamesOpensTheStoreOrElseTheWebPage() {
        click(R.id.moreText);
        // Without activity checks every start succeeds, so the store link is used.
        assertEquals(Uri.parse("market://search?q=pub:Sample+Studio"), shadowOf(activity).getNextStartedActivity().getData());

        Uri web = Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // Now starting an intent that nothing resolves throws, and only the web page has a
        // resolver, so the app is expected to fall back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.moreText);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backReturnsToTheMenuAndResetsTheGlass() throws Exception {
        pour(7);
        tilt(8, 0, 0);
        idle(1000);
        // Copied because back is expected to empty the live list.
        List<AnimatorSet> fruit = new ArrayList<>(fruitSets());
        activity.onBackPressed();
        for (AnimatorSet set : fruit) {
            assertFalse(set.isStarted());
        }
        assertTrue(fruitSets().isEmpty());
        assertTrue(view(R.id.menu).isShown());
        assertFalse(view(R.id.water_layout).isShown());
        assertNull(field("sound_in"));
        assertNull(field("sound_out"));
        assertEquals(0, ((ViewGroup) view(R.id.fruit_layout)).getChildCount());
        assertEquals(startY, layer.getY(), 0);
        assertFalse(view(R.id.shake).isShown());

        click(R.id.playText);
        // Back from the chooser returns to the menu without finishing; a second back from the menu
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(view(R.id.menu).isShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachButtonPlaysTheClick() throws Exception {
        MediaPlayer click = (MediaPlayer) field("click");
        Runnable[] buttons = {() -> click(R.id.playText), () -> click(R.id.choose1), activity::onBackPressed, () -> click(R.id.moreText)};
        for (Runnable button : buttons) {
            // Pausing first means isPlaying can only be true if this button restarted the click.
            click.pause();
            button.run();
            assertTrue(click.isPlaying());
        }
    }
}
