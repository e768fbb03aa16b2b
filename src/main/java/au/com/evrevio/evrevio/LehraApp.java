/*
 * Keeps the engine and the user's playback settings for the whole app and feeds them to an audio
 * thread. UpdateParameters copies the settings into the static parameters array that onCreate
 * allocates. startEngine sizes an output buffer and starts one thread that has Engine render
 * 2048-sample blocks and writes them to an AudioTrack. Engine must be assigned and parameters
 * allocated before startEngine runs, and the thread stops once isRunning turns false.
 */
package au.com.evrevio.evrevio;

import android.app.Application;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import au.com.evrevio.audioengine.audioenginewrapper.LehraAudioEngineWrapper;

public class LehraApp extends Application {
	public LehraAudioEngineWrapper Engine;
	public boolean isAudioEngineInitialized=false;
	/**
	 * Volatile because the audio thread polls it in its loop while onTerminate clears it from
	 * another thread.
	 */
	public volatile boolean isRunning=true;
	public boolean isPlaying=false;
	public float pitchCoeff=1.0f;
	public int bpmValue=90;
	public int lowerCatIndex=0;
	public int middleCatIndex=0;
	public int upperCatIndex=0;
	public float lehraVolume = 0.5f;
	public float tanpuraVolume = 0.5f;
	
	boolean isEngineStarted=false;
	
	static long read_io=0;
	static long write_io=0;
	static int read_buf_index=0;
	static int write_buf_index=0;
	static int buffersAvailable=0;	
	static float[] parameters;
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		parameters=new float[8];
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		isRunning=false;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Slot layout passed to the engine: slot 0 is the play flag (1 or 0), 1 pitch, 2 bpm, 3 to 5
	 * the three category indexes, 6 tanpura volume and 7 lehra volume.
	 */
	public void UpdateParameters()
	{
	    if(this.isPlaying)
   	        parameters[0] = 1;
	    else 
	        parameters[0] = 0;
	    
	    parameters[1] = this.pitchCoeff;
	    parameters[2] = this.bpmValue;
	    parameters[3] = this.lowerCatIndex;
	    parameters[4] = this.middleCatIndex;
	    parameters[5] = this.upperCatIndex;	
	    
	    parameters[6] = this.tanpuraVolume;
	    parameters[7] = this.lehraVolume;
	    
	    Log.d("UPDATE", "pitchCoeff:"+this.pitchCoeff);
	}
	
	public void startEngine()	{
		if (isEngineStarted)
			return;
		


         int buffsize=AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
         Log.d("AUDIO", "BUFFSIZE:"+buffsize );
         // Rounds the minimum up to a multiple of 2048, with 8192 as the floor. A minimum of 10000
         // gives mod 1808 and a size of 10240, which is five blocks. Any minimum up to 8192
         // becomes 8192, which is four blocks.
         if (buffsize>8192)	{
             int mod=buffsize%2048;
             buffsize=buffsize-mod+(mod>0?2048:0);
         }
         else
             buffsize=8192;
         
         // The samples array holds buffersize shorts, so write and the last offset stay inside it.
         final int buffersize=buffsize;
         // number of 2048-sample blocks rendered per write
         final int steps=buffsize/2048;

		UpdateParameters();

		Thread t1 = new Thread() {
		    public void run() {
		        setPriority(MAX_PRIORITY);
		        
		        final short []samples=new short[buffersize];
	            final AudioTrack audioTrack=new AudioTrack
	            (AudioManager.STREAM_MUSIC,
				44100,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					buffersize,
					AudioTrack.MODE_STREAM);
	                  
	            audioTrack.play();
	            
		        // The thread reads LehraApp.parameters on every block, so values written by a
		        // later UpdateParameters call reach the engine on a following pass without
		        // restarting the thread.
		        while (isRunning)	{
					Log.d("PITCH", "Pitch:"+LehraApp.parameters[1]+" statex:"+audioTrack.getState());
	                for (int t=0;t<steps;t++)	{
				       Engine.ProcessAudio(samples, 2048, t*2048, LehraApp.parameters);
	                }
		           audioTrack.write(samples, 0, buffersize);
		        }
		        
		        audioTrack.stop();
				audioTrack.release();
		        
		        
		    }
		};

		t1.start();

		this.isEngineStarted=true;
	}    
	
}
