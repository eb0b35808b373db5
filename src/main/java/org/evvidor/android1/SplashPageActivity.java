/*
 * Prepares the app's database, then shows a splash screen for three seconds before moving to the
 * login screen. The database is created, opened and closed on the main thread before the timer
 * starts. A failure to create it is logged and turned into an Error, which stops the activity.
 */
package org.evvidor.android1;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import com.evmeto.utils.DataBaseHelper;

import java.io.IOException;

public class SplashPageActivity extends Activity 
{
	public static final String TAG = "SplashPageActivity";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        DataBaseHelper myDbHelper = new DataBaseHelper(this);       
        
        try{            	        	
        	Log.d(TAG, "Attempting to create DB!");
        	myDbHelper.createDataBase();
         	Log.d(TAG, "Created db! or didn't! but it didn't crash, so sweet!");
        }catch (IOException ioe){
         	Log.d(TAG, "ERROR CREATING DB!");
        	throw new Error("Unable to create database");
        }
        try{
        	myDbHelper.openDataBase();
        }catch(SQLException sqle){
        	throw sqle;
        }
        myDbHelper.close();
        
    	// This runs for 3000 ms with 1000 ms ticks. onTick is empty, so only onFinish matters.
    	// finish() takes the splash off the back stack, so Back from the login screen does not
    	// return here.
    	CountDownTimer durationOfSplash = new CountDownTimer(3000,1000) 
    	{
			@Override
			public void onTick(long millisUntilFinished) 
			{}
	
			@Override
			public void onFinish() 
			{
				startActivity(new Intent(SplashPageActivity.this,
						LoginActivity.class));
				finish();
			}
		};
    	durationOfSplash.start();
    }
}
