/*
 * Runs a drink-pouring game on one screen. A menu leads to a grid of twelve drink choices. Picking
 * one shows that drink's animated top, full image, optional drifting fruit and rising bubbles, and
 * slides the liquid layer up. After that the accelerometer drives play: tilting rotates the layer,
 * and a strong tilt steps it back down on a handler loop while a looping sound plays. Once it has
 * dropped far enough, a blinking shake hint appears, and a hard shake refills it. The sensor
 * callback, animator listeners and handler runnables coordinate through shared boolean flags,
 * which backButton resets.
 */
package com.privinia.drinkcola;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements SensorEventListener, UnityAd.UnityAdCallback {

    private static final String TAG = "MainActivity";
    /**
     * Number of the current drink, from 1 to 12; it is spliced into resource names such as
     * "choose_3_up_1", "choose_3_in" and the stored unlock key "choose3".
     */
    private int choose = 1;
    private MediaPlayer sound_in;
    private MediaPlayer sound_out;
    private MediaPlayer sound_shake;
    /**
     * Resting position of the water layer, captured once in startGame; backButton restores it, and
     * the pour loop measures its drop from startY.
     */
    private int startX;
    private int displayW;
    private int startY;
    private int displayH;
    /**
     * Ensures startX/startY are captured only on the first startGame call.
     */
    private boolean startGame = true;
    /**
     * Previous accelerometer reading, kept so onSensorChanged can turn the change between samples
     * into a shake speed.
     */
    private float last_sensor_x = 0f;
    private float last_sensor_y = 0f;
    private float last_sensor_z = 0f;
    /**
     * Compared with the scaled speed from onSensorChanged; a summed change of 10 across 100 ms
     * gives 1000, which passes.
     */
    private static final int SHAKE_THRESHOLD = 800;
    /**
     * Time of the last accepted sensor sample; starting at 0 makes the first interval huge, so the
     * first sample never counts as a shake.
     */
    private long lastUpdate = 0;
    private ObjectAnimator bubbleAnim;
    private ObjectAnimator waterAnim;
    private ObjectAnimator waterAnimStart;
    /**
     * True while no drink is shown; it makes onSensorChanged ignore readings and stops bubbleR
     * from reposting itself.
     */
    private boolean mainScreen = true;
    /**
     * Gate that lets startAnim() post the pour loop only once; it is cleared when the loop is
     * posted and set again when the loop stops or a fill ends.
     */
    private boolean startAnim = false;
    /**
     * Whether the last sensor sample was tilted past the pour threshold; animR keeps reposting
     * only while this is true.
     */
    private boolean runAnim = false;
    /**
     * Set when the fill animation ends; tilt-pouring is only acted on while this is true.
     */
    private boolean startWater = false;
    /**
     * Y position of the water layer at the end of the fill; pour steps count down from here.
     */
    private int endY;
    /**
     * Pour steps taken since the last fill; it is not reset when a pour pauses, so resuming
     * continues from the last target.
     */
    private int countAnim = 0;
    /**
     * Set once the layer has dropped 30% of the screen height below startY; only then does a shake
     * refill.
     */
    private boolean endGame = false;
    private AlphaAnimation aa;
    private AnimationDrawable animationUp;
    private RelativeLayout fruitLayout;
    /**
     * Side length of each fruit view, 40% of the display width; on a 1080-wide screen that is 432.
     */
    private int fruitSize;
    /**
     * Drink numbers whose fruit views get the drifting animation.
     */
    private int[] fruitM = {6,7,8,9,11};
    /**
     * Drink numbers that get the rising bubble stream.
     */
    private int[] bubbles = {2,3,6,7,8};
    /**
     * Drink numbers that need an unlock before they can be played.
     */
    private int[] locks = {5,6,9,10,11};
    /**
     * Counts calls to showAd, which shows an ad on every second call.
     */
    private int countGames = 0;
    /**
     * Every fruit animator set that is running, so backButton can stop them all.
     */
    private ArrayList<AnimatorSet> as = new ArrayList<AnimatorSet>();

    private GAdv adv;
    private UnityAd unityAd;
    private MediaPlayer click;
    private SFun sFun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, so the window flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        adv = new GAdv(this);
        sFun = new SFun(this);

        unityAd = new UnityAd(this, false);
        unityAd.setCallback(this);

        //SENSOR
        SensorManager senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Readings reach onSensorChanged; onPause and onResume unregister and register this
        // listener again.
        Sensor senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);

        // setSizes finds views, so it must run after setContentView.
        setSizes();
        setMusic();

        //menu choose buttons
        for(int i=1;i<=12;i++){
            int chooseId = getResources().getIdentifier("choose"+i, "id", getPackageName());
            final int finalI = i;
            findViewById(chooseId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the popup opens, so onOpenLock later stores the unlock for this
                    // same drink.
                    choose = finalI;

                    if(finalI>=5 && checkLock(finalI)) {
                        if(!checkLock(finalI) || !sFun.getVar("choose"+finalI).equals("1"))
                            findViewById(R.id.popup).setVisibility(View.VISIBLE);
                        else
                            setChoose();
                    }
                    else{
                        setChoose();
                    }
                }
            });
        }

        // Setting an empty listener makes each of these layers clickable, so taps on them don't
        // fall through to the views behind.
        findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.choose_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.water_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.popup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        findViewById(R.id.popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.popup).setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.popup).setVisibility(View.INVISIBLE);
                // The unlock itself is recorded in onOpenLock, the callback registered in
                // onCreate.
                unityAd.show();
            }
        });

        // Blinks the shake hint between half and full opacity, 300 ms each way, reversing without
        // end.
        aa = new AlphaAnimation(0.5f, 1.0f);
        aa.setDuration(300); //You can manage the blinking time with this parameter
        aa.setRepeatMode(Animation.REVERSE);
        aa.setRepeatCount(Animation.INFINITE);

        fruitLayout = findViewById(R.id.fruit_layout);

        // One gradient instance serves as the background of both the menu and the choice grid.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {Color.parseColor("#6cdad7"),Color.parseColor("#c69e9c")});
        g.setGradientType(GradientDrawable.RECTANGLE);
        findViewById(R.id.menu).setBackgroundDrawable(g);
        findViewById(R.id.choose_layout).setBackgroundDrawable(g);
    }

    private void setMusic(){
        click = MediaPlayer.create(this, R.raw.menu_click);
    }

    private void playClick(){
        if(click!=null){
            // Pausing and seeking to 0 makes a rapid second click restart the sound instead of
            // being skipped.
            if(click.isPlaying())
                click.pause();
            click.seekTo(0);
            click.start();
        }
    }

    private void setSizes(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;

        BitmapDrawable bd3 = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.choose_1_up_1);
        // Height-to-width ratio of drink 1's first top frame. For a 200x100 image the ratio is
        // 0.5, so on a 1920-high screen the top view is 960 tall and the back margin is 480.
        float ratio3 = (float)bd3.getBitmap().getHeight()/bd3.getBitmap().getWidth();

        RelativeLayout.LayoutParams waterup_lp = (RelativeLayout.LayoutParams)findViewById(R.id.waterup).getLayoutParams();
        waterup_lp.height = (int)(displayH * ratio3);
        findViewById(R.id.waterup).setLayoutParams(waterup_lp);

        RelativeLayout.LayoutParams waterup_back = (RelativeLayout.LayoutParams)findViewById(R.id.waterup_back).getLayoutParams();
        waterup_back.bottomMargin = (int)(displayH * ratio3/2f);
        findViewById(R.id.waterup_back).setLayoutParams(waterup_back);

        FrameLayout.LayoutParams waterup_layout = (FrameLayout.LayoutParams)findViewById(R.id.waterup_layout).getLayoutParams();
        // The water layer becomes a square three display heights on a side.
        waterup_layout.width = displayH*3;
        waterup_layout.height = displayH*3;
        findViewById(R.id.waterup_layout).setLayoutParams(waterup_layout);

        fruitSize = (int)(displayW*0.4);
    }

    /**
     * Takes a View, the signature of a layout click handler. It swaps the menu for the choice grid
     * and refreshes the lock badges.
     */
    public void startGame(View v){
        showAd();
        playClick();
        findViewById(R.id.menu).setVisibility(View.INVISIBLE);
        findViewById(R.id.choose_layout).setVisibility(View.VISIBLE);

        updateViews();

        if(startGame){
            startGame = false;
            // Read on the first call only, before any animation has moved the layer.
            startX = (int)findViewById(R.id.waterup_layout).getX();
            startY = (int)findViewById(R.id.waterup_layout).getY();
        }
    }

    private void showAd(){
        // Counts 0, 2, 4 skip the ad and 1, 3 show it; startGame, backButton and setChoose all
        // count.
        if(countGames%2!=0){
            adv.showAD(0);
        }
        countGames++;
    }

    public void moreGames(View v){
        playClick();
        try {
            // Tries the store app's URI first; if no activity can handle it, the web search URL
            // opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:"+ "Sample+Studio")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:" + "Sample+Studio")));
        }
    }

    /**
     * Returns from the choice grid or a drink to the menu and tears down everything setChoose and
     * the sensor loop started, so the next choice starts clean.
     */
    private void backButton(){
        showAd();
        playClick();
        //back
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        findViewById(R.id.menu).requestLayout();
        findViewById(R.id.menu).invalidate();
        findViewById(R.id.choose_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.water_layout).setVisibility(View.INVISIBLE);

        ((ImageView) findViewById(R.id.waterup)).setImageResource(0);
        ((ImageView) findViewById(R.id.water)).setImageResource(0);

        stopMusic();
        if(waterAnimStart!=null)
            waterAnimStart.cancel();
        if(waterAnim!=null)
            waterAnim.cancel();
        if(bubbleAnim!=null)
            bubbleAnim.cancel();

        if(animationUp!=null && animationUp.isRunning()) {
            animationUp.stop();
        }

        // Fruit views are removed below, but their view animations are cleared first.
        for (int i = 0; i < fruitLayout.getChildCount(); i++) {
            View nextChild = fruitLayout.getChildAt(i);
            nextChild.clearAnimation();
        }
        // cancel also ends a fruit set, whose end listener would start it again, so that goes first.
        for (AnimatorSet as_fruit : as) {
            as_fruit.removeAllListeners();
            as_fruit.cancel();
        }
        as.clear();

        // Undoes the fill's movement so the next startAnimStart slides up from the resting spot.
        findViewById(R.id.waterup_layout).setX(startX);
        findViewById(R.id.waterup_layout).setY(startY);

        fruitLayout.removeAllViews();

        // Drops any pending pour or bubble runnable so neither loop posts again after leaving.
        animH.removeCallbacks(animR);
        bubbleH.removeCallbacks(bubbleR);

        // With mainScreen true the sensor is ignored again; the other flags return to their
        // pre-fill values.
        mainScreen = true;
        startWater = false;
        endGame = false;
        startAnim = false;
        runAnim = false;
        countAnim = 0;

        findViewById(R.id.shake).clearAnimation();
        findViewById(R.id.shake).setVisibility(View.INVISIBLE);
    }

    private void setChoose(){
        showAd();
        playClick();

        findViewById(R.id.water_layout).setVisibility(View.VISIBLE);

        //set backgrounds
        int choosedIdBgUp = this.getResources().getIdentifier("choose_"+choose+"_up_1", "drawable", this.getPackageName());
        int choosedIdBgUp2 = this.getResources().getIdentifier("choose_"+choose+"_up_2", "drawable", this.getPackageName());
        int choosedIdBgUp3 = this.getResources().getIdentifier("choose_"+choose+"_up_3", "drawable", this.getPackageName());

        Bitmap d = BitmapFactory.decodeResource(getResources(), choosedIdBgUp);
        // Scales to the display width and keeps the first frame's aspect ratio; a 540x300 frame on
        // a 1080-wide screen becomes 1080x600. All three frames use that height.
        int nh = (int) ( d.getHeight() * (displayW*1.0f / d.getWidth()) );
        Bitmap scaled = Bitmap.createScaledBitmap(d, displayW, nh, true);
        Bitmap d2 = BitmapFactory.decodeResource(getResources(), choosedIdBgUp2);
        Bitmap scaled2 = Bitmap.createScaledBitmap(d2, displayW, nh, true);

        Bitmap d3 = BitmapFactory.decodeResource(getResources(), choosedIdBgUp3);
        Bitmap scaled3 = Bitmap.createScaledBitmap(d3, displayW, nh, true);

        animationUp = new AnimationDrawable();
        // Loops the three frames, 200 ms each, until backButton stops it.
        animationUp.setOneShot(false);
        BitmapDrawable frame = new BitmapDrawable(scaled);
        BitmapDrawable frame2 = new BitmapDrawable(scaled2);
        BitmapDrawable frame3 = new BitmapDrawable(scaled3);
        animationUp.addFrame(frame, 200);
        animationUp.addFrame(frame2, 200);
        animationUp.addFrame(frame3, 200);
        animationUp.start();
        ((ImageView) findViewById(R.id.waterup)).setImageDrawable(animationUp);


        int choosedIdBg = this.getResources().getIdentifier("choose_"+choose+"_full", "drawable", this.getPackageName());
        ((ImageView) findViewById(R.id.water)).setImageResource(choosedIdBg);

        //set fruits
        ArrayList<Integer> imgIds = new ArrayList<Integer>();
        // Only drinks 6, 7, 8, 9 and 11 get fruit and ice images; the others get an empty list.
        if(choose == 6){
            imgIds.add(R.drawable.blackberry);
            imgIds.add(R.drawable.ice_3);
            imgIds.add(R.drawable.blackberry);
            imgIds.add(R.drawable.ice_3);
        }
        else if(choose == 7){
            imgIds.add(R.drawable.cherry);
            imgIds.add(R.drawable.ice_3);
            imgIds.add(R.drawable.cherry);
            imgIds.add(R.drawable.ice_3);
            imgIds.add(R.drawable.cherry);
        }
        else if(choose == 8){
            imgIds.add(R.drawable.mint);
            imgIds.add(R.drawable.ice_3);
            imgIds.add(R.drawable.mint);
            imgIds.add(R.drawable.ice_3);
        }
        else if(choose == 9){
            imgIds.add(R.drawable.pineapple);
            imgIds.add(R.drawable.ice_3);
            imgIds.add(R.drawable.pineapple);
            imgIds.add(R.drawable.ice_3);
            imgIds.add(R.drawable.pineapple);
        }
        else if(choose == 11) {
            imgIds.add(R.drawable.ice_3);
            imgIds.add(R.drawable.ice_3);
            imgIds.add(R.drawable.ice_3);
            imgIds.add(R.drawable.ice_3);
        }

        // Views are added first because fruitAnim animates whatever children fruitLayout holds.
        for(int i=0;i<imgIds.size();i++){
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new RelativeLayout.LayoutParams(fruitSize,fruitSize));
            iv.setImageResource(imgIds.get(i));

            fruitLayout.addView(iv);
        }

        if(checkFruit(choose))
            fruitAnim();
        if(checkBubbles(choose)){
            // Posted rather than run directly, so the first bubble runs after mainScreen is
            // cleared below and the loop keeps reposting.
            bubbleH.post(bubbleR);
        }

        startAnimStart();

        mainScreen = false;

        findViewById(R.id.choose_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the pour loop when the gate is open and the layer is above the end line. With startY
     * 0 and a 2000-high screen, the line is at 600.
     */
    private void startAnim(){
        if(startAnim){
            // Cleared at once so later sensor samples don't post a second copy of the loop.
            startAnim = false;

            float currY = findViewById(R.id.waterup_layout).getY();
            if(currY < startY+displayH*0.3) {

                startMusicOut();

                animH.post(animR);
            }
        }
    }

    /**
     * Refills the drink: hides the shake hint, restarts the pour-in sound, and slides the water
     * layer up by 70% of the screen height over four seconds.
     */
    private void startAnimStart(){
        findViewById(R.id.shake).clearAnimation();
        findViewById(R.id.shake).setVisibility(View.INVISIBLE);

        // stopMusic releases all three players, so startMusic re-creates the sound for the current
        // drink.
        stopMusic();
        startMusic();

        waterAnimStart = ObjectAnimator.ofFloat(findViewById(R.id.waterup_layout), "translationY", -(float) (displayH *0.7));
        waterAnimStart.setDuration(4000);
        waterAnimStart.setInterpolator(new AccelerateDecelerateInterpolator());
        waterAnimStart.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Pouring is armed only once the fill has finished, and it starts from this
                // position with a fresh step count.
                endY = (int) findViewById(R.id.waterup_layout).getY();
                startWater = true;
                startAnim = true;
                countAnim = 0;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        waterAnimStart.start();
    }

    /**
     * Gives each fruit view a random rotation and position and moves it there linearly over 6 to 7
     * seconds.
     */
    private void fruitAnim(){

        for (int i = 0; i < fruitLayout.getChildCount(); i++) {
            View nextChild = fruitLayout.getChildAt(i);

            final AnimatorSet as_fruit = new AnimatorSet();

            // x falls in [0, displayW - fruitSize) and y from displayH/3 up to about displayH -
            // fruitSize. On 1080x1920 with fruitSize 432, y spans 640 to 1487. nextInt needs a
            // positive bound, so displayH*2/3 must exceed fruitSize.
            as_fruit.playTogether(ObjectAnimator.ofFloat(nextChild, "rotation", new Random().nextInt(360)),
                    ObjectAnimator.ofFloat(nextChild, "x", new Random().nextInt(displayW-fruitSize)),
                    ObjectAnimator.ofFloat(nextChild, "y", new Random().nextInt(displayH*2/3-fruitSize) + displayH/3));
            as_fruit.setDuration(new Random().nextInt(1000)+6000);
            as_fruit.setInterpolator(new LinearInterpolator());
            as_fruit.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Each leg ends by pointing the same three animators from the current values
                    // toward a new random target, so the fruit keeps drifting until it is removed.
                    ArrayList<Animator> legs = as_fruit.getChildAnimations();
                    ((ObjectAnimator) legs.get(0)).setFloatValues(nextChild.getRotation(), new Random().nextInt(360));
                    ((ObjectAnimator) legs.get(1)).setFloatValues(nextChild.getX(), new Random().nextInt(displayW-fruitSize));
                    ((ObjectAnimator) legs.get(2)).setFloatValues(nextChild.getY(), new Random().nextInt(displayH*2/3-fruitSize) + displayH/3);
                    as_fruit.setDuration(new Random().nextInt(1000)+6000);
                    as_fruit.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            as_fruit.start();
            as.add(as_fruit);
        }
    }

    private void startMusic(){
        // Created lazily from choose_N_in; the null check also covers a failed create.
        if(sound_in==null) {

            int soundId = this.getResources().getIdentifier("choose_" + choose + "_in", "raw", this.getPackageName());
            sound_in = MediaPlayer.create(this, soundId);
        }
        if(sound_in!=null){
            sound_in.seekTo(0);
            sound_in.start();
        }
    }

    private void startMusicOut(){
        if(sound_out==null) {
            int sound2Id = this.getResources().getIdentifier("choose_" + choose + "_out", "raw", this.getPackageName());
            sound_out = MediaPlayer.create(this, sound2Id);
            if(sound_out!=null)
                sound_out.setLooping(true);
        }
        if(sound_out!=null){
            sound_out.seekTo(0);
            sound_out.start();
        }
    }

    private void startMusicShake(){
        if(sound_shake==null) {
            int sound2Id = this.getResources().getIdentifier("choose_" + choose + "_shake", "raw", this.getPackageName());
            sound_shake = MediaPlayer.create(this, sound2Id);
        }
        if(sound_shake!=null){
            sound_shake.seekTo(0);
            sound_shake.start();
        }
    }

    /**
     * Releases and nulls each player, so the next start creates it again from the current drink's
     * resources.
     */
    private void stopMusic(){
        if (sound_in != null && sound_in.isPlaying()) {
            sound_in.pause();
        }
        if (sound_in != null) {
            sound_in.release();
            sound_in = null;
        }
        if (sound_out != null && sound_out.isPlaying()) {
            sound_out.pause();
        }
        if (sound_out != null) {
            sound_out.release();
            sound_out = null;
        }
        if (sound_shake != null && sound_shake.isPlaying()) {
            sound_shake.pause();
        }
        if (sound_shake != null) {
            sound_shake.release();
            sound_shake = null;
        }
    }

    /**
     * animR moves the layer one step down every 200 ms while the phone stays tilted.
     */
    Handler animH = new Handler();
    Runnable animR = new Runnable() {
        @Override
        public void run() {

             countAnim++;

            // Step size in pixels. The integer division runs before the float conversion, and the
            // value is negative because the fill moved the layer up. With startY 0, endY -1400 and
            // height 2000: -1400 / 40 = -35, so step k targets -1400 + 35k.
            float ctH = (endY - startY) / (int)(displayH*0.02);

            waterAnim = ObjectAnimator.ofFloat(findViewById(R.id.waterup_layout), "y",(int) (endY- countAnim*ctH));
            waterAnim.setDuration(200);
            waterAnim.setInterpolator(new LinearInterpolator());
            waterAnim.start();

            // Uses the layer's current position, not this step's target. When tilting stops or the
            // line is reached, the loop ends and startAnim is rearmed so a new tilt can restart
            // it.
            if(runAnim && findViewById(R.id.waterup_layout).getY() < startY + displayH * 0.3) {
                animH.postDelayed(animR, 200);
            }
            else {
                startAnim = true;
            }

            // Past the line the pour is over: endGame allows a shake refill, and the blinking hint
            // starts if it isn't already showing.
            if(findViewById(R.id.waterup_layout).getY() >= startY + displayH*0.3){
                endGame = true;
                if(findViewById(R.id.shake).getVisibility() == View.INVISIBLE){
                    findViewById(R.id.shake).setVisibility(View.VISIBLE);
                    findViewById(R.id.shake).clearAnimation();
                    findViewById(R.id.shake).startAnimation(aa);
                }
            }
        }
    };

    Handler bubbleH = new Handler();
    Runnable bubbleR = new Runnable() {
        @Override
        public void run() {

            // Adds one bubble, rises it from below the screen over one second, removes it, and
            // repeats every 300 ms while a drink is shown.
            ImageView bb = new ImageView(MainActivity.this);
            switch (new Random().nextInt(4)){
                case 0: bb.setImageResource(R.drawable.bubble1);
                    break;
                case 1: bb.setImageResource(R.drawable.bubble2);
                    break;
                case 2: bb.setImageResource(R.drawable.bubble3);
                    break;
                case 3: bb.setImageResource(R.drawable.bubble5);
                    break;
            }
            // Bubbles are 7% of the display height on a side, 140 on a 2000-high screen.
            bb.setLayoutParams(new RelativeLayout.LayoutParams((int)(displayH*0.07),(int)(displayH*0.07)));

            int ri = new Random().nextInt(6)+1;
            // The view isn't laid out yet, so getWidth and getHeight are 0. x becomes displayW /
            // ri, which on a 1080-wide screen is one of 1080, 540, 360, 270, 216 or 180.
            bb.setX(displayW/ri-bb.getWidth());
            bb.setY(displayH+bb.getHeight());

            ((RelativeLayout) findViewById(R.id.bubble_layout)).addView(bb);

            // setY stored displayH as translationY, so animating translationY to 0 moves the
            // bubble from below the bottom edge up to its layout position.
            bubbleAnim = ObjectAnimator.ofFloat(bb, "translationY", 0f);
            bubbleAnim.setDuration(1000);
            bubbleAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            bubbleAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    ((RelativeLayout) findViewById(R.id.bubble_layout)).removeView(bb);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            bubbleAnim.start();

            // Stops repeating once backButton sets mainScreen.
            if(!mainScreen) {
                bubbleH.postDelayed(bubbleR, 300);
            }
        }
    };

    /**
     * Linear membership test in fruitM; checkLock and checkBubbles do the same for their arrays.
     */
    private boolean checkFruit(int num){
        for(int i=0;i<fruitM.length;i++){
            if(num == fruitM[i]){
                return true;
            }
        }
        return false;
    }

    private boolean checkLock(int num){
        for(int i=0;i<locks.length;i++){
            if(num == locks[i]){
                return true;
            }
        }
        return false;
    }

    private boolean checkBubbles(int num){
        for(int i=0;i<bubbles.length;i++){
            if(num == bubbles[i]){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;

        float sensor_x;
        float sensor_y;
        float sensor_z;

        // Ignored on the menu and choice grid; during play, samples closer than 100 ms to the last
        // accepted one are dropped.
        if(!mainScreen) {
            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                long curTime = System.currentTimeMillis();

                if ((curTime - lastUpdate) > 100) {
                    long diffTime = (curTime - lastUpdate);
                    lastUpdate = curTime;

                    sensor_x = sensorEvent.values[0];
                    sensor_y = sensorEvent.values[1];
                    sensor_z = sensorEvent.values[2];

                    // Change in the summed axes per millisecond, times 10000. A change of 10 over
                    // 100 ms gives 1000.
                    float speed = Math.abs(sensor_x + sensor_y + sensor_z - last_sensor_x - last_sensor_y - last_sensor_z) / diffTime * 10000;

                    // Pivot at the bottom centre, so the layer tilts about its base.
                    findViewById(R.id.waterup_layout).setPivotX(findViewById(R.id.waterup_layout).getWidth()/2);
                    findViewById(R.id.waterup_layout).setPivotY(findViewById(R.id.waterup_layout).getHeight());

                    // Nine degrees per unit of x, clamped at 54 either way: x=3 gives 27, and x=8
                    // gives 54.
                    float angle = sensor_x * 9f;
                    if(Math.abs(sensor_x)>6f){
                        angle = Math.signum(sensor_x)*6f*9f;
                    }

                    findViewById(R.id.waterup_layout).setRotation(angle);

                    if (startWater) {
                        // Beyond 5 the layer pours. startAnim only posts animR, so runAnim is
                        // already true by the time the loop runs.
                        if(Math.abs(sensor_x)>5f){
                            startAnim();
                            runAnim = true;
                        }
                        else{
                            // The loop ends on its next run; the sound stops now.
                            runAnim = false;
                            if(sound_out!=null && sound_out.isPlaying())
                                sound_out.pause();
                        }

                        if(findViewById(R.id.waterup_layout).getY() >= startY + displayH*0.3){
                            endGame = true;
                            if(findViewById(R.id.shake).getVisibility() == View.INVISIBLE){
                                findViewById(R.id.shake).setVisibility(View.VISIBLE);
                                findViewById(R.id.shake).clearAnimation();
                                findViewById(R.id.shake).startAnimation(aa);
                            }
                        }
                    }

                    // A hard enough shake refills only after the drink has been poured down to the
                    // line.
                    if (speed > SHAKE_THRESHOLD && endGame) {
                        startWater = false;
                        endGame = false;
                        startAnimStart();
                        // After startAnimStart, whose stopMusic would release the shake sound.
                        startMusicShake();
                    }

                    // Stored only for accepted samples, so speed compares samples at least 100 ms
                    // apart.
                    last_sensor_x = sensor_x;
                    last_sensor_y = sensor_y;
                    last_sensor_z = sensor_z;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the accelerometer that onPause removed.
        SensorManager senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senSensorManager.registerListener(this, senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the drink sounds and the click player.
        stopMusic();
        if(click!=null)
            click.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A hidden menu means the choice grid or a drink is showing, so Back returns to the menu
        // instead of leaving.
        if(findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
            backButton();
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Called through the callback set on unityAd; it stores "1" under the same key that the choice
     * handler and updateViews check.
     */
    @Override
    public void onOpenLock() {
        sFun.setVar("choose"+choose, "1");
        updateViews();
    }

    /**
     * Shows the lock badge chooseN_lock for each locked drink not yet stored as "1" and hides it
     * otherwise. Badges with no matching id are skipped.
     */
    private void updateViews(){

        for (int i=1;i<=12;i++){
            for (int j = 0; j < locks.length; j++) {
                if(i == locks[j]) {
                    int chooseId = getResources().getIdentifier("choose" + i+"_lock", "id", getPackageName());
                    if(chooseId!=0 && findViewById(chooseId)!=null) {
                        if(sFun.getVar("choose"+i).equals("1")){
                            findViewById(chooseId).setVisibility(View.INVISIBLE);
                        }
                        else{
                            findViewById(chooseId).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }
}
