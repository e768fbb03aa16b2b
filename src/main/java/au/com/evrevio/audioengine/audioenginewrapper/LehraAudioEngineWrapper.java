/*
 * Holds a native engine handle and exposes playback calls on it. The constructor gets the handle
 * from createLehraAudioEngine, and every public call except destroy passes that stored handle to
 * its matching native method. destroy and finalize both release native state through
 * destroyNativeClasses and then zero the handle, so any later call passes 0.
 */
package au.com.evrevio.audioengine.audioenginewrapper;

public class LehraAudioEngineWrapper {
	/**
	 * Handle returned by createLehraAudioEngine; it is 0 after destroy or finalize.
	 */
	private long audioEnginePtr;
	private boolean isInitialized;
	
	static {
		// Runs when the class is first loaded, so the native library is present before the
		// constructor makes its first native call.
		System.loadLibrary("LehraAudioEngineAndroid"); }
	
	public void StartAudio() { this.StartAudioEngine(this.audioEnginePtr); }
	
	
	public LehraAudioEngineWrapper()
	{
		
		audioEnginePtr = createLehraAudioEngine();
		
	}
	
	public void destroy()
	{
		this.destroyNativeClasses();
		this.audioEnginePtr = 0;
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		this.destroyNativeClasses();
		this.audioEnginePtr = 0;
	}
	
	public void Initialize()	{	initializeNative (this.audioEnginePtr);   }
	
	public void AddLehraFile(String filepath, int instrument, int taal, int raag, int bpm) 	{	
		AddLehraFileNative(this.audioEnginePtr, filepath, instrument, taal, raag, bpm);
	}
	
	public void AddTanpuraFile(String filepath)	{	
	    AddTanpuraFileNative(this.audioEnginePtr, filepath);
	}
	
	/**
	 * LehraApp calls this once for each 2048-sample block of its output buffer, with offsets 0,
	 * 2048, 4096 and so on, and passes the shared parameter array each time.
	 */
	public void ProcessAudio(short[] pInOutBuffer, int inBufferSize, int bufferOffset, float[] parameters)	
	{	ProcessAudioNative(this.audioEnginePtr, pInOutBuffer, inBufferSize, bufferOffset, parameters); 
	}
	
	public void UpdateParameters(float[] parameters) 	{	UpdateParamsNative(this.audioEnginePtr, parameters); } 
	
	public float GetAudioLevel()	{ 	return GetAudioLevelNative(this.audioEnginePtr);	}
	
	public int GetErrorFlag()	{ 	return GetErrorFlagNative(this.audioEnginePtr);	}
	
	public float GetBeatCounter()	{	return GetBeatCounterNative(this.audioEnginePtr); 	}
	
	public native long createLehraAudioEngine();
	public native void destroyNativeClasses();
	public native void initializeNative(long ext_app);
	public native void StartAudioEngine(long ext_app);
	public native void ProcessAudioNative(long ext_app, short pcmdata[], int buffersize, int bufferOffset, float[] parameters);
	public native void AddLehraFileNative(long ext_app, String lehrafilepath, int instrument, int taal, int raag, int bpm); 
	public native void AddTanpuraFileNative(long ext_app, String tanpurafilepath); 
	public native void UpdateParamsNative(long ext_app, float[] parameters);
	public native float GetAudioLevelNative(long ext_app);
	public native int GetErrorFlagNative(long ext_app);
	public native float GetBeatCounterNative(long ext_app);
}
