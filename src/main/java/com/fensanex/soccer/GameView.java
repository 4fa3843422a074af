/*
 * Runs a touch-aimed soccer shooting game on a SurfaceView. A background thread loads sounds,
 * drawables and court sizes, and the view's handler starts the render thread once both that
 * loading and surface creation have reported in. The render loop in GameThread.run steps through
 * preparing, ready, aiming, shooting and calculating states. It moves the ball along an arc or a
 * line, bounces it off a patrolling goalkeeper, goalposts, side nets and field players, and
 * detects goals. Results go back to the UI thread as handler messages, which update the score and
 * timer labels, save per-level records in SharedPreferences, and show or hide the result widgets
 * and the ad.
 */
package com.fensanex.soccer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The view registers itself as the callback of its own holder, so surface creation and destruction
 * decide when the render thread may start and when it must stop.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback{

	Context mContext;
	Activity mActivity;
	GameThread thread;
	TextView scoretext,timetext,result,submit,retry,menu;
	ProgressBar progress;
	AdView ad;
	/**
	 * Makes the time-up transition run once per game; retry sets it back to true.
	 */
	boolean isfirst_timeup=true;
	/**
	 * Used as a two-step counter rather than as text: message -1 and surfaceCreated each append
	 * one character, and the thread starts when the length reaches 2.
	 */
	final StringBuffer lockofstart=new StringBuffer();
	/**
	 * Taken at construction; the render loop leaves the raw-data state once 5000 ms have passed
	 * since then, even if the background sound never starts.
	 */
	long time_init;
	
	/**
	 * Building the GameThread here also starts its resource loader, so loading runs while the
	 * surface is still being created.
	 */
	public GameView(Context context, AttributeSet attrs){
		super(context,attrs);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		mContext=context;
		mActivity = (Activity)mContext;
        time_init=System.currentTimeMillis();
        // The Handler is created on the thread running the constructor, normally the UI thread, so
        // every message case may touch widgets. Codes: 0 score label, 1 timer, -1 loader done, 2
        // results, 3 hide results, 4 show ad.
        thread=new GameThread(holder,context,new Handler(){
        	@Override
        	public void handleMessage(Message m){
        		if(m.what==0){
        			if(thread.Game_Mode==GameThread.GAME_MODE_COMBO){
        				// combo starts at -1 and is clamped here, so a game with no goal shows
        				// "combo:0".
        				scoretext.setText("combo:"+((thread.combo>0?thread.combo:0)));
        			}else if(thread.Game_Mode==GameThread.GAME_MODE_TIME){
        				scoretext.setText("score:"+thread.score);
        			}
        		}else if(m.what==1){
        			// Remaining time is recomputed from time_gamestart on each message, so the
        			// label follows the wall clock however often message 1 arrives.
        			long remaintime=181000-(System.currentTimeMillis()-thread.time_gamestart);
        			if(remaintime<=0){
        				timetext.setText("00:00");
        				// The first expiry moves the activity to the result state; doDraw then
        				// slides "Game Over" in and later sends message 2.
        				if(isfirst_timeup){
        					GameActivity.GameState=GameActivity.GAME_STATE_RESULT;
        					ad.setVisibility(VISIBLE);
        					isfirst_timeup=false;
        				}
        			}else{
        				// Example: remaintime 125400 gives 125400/60000 = 2 minutes and
        				// 125400/1000 = 125, 125 % 60 = 5 seconds, shown as "02:05". At the start,
        				// 181000 shows "03:01". The leading "0" is fixed text.
        				timetext.setText("0"+(int)(remaintime/60000)+":"+(((int)(remaintime/1000))%60>=10?((int)(remaintime/1000))%60:("0"+((int)(remaintime/1000))%60)));
        			}
        		}else if(m.what==-1){
        			// the thread starts once both the surface and the resources are ready
        			lockofstart.append('1');
        			// Both appenders run on the UI thread, so this length check sees a settled
        			// count, and either one may come second.
        			if(lockofstart.length()==2){
        				thread.setRunning(true);
	        			thread.start();
        			}
        		}else if(m.what==2){
        			// Message 2 builds the result line. The "level" preference (default 2) picks
        			// the record keys: 1 easy, 2 normal, 3 hard. Any other value leaves level
        			// empty and record 0.
        			String level="";
        			int record=0;
        			if(thread.sp.getInt("level", 2)==1){
        				level=mContext.getResources().getString(R.string.settings_level_easy);
						if(thread.Game_Mode==GameThread.GAME_MODE_COMBO){
	    					// The stored record is overwritten only when this game beats it.
	    					// commit writes synchronously before the value is read back.
	    					if((thread.combo>0?thread.combo:0)>thread.sp.getInt("local_record_combo_easy", 0)){
	    						SharedPreferences.Editor editor = thread.sp.edit();
	    						editor.putInt("local_record_combo_easy", thread.combo>0?thread.combo:0);
	    						editor.commit();
	    					}
    						// Re-read after the possible write, so the line shows the new best
    						// when it was just set.
    						record=thread.sp.getInt("local_record_combo_easy", 0);
						}else if(thread.Game_Mode==GameThread.GAME_MODE_TIME){
	    					if(thread.score>thread.sp.getInt("local_record_time_easy", 0)){
	    						SharedPreferences.Editor editor = thread.sp.edit();
	    						editor.putInt("local_record_time_easy", thread.score);
	    						editor.commit();
	    					}
    						record=thread.sp.getInt("local_record_time_easy", 0);
						}
        			}else if(thread.sp.getInt("level", 2)==2){
        				level=mContext.getResources().getString(R.string.settings_level_normal);
						if(thread.Game_Mode==GameThread.GAME_MODE_COMBO){
	    					if((thread.combo>0?thread.combo:0)>thread.sp.getInt("local_record_combo_normal", 0)){
	    						SharedPreferences.Editor editor = thread.sp.edit();
	    						editor.putInt("local_record_combo_normal", thread.combo>0?thread.combo:0);
	    						editor.commit();
	    					}
    						record=thread.sp.getInt("local_record_combo_normal", 0);
						}else if(thread.Game_Mode==GameThread.GAME_MODE_TIME){
	    					if(thread.score>thread.sp.getInt("local_record_time_normal", 0)){
	    						SharedPreferences.Editor editor = thread.sp.edit();
	    						editor.putInt("local_record_time_normal", thread.score);
	    						editor.commit();
	    					}
    						record=thread.sp.getInt("local_record_time_normal", 0);
						}
        			}else if(thread.sp.getInt("level", 2)==3){
        				level=mContext.getResources().getString(R.string.settings_level_hard);
						if(thread.Game_Mode==GameThread.GAME_MODE_COMBO){
	    					if((thread.combo>0?thread.combo:0)>thread.sp.getInt("local_record_combo_hard", 0)){
	    						SharedPreferences.Editor editor = thread.sp.edit();
	    						editor.putInt("local_record_combo_hard", thread.combo>0?thread.combo:0);
	    						editor.commit();
	    					}
    						record=thread.sp.getInt("local_record_combo_hard", 0);
						}else if(thread.Game_Mode==GameThread.GAME_MODE_TIME){
	    					if(thread.score>thread.sp.getInt("local_record_time_hard", 0)){
	    						SharedPreferences.Editor editor = thread.sp.edit();
	    						editor.putInt("local_record_time_hard", thread.score);
	    						editor.commit();
	    					}
    						record=thread.sp.getInt("local_record_time_hard", 0);
						}
        			}
        			// Combo mode reports the clamped best combo, and time mode reports the
        			// accumulated score.
        			if(thread.Game_Mode==GameThread.GAME_MODE_COMBO){
        				result.setText(mContext.getResources().getString(R.string.settings_level)+level+"   "+
        						mContext.getResources().getString(R.string.result_record)+":"+record+"   "
        						+mContext.getResources().getString(R.string.result_combo)+":"+(thread.combo>0?thread.combo:0));
        			}else if(thread.Game_Mode==GameThread.GAME_MODE_TIME){
        			    result.setText(mContext.getResources().getString(R.string.settings_level)+level+"   "+
        			    		mContext.getResources().getString(R.string.result_record)+":"+record+"   "
        			    		+mContext.getResources().getString(R.string.result_score)+":"+thread.score);
        			}
        			// Shows the result text and its three action widgets together; message 3 hides
        			// the same set.
        			result.setVisibility(VISIBLE);
        			submit.setVisibility(VISIBLE);
        			retry.setVisibility(VISIBLE);
        			menu.setVisibility(VISIBLE);
        		}else if(m.what==3){
        			// Message 3 is sent by retry and also hides the progress bar and the ad.
        			result.setVisibility(INVISIBLE);
        			submit.setVisibility(INVISIBLE);
        			retry.setVisibility(INVISIBLE);
        			menu.setVisibility(INVISIBLE);
        			progress.setVisibility(INVISIBLE);
        			ad.setVisibility(INVISIBLE);
        		}else if(m.what==4){
        			// Shows only the ad view and leaves the result widgets as they are.
        			ad.setVisibility(VISIBLE);
        		}
        	}
        },mActivity.getIntent().getIntExtra("Game_Mode", 0));
        
		setFocusable(true);
	}
	
	/**
	 * Lets outside code reach the thread's package-level methods such as retry.
	 */
	public GameThread getThread(){
		return thread; 
	}

	/**
	 * Left empty because sizes come from the display metrics read in the loader, not from surface
	 * changes.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface-side half of the start gate; see message -1.
		lockofstart.append('1');
        if(lockofstart.length()==2){
                thread.setRunning(true);
                thread.start();
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clears the run flag, then joins the thread, retrying after each interrupt. The method
		// returns only after the loop has finished its current frame, so the surface is not drawn
		// after it is gone.
		boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Touches reach the game only while GameActivity.GameState is GAME_STATE_GAMING. Otherwise
		// they are still consumed.
		if(GameActivity.GameState==GameActivity.GAME_STATE_GAMING){
			// The thread's handler updates the aim state and always returns true.
			return thread.doTouchEvent(event);
		}else{
			return true;
		}		
	}
	
	
	/**
	 * The single render thread: it owns all game state, advances it once per frame in doDraw, and
	 * draws into the locked surface canvas. run calls doDraw while holding mSurfaceHolder's
	 * monitor, and the arrange/clear/check helpers lock the same object. Touch handling writes aim
	 * fields from the UI thread.
	 */
	class GameThread extends Thread{
		
		/**
		 * tf1 is used for status and combo text, tf2 for "CLEAR", and tf3 for the game-over paint.
		 */
		Typeface tf1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/ARLRDBD.TTF");
		Typeface tf2 = Typeface.createFromAsset(mContext.getAssets(), "fonts/BAUHS93.TTF");
		Typeface tf3 = Typeface.createFromAsset(mContext.getAssets(), "fonts/ITCKRIST.TTF");
		
		static final int GAME_MODE_COMBO=1;
		static final int GAME_MODE_TIME=2;
		/**
		 * Per-shot cycle: RAWDATA waits for the background sound, PREPARE resets and places
		 * everything, READY waits for a touch, AIM follows the drag, SHOOT moves the ball, and
		 * CALCULATE picks the next state.
		 */
		static final int GAME_STATE_PREPARERAWDATA=0;
		static final int GAME_STATE_PREPARE=1;
		static final int GAME_STATE_READY=2;
		static final int GAME_STATE_AIM=3;
		static final int GAME_STATE_SHOOT=4;
		static final int GAME_STATE_CALCULATE=5;
		/**
		 * Shot speeds are in court units per second. The aim code caps speed_max at the literal
		 * 40, the same value.
		 */
		static final double MAX_SPEED=40.0;
		/**
		 * Gain in speed per second while a shot is still speeding up toward speed_max.
		 */
		static final double ACCE=1000.0;
		/**
		 * A decelerating shot ends once its speed falls below this.
		 */
		static final double MIN_SPEED=3.0;
		/**
		 * Shots aimed slower than this skip acceleration, and a curving ball slower than this
		 * leaves its arc and continues straight.
		 */
		static final double MIN_ARC_SPEED=15.0;
		/**
		 * Deceleration is this fraction of the current speed, with a floor of 5.
		 */
		static final double ACCE_CONSTANT=0.65;
		/**
		 * Alpha lost per frame by the fading texts.
		 */
		static final int ALPHA_INC=5;

		/**
		 * Six loaded sound ids each; a kick or bump plays one picked at random.
		 */
		int[] kickball,bump;
		/**
		 * comboper is the current streak and combo its best. -1 means no streak: the first goal
		 * raises comboper to 0, and the second in a row to 1, which shows "COMBO×1".
		 */
		int combo=-1,comboper=-1;
		/**
		 * bumpwho holds the last code from checkDistance. backgroundsound_end is the stream id
		 * from playing the looped background sound, 0 until play succeeds.
		 */
		int Game_Mode,bumpwho,bumpgoalpost,goalsound,backgroundsound,backgroundsound_end;
		/**
		 * towardwhere values: 1 moves toward smaller X, 2 toward larger X.
		 */
		int towardwhere_goalkeeper,PlayerCount,score,scorepershoot;
		/**
		 * angle_rotate is the aim direction in degrees, 0 straight up, computed each AIM frame.
		 */
		double angle_rotate,oripos_goalkeeper_X,speed_goalkeeper,dis_total_goalkeeper;
		/**
		 * The player lists run in parallel by player index. arrangeGoalkeeper appends PlayerCount
		 * entries to each, and clearData empties them.
		 */
		List<Integer> pos_player_X=new ArrayList<Integer>(),pos_player_Y=new ArrayList<Integer>();
		List<Double> oripos_player_X=new ArrayList<Double>();
		List<Double> speed_player=new ArrayList<Double>();
		List<Integer> towardwhere_player=new ArrayList<Integer>();
		List<Double> dis_total_player=new ArrayList<Double>();
		/**
		 * Each entry holds the left and right pixel X bounds of one player's patrol.
		 */
		List<int[]> player_banspot=new ArrayList<int[]>();
		/**
		 * The court is modelled as 52.5 units wide. long_per_px is court units per pixel, and
		 * court_height follows the screen's aspect ratio in setSurfaceSize.
		 */
		float angle,angle_rotate_ball,y_gameover,yfinal_gameover,x_gameover,court_height,court_width=52.5f,long_per_px;
		/**
		 * pos_touch_X/Y is the aim point used for physics. The _ori pair is the raw finger
		 * position, used only to centre the aim-assistant window.
		 */
		int pos_ball_X,pos_ball_Y,pos_touch_X,pos_touch_Y,pos_touch_X_ori,pos_touch_Y_ori,ball_radius;
		int pos_goalkeeper_X,pos_goalkeeper_Y,offset_X,offset_Y;
		int oripos_ball_X,oripos_ball_Y;
		int mCanvasHeight=1,mCanvasWidth=1;
		/**
		 * Shot state. On an arc the ball sits at path_center + path_radius at start_angle
		 * (radians). On a line it sits at oripos_ball + dis_total along move_angle.
		 */
		double dis_total,move_angle,distance_balltotouch,distance_balltogoal,path_center_X,path_center_Y,path_radius,start_angle,speed,speed_max,acce;
		/**
		 * anglefromsensor is copied into angle each AIM frame. Its sign chooses the curl
		 * direction, and zero gives a straight shot.
		 */
		float text_size,text_size_small,anglefromsensor;
		/**
		 * last_time times the ball and last_time_player times the patrolling players. Each is 0
		 * until its first frame.
		 */
		long last_time,last_time_player,time_gamestart;
		AudioManager mgr;
		SoundPool snd;
		int streamVolume;
		boolean prepare_flag,isbumped_timemode;
		private boolean touch_up,isspeeddec,isfirsttime,isfirsttime_arctoline=true,isline,isbumped,isgoal;
		/**
		 * mRun is the loop flag set through setRunning; the isfirstloop_* flags make one-off work
		 * happen on the first frame after an event.
		 */
		private boolean mRun=false,isfirstloop_whenbumped,isfirstloop_whengoal,display_text=false,isfirstloop_display_go=true,display_text_go=false;
		private boolean display_text_clear=true;
		Drawable goalkeeper,ball,court,goal;
		List<Drawable> player;
		SurfaceHolder mSurfaceHolder;
		/**
		 * Goalpost centres in pixels, left at index 0 and right at 1, both on the goal line; set
		 * in setSurfaceSize.
		 */
		double[] pos_goalpost_X=new double[2];
		double[] pos_goalpost_Y=new double[2];
		/**
		 * Two mirrored arrow shapes from makePathDash used as dashes on the aim path.
		 */
		Path[] effectshape;
		float phase;
		Handler mHandler;
		Paint gameoverpaint;
		String generatetext;
		SharedPreferences sp;
		/**
		 * Current alpha of the result text and of "GO", restored to 255 when each fade ends.
		 */
		int alpha=255,alpha_go=255,player_radius,goalpost_radius;
		boolean isfirst_gameoverstay=true;
		/**
		 * Full-screen off-screen copy of the scene, redrawn during AIM and shown through the
		 * aim-assistant window.
		 */
		Canvas small_canvas;
		Bitmap small_bitmap;
		int Game_State;
		
		/**
		 * All setup runs on a separate thread, so fields such as sp, snd and the drawables stay
		 * unset until it reaches the end. The thread must not start before message -1 arrives.
		 */
		public GameThread(SurfaceHolder surfaceHolder, Context context,Handler handler,int gamemode){
			// resources are loaded in the background; the view is notified with message -1 when done
			new Thread(){  
		        public void run() {  
		        	mSurfaceHolder = surfaceHolder;
		    		mHandler=handler;
		    		sp = context.getSharedPreferences("settings2", Context.MODE_PRIVATE);
		    		Game_Mode=gamemode;
		    		// Field players per level: combo mode has 2/3/4 and time mode 3/4/5 for levels
		    		// 1/2/3. Any other level value leaves PlayerCount at 0.
		    		if(Game_Mode==GAME_MODE_COMBO){
		    			if(sp.getInt("level", 2)==1){PlayerCount=2;}
		    			else if(sp.getInt("level", 2)==2){PlayerCount=3;}
		    			else if(sp.getInt("level", 2)==3){PlayerCount=4;}
    				}else if(Game_Mode==GAME_MODE_TIME){
    					if(sp.getInt("level", 2)==1){PlayerCount=3;}
    					else if(sp.getInt("level", 2)==2){PlayerCount=4;}
    					else if(sp.getInt("level", 2)==3){PlayerCount=5;}
    				}
		    		
	                mgr= (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE)); 
	                streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);  
	                // The pool allows up to 20 simultaneous streams on the music stream, matching
	                // the volume read from STREAM_MUSIC.
	                snd = new SoundPool(20, AudioManager.STREAM_MUSIC, 100);
	                kickball = new int [6];
	                if (snd != null) {
	                	kickball[0] = snd.load(context, R.raw.kickball1, 1);
	                	kickball[1] = snd.load(context, R.raw.kickball2, 1);
	                	kickball[2] = snd.load(context, R.raw.kickball3, 1);
	                	kickball[3] = snd.load(context, R.raw.kickball4, 1);
	                	kickball[4] = snd.load(context, R.raw.kickball5, 1);
	                	kickball[5] = snd.load(context, R.raw.kickball6, 1);
	                	bumpgoalpost = snd.load(context, R.raw.bumpgoalpost1, 1);
	                	goalsound = snd.load(context, R.raw.goal1, 1);
	                	bump = new int [6];
	                	bump[0] = snd.load(context, R.raw.bump1, 1);
	                	bump[1] = snd.load(context, R.raw.bump2, 1);
	                	bump[2] = snd.load(context, R.raw.bump3, 1);
	                	bump[3] = snd.load(context, R.raw.bump4, 1);
	                	bump[4] = snd.load(context, R.raw.bump5, 1);
	                	bump[5] = snd.load(context, R.raw.bump6, 1);
	                	backgroundsound = snd.load(context, R.raw.backgroundsound, 1);
	                }
	                
	                // The real display size chooses one exact-resolution drawable set. The same
	                // width and height become the canvas size below.
	                DisplayMetrics dm = new DisplayMetrics();  
	                mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	                int width = dm.widthPixels;
	                int height = dm.heightPixels;
	                
	                // Goalposts get a 2-pixel collision radius on screens wider than 600 pixels
	                // and 1 pixel otherwise.
	                if(width>600){goalpost_radius=2;}
	                else{goalpost_radius=1;}
	                
	                player = new ArrayList<Drawable>();
	                
	                // Each resolution branch loads a court, ball, goalkeeper, goal, and one player
	                // drawable per field player, all sized for that resolution.
	                if(width==480&&height==320){
	                	court = context.getResources().getDrawable(R.drawable.court);
	                	ball = context.getResources().getDrawable(R.drawable.ball);
	                	goalkeeper = context.getResources().getDrawable(R.drawable.player);
	                	goal = context.getResources().getDrawable(R.drawable.goal);
	                	for(int i=0;i<PlayerCount;i++){
	                		player.add(context.getResources().getDrawable(R.drawable.player));
	                	}
	                }else if(width==800&&height==480){
	                	court = context.getResources().getDrawable(R.drawable.court480_800);
	                	ball = context.getResources().getDrawable(R.drawable.ball480_800);
	                	goalkeeper = context.getResources().getDrawable(R.drawable.player480_800);
	                	goal = context.getResources().getDrawable(R.drawable.goal480_800);
	                	for(int i=0;i<PlayerCount;i++){
	                		player.add(context.getResources().getDrawable(R.drawable.player480_800));
	                	}
	                }else if(width==854&&height==480){
	                	court = context.getResources().getDrawable(R.drawable.court480_854);
	                	ball = context.getResources().getDrawable(R.drawable.ball480_854);
	                	goalkeeper = context.getResources().getDrawable(R.drawable.player480_854);
	                	goal = context.getResources().getDrawable(R.drawable.goal480_854);
	                	for(int i=0;i<PlayerCount;i++){
	                		player.add(context.getResources().getDrawable(R.drawable.player480_854));
	                	}
	                }else if(width==400&&height==240){
	                	court = context.getResources().getDrawable(R.drawable.court240_400);
	                	ball = context.getResources().getDrawable(R.drawable.ball240_400);
	                	goalkeeper = context.getResources().getDrawable(R.drawable.player240_400);
	                	goal = context.getResources().getDrawable(R.drawable.goal240_400);
	                	for(int i=0;i<PlayerCount;i++){
	                		player.add(context.getResources().getDrawable(R.drawable.player240_400));
	                	}
	                }else if(width==432&&height==240){
	                	court = context.getResources().getDrawable(R.drawable.court240_432);
	                	ball = context.getResources().getDrawable(R.drawable.ball240_432);
	                	goalkeeper = context.getResources().getDrawable(R.drawable.player240_432);
	                	goal = context.getResources().getDrawable(R.drawable.goal240_432);
	                	for(int i=0;i<PlayerCount;i++){
	                		player.add(context.getResources().getDrawable(R.drawable.player240_432));
	                	}
	                }else if(width==1024&&height==600){
	                	court = context.getResources().getDrawable(R.drawable.court600_1024);
	                	ball = context.getResources().getDrawable(R.drawable.ball600_1024);
	                	goalkeeper = context.getResources().getDrawable(R.drawable.player600_1024);
	                	goal = context.getResources().getDrawable(R.drawable.goal600_1024);
	                	for(int i=0;i<PlayerCount;i++){
	                		player.add(context.getResources().getDrawable(R.drawable.player600_1024));
	                	}
	                }else if(width==1280&&height==800){
	                	court = context.getResources().getDrawable(R.drawable.court800_1280);
	                	ball = context.getResources().getDrawable(R.drawable.ball800_1280);
	                	goalkeeper = context.getResources().getDrawable(R.drawable.player800_1280);
	                	goal = context.getResources().getDrawable(R.drawable.goal800_1280);
	                	for(int i=0;i<PlayerCount;i++){
	                		player.add(context.getResources().getDrawable(R.drawable.player800_1280));
	                	}
	                }else if(width==960&&height==640){
	                	court = context.getResources().getDrawable(R.drawable.court640_960);
	                	ball = context.getResources().getDrawable(R.drawable.ball640_960);
	                	goalkeeper = context.getResources().getDrawable(R.drawable.player640_960);
	                	goal = context.getResources().getDrawable(R.drawable.goal640_960);
	                	for(int i=0;i<PlayerCount;i++){
	                		player.add(context.getResources().getDrawable(R.drawable.player640_960));
	                	}
	                }else if(width==960&&height==540){
	                	court = context.getResources().getDrawable(R.drawable.court540_960);
	                	ball = context.getResources().getDrawable(R.drawable.ball540_960);
	                	goalkeeper = context.getResources().getDrawable(R.drawable.player540_960);
	                	goal = context.getResources().getDrawable(R.drawable.goal540_960);
	                	for(int i=0;i<PlayerCount;i++){
	                		player.add(context.getResources().getDrawable(R.drawable.player540_960));
	                	}
	                }
	                
	                // Same size as the screen, so the aim-assistant copy shares screen coordinates
	                // and can be offset directly.
	                small_bitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
	                small_canvas = new Canvas(small_bitmap);
	                
	                // Spins until all four shared drawables are non-null; every later step
	                // dereferences them.
	                while(!prepare_flag){
	                	if(court!=null&&ball!=null&&goalkeeper!=null&&goal!=null){prepare_flag=true;}
	                }
	                
	                // Must follow the drawable loading because it sets bounds on court and goal.
	                // It must also precede the text sizes, which need long_per_px.
	                setSurfaceSize(width,height);
	                // Collision radii are half the intrinsic widths of the goalkeeper and ball
	                // images; field players reuse the goalkeeper radius.
	                player_radius = goalkeeper.getIntrinsicWidth()/2;
	                ball_radius = ball.getIntrinsicWidth()/2;
	                
	                // Sizes are given in court units. Example at 800 px wide: long_per_px =
	                // 52.5/800 = 0.065625, so text_size = 3.5/0.065625 ≈ 53 px.
	                text_size=3.5f/long_per_px;
	                text_size_small=2.5f/long_per_px;
	                
	                effectshape=makePathDash();
	                
	        		gameoverpaint=new Paint();  
	        		gameoverpaint.setAntiAlias(true);  
	        		gameoverpaint.setTextSize(35*MainMenu.density);
	        		gameoverpaint.setTextAlign(Paint.Align.CENTER);
	        		gameoverpaint.setColor(Color.YELLOW);       
	        		gameoverpaint.setTypeface(tf3);
	        		
	        		// "Game Over" slides from y 0 to a quarter of the height in 60 frames. Example
	        		// at height 480: yfinal 120, y_span 2 px per frame.
	        		x_gameover=mCanvasWidth/2;
	        		y_gameover=0;
	        		yfinal_gameover=mCanvasHeight/4f;
	        		y_span=yfinal_gameover/60f;
	   
	        		// Signals the view that loading is done; this is the loader's half of the
	        		// start gate.
	        		handler.sendEmptyMessage(-1);
	        		
		        }
			}.start();
        }
		
		/**
		 * Advances the state machine by one frame and draws it. Layers: court, ball or aim path,
		 * players, goalkeeper, goal, fading texts, assistant window, game over. Called by run
		 * while holding mSurfaceHolder.
		 */
		private void doDraw(Canvas canvas){
			
			court.draw(canvas);
			
			// With the assistant on, the court is also drawn into the off-screen copy so that copy
			// gets the same layering as the main canvas.
			if(Game_State==GAME_STATE_AIM && sp.getBoolean("aim_assistant", true)){
				court.draw(small_canvas);
			}
			
			if(Game_State==GAME_STATE_PREPARERAWDATA){
				
				if(Game_Mode==GAME_MODE_COMBO){
					Paint paint=new Paint();  
					paint.setAntiAlias(true);  
					paint.setColor(Color.WHITE); 
					paint.setTypeface(tf1);
					paint.setTextSize(text_size_small);
					paint.setTextSkewX(-0.25f);
					
					canvas.drawText("loading...", 0.5f/long_per_px, ((mCanvasHeight-0.5f/long_per_px)), paint);	
				}else{
					Paint paint=new Paint();  
					paint.setAntiAlias(true);  
					paint.setColor(Color.WHITE); 
					paint.setTypeface(tf1);
					paint.setTextSize(text_size);
					paint.setTextAlign(Paint.Align.CENTER);
					
					canvas.drawText("READY", mCanvasWidth/2, 13.5f/long_per_px, paint);
				}
				
			}else if(Game_State==GAME_STATE_READY){
				
				// isfirstloop_display_go is never set back to true in this class, so "GO" fades in
				// only on the first READY frame in the thread's life.
				if(Game_Mode==GAME_MODE_TIME&&isfirstloop_display_go){
					display_text_go=true;
					isfirstloop_display_go=false;
				}
				
				// The canvas is moved to the ball centre and rotated, so the ball image spins
				// about its own middle by angle_rotate_ball.
				canvas.save();
				canvas.translate(pos_ball_X, pos_ball_Y);
				canvas.rotate(angle_rotate_ball);
				ball.setBounds(-ball_radius, -ball_radius, ball_radius, ball_radius); 
				ball.draw(canvas);
				canvas.restore();
				
				if(Game_Mode==GAME_MODE_TIME){
					// Pixel distance from the ball to the goal-line centre, 3 court units down. It
					// is kept from READY because a goal in time mode scores by it.
					distance_balltogoal=Math.sqrt(((pos_ball_X-mCanvasWidth/2)*(pos_ball_X-mCanvasWidth/2))+((pos_ball_Y-3/long_per_px)*(pos_ball_Y-3/long_per_px)));
				}
			
			}else if(Game_State==GAME_STATE_AIM){
				
				// Aim direction is -asin(dx/d), so it always points upward and leans to the
				// touch's side. Example: ball (100,300), touch (160,380): d = 100, dx = -60,
				// asin(-0.6) = -36.87°, which gives angle_rotate = 36.87°.
				distance_balltotouch=Math.sqrt(((pos_ball_X-pos_touch_X)*(pos_ball_X-pos_touch_X))+((pos_ball_Y-pos_touch_Y)*(pos_ball_Y-pos_touch_Y)));
				angle_rotate=Math.asin((pos_ball_X-pos_touch_X)/distance_balltotouch)*180/Math.PI;
				angle_rotate=0-angle_rotate;
				
				Path p=new Path();  
                canvas.save();  
                canvas.translate(pos_ball_X,pos_ball_Y);  
                canvas.rotate((float)angle_rotate);
                
                // Power grows linearly with drag length up to 40. Example: height 480, sensitivity
                // 0.5, threshold 240 px; a 120 px drag gives speed_max 20.
                if(distance_balltotouch>mCanvasHeight*(1-sp.getFloat("power_sensitivity", 0.5f))){speed_max=40;}
                else{speed_max=40*distance_balltotouch/((float)mCanvasHeight*(1-sp.getFloat("power_sensitivity", 0.5f)));}
                
                angle=anglefromsensor;
                
                if(angle==0){
                	// In the rotated frame a straight shot is drawn upward, with length d plus a
                	// tail of the larger of 1.5·d and 10 court units in pixels.
                	p.lineTo(0, (float)(0-distance_balltotouch-((distance_balltotouch*1.5>10/long_per_px?distance_balltotouch*1.5:10/long_per_px))));
        			}else if(angle>0){
        				// The chord from ball to touch, of length d, spans 2·angle on a circle of
        				// radius (d/2)/sin(angle). Example: d = 100, angle 30° gives radius 100.
        				// The sweep adds the tail length as extra degrees.
        				path_radius=distance_balltotouch/2/Math.sin(angle*Math.PI/180);
        				RectF rectf=new RectF((float)(0-path_radius*(1+Math.cos(angle*Math.PI/180))),(float)(0-distance_balltotouch/2-path_radius),(float)(path_radius*(1-Math.cos(angle*Math.PI/180))),(float)(path_radius-distance_balltotouch/2));
        				p.arcTo(rectf,(float)(0f-angle-((distance_balltotouch*1.5>10/long_per_px?distance_balltotouch*1.5:10/long_per_px)/path_radius)*180/Math.PI),(float)(2*angle+((distance_balltotouch*1.5>10/long_per_px?distance_balltotouch*1.5:10/long_per_px)/path_radius)*180/Math.PI));
        			}else if(angle<0){
        				// Mirror of the positive case: the circle centre lies on the other side of
        				// the chord.
        				float angle2=0-angle;
        				path_radius=distance_balltotouch/2/Math.sin(angle2*Math.PI/180);
        				RectF rectf=new RectF((float)(path_radius*(Math.cos(angle2*Math.PI/180)-1)),(float)(0-distance_balltotouch/2-path_radius),(float)(path_radius*(1+Math.cos(angle2*Math.PI/180))),(float)(path_radius-distance_balltotouch/2));
        				p.arcTo(rectf,180f-angle2,(float)(2*angle2+((distance_balltotouch*1.5>10/long_per_px?distance_balltotouch*1.5:10/long_per_px)/path_radius)*180/Math.PI));
        			}
                Paint pt=new Paint();   
                
                // aim line colour goes from green to red with the shot power
                int r,g;
                if(speed_max>=20){
                	r=255;
                	g=(int)(255-(speed_max-20)*255/20);
                }else{
                	g=255;
                	r=(int)(speed_max*255/20);
                }

                pt.setAntiAlias(true);  
        		pt.setColor(Color.argb(255,r,g,0));  
        		pt.setStyle(Paint.Style.STROKE);  
        		// Stroke is 1.5 times thicker on screens wider than 600 px.
        		pt.setStrokeWidth(3.5f*(mCanvasWidth>600?1.5f:1f));
        		pt.setStrokeCap(Paint.Cap.ROUND);  
        		PathDashPathEffect effect;
        		// The arrow shape and the direction the phase drifts follow the curl sign, so the
        		// dashes appear to march along the path every frame.
        		if(angle>0){
        			effect=new PathDashPathEffect(effectshape[1], 6*MainMenu.density,phase,PathDashPathEffect.Style.ROTATE);  
        			phase+=1*MainMenu.density;
        			}else{	
        				effect =new PathDashPathEffect(effectshape[0], 6*MainMenu.density,phase,PathDashPathEffect.Style.ROTATE);  
            			phase-=1*MainMenu.density;
        				}
        		pt.setPathEffect(effect); 
                
                canvas.drawPath(p, pt);
                canvas.restore();
                
                canvas.save();
    			canvas.translate(pos_ball_X, pos_ball_Y);
    			canvas.rotate(angle_rotate_ball);
    			ball.setBounds(-ball_radius, -ball_radius, ball_radius, ball_radius);
    			ball.draw(canvas);
    			canvas.restore();
    			
    			// The same path and ball are drawn into the off-screen copy, so the assistant
    			// window shows the aim.
    			if(sp.getBoolean("aim_assistant", true)){
                    small_canvas.save();  
                    small_canvas.translate(pos_ball_X,pos_ball_Y);  
                    small_canvas.rotate((float)angle_rotate);
                    small_canvas.drawPath(p, pt);
                    small_canvas.restore();
                    small_canvas.save();
        			small_canvas.translate(pos_ball_X, pos_ball_Y);
        			small_canvas.rotate(angle_rotate_ball);
        			ball.setBounds(-ball_radius, -ball_radius, ball_radius, ball_radius);
        			ball.draw(small_canvas);
        			small_canvas.restore();
    			}
    			
                // Released touches change state only here, after this frame has drawn the final
                // aim.
                if(touch_up){
                	setGameState(GAME_STATE_SHOOT);
                }
			
			}else if(Game_State==GAME_STATE_SHOOT){
				
				// On the first SHOOT frame, the arc's circle centre and starting angle are worked
				// out from the curl and aim angles. There is one case for each curl sign, for each
				// side of the ball the touch lies on, and for whether the sum or the difference of
				// the angles passes 90°.
				if(isfirsttime){
					// A shot weaker than MIN_ARC_SPEED starts at full speed already decelerating,
					// and since it is below that speed it travels straight rather than on the arc.
					if(speed_max<MIN_ARC_SPEED){isspeeddec=true;speed=speed_max;}
					if(angle>0){
						if(pos_touch_X<=pos_ball_X){
							if(90-Math.abs(angle)+Math.abs(angle_rotate)>=90){
								double angle_adjust=Math.abs(angle_rotate)-Math.abs(angle);
								path_center_X=pos_ball_X-path_radius*Math.cos(Math.PI*angle_adjust/180);
								path_center_Y=pos_ball_Y+path_radius*Math.sin(Math.PI*angle_adjust/180);
								start_angle=Math.PI*angle_adjust/180;
							}else{
								double angle_adjust=Math.abs(angle)-Math.abs(angle_rotate);
								path_center_X=pos_ball_X-path_radius*Math.cos(Math.PI*angle_adjust/180);
								path_center_Y=pos_ball_Y-path_radius*Math.sin(Math.PI*angle_adjust/180);
								start_angle=(0-angle_adjust)*Math.PI/180;
							}							
						}else{
							if(Math.abs(angle)+Math.abs(angle_rotate)<=90){
								double angle_adjust=Math.abs(angle_rotate)+Math.abs(angle);
								path_center_X=pos_ball_X-path_radius*Math.cos(Math.PI*angle_adjust/180);
								path_center_Y=pos_ball_Y-path_radius*Math.sin(Math.PI*angle_adjust/180);
								start_angle=(0-angle_adjust)*Math.PI/180;
							}else{
								double angle_adjust=180-Math.abs(angle_rotate)-Math.abs(angle);
								path_center_X=pos_ball_X+path_radius*Math.cos(Math.PI*angle_adjust/180);
								path_center_Y=pos_ball_Y-path_radius*Math.sin(Math.PI*angle_adjust/180);
								start_angle=(angle_adjust-180)*Math.PI/180;
							}	
						}
					}else if(angle<0){
						if(pos_touch_X>=pos_ball_X){
							if(90-Math.abs(angle)+Math.abs(angle_rotate)>=90){
								double angle_adjust=Math.abs(angle_rotate)-Math.abs(angle);
								path_center_X=pos_ball_X+path_radius*Math.cos(Math.PI*angle_adjust/180);
								path_center_Y=pos_ball_Y+path_radius*Math.sin(Math.PI*angle_adjust/180);
								start_angle=(180-angle_adjust)*Math.PI/180;
							}else{
								double angle_adjust=Math.abs(angle)-Math.abs(angle_rotate);
								path_center_X=pos_ball_X+path_radius*Math.cos(Math.PI*angle_adjust/180);
								path_center_Y=pos_ball_Y-path_radius*Math.sin(Math.PI*angle_adjust/180);
								start_angle=(180+angle_adjust)*Math.PI/180;
							}							
						}else{
							if(Math.abs(angle)+Math.abs(angle_rotate)<=90){
								double angle_adjust=Math.abs(angle_rotate)+Math.abs(angle);
								path_center_X=pos_ball_X+path_radius*Math.cos(Math.PI*angle_adjust/180);
								path_center_Y=pos_ball_Y-path_radius*Math.sin(Math.PI*angle_adjust/180);
								start_angle=(angle_adjust-180)*Math.PI/180;
							}else{
								double angle_adjust=180-Math.abs(angle_rotate)-Math.abs(angle);
								path_center_X=pos_ball_X-path_radius*Math.cos(Math.PI*angle_adjust/180);
								path_center_Y=pos_ball_Y-path_radius*Math.sin(Math.PI*angle_adjust/180);
								start_angle=(0-angle_adjust)*Math.PI/180;
							}	
						}
					}else{
						double dis_temp=Math.abs(pos_touch_Y-pos_ball_Y);
						// The ratio is clamped at 1 because rounding can push it just over, where
						// asin would return NaN.
						move_angle=Math.asin(dis_temp/distance_balltotouch>1?1:dis_temp/distance_balltotouch);
						// Example: touch left of the ball gives PI plus the angle (up-left, since
						// screen Y grows downward); touch right gives the negated angle
						// (up-right).
						if(pos_touch_X<oripos_ball_X){
							move_angle=Math.PI+move_angle;
						}else{
							move_angle=0-move_angle;
						}
						isline=true;
					}
					
					isfirsttime=false;
					
					if(sp.getBoolean("soundactive", true)&&snd!=null){snd.play(kickball[(int)(Math.random()*6)], streamVolume, streamVolume, 0, 0, 1);}
				}
				
				// The first moving frame only stamps the clock and draws, so the next frame's time
				// step is measured from here.
				if(last_time==0){last_time=System.currentTimeMillis();
				    
				    canvas.save();
					canvas.translate(pos_ball_X, pos_ball_Y);
					canvas.rotate(angle_rotate_ball);
					ball.setBounds(-ball_radius, -ball_radius, ball_radius, ball_radius);
					ball.draw(canvas);
					canvas.restore();
					
				}else{
					long cur_time=System.currentTimeMillis();
					long time=cur_time-last_time;
					last_time=cur_time;
					
					// Ends the shot when a decelerating ball drops below MIN_SPEED, or when the
					// ball is entirely off screen. speed != 0 excludes a shot that has not begun.
					// This frame still moves and draws the ball.
					if((speed!=0&&speed<MIN_SPEED&&isspeeddec)||pos_ball_X<0-ball_radius||pos_ball_X>mCanvasWidth+ball_radius
							||pos_ball_Y<0-ball_radius||pos_ball_Y>mCanvasHeight+ball_radius){
						Game_State=GAME_STATE_CALCULATE;
					}
					
					double dis;
					
					double speed_ori;
					// Speeding up: v grows by ACCE·dt up to speed_max, and the distance is (v² −
					// v0²)/(2·ACCE). Example: v0 0, dt 16 ms gives v 16 and 0.128 court units.
					// Deceleration starts on the frame after v reaches speed_max.
					if(!isspeeddec){
						speed_ori=speed;
						if(speed_ori>=speed_max){isspeeddec=true;}
						speed+=ACCE*time/1000;
						speed=speed>speed_max?speed_max:speed;
						dis=(speed*speed-speed_ori*speed_ori)/ACCE/2;
					}else{
						speed_ori=speed;
						// Slowing down: deceleration is max(0.65·v, 5), and the distance is (v0² −
						// v²)/(2a). Example: v 40, dt 16 ms gives a 26, v 39.584 and about 0.64
						// court units.
						acce=speed*ACCE_CONSTANT>5?speed*ACCE_CONSTANT:5;
						speed-=acce*time/1000;
						dis=(speed_ori*speed_ori-speed*speed)/acce/2;
					}
					
					// Spin grows with curl and with speed above MIN_ARC_SPEED; after a bump the
					// ball stops spinning further.
					if((!isbumped)&&speed>MIN_ARC_SPEED){angle_rotate_ball-=angle*(speed-MIN_ARC_SPEED)*time/80;}
					
					if(!isbumped){
						if(angle!=0){
							if(!isspeeddec||(speed_ori>=MIN_ARC_SPEED)){
								// cir_C is the radius in court units, so distance over radius
								// gives the angle to advance in radians.
								double cir_C=path_radius*long_per_px;
								double cir_ratio=dis/cir_C;
								if(angle>0){
									start_angle+=cir_ratio;
								}else{
									start_angle-=cir_ratio;
								}
								// Y subtracts the sine because screen Y grows downward, so
								// positive angles lie above the centre.
								pos_ball_X=Math.round((float)(path_center_X+path_radius*Math.cos(start_angle)));
								pos_ball_Y=Math.round((float)(path_center_Y-path_radius*Math.sin(start_angle)));
							}else{
								// a slow curved shot continues in a straight line along its tangent
								if(isfirsttime_arctoline){
									// Runs once, when a curling ball falls below MIN_ARC_SPEED.
									// Its current arc angle becomes the tangent heading, and
									// straight travel restarts from the current position.
									start_angle=start_angle*180/Math.PI%360;
									if(start_angle<0){start_angle+=360;}
									move_angle=90-start_angle;
									if(angle>0){
										move_angle+=180;
									}
									move_angle=move_angle*Math.PI/180;
									oripos_ball_X=pos_ball_X;
									oripos_ball_Y=pos_ball_Y;
									isfirsttime_arctoline=false;
									isline=true;
								}
								// dis_total is the pixel distance travelled since oripos_ball
								// along move_angle.
								dis_total+=dis/long_per_px;
								pos_ball_X=Math.round((float)(oripos_ball_X+dis_total*Math.cos(move_angle)));
								pos_ball_Y=Math.round((float)(oripos_ball_Y+dis_total*Math.sin(move_angle)));
							}
						}else{
							dis_total+=dis/long_per_px;
							pos_ball_X=Math.round((float)(oripos_ball_X+dis_total*Math.cos(move_angle)));
							pos_ball_Y=Math.round((float)(oripos_ball_Y+dis_total*Math.sin(move_angle)));
						}
						// Collision is checked after each move; any hit switches the shot to
						// straight, decelerating travel handled in the branch below.
						bumpwho=checkDistance();
						if(bumpwho!=0){
							isbumped=true;
							isspeeddec=true;
							isfirstloop_whenbumped=true;
							if(Game_Mode==GAME_MODE_TIME){isbumped_timemode=true;}
						}
					}else{
						// On the first frame after a hit, the bounce point becomes the new origin
						// and move_angle is reflected off whatever was hit.
						if(isfirstloop_whenbumped){
							oripos_ball_X=pos_ball_X;
							oripos_ball_Y=pos_ball_Y;
							if(bumpwho==1){
								if(sp.getBoolean("soundactive", true)&&snd!=null){snd.play(bump[(int)(Math.random()*6)], streamVolume, streamVolume, 0, 0, 1);}
								// A ball still on its arc first takes its tangent as the incoming
								// heading, as in the arc-to-line change.
								if(!isline){
									start_angle=start_angle*180/Math.PI%360;
									if(start_angle<0){start_angle+=360;}
									move_angle=90-start_angle;
									if(angle>0){
										move_angle+=180;
									}
									move_angle=move_angle*Math.PI/180;
									isline=true;
								}
								// The heading is taken into degrees within 0–360 so it can be
								// compared with the contact range.
								move_angle=move_angle*180/Math.PI%360;
	    						if(move_angle<0){
	    							move_angle+=360;
	    						}
						    	// ctoc is the direction of the line between ball and goalkeeper
						    	// centres, 0–360°, taken from the asin of |dy|/d and placed in its
						    	// quadrant by the branches below.
						    	double distance_balltoobject=Math.sqrt(((pos_ball_X-pos_goalkeeper_X)*(pos_ball_X-pos_goalkeeper_X))+((pos_ball_Y-pos_goalkeeper_Y)*(pos_ball_Y-pos_goalkeeper_Y)));
	    						double ctoc=Math.asin(Math.abs(pos_ball_Y-pos_goalkeeper_Y)/distance_balltoobject)*180/Math.PI;
	    						if(oripos_ball_X<pos_goalkeeper_X&&oripos_ball_Y>=pos_goalkeeper_Y){
	    							ctoc=360-ctoc;
		    					}else if(oripos_ball_X>=pos_goalkeeper_X&&oripos_ball_Y>pos_goalkeeper_Y){
		    						ctoc=180+ctoc;
		    					}else if(oripos_ball_X>pos_goalkeeper_X&&oripos_ball_Y<=pos_goalkeeper_Y){
		    						ctoc=180-ctoc;
		    					}
	    						// The ball bounces only if its heading lies within 90° of ctoc.
	    						// Example: ctoc 30 gives a range start of -60, moved to 300, so
	    						// headings above 300 or below 120 reflect. Other headings keep
	    						// their direction.
	    						double range_start=ctoc-90;
	    						double range_end=ctoc+90;
	    						if(range_start<0){
	    							range_start+=360;
	    							if(move_angle>range_start||move_angle<range_end){
	    								// Reflection: 2·ctoc − m + 180. Example: ctoc 90, m 45
	    								// gives 315. A goalkeeper bounce keeps 60% of the speed.
	    								move_angle=2*ctoc-move_angle;
	    								move_angle+=180;
	    			        			move_angle=move_angle*Math.PI/180;
	    			        			speed*=0.6;
		    						}else{
		    							move_angle=move_angle*Math.PI/180;
		    						}
	    						}else if(range_end>360){
	    							range_end-=360;
	    							if(move_angle>range_start||move_angle<range_end){
	    								move_angle=2*ctoc-move_angle;
	    								move_angle+=180;
	    			        			move_angle=move_angle*Math.PI/180;
	    			        			speed*=0.6;
		    						}else{
		    							move_angle=move_angle*Math.PI/180;
		    						}
	    						}else{
	    							if(move_angle>range_start&&move_angle<range_end){
	    								move_angle=2*ctoc-move_angle;
	    								move_angle+=180;
	    			        			move_angle=move_angle*Math.PI/180;
	    			        			speed*=0.6;
		    						}else{
		    							move_angle=move_angle*Math.PI/180;
		    						}
	    						}
							}else if(bumpwho==2){
								if(sp.getBoolean("soundactive", true)&&snd!=null){snd.play(bumpgoalpost, streamVolume, streamVolume, 0, 0, 1);}
								if(!isline){
									start_angle=start_angle*180/Math.PI%360;
									if(start_angle<0){start_angle+=360;}
									move_angle=90-start_angle;
									if(angle>0){
										move_angle+=180;
									}
									move_angle=move_angle*Math.PI/180;
									isline=true;
								}
								move_angle=move_angle*180/Math.PI%360;
	    						if(move_angle<0){
	    							move_angle+=360;
	    						}
						    	double distance_balltoobject=Math.sqrt((pos_ball_X-pos_goalpost_X[0])*(pos_ball_X-pos_goalpost_X[0])+(pos_ball_Y-pos_goalpost_Y[0])*(pos_ball_Y-pos_goalpost_Y[0]));
	    						double ctoc=Math.asin(Math.abs(pos_ball_Y-pos_goalpost_Y[0])/distance_balltoobject)*180/Math.PI;
	    						if(oripos_ball_X<pos_goalpost_X[0]&&oripos_ball_Y>=pos_goalpost_Y[0]){
	    							ctoc=360-ctoc;
		    					}else if(oripos_ball_X>=pos_goalpost_X[0]&&oripos_ball_Y>pos_goalpost_Y[0]){
		    						ctoc=180+ctoc;
		    					}else if(oripos_ball_X>pos_goalpost_X[0]&&oripos_ball_Y<=pos_goalpost_Y[0]){
		    						ctoc=180-ctoc;
		    					}
					    		// Post bounces use the same reflection with no range check and
					    		// keep 80% of the speed.
					    		move_angle=2*ctoc-move_angle;
		    					move_angle+=180;
			        			move_angle=move_angle*Math.PI/180;
			        			speed*=0.8;
							}else if(bumpwho==3){
								if(sp.getBoolean("soundactive", true)&&snd!=null){snd.play(bumpgoalpost, streamVolume, streamVolume, 0, 0, 1);}
								if(!isline){
									start_angle=start_angle*180/Math.PI%360;
									if(start_angle<0){start_angle+=360;}
									move_angle=90-start_angle;
									if(angle>0){
										move_angle+=180;
									}
									move_angle=move_angle*Math.PI/180;
									isline=true;
								}
								move_angle=move_angle*180/Math.PI%360;
	    						if(move_angle<0){
	    							move_angle+=360;
	    						}
						    	double distance_balltoobject=Math.sqrt((pos_ball_X-pos_goalpost_X[1])*(pos_ball_X-pos_goalpost_X[1])+(pos_ball_Y-pos_goalpost_Y[1])*(pos_ball_Y-pos_goalpost_Y[1]));
	    						double ctoc=Math.asin(Math.abs(pos_ball_Y-pos_goalpost_Y[1])/distance_balltoobject)*180/Math.PI;
	    						if(oripos_ball_X<pos_goalpost_X[1]&&oripos_ball_Y>=pos_goalpost_Y[1]){
	    							ctoc=360-ctoc;
		    					}else if(oripos_ball_X>=pos_goalpost_X[1]&&oripos_ball_Y>pos_goalpost_Y[1]){
		    						ctoc=180+ctoc;
		    					}else if(oripos_ball_X>pos_goalpost_X[1]&&oripos_ball_Y<=pos_goalpost_Y[1]){
		    						ctoc=180-ctoc;
		    					}
					    		move_angle=2*ctoc-move_angle;
		    					move_angle+=180;
			        			move_angle=move_angle*Math.PI/180;
			        			speed*=0.8;
							}else if(bumpwho==4){
								if(!isline){
									start_angle=start_angle*180/Math.PI%360;
									if(start_angle<0){start_angle+=360;}
									move_angle=90-start_angle;
									if(angle>0){
										move_angle+=180;
									}
									move_angle=move_angle*Math.PI/180;
									isline=true;
								}
								move_angle=move_angle*180/Math.PI%360;
	    						if(move_angle<0){
	    							move_angle+=360;
	    						}
	    						// Side net: ctoc 0 or 180 makes the reflection 180 − m, which
	    						// reverses only the X direction. Example: m 300 becomes 240. Speed
	    						// drops to 20%.
	    						double ctoc=pos_ball_X>=pos_goalpost_X[0]?180:0;
					    		move_angle=2*ctoc-move_angle;
		    					move_angle+=180;
			        			move_angle=move_angle*Math.PI/180;
			        			speed*=0.2;
							}else if(bumpwho==5){
								if(!isline){
									start_angle=start_angle*180/Math.PI%360;
									if(start_angle<0){start_angle+=360;}
									move_angle=90-start_angle;
									if(angle>0){
										move_angle+=180;
									}
									move_angle=move_angle*Math.PI/180;
									isline=true;
								}
								move_angle=move_angle*180/Math.PI%360;
	    						if(move_angle<0){
	    							move_angle+=360;
	    						}
	    						double ctoc=pos_ball_X>=pos_goalpost_X[1]?180:0;
					    		move_angle=2*ctoc-move_angle;
		    					move_angle+=180;
			        			move_angle=move_angle*Math.PI/180;
			        			speed*=0.2;
							}else if(bumpwho==6){
								if(!isline){
									start_angle=start_angle*180/Math.PI%360;
									if(start_angle<0){start_angle+=360;}
									move_angle=90-start_angle;
									if(angle>0){
										move_angle+=180;
									}
									move_angle=move_angle*Math.PI/180;
									isline=true;
								}
								move_angle=move_angle*180/Math.PI%360;
	    						if(move_angle<0){
	    							move_angle+=360;
	    						}
	    						// Back of the goal: the reflection becomes −m, which reverses only
	    						// the Y direction; speed drops to 20%.
	    						double ctoc=pos_ball_Y>=0?270:90;
					    		move_angle=2*ctoc-move_angle;
		    					move_angle+=180;
			        			move_angle=move_angle*Math.PI/180;
			        			speed*=0.2;
							}else{for(int i=0;i<PlayerCount;i++){
							if(bumpwho==i+7){
								if(sp.getBoolean("soundactive", true)&&snd!=null){snd.play(bump[(int)(Math.random()*6)], streamVolume, streamVolume, 0, 0, 1);}
								if(!isline){
									start_angle=start_angle*180/Math.PI%360;
									if(start_angle<0){start_angle+=360;}
									move_angle=90-start_angle;
									if(angle>0){
										move_angle+=180;
									}
									move_angle=move_angle*Math.PI/180;
									isline=true;
								}
								move_angle=move_angle*180/Math.PI%360;
	    						if(move_angle<0){
	    							move_angle+=360;
	    						}
						    	double distance_balltoobject=Math.sqrt((pos_ball_X-pos_player_X.get(i))*(pos_ball_X-pos_player_X.get(i))+(pos_ball_Y-pos_player_Y.get(i))*(pos_ball_Y-pos_player_Y.get(i)));
	    						double ctoc=Math.asin(Math.abs(pos_ball_Y-pos_player_Y.get(i))/distance_balltoobject)*180/Math.PI;
	    						if(oripos_ball_X<pos_player_X.get(i)&&oripos_ball_Y>=pos_player_Y.get(i)){
	    							ctoc=360-ctoc;
		    					}else if(oripos_ball_X>=pos_player_X.get(i)&&oripos_ball_Y>pos_player_Y.get(i)){
		    						ctoc=180+ctoc;
		    					}else if(oripos_ball_X>pos_player_X.get(i)&&oripos_ball_Y<=pos_player_Y.get(i)){
		    						ctoc=180-ctoc;
		    					}
	    						double range_start=ctoc-90;
	    						double range_end=ctoc+90;
	    						if(range_start<0){
	    							range_start+=360;
	    							if(move_angle>range_start||move_angle<range_end){
	    								move_angle=2*ctoc-move_angle;
	    								move_angle+=180;
	    			        			move_angle=move_angle*Math.PI/180;
	    			        			speed*=0.7;
		    						}else{
		    							move_angle=move_angle*Math.PI/180;
		    						}
	    						}else if(range_end>360){
	    							range_end-=360;
	    							if(move_angle>range_start||move_angle<range_end){
	    								move_angle=2*ctoc-move_angle;
	    								move_angle+=180;
	    			        			move_angle=move_angle*Math.PI/180;
	    			        			speed*=0.7;
		    						}else{
		    							move_angle=move_angle*Math.PI/180;
		    						}
	    						}else{
	    							if(move_angle>range_start&&move_angle<range_end){
	    								move_angle=2*ctoc-move_angle;
	    								move_angle+=180;
	    			        			move_angle=move_angle*Math.PI/180;
	    			        			speed*=0.7;
		    						}else{
		    							move_angle=move_angle*Math.PI/180;
		    						}
	    						}
							}
							}}
							// Straight travel restarts from the bounce point along the new
							// heading.
							dis_total=0;
							isfirstloop_whenbumped=false;
						}
						dis_total+=dis/long_per_px;
						pos_ball_X=Math.round((float)(oripos_ball_X+dis_total*Math.cos(move_angle)));
						pos_ball_Y=Math.round((float)(oripos_ball_Y+dis_total*Math.sin(move_angle)));
						// A new reflection is done only when a different object is hit, so a ball
						// still touching the same one is not reflected again each frame.
						int lastbumpwho=bumpwho;
						bumpwho=checkDistance();
						if(bumpwho!=0&&bumpwho!=lastbumpwho){
							isfirstloop_whenbumped=true;
							}
					}
					
					// checkGoal sets isgoal at most once per shot, so the scoring below runs on a
					// single frame.
					checkGoal();
					if(isgoal&&isfirstloop_whengoal){
						if(sp.getBoolean("soundactive", true)&&snd!=null){snd.play(goalsound, streamVolume, streamVolume, 0, 0, 1);}
						// Goals count only while the activity is in the playing state, so a ball
						// still rolling after time-up adds nothing.
						if(Game_Mode==GAME_MODE_COMBO&&GameActivity.GameState==GameActivity.GAME_STATE_GAMING){
							comboper++;
    						combo=comboper>combo?comboper:combo;
						}else if(Game_Mode==GAME_MODE_TIME&&GameActivity.GameState==GameActivity.GAME_STATE_GAMING){
							comboper++;
							// Example: distance 200 px at long_per_px 0.065625 is 13.125 units,
							// times 3 is 39.375. The first goal of a streak has multiplier 1, and
							// an unbumped shot adds 50. The total 119.375 is cast to 119.
							scorepershoot=(int) (30+distance_balltogoal*long_per_px*3*(1+(comboper>0?comboper:0)/10f)+(isbumped_timemode?0:50));
    						score+=scorepershoot;
    						// A goal after a bump fades its text without the "CLEAR" label.
    						if(isbumped_timemode){display_text_clear=false;}
						}
						// Tells the UI thread to refresh the score or combo label.
						mHandler.sendEmptyMessage(0);
						isfirstloop_whengoal=false;
						display_text=true;
						generatetext=generateText();
					}
					
					canvas.save();
					canvas.translate(pos_ball_X, pos_ball_Y);
					canvas.rotate(angle_rotate_ball);
					ball.setBounds(-ball_radius, -ball_radius, ball_radius, ball_radius);
					ball.draw(canvas);
					canvas.restore();
				}
				
			}else if(Game_State==GAME_STATE_CALCULATE){
				canvas.save();
				canvas.translate(pos_ball_X, pos_ball_Y);
				canvas.rotate(angle_rotate_ball);
				ball.setBounds(-ball_radius, -ball_radius, ball_radius, ball_radius);
				ball.draw(canvas);
				canvas.restore();
				// In combo mode a miss resets the streak, and every shot goes back to PREPARE,
				// which places a new ball and new players.
				if(Game_Mode==GAME_MODE_COMBO){
					if(isgoal==false){
						comboper=-1;
					}					
					Game_State=GAME_STATE_PREPARE;
				}else if(Game_Mode==GAME_MODE_TIME){
					if(isgoal==false){
						comboper=-1;
					}
					// In time mode the players keep their places and the ball stays where it
					// stopped. PREPARE is chosen only after a goal, or when the ball ended at or
					// above the goal line or off screen.
					clearPartData();
					Game_State=GAME_STATE_READY;
					if(isgoal||pos_ball_Y<=3/long_per_px||pos_ball_X<0-ball_radius||pos_ball_X>mCanvasWidth+ball_radius
							||pos_ball_Y>mCanvasHeight+ball_radius){
						Game_State=GAME_STATE_PREPARE;
					}			
				}
			}
			
			// Players move in every state except the two preparing ones, timed by their own clock
			// so they keep going between shots.
			if(Game_State!=GAME_STATE_PREPARE&&Game_State!=GAME_STATE_PREPARERAWDATA){
				if(last_time_player==0){
    		    	last_time_player=System.currentTimeMillis();
    			}else{
    				long cur_time=System.currentTimeMillis();
    				long time=cur_time-last_time_player;
    				last_time_player=cur_time;

    				// The goalkeeper moves between the posts, inset by its radius and the post
    				// radius. At each end the direction flips and the patrol restarts from the
    				// current position.
    				double dis=speed_goalkeeper*time/1000;
    				dis_total_goalkeeper+=dis/long_per_px;
    				if(towardwhere_goalkeeper==1){
    					pos_goalkeeper_X=Math.round((float)(oripos_goalkeeper_X-dis_total_goalkeeper));
    					if(pos_goalkeeper_X<=pos_goalpost_X[0]+player_radius+goalpost_radius){
    						towardwhere_goalkeeper=2;
    						oripos_goalkeeper_X=pos_goalkeeper_X;
    						dis_total_goalkeeper=0;
    					}
    				}else{
    					pos_goalkeeper_X=Math.round((float)(oripos_goalkeeper_X+dis_total_goalkeeper));
    					if(pos_goalkeeper_X>=pos_goalpost_X[1]-player_radius-goalpost_radius){
    						towardwhere_goalkeeper=1;
    						oripos_goalkeeper_X=pos_goalkeeper_X;
    						dis_total_goalkeeper=0;
    					}
    				}
    				// Each field player patrols its banspot range the same way, each at its own
    				// speed.
    				for(int i=0;i<PlayerCount;i++){
    					dis=speed_player.get(i)*time/1000;
    					dis_total_player.set(i,dis_total_player.get(i)+dis/long_per_px);
    					if(towardwhere_player.get(i)==1){
    						pos_player_X.set(i, Math.round((float)(oripos_player_X.get(i)-dis_total_player.get(i))));
    						if(pos_player_X.get(i)<=player_banspot.get(i)[0]){
    							towardwhere_player.set(i, 2);
    							// Subtracting 0d turns the Integer into a double for the Double
    							// list.
    							oripos_player_X.set(i, pos_player_X.get(i)-0d);
    							dis_total_player.set(i, 0d);
    						}
    					}else{
    						pos_player_X.set(i, Math.round((float)(oripos_player_X.get(i)+dis_total_player.get(i))));
    						if(pos_player_X.get(i)>=player_banspot.get(i)[1]){
    							towardwhere_player.set(i, 1);
    							oripos_player_X.set(i, pos_player_X.get(i)-0d);
    							dis_total_player.set(i, 0d);
    						}
    					}
    				}
    			}
    			
				// Players and goalkeeper are also drawn into the off-screen copy while aiming with
				// the assistant.
				for(int i=0;i<PlayerCount;i++){
	         		player.get(i).setBounds(pos_player_X.get(i)-player_radius, pos_player_Y.get(i)-player_radius, pos_player_X.get(i)+player_radius, pos_player_Y.get(i)+player_radius);
	         		player.get(i).draw(canvas);
	         		if(Game_State==GAME_STATE_AIM&&sp.getBoolean("aim_assistant", true)){player.get(i).draw(small_canvas);}
	         	}
	         	
	         	goalkeeper.setBounds(pos_goalkeeper_X-player_radius, pos_goalkeeper_Y-player_radius, pos_goalkeeper_X+player_radius, pos_goalkeeper_Y+player_radius);
	         	goalkeeper.draw(canvas);
	         	if(Game_State==GAME_STATE_AIM&&sp.getBoolean("aim_assistant", true)){goalkeeper.draw(small_canvas);}
			}
         	
			// The goal is drawn after the ball and players, so it appears on top of them.
			goal.draw(canvas);
			if(Game_State==GAME_STATE_AIM&&sp.getBoolean("aim_assistant", true)){goal.draw(small_canvas);}
			
			if(display_text){
				Paint paint=new Paint();  
				paint.setAntiAlias(true);  
				paint.setColor(Color.WHITE); 
				paint.setTypeface(tf1);
				
				Paint paint1=new Paint();  
				paint1.setAntiAlias(true);  
				paint1.setColor(Color.WHITE); 
				paint1.setTypeface(tf2);
				
				// Fades by 5 each frame from 255; it stops once below 30, which takes 46 frames.
				alpha-=ALPHA_INC;
				
				paint.setAlpha(alpha);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(text_size_small);
				
				paint1.setAlpha(alpha);
				paint1.setTextAlign(Paint.Align.RIGHT);
				paint1.setTextSize(text_size_small);
				
				String text="";
				if(Game_Mode==GAME_MODE_COMBO){
					// From the second goal in a row the text shows the streak; otherwise a random
					// phrase picked when the goal was scored.
					if(comboper>0){					
						text="COMBO"+"×"+comboper;
					}else{
						text=generatetext;
					}
				}else if(Game_Mode==GAME_MODE_TIME){
					if(comboper>0){					
						text="COMBO"+"×"+comboper;
					}else{
						text=generatetext;
					}
					
					if(display_text_clear){
						canvas.drawText("CLEAR", (float)(pos_goalpost_X[0]-0.5f/long_per_px), 2.5f/long_per_px, paint1);
					}
				}
				canvas.drawText(text, mCanvasWidth/2, 13.5f/long_per_px, paint);	
				if(alpha<30){
					alpha=255;
					display_text=false;
					display_text_clear=true;
				}
			}
			
			if(display_text_go){
				Paint paint=new Paint();  
				paint.setAntiAlias(true);  
				paint.setColor(Color.WHITE); 
				paint.setTypeface(tf1);
				alpha_go-=ALPHA_INC;
				paint.setAlpha(alpha_go);
				paint.setTextSize(text_size);
				paint.setTextAlign(Paint.Align.CENTER);
				
				canvas.drawText("GO", mCanvasWidth/2, 13.5f/long_per_px, paint);
				
				if(alpha_go<30){
					alpha_go=255;
					display_text_go=false;
				}
			}
			
			// aim assistant: magnified view around the touch point, moved aside when the ball is in the bottom-left corner
			if(Game_State==GAME_STATE_AIM&&sp.getBoolean("aim_assistant", true)){
				int temp_X,temp_Y;
				// The window centre is kept at least 5 court units from each screen edge, so the
				// 10-unit window never samples outside the bitmap.
				if(pos_touch_X_ori<5/long_per_px){temp_X=(int) (pos_touch_X_ori+(5/long_per_px-pos_touch_X_ori));}
				else if((float)mCanvasWidth-pos_touch_X_ori<5/long_per_px){temp_X=(int) (pos_touch_X_ori-(5/long_per_px-((float)mCanvasWidth-pos_touch_X_ori)));}
				else{temp_X=pos_touch_X_ori;}
				if(pos_touch_Y_ori<5/long_per_px){temp_Y=(int) (pos_touch_Y_ori+(5/long_per_px-pos_touch_Y_ori));}
				else if((float)mCanvasHeight-pos_touch_Y_ori<5/long_per_px){temp_Y=(int) (pos_touch_Y_ori-(5/long_per_px-((float)mCanvasHeight-pos_touch_Y_ori)));}
				else{temp_Y=pos_touch_Y_ori;}
				
				canvas.save();
				Paint paint=new Paint();  
				paint.setAntiAlias(true);  
				paint.setColor(Color.BLACK);
				paint.setAlpha(80);
				
				// The window normally sits at the bottom-left. It moves to the bottom-right when
				// the ball is within 12 units of the left edge and of the bottom.
				if(!(pos_ball_X>12/long_per_px)&&!(pos_ball_Y<(court_height-12)/long_per_px)){
					canvas.translate(((court_width-11)/long_per_px), ((court_height-11)/long_per_px));
					canvas.drawRect((0.5f/long_per_px), (0.5f/long_per_px), (10.5f/long_per_px), (10.5f/long_per_px), paint);
				}else{
					canvas.translate((1/long_per_px), ((court_height-11)/long_per_px));
					canvas.drawRect((0f-0.5f/long_per_px), (0.5f/long_per_px), (9.5f/long_per_px), (10.5f/long_per_px), paint);
				}

				// Clips to a 10-by-10 court-unit box and offsets the bitmap so the clamped touch
				// point falls at its centre.
				canvas.clipRect(0, 0, (10/long_per_px), (10/long_per_px));		    		
				canvas.drawBitmap(small_bitmap, ((0-temp_X)+5/long_per_px), ((0-temp_Y)+5/long_per_px), null);
				canvas.restore();
			}
			
			// Each frame moves the game-over text down by y_span. When it arrives, message 2 is
			// sent once; retry sets the flag back.
			if(GameActivity.GameState==GameActivity.GAME_STATE_RESULT){
				canvas.drawText("Game Over", x_gameover, y_gameover, gameoverpaint);
				
				if(y_gameover<yfinal_gameover){
					y_gameover+=y_span;
				}else if(isfirst_gameoverstay){
					mHandler.sendEmptyMessage(2);
					isfirst_gameoverstay=false;
				}
			}
			
		}
		
		/**
		 * Per-frame step of the game-over slide, set by the loader.
		 */
		float y_span;

		/**
		 * Runs on the UI thread. Mode 1 aims at the finger itself. Mode 2 keeps the offset from
		 * the first touch, so aiming starts at the ball. Example: ball (200,300), down at
		 * (230,350), offset (30,50); moving to (260,420) aims at (230,370).
		 */
		private boolean doTouchEvent(MotionEvent event) {
			pos_touch_X_ori=Math.round(event.getX());
			pos_touch_Y_ori=Math.round(event.getY());
			if(Game_State==GAME_STATE_READY&&event.getAction()==MotionEvent.ACTION_DOWN){
				if(sp.getInt("aim_mode", 2)==1){
					pos_touch_X=Math.round(event.getX());
					pos_touch_Y=Math.round(event.getY());
					setGameState(GAME_STATE_AIM);
				}else if(sp.getInt("aim_mode", 2)==2){
					offset_X=Math.round(event.getX())-pos_ball_X;
					offset_Y=Math.round(event.getY())-pos_ball_Y;
					pos_touch_X=Math.round(event.getX())-offset_X;
					pos_touch_Y=Math.round(event.getY())-offset_Y;
					setGameState(GAME_STATE_AIM);
				}
			}else if(Game_State==GAME_STATE_AIM&&event.getAction()==MotionEvent.ACTION_MOVE){
				if(sp.getInt("aim_mode", 2)==1){
					pos_touch_X=Math.round(event.getX());
					pos_touch_Y=Math.round(event.getY());
				}else if(sp.getInt("aim_mode", 2)==2){
					pos_touch_X=Math.round(event.getX())-offset_X;
					pos_touch_Y=Math.round(event.getY())-offset_Y;
				}
			}else if(Game_State==GAME_STATE_AIM&&event.getAction()==MotionEvent.ACTION_UP){
				// Moves the aim point by one pixel so the ball-to-touch distance is never zero,
				// which would divide by zero in the angle math.
				if(pos_ball_X==pos_touch_X&&pos_ball_Y==pos_touch_Y){
					pos_touch_X+=1;
				}
				// Only sets flags; the drawing thread switches to SHOOT on its next AIM frame.
				touch_up=true;
				isfirsttime=true;
			}
			return true;
		}

		@Override  
		public void run() {  
			while(mRun){
				// Volume is re-read every frame, so sound effects follow changes to the media
				// volume.
				streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC); 
				Canvas c = null;
				try{
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder){
						if(Game_State==GAME_STATE_PREPARERAWDATA){
							// play returns 0 until the sample has loaded, so the loop retries
							// every frame. Playback starts looping forever (-1) once play
							// succeeds, or the game goes on after 5 s anyway.
							if(snd!=null){backgroundsound_end=snd.play(backgroundsound, streamVolume, streamVolume, 0, -1, 1);}
							if(backgroundsound_end!=0||(System.currentTimeMillis()-time_init)>5000){
								setGameState(GAME_STATE_PREPARE);
				        		time_gamestart=System.currentTimeMillis();
				        		mHandler.sendEmptyMessage(0);
				        		if(Game_Mode==GAME_MODE_TIME){mHandler.sendEmptyMessage(1);}
							}
						}else if(Game_State==GAME_STATE_PREPARE){	
							// One frame performs the whole reset-and-place sequence and hands over
							// to READY. clearData must come first because arrangeGoalkeeper
							// appends to the player lists.
							clearData();
							arrangeBall();
							arrangeGoalkeeper();
							setGameState(GAME_STATE_READY);
						}
		                doDraw(c);
		                // Time mode sends a timer message every frame, which is how the countdown
		                // label keeps moving.
		                if(Game_Mode==GAME_MODE_TIME&&Game_State!=GAME_STATE_PREPARERAWDATA){
		                	mHandler.sendEmptyMessage(1);
		                }
					}
				}finally{
					// lockCanvas can return null, for example while the surface is gone; only a
					// canvas that was actually locked is posted.
					if(c!=null){
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				} 
			}
		}  

		/**
		 * The ball lies fully on screen horizontally, and vertically its top edge lies at least 16
		 * court units down. Example at 800x480: court_height 31.5, so that is 480·16/31.5 ≈ 244
		 * px.
		 */
		private void arrangeBall() {
			synchronized (mSurfaceHolder) {
				pos_ball_X=(int) (Math.random()*(mCanvasWidth-ball_radius*2+1))+ball_radius;
				pos_ball_Y=(int) (Math.random()*((mCanvasHeight-mCanvasHeight*16/court_height)-ball_radius*2+1)+mCanvasHeight*16/court_height)+ball_radius;
				oripos_ball_X=pos_ball_X;
				oripos_ball_Y=pos_ball_Y;
			}
		}

		/**
		 * Arrow outlines scaled by screen density. p[0] points toward +X and p[1] toward −X, and
		 * ROTATE turns each dash to follow the path.
		 */
		Path[] makePathDash() {
			Path[] p=new Path[2];
			p[0]=new Path();  
			p[0].moveTo(2*MainMenu.density,0);  
			p[0].lineTo(0,2*MainMenu.density*-1);  
			p[0].lineTo(4*MainMenu.density,2*MainMenu.density*-1);  
			p[0].lineTo(6*MainMenu.density,0);  
			p[0].lineTo(4*MainMenu.density,2*MainMenu.density);  
			p[0].lineTo(0,2*MainMenu.density); 
			
			p[1]=new Path();  
			p[1].moveTo(-2*MainMenu.density,0);  
			p[1].lineTo(0,-2*MainMenu.density);  
			p[1].lineTo(-4*MainMenu.density,-2*MainMenu.density);  
			p[1].lineTo(-6*MainMenu.density,0);  
			p[1].lineTo(-4*MainMenu.density,2*MainMenu.density);  
			p[1].lineTo(0,2*MainMenu.density); 
			
			return p;
		}

		/**
		 * The goalkeeper's patrol counter starts at half its range, so it begins centred between
		 * the posts whichever way it faces. Then one random speed, direction and patrol range is
		 * appended for each field player.
		 */
		private void arrangeGoalkeeper() {
			synchronized (mSurfaceHolder) {
				double span;
				pos_goalkeeper_Y=(int) (mCanvasHeight*3/court_height+player_radius);
		        speed_goalkeeper=((Math.random()*3)+3);
		        towardwhere_goalkeeper=(int) ((Math.random()*2)+1);
		        dis_total_goalkeeper=((pos_goalpost_X[1]-pos_goalpost_X[0]-goalpost_radius*2-player_radius*2))/2;
		        if(towardwhere_goalkeeper==1){
		        	oripos_goalkeeper_X=pos_goalpost_X[1]-player_radius-goalpost_radius;
		        	pos_goalkeeper_X=Math.round((float)(oripos_goalkeeper_X-dis_total_goalkeeper));
		        }else{
		        	oripos_goalkeeper_X=pos_goalpost_X[0]+player_radius+goalpost_radius;
		        	pos_goalkeeper_X=Math.round((float)(oripos_goalkeeper_X+dis_total_goalkeeper));
		        }
		        for(int i=0;i<PlayerCount;i++){	
		        	// Player Y runs from 3 court units plus three radii to 16.5 units further
		        	// down, less three radii. Example at 800x480: from about 45.7 + 3r to 297 px.
		        	pos_player_Y.add(Math.round((float)((Math.random()*((float)mCanvasHeight*16.5/court_height-player_radius*3))+mCanvasHeight*3/court_height+player_radius*3)));
		        	speed_player.add((Math.random()*3)+3);
		        	towardwhere_player.add((int) ((Math.random()*2)+1));
		        	// Patrol range of 5 to 10 court units, turned into pixels.
		        	span=((Math.random()*5+5)/long_per_px);
		        	dis_total_player.add((span/2));
		        	// Patrol origin lies in the middle 26 units of the width, from 13.25 to 39.25
		        	// units across.
		        	oripos_player_X.add(((Math.random()*26+(court_width-26)/2))/long_per_px);
		        	if(towardwhere_player.get(i)==1){
		        		// The patrol range extends from the origin in the direction of travel, and
		        		// the player starts half way along it.
		        		int[] banspot={Math.round((float)(oripos_player_X.get(i)-span)),(Math.round((float)(oripos_player_X.get(i)-0)))};
		        		player_banspot.add(banspot);
		        		pos_player_X.add(Math.round((float)(oripos_player_X.get(i)-dis_total_player.get(i))));		        	
		        	}else{
		        		int[] banspot={Math.round((float)(oripos_player_X.get(i)-0)),(Math.round((float)(oripos_player_X.get(i)+span)))};
		        		player_banspot.add(banspot);
		        		pos_player_X.add(Math.round((float)(oripos_player_X.get(i)+dis_total_player.get(i))));
		        	}
		        }					
			}
		}

		// 0: nothing hit, 1: goalkeeper, 2/3: goalposts, 4/5: goal side nets, 6: back of the goal, 7+: field players
		private int checkDistance() {
			// The tests run in a fixed order and the first match wins, so the goalkeeper outranks
			// the posts, and the posts outrank nets and field players. Circle tests compare
			// squared distances with squared sums of radii.
			synchronized (mSurfaceHolder){
				int who;
				if(((pos_ball_X-pos_goalkeeper_X)*(pos_ball_X-pos_goalkeeper_X))+((pos_ball_Y-pos_goalkeeper_Y)*(pos_ball_Y-pos_goalkeeper_Y))
						<=((ball_radius+player_radius)*(ball_radius+player_radius))){
					who=1;
					}else if(((pos_ball_X-pos_goalpost_X[0])*(pos_ball_X-pos_goalpost_X[0]))+((pos_ball_Y-pos_goalpost_Y[0])*(pos_ball_Y-pos_goalpost_Y[0]))
							<=((ball_radius+goalpost_radius)*(ball_radius+goalpost_radius))){
							who=2;
					}else if(((pos_ball_X-pos_goalpost_X[1])*(pos_ball_X-pos_goalpost_X[1]))+((pos_ball_Y-pos_goalpost_Y[1])*(pos_ball_Y-pos_goalpost_Y[1]))
							<=((ball_radius+goalpost_radius)*(ball_radius+goalpost_radius))){
						who=3;
					}else if(pos_ball_Y<mCanvasHeight*3/court_height&&Math.abs(pos_ball_X-pos_goalpost_X[0])<=ball_radius){who=4;
					}else if(pos_ball_Y<mCanvasHeight*3/court_height&&Math.abs(pos_ball_X-pos_goalpost_X[1])<=ball_radius){who=5;
					}else if(pos_ball_X>pos_goalpost_X[0]&&pos_ball_X<pos_goalpost_X[1]&&Math.abs(pos_ball_Y)<=ball_radius){who=6;				
					}else{for(int i=0;i<PlayerCount;i++){
						if(((pos_ball_X-pos_player_X.get(i))*(pos_ball_X-pos_player_X.get(i)))+((pos_ball_Y-pos_player_Y.get(i))*(pos_ball_Y-pos_player_Y.get(i)))
							<=((ball_radius+player_radius)*(ball_radius+player_radius))){
							// When players overlap the ball, the lowest index is reported.
							return i+7;
						}
						}who=0;
				}
				return who;
			}
		}
		
		private String generateText(){
			String display;
			// Picks one of five phrases with equal chance.
			int i=(int) (Math.random()*5);
			switch(i) { 
			case 0: display="Nice Shot";break; 
			case 1: display="Great";break; 
			case 2: display="Oh Yeah";break; 
			case 3: display="Good";break; 
			case 4: display="Wow";break; 
			default: display="";
			}     
			return display;
		}

		private void checkGoal() {
			synchronized (mSurfaceHolder){
				// A goal needs the ball centre at or above the goal line and between the posts,
				// inset by the post radius. The isgoal guard means one shot scores once.
				if(isgoal==false&&pos_ball_Y<=mCanvasHeight*3/court_height
						&&pos_ball_X>=pos_goalpost_X[0]+goalpost_radius
						&&pos_ball_X<=pos_goalpost_X[1]-goalpost_radius){
						isgoal=true;
						isfirstloop_whengoal=true;
					}
			}
		}
		
		/**
		 * Resets the score and streak, hides the results through message 3, returns to PREPARE,
		 * and restarts the clock and labels. combo becomes 0 here, which shows the same as -1.
		 */
		void retry(){
			score=0;
			combo=0;
			comboper=-1;
			y_gameover=0;
			isfirst_gameoverstay=true;
			isfirst_timeup=true;
			mHandler.sendEmptyMessage(3);
			setGameState(GAME_STATE_PREPARE);
    		GameActivity.GameState=GameActivity.GAME_STATE_GAMING;
    		time_gamestart=System.currentTimeMillis();
    		mHandler.sendEmptyMessage(0);
    		if(Game_Mode==GAME_MODE_TIME){mHandler.sendEmptyMessage(1);}
		}

		/**
		 * Full reset before each PREPARE, including the player lists that arrangeGoalkeeper then
		 * refills by appending.
		 */
		private void clearData() {
			synchronized (mSurfaceHolder){
				oripos_ball_X=0;
				oripos_ball_Y=0;
				pos_touch_X=0;
				pos_touch_Y=0;
				angle=0;
				angle_rotate=0;
				distance_balltotouch=0;
				path_radius=0;
				path_center_X=0;
				path_center_Y=0;
				last_time=0;
				last_time_player=0;
				speed=0;
				speed_max=0;
				start_angle=0;
				acce=0;
				dis_total=0;
				move_angle=0;
				angle_rotate_ball=0;
				touch_up=false;
				isspeeddec=false;
				isfirsttime=false;
				isfirsttime_arctoline=true;
				isline=false;
				isbumped=false;
				isfirstloop_whenbumped=false;
				isgoal=false;
				isfirstloop_whengoal=false;
				bumpwho=0;
				pos_player_X.clear();
				pos_player_Y.clear();
				oripos_player_X.clear();
				speed_player.clear();
				towardwhere_player.clear();
				dis_total_player.clear();
				player_banspot.clear();
				isbumped_timemode=false;
			}
		}
		
		/**
		 * Shot-only reset for time mode: the ball's resting place becomes the new origin. Players,
		 * the player clock and the ball's spin are kept.
		 */
		private void clearPartData(){
			synchronized(mSurfaceHolder){
				oripos_ball_X=pos_ball_X;
				oripos_ball_Y=pos_ball_Y;
				pos_touch_X=0;
				pos_touch_Y=0;
				angle=0;
				angle_rotate=0;
				distance_balltotouch=0;
				path_radius=0;
				path_center_X=0;
				path_center_Y=0;
				last_time=0;
				speed=0;
				speed_max=0;
				start_angle=0;
				acce=0;
				dis_total=0;
				move_angle=0;
				touch_up=false;
				isspeeddec=false;
				isfirsttime=false;
				isfirsttime_arctoline=true;
				isline=false;
				isbumped=false;
				isfirstloop_whenbumped=false;
				isfirstloop_whengoal=false;
				bumpwho=0;
			}
		}
		
		public void setSurfaceSize(int width, int height) { 
            // synchronized to make sure these all change atomically      
			synchronized (mSurfaceHolder) {  
		        mCanvasWidth = width; 
		        mCanvasHeight = height;
		        court_height=court_width*height/width;
		        long_per_px=court_width/width;
		        court.setBounds(0, 0, court.getIntrinsicWidth(), court.getIntrinsicHeight());      
	            goal.setBounds((mCanvasWidth/2-goal.getIntrinsicWidth()/2), 0, (mCanvasWidth/2+goal.getIntrinsicWidth()/2), goal.getIntrinsicHeight());
		        pos_goalpost_X[0]=mCanvasWidth/2-mCanvasWidth*7.32/court_width/2;
		        pos_goalpost_Y[0]=mCanvasHeight*3/court_height;
		        pos_goalpost_X[1]=mCanvasWidth/2+mCanvasWidth*7.32/court_width/2;
		        pos_goalpost_Y[1]=mCanvasHeight*3/court_height;
			} 
        }
		
		public void setGameState(int state) { 
            // synchronized to make sure these all change atomically      
			synchronized (mSurfaceHolder) {  
				// Written under the holder lock, which run holds while it draws a frame, so the
				// state is not changed part way through a doDraw from another thread.
				Game_State=state;
			} 
        }
		
		public void setRunning(boolean b) { 
            // Read at the top of each loop pass; clearing it ends run after the current frame.
            mRun = b; 
        }
	}
}
