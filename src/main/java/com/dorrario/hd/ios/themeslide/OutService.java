/*
 * Shows a full-screen overlay window for an outgoing call, filled with the number, the matching
 * contact's name and photo (or a stored background), and a running call timer. onCreate builds and
 * attaches the overlay and, after a delay, starts listening for call state; onStartCommand then
 * fills the views from the start intent's extras. Buttons end the call through reflection on the
 * telephony service, toggle mute and speaker, or swap the overlay for a thin strip at the top of
 * the screen and back. isBack records which of the two views is attached so finish removes the
 * right one. An idle call state or the decline button resets audio and stops the service, and
 * onDestroy then removes whatever overlay is left.
 */
package com.dorrario.hd.ios.themeslide;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OutService extends Service implements View.OnClickListener,View.OnKeyListener {

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams,mLayoutParams_back;
	/**
	 * root is the full call screen and root1 the status-bar-height strip. Between clicks only one
	 * of them is attached, as isBack records, and finish nulls both once it has removed one.
	 */
	View root,root1;
	
	
	TextView txt_outgoing_name;
	TextView txt_outgoing_number;
	ImageView btn_call_decline;
	Chronometer txt_sec;
	
	ImageView img_mute;
	ImageView img_speaker;
	RelativeLayout btn_mute,btn_speaker,ic_btn_mute_border,ic_btn_speaker_border;
	ImageView img_background;
	String Outgoing_Number;
	
	RelativeLayout btn_keypad;
	RelativeLayout btn_addcall;
	RelativeLayout btn_facetime;
	RelativeLayout btn_contact;
	RelativeLayout TapToBackLayout;
	
	SharedPreferences preferences;
	Typeface FontThin,FontMedium,FontLight;
	
	/**
	 * onStartCommand overwrites this from the extras, where a missing "CallBack" key reads as
	 * false, so the true default survives only when the intent carries no extras at all.
	 */
	Boolean mCallBack = true;
	Boolean mNumberFormat;
	Boolean mBackpress;
	
	/**
	 * True while the root1 strip is shown instead of root; finish reads it to pick which view to
	 * remove.
	 */
	Boolean isBack=false;
	Handler mHandler;
	MyPhoneStateListener PhoneListener;
	
	/**
	 * Inserts "-" before the last four characters, then ")" before the last eight and "(" before
	 * the last twelve of the growing string. For example, "5551234567" becomes "555123-4567", then
	 * "555)123-4567", then "(555)123-4567", and "15551234567" ends as "1(555)123-4567". Inputs
	 * under ten characters make a substring index negative: "5551234" fails at the third step.
	 * That exception, or a null s, is logged and s is returned unchanged.
	 */
	public static String formatPhoneNumber(String s){
	    try{
	        String FormattedString = s.substring(0, s.length() - 4) + "-" + s.substring(s.length() - 4 ,s.length());
	        FormattedString = FormattedString.substring(0, FormattedString.length() - 8) + ")" + FormattedString.substring(FormattedString.length() - 8,FormattedString.length());
	        FormattedString = FormattedString.substring(0, FormattedString.length() - 12) + "(" + FormattedString.substring(FormattedString.length() - 12,FormattedString.length());
	        return FormattedString;
	    }catch(Exception ex){
	    	Log.i("Failed", "Number convert failed "+ex);
	    }
		return s;
	}
	
	/**
	 * Queries the contacts phone-lookup filter for the number and returns the display name from
	 * the first matching row. It returns null when the query gives no cursor or no rows.
	 */
	public static String getContactName(final Context context, final String phoneNumber)
	{
	    Uri uri=Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));


	    String[] projection = new String[]{PhoneLookup.DISPLAY_NAME};
	    String contactName=null;

	    Cursor cursor=context.getContentResolver().query(uri, projection, null, null, null);

	    if (cursor == null) {
	        return null;
	    } else {
	            if(cursor.moveToFirst()) {
	                    contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
	            }

	           if(cursor != null && !cursor.isClosed()) {
	               cursor.close();
	          }
	    }

	    return contactName;
	}
	
	/**
	 * Sets img_background to the matched contact's display photo when one exists. Otherwise the
	 * "CustomBackground" flag chooses between a drawable whose resource id is stored under
	 * "Background" (default image1) and the image file at the external storage root. When no
	 * contact row matches, contactId keeps the initial "" literal. The reference comparison with
	 * that same interned literal is then false, so the view keeps its inflated background.
	 */
	private void retrieveContactPhoto() {
		Log.i("incoming number down",""+Outgoing_Number);
		 String contactId =  "";
	    try {
	        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(Outgoing_Number));
	        Cursor contact = getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME,PhoneLookup._ID}, null, null, null);

	        if (contact.moveToFirst()) {
		        contact.moveToFirst();
		        
		        contactId = contact.getString(contact.getColumnIndex(PhoneLookup._ID));
		}
	        contact.close();

	    	if(contactId != ""){
		        InputStream inputStream = openDisplayPhoto(Long.parseLong(contactId));
		
		        if (inputStream != null) {
		        	
		        	Bitmap SelectedImage = BitmapFactory.decodeStream(inputStream);
		        	
		        	 Log.e("bitmap", "" + SelectedImage);
		        	 
		        	 img_background.setImageBitmap(SelectedImage);
		            
		        }
		        else if(getBootIsCustomBackground(getApplicationContext())==false){
		        	 preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        	// Both getBootIsCustomBackground and this read the private "HDCallScreen"
		        	// file.
		        	preferences = getSharedPreferences("HDCallScreen", MODE_PRIVATE);
		        	 // The stored int goes straight to getDrawable, so it must be a drawable
		        	 // resource id valid in this build.
		        	 int pos = preferences.getInt("Background", R.drawable.image1);
		        	 Log.i("Image", ""+pos);
		        	 img_background.setImageDrawable(getResources().getDrawable(pos));
		        }else{
		    
		    		String file = Environment.getExternalStorageDirectory()  +"/HDCALLBGLIGHT.jpg";
		    		System.out.println("path "+file);
		    		Bitmap bmp = BitmapFactory.decodeFile(file);
		    		img_background.setImageBitmap(bmp);
		        }
	      // The photo stream is closed only after it has been decoded into the view.
	      if (inputStream != null) {
		            inputStream.close();
		      }
	    	}

	    } catch (IOException e) {
	        e.printStackTrace();
	    }


	}
	
	/**
	 * Removes whichever overlay view isBack says is attached and nulls both references, so a
	 * second call does nothing; decline calls it and then onDestroy calls it again. It does not
	 * stop the service.
	 */
	public void finish() {
		if(isBack){
			if(root1 != null && mWindowManager != null){
				mWindowManager.removeView(root1);
				root1 = null;
				root = null;
			}
		}else if(root != null && mWindowManager != null){
			mWindowManager.removeView(root);
			root = null;
			root1 = null;
		}
	}
	
	/**
	 * Reads "prefanimation" as a string and parses it, so a stored non-numeric value throws
	 * NumberFormatException. MODE_MULTI_PROCESS makes the file be reloaded, so values written by
	 * another process are seen.
	 */
	public int getAnimation(Context context){
		PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences mMultiPrefs = getSharedPreferences("PrefCallscreenThemeLight", MODE_MULTI_PROCESS);
		return Integer.parseInt(mMultiPrefs.getString("prefanimation", "0"));
	}
	
	public boolean getBlurPhoto(Context context){
		PreferenceManager.getDefaultSharedPreferences(context);
	       SharedPreferences mMultiPrefs = getSharedPreferences("PrefCallscreenThemeLight", MODE_MULTI_PROCESS);
	       return mMultiPrefs.getBoolean("prefblurphoto", false);
	}

	/**
	 * Defaults to true; onCreate uses it to choose the overlay's window flags.
	 */
	public boolean getBootFull(Context context){
		PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences mMultiPrefs = getSharedPreferences("PrefCallscreenThemeLight", MODE_MULTI_PROCESS);
	    return mMultiPrefs.getBoolean("preffullscreen", true);
	}
	
	public boolean getBootIsCustomBackground(Context context){
		PreferenceManager.getDefaultSharedPreferences(context);
	    return getSharedPreferences("HDCallScreen", MODE_PRIVATE).getBoolean("CustomBackground", false);
	}
	
	/**
	 * Returns the pixel height of the platform's status bar dimension, or 0 when no such resource
	 * exists; it sizes the root1 strip window.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onClick(View v) {
	       // Declining reaches a hidden endCall in two reflective steps. It calls the non-public
	       // getITelephony on the TelephonyManager's runtime class, then endCall on the class of
	       // the object that returns, with setAccessible on both methods. Every lookup or
	       // invocation failure logs and returns before any audio or overlay change.
	       if (v == btn_call_decline) {
	        	TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	        	Class<?> classTelephony = null;
				try {
					classTelephony = Class.forName(telephonyManager.getClass().getName());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return;
				}
	        	Method methodGetITelephony = null;
				try {
					methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					return;
				}
	        	methodGetITelephony.setAccessible(true);
	        	Object telephonyInterface = null;
				try {
					telephonyInterface = methodGetITelephony.invoke(telephonyManager);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					return;
				}
	        	// a missing interface or a failed lookup or call returns and leaves the overlay up, as the call goes on
	        	if (telephonyInterface == null)
	        		return;
	        	Class<?> classITelephony = null;
				try {
					classITelephony = Class.forName(telephonyInterface.getClass().getName());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return;
				}
	        	Method methodEndCall = null;
				try {
					methodEndCall = classITelephony.getDeclaredMethod("endCall");
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					return;
				}
	        	methodEndCall.setAccessible(true);
	        	try {
					methodEndCall.invoke(telephonyInterface);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					return;
				}
	       	try {
				// Blocks the main thread, and so the overlay, for 500 ms before audio is reset.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
					// The mute and speaker toggles change global AudioManager state, so all three
					// are put back to normal here.
					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		            am.setSpeakerphoneOn(false);
		            am.setMicrophoneMute(false);
		            am.setMode(AudioManager.MODE_NORMAL);
	       	 // finish removes the overlay first; stopSelf then leads to onDestroy, whose own
	       	 // finish call finds nothing left.
	       	 finish();
	          stopSelf();
	          
	          // When mCallBack is set, a service in another package is started by explicit
	          // component with the number and ContactName. onStartCommand filled both, and
	          // ContactName is null when no contact matched.
	          if(mCallBack){
	        	  Intent i = null;
	        	  ComponentName cn = new ComponentName("com.dorrario.hd.themes", "com.dorrario.hd.themes.ServiceCallBackActivity");
	        	  i = new Intent();
	        	  i.setComponent(cn);
	        	  i.putExtra("Number", Outgoing_Number);
	        	  i.putExtra("Name", ContactName);
	        	  startService(i);
	          }
	          Log.i("LOG", "Button Decline");
	        
	       } else if (v == btn_mute) {
	    	   	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
		    	  	// Toggles on the current system microphone state, not the icon. Muting also
		    	  	// switches to MODE_IN_CALL and unmuting back to MODE_NORMAL, and the icon and
		    	  	// border follow each change.
		    	  	AudioManager mute = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    	  	if (mute.isMicrophoneMute() == false) {
		    	  		mute.setMode(AudioManager.MODE_IN_CALL);
		    			mute.setMicrophoneMute(true);
		    			Bitmap Selected = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_mute_select)).getBitmap();
		    			img_mute.setImageBitmap(Selected);
		    			ic_btn_mute_border.setBackgroundResource(R.drawable.number_fill);
		    	  	} else {
			    		mute.setMicrophoneMute(false);
			    		mute.setMode(AudioManager.MODE_NORMAL);
			    		Bitmap UnSelected = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_mute)).getBitmap();
		    			img_mute.setImageBitmap(UnSelected);
		    			ic_btn_mute_border.setBackgroundResource(R.drawable.number_border);
		    	  	}
	       	
	       }else if (v == btn_speaker) {
			    	   	try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
			    	   	AudioManager speaker = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			    	   	// Same toggle for the speakerphone, keyed on isSpeakerphoneOn, with the
			    	   	// matching mode, icon and border changes.
			    	   	if (speaker.isSpeakerphoneOn() == false) {
			    	   		speaker.setMode(AudioManager.MODE_IN_CALL);
			    	   		speaker.setSpeakerphoneOn(true);
			    	   		Bitmap Selected = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_speaker_select)).getBitmap();
		    				img_speaker.setImageBitmap(Selected);
		    				ic_btn_speaker_border.setBackgroundResource(R.drawable.number_fill);
			    	  	} else {
			    	  		speaker.setSpeakerphoneOn(false);
				    		speaker.setMode(AudioManager.MODE_NORMAL);
				    		Bitmap UnSelected = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_speaker)).getBitmap();
			    			img_speaker.setImageBitmap(UnSelected);
			    			ic_btn_speaker_border.setBackgroundResource(R.drawable.number_border);
			    	  	}
		       	
	       }else if(v==btn_keypad|| v==btn_addcall||v==btn_facetime||v==btn_contact){
	    		// Each of the four extra buttons only swaps the full overlay for the status-bar
	    		// strip. root is removed before root1 is added, and isBack marks the swap for
	    		// finish.
	    		TapToBackLayout.setVisibility(View.VISIBLE);
	    		mWindowManager.removeView(root);
		        mWindowManager.addView(root1, mLayoutParams_back);
		        isBack = true;
	    		
	       } else if(v == TapToBackLayout){
	    	   	// Tapping the strip reverses the swap: root is added back with its saved params
	    	   	// before root1 is removed.
	    	   	TapToBackLayout.setVisibility(View.GONE);
		    	mWindowManager.addView(this.root, this.mLayoutParams);
	   	        mWindowManager.removeView(root1);
	   	        isBack =false;
	       }
	       
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i("OnCreate", "Called");
		
		// Both choices are full-size TYPE_SYSTEM_ERROR windows that show over the lock screen,
		// turn the screen on and dismiss the keyguard. "preffullscreen" true, the default, adds
		// FLAG_LAYOUT_IN_SCREEN; false adds FLAG_FULLSCREEN, which hides the status bar.
		mLayoutParams = getBootFull(getApplicationContext()) ? new WindowManager.LayoutParams(
	   				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 
	   				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED 
	   				| LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT):new WindowManager.LayoutParams(
	       			WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 
	       			WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED 
	       			| LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
		mLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		
		// The strip is full width and status-bar height, pinned to the top-left corner.
		// FLAG_NOT_FOCUSABLE keeps it from taking key input.
		mLayoutParams_back = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, getStatusBarHeight(), 
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
		mLayoutParams_back.gravity = Gravity.TOP;
		mLayoutParams_back.x = 0;
		mLayoutParams_back.y = 0;
		mLayoutParams_back.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		
		
		Log.i("mLayoutParams", "Done");
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(this);
		root = inflater.inflate(R.layout.activity_outgoing_layout, null);
		root1 = inflater.inflate(R.layout.activity_outgoing_layout_back, null);
		Log.i("mWindowManager", "Done");
		
		// root must be focusable in touch mode for back key events to reach onKey.
		root.setOnKeyListener(this);
		root.setFocusable(true);
		root.setFocusableInTouchMode(true);
		
		/*Override Font*/
		 FontThin = Typeface.createFromAsset(getAssets(), "Roboto-Thin.ttf");
		 FontMedium = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
		 FontLight = Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");
		 
		 img_mute = root.findViewById(R.id.ic_btn_mute);
		 img_speaker = root.findViewById(R.id.ic_btn_speaker);
		 btn_call_decline = root.findViewById(R.id.btn_call_decline);
	 	 img_background = root.findViewById(R.id.img_background);
	 	 
	 	 btn_mute = root.findViewById(R.id.btn_mute);
		 btn_speaker = root.findViewById(R.id.btn_speaker);
		 
		TapToBackLayout = root1.findViewById(R.id.TapToBackLayout);
	       
	       
	    txt_sec = root.findViewById(R.id.txt_contact_sec);
		 txt_outgoing_number = root.findViewById(
				 R.id.txt_contact_number);
	     txt_outgoing_name = root.findViewById(
						 R.id.txt_contact_name);
	     
	     txt_sec.setTypeface(FontLight);
		 txt_outgoing_number.setTypeface(FontLight);
	       txt_outgoing_name.setTypeface(FontLight);
	       
	       btn_mute = root.findViewById(R.id.btn_mute);
			btn_speaker = root.findViewById(R.id.btn_speaker);
			ic_btn_mute_border = root.findViewById(R.id.ic_btn_mute_border);
			ic_btn_speaker_border = root.findViewById(R.id.ic_btn_speaker_border);
	       
			btn_keypad = root.findViewById(R.id.btn_keypad);
			btn_addcall = root.findViewById(R.id.btn_addcall);
			btn_facetime = root.findViewById(R.id.btn_facetime);
			btn_contact = root.findViewById(R.id.btn_contact);
	     
	        btn_call_decline.setOnClickListener(this);
	        btn_call_decline.setOnClickListener(this);
	   		btn_speaker.setOnClickListener(this);
	   		btn_mute.setOnClickListener(this);
	   		btn_keypad.setOnClickListener(this);
			btn_addcall.setOnClickListener(this);
			btn_facetime.setOnClickListener(this);
			btn_contact.setOnClickListener(this);
			TapToBackLayout.setOnClickListener(this);
			
	       Log.i("NameSet", "" +Outgoing_Number);
	       
	       // Maps the stored number to a platform window animation; 0 and any value outside 1 to 4
	       // use the activity animation. It is set before addView because the params take effect
	       // when the view is added.
	       switch(getAnimation(getApplicationContext())){
	       case 0:
	       default:
	    	   mLayoutParams.windowAnimations = android.R.style.Animation_Activity;
	    	   break;
	       case 1:
	    	   mLayoutParams.windowAnimations = android.R.style.Animation_Toast;
	    	   break;
	       case 2:
	    	   mLayoutParams.windowAnimations = android.R.style.Animation_Dialog;
	    	   break;
	       case 3:
	    	   mLayoutParams.windowAnimations = android.R.style.Animation_Translucent;
	    	   break;

	       case 4:
	    	   mLayoutParams.windowAnimations = android.R.style.Animation_InputMethod;
	    	   break;
	    	   
	       }
		
		if (root != null)
			mWindowManager.addView(root, mLayoutParams);
		
		mHandler = new Handler();
		// Call-state listening starts 2000 ms after creation. From then on, any reported IDLE
		// state stops the service.
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				PhoneListener = new MyPhoneStateListener();
			    TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE ) );
			    telephonyManager .listen(PhoneListener,PhoneStateListener.LISTEN_CALL_STATE);
			}
	    }, 2000);
	}
	
	/**
	 * Only IDLE acts: it resets speaker, mute and audio mode and stops the service, which removes
	 * the overlay through onDestroy. OFFHOOK and RINGING only log.
	 */
	public class MyPhoneStateListener extends PhoneStateListener {
	   @Override
	   public void onCallStateChanged(int state,String incomingNumber){
	      switch(state){
	         case TelephonyManager.CALL_STATE_IDLE:
	        	 Log.d("DEBUG", "IDLE"+incomingNumber );
	        	 AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    	      am.setSpeakerphoneOn(false);
	    	      am.setMicrophoneMute(false);
	    	      am.setMode(AudioManager.MODE_NORMAL);

	    	      stopSelf();
	         break;
	         case TelephonyManager.CALL_STATE_OFFHOOK: 
	        	 Log.d("DEBUG", "OFFHOOK"+incomingNumber);
	        	 
	         break;
	         case TelephonyManager.CALL_STATE_RINGING:
	        	 Log.d("DEBUG", "RINGING"+incomingNumber);
	         break;
	      }
	   }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
			finish();
		// The delayed start of listening and the listener go with the service.
		mHandler.removeCallbacksAndMessages(null);
		if (PhoneListener != null)
			((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(PhoneListener, PhoneStateListener.LISTEN_NONE);
		
		Log.i("Service", "onDestroy");

	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK && Boolean.TRUE.equals(mBackpress)) {
			finish();
		}
		
		return false;
	}
	
	/**
	 * Contact name from the latest onStartCommand, read by the decline button for the callback;
	 * null when no contact matched.
	 */
	String ContactName;	
	
	/**
	 * Runs on every start after onCreate has attached the overlay, so it only fills views. Missing
	 * "NumberFormat" or "Backpress" keys read as false. Each call repeats the lookups and restarts
	 * the timer. START_NOT_STICKY means the system won't recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null && intent.getExtras() != null){
			Outgoing_Number = intent.getExtras().getString("OutNumber");
			mNumberFormat = intent.getExtras().getBoolean("NumberFormat");
			mBackpress = intent.getExtras().getBoolean("Backpress");
			mCallBack = intent.getExtras().getBoolean("CallBack");
		}else{
			// With no extras the flags keep their field values. mNumberFormat and mBackpress stay
			// null, which the Boolean.TRUE.equals checks treat as false.
			Outgoing_Number = "0123456789";
		}
		 
	     retrieveContactPhoto();
	        
	    Log.i("NumberOnStart", Outgoing_Number);
	    if(Boolean.TRUE.equals(mNumberFormat)){
	    	txt_outgoing_number.setText(formatPhoneNumber(Outgoing_Number));
	    }else{
	    	txt_outgoing_number.setText(Outgoing_Number);
	    }
	    Log.i("NumberSet", "" +Outgoing_Number);
	        
	    ContactName = getContactName(getApplicationContext(), Outgoing_Number);
	       
	    if(ContactName == null){
			txt_outgoing_name.setText("Unknown");	
	    } else {
	    	txt_outgoing_name.setText(ContactName);	
	    }
	    Log.i("NameSet", "Done");
	       
	    
	    txt_sec.setVisibility(View.VISIBLE);
		// Setting the base to the current elapsed realtime makes the timer count from zero at this
		// start.
		txt_sec.setBase(SystemClock.elapsedRealtime());
		txt_sec.start();
		
	    Log.i("Timer", "Done");
	    return START_NOT_STICKY;
	}
	
	/**
	 * Returns a stream on the contact's full-size display photo, or null when opening it throws
	 * IOException, including FileNotFoundException for a contact without one. The caller closes
	 * the stream.
	 */
	public InputStream openDisplayPhoto(long contactId) {
	    Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
	    Uri photoUri = Uri.withAppendedPath(contactUri, Contacts.Photo.DISPLAY_PHOTO);
	    try {
	        AssetFileDescriptor fd =  getContentResolver().openAssetFileDescriptor(photoUri,"r");
	        return fd.createInputStream();
	    } catch (IOException e) {
	        return null;
	    }
	}
}
