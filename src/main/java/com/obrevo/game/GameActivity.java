/*
 * Hosts a native game engine inside an Android activity and forwards lifecycle, surface, input and
 * Google Play Games callbacks to it as a binary event queue. onCreate hands the asset manager to
 * native code, starts a high-priority thread running nativeMain, and registers surface and
 * input-device listeners. Each callback calls a NativeEvent.send overload, which appends a record
 * to a shared direct buffer under NativeEvent.lock and wakes waiters on waitForEventsLock.
 * syncEvents is the consumer: it hands the whole buffer to nativeReceive with an end marker, then
 * resets it and releases any thread blocked in fence.
 */
package com.obrevo.game;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.AssetManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.Plus;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GameActivity extends Activity implements SurfaceHolder.Callback, InputManager.InputDeviceListener,
                                                      GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Request code passed to startResolutionForResult; onActivityResult routes only this code to
	 * onGooglePlayResolved.
	 */
	public static final int ACTIVITY_RESULT_GOOGLE_PLAY_INIT   = 1001;
	/**
	 * Request code for the achievements screen; onActivityResult ignores results carrying it.
	 */
	public static final int ACTIVITY_RESULT_REQUEST_ACHIEVEMENTS = 1002;
	
	static { System.loadLibrary("trine2"); }
	
	/**
	 * When false, info, warning and error drop every message, so all diagnostics below are silent
	 * by default.
	 */
	static boolean enable_logging = false;
	protected static void info(String msg) { if (enable_logging) Log.i("Obrevo", msg); }
	protected static void warning(String msg) { if (enable_logging) Log.w("Obrevo", msg); }
	protected static void error(String msg) { if (enable_logging) Log.e("Obrevo", msg); }
	
	/**
	 * Set at the start of onCreate; serializeAndWrite calls nativeSerialize through it, so any
	 * event with a non-primitive argument needs onCreate to have run first.
	 */
	public static GameActivity self = null;
	public static InputManager inputManager = null;
	/**
	 * Bound to the main looper and passed to registerInputDeviceListener, so device callbacks
	 * arrive on the UI thread.
	 */
	public static Handler handler = null;
	
	/**
	 * Created only by initGooglePlay; the sign-in and achievement methods dereference it directly,
	 * so initGooglePlay must run before them.
	 */
	public static GoogleApiClient gac = null;
	
	/**
	 * Returns an int id that is written into the event stream in place of the object itself.
	 */
	public native int nativeSerialize(Object o);
	public native void nativeReceive(ByteBuffer bb);
	public native void nativeInitAssetManager(AssetManager assets);
	public native void nativeMain(String package_name, String external_obb_path, String external_storage_path, String internal_storage_path);
	public Thread mainThread = null;
	
	/**
	 * Serializes events into one growable direct buffer in native byte order, where p is the write
	 * offset and a non-zero p means records are pending. Each record is an int type, for custom
	 * records a name string, a 4-byte payload length and then the payload.
	 */
	public static class NativeEvent
	{
		/**
		 * Written as the first int of each record; TYPE_EOF terminates the stream at flush, and
		 * TYPE_CUSTOM records carry a name string before the length field.
		 */
		public static int TYPE_EOF                  = 0;
		public static int TYPE_CUSTOM               = 1;
		public static int TYPE_ONSTART              = 2;
		public static int TYPE_ONRESUME             = 3;
		public static int TYPE_ONSURFACECREATED     = 4;
		public static int TYPE_ONSURFACELOST        = 5;
		public static int TYPE_ONPAUSE              = 6;
		public static int TYPE_ONSTOP               = 7;
		public static int TYPE_ONDESTROY            = 8;
		public static int TYPE_ONFOCUSGAINED        = 9;
		public static int TYPE_ONFOCUSLOST          = 10;
		
		/**
		 * Direct so native code can read it; reserve replaces it when growing, so consumers must
		 * take the buffer from beginFlush rather than keep an old reference.
		 */
		protected static ByteBuffer stream = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
		protected static int p = 0;
		protected static int capacity = 4096;
		
		/**
		 * lock guards stream and p and is also waited on by fence; waitForEventsLock only wakes a
		 * consumer blocked in syncEvents; serializeLock keeps nativeSerialize calls one at a time.
		 */
		public static Object lock = new Object();
		public static Object waitForEventsLock = new Object();
		public static Object serializeLock = new Object();
		
		/**
		 * Record with no payload: the type int followed by a zero length field, 8 bytes in all.
		 */
		static void send(int type)
		{
			synchronized (NativeEvent.lock)
			{
				NativeEvent.write(type);
				int oldp = NativeEvent.allocate(4); 
				stream.putInt(oldp, 0);
			}
			
			// Consumers are woken only after NativeEvent.lock is released, so a woken syncEvents
			// can take it straight away.
			synchronized (waitForEventsLock)
			{
				waitForEventsLock.notifyAll();
			}
		}
		
		/**
		 * The length slot is reserved before the arguments and patched afterwards with the payload
		 * size. Example from an empty stream: send(TYPE_ONSURFACECREATED, surface) writes the type
		 * at 0, reserves 4 to 7, writes the 4-byte serialized id at 8, leaving p at 12, so the
		 * length is 12-4-4 = 4.
		 */
		static void send(int type, Object... args)
		{
			synchronized (NativeEvent.lock)
			{
				NativeEvent.write(type);
				int oldp = NativeEvent.allocate(4); 
				for (Object arg : args)
					NativeEvent.write(arg);
				stream.putInt(oldp, p-oldp-4);
			}
			
			synchronized (waitForEventsLock)
			{
				waitForEventsLock.notifyAll();
			}
		}
		
		/**
		 * Named record with no payload: TYPE_CUSTOM, the name string, then a zero length.
		 */
		static void send(String name)
		{
			synchronized (NativeEvent.lock)
			{
				NativeEvent.write(TYPE_CUSTOM);
				NativeEvent.write(name);
				int oldp = NativeEvent.allocate(4); 
				stream.putInt(oldp, 0);
			}
			
			synchronized (waitForEventsLock)
			{
				waitForEventsLock.notifyAll();
			}
		}
		
		/**
		 * Named record with payload; for example, "onInputAxisEvent" with two ints and a float
		 * stores the name in 4+16+1 = 21 bytes and a length of 12.
		 */
		static void send(String name, Object... args)
		{
			synchronized (NativeEvent.lock)
			{
				NativeEvent.write(TYPE_CUSTOM);
				NativeEvent.write(name);
				int oldp = NativeEvent.allocate(4); 
				
				for (Object arg : args)
					NativeEvent.write(arg);
				
				stream.putInt(oldp, p-oldp-4);
			}
			
			synchronized (waitForEventsLock)
			{
				waitForEventsLock.notifyAll();
			}
		}
		
		/**
		 * Blocks the caller while records are pending, until endFlush calls notifyAll; with an
		 * empty queue it returns at once. Any exception, interruption included, is swallowed.
		 */
		public static void fence()
		{
			synchronized (lock)
			{
				try
				{
					if (hasEvents())
						lock.wait(); 
				}
				catch(Exception e) {}
			}
		}
		
		static boolean hasEvents() { return p > 0; }
		/**
		 * Appends the TYPE_EOF terminator and returns the live buffer; the caller must hold lock
		 * and call endFlush after the buffer is consumed.
		 */
		public static ByteBuffer beginFlush()
		{
			NativeEvent.write(TYPE_EOF);
			return stream;
		}
		
		/**
		 * Resetting p discards every record, including the terminator, while keeping the grown
		 * capacity; notifyAll needs the caller to hold lock, which syncEvents does.
		 */
		public static void endFlush()
		{
			p = 0;
			lock.notifyAll();
		}
		
		/**
		 * Skips size bytes and returns their offset so the caller can fill them later, as the send
		 * methods do for the length field.
		 */
		protected static int allocate(int size)
		{
			reserve(size);
			int oldp = p;
			p += size;
			return oldp;
		}
		
		/**
		 * Booleans take one byte, 0 for false and 1 for true.
		 */
		protected static void write(boolean v) { reserve(1); stream.put(p, (byte)(v == false ? 0 : 1)); p++; }
		protected static void write(byte v) { reserve(1); stream.put(p, v); p++; }
		protected static void write(short v) { reserve(2); stream.putShort(p, v); p+=2; }
		protected static void write(int v) { reserve(4); stream.putInt(p, v); p+=4; }
		protected static void write(long v) { reserve(8); stream.putLong(p, v); p+=8; }
		protected static void write(float v) { reserve(4); stream.putFloat(p, v); p+=4; }
		protected static void write(double v) { reserve(8); stream.putDouble(p, v); p+=8; }
		/**
		 * Strings are a 4-byte UTF-8 byte count, the bytes, then a NUL that the count excludes;
		 * "abc" takes 4+3+1 = 8 bytes. If encoding throws, nothing is written.
		 */
		protected static void write(String v)
		{
			try
			{
				byte[] utf8 = v.getBytes("UTF-8");
				reserve(utf8.length + 4 + 1);
				stream.putInt(p, utf8.length); p+=4;
				for (int i=0; i<utf8.length; i++) { stream.put(p++, utf8[i]); }
				stream.put(p++, (byte)0);
			} catch (Exception e) { }
		}
		
		/**
		 * Boxed primitives and strings are written inline; anything else, null included since
		 * instanceof fails for it, goes through nativeSerialize.
		 */
		protected static void write(Object v)
		{
			     if (v instanceof Boolean)   write(((Boolean)v).booleanValue());
			else if (v instanceof Byte)      write(((Byte)v).byteValue());
			else if (v instanceof Short)     write(((Short)v).shortValue());
			else if (v instanceof Integer)   write(((Integer)v).intValue());
			else if (v instanceof Long)      write(((Long)v).longValue());
			else if (v instanceof Float)     write(((Float)v).floatValue());
			else if (v instanceof Double)    write(((Double)v).doubleValue());
			else if (v instanceof String)    write((String)v);
			else
			{
				serializeAndWrite(v);
			}
		}
		
		/**
		 * Runs while the sending thread already holds NativeEvent.lock, so serializeLock is always
		 * taken second on this path.
		 */
		protected static void serializeAndWrite(Object v)
		{
			int id;
			synchronized (serializeLock)
			{
				id = self.nativeSerialize(v);
			}
			
			write(id);
		}
		
		/**
		 * Growth multiplies capacity to cover the request. Example: capacity 4096, p 4000, count
		 * 200 gives 4200, and 4200/4096+1 = 2, so capacity becomes 8192.
		 */
		protected static void reserve(int count)
		{
			int requiredSize = p + count;
			if (requiredSize > capacity)
			{
				//TODO: Optimize this...
				capacity *= ((requiredSize / capacity) + 1);
				ByteBuffer n = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
				// Only the first p bytes are copied, since nothing past the write offset is valid.
				for (int i=0; i<p; i++) n.put(i, stream.get(i));
				stream = n;
			}
		}
	}
	
	/**
	 * With block true, waits for a send to notify unless records are already pending; either way
	 * it then flushes whatever is queued.
	 */
	public void syncEvents(boolean block)
	{
		if ( block )
		{
			synchronized (NativeEvent.waitForEventsLock)
			{
				try
				{
					if (!NativeEvent.hasEvents())
						NativeEvent.waitForEventsLock.wait(); 
				}
				catch(Exception e) {}
			}
		}
		
		// Flushing under lock keeps sends on other threads from appending between the terminator
		// and the reset.
		synchronized (NativeEvent.lock)
		{
			if ( NativeEvent.hasEvents() )
			{
				ByteBuffer strm = NativeEvent.beginFlush();
				nativeReceive(strm);
				NativeEvent.endFlush();
			}
		}
	}
	
	@Override protected void onCreate( Bundle savedInstanceState )
	{
		// Set before anything else so serializeAndWrite can reach the native methods as soon as
		// events start flowing.
		self = this;
		
		super.onCreate( savedInstanceState );
        handler = new Handler(Looper.getMainLooper());
		inputManager = (InputManager)getSystemService(INPUT_SERVICE);
		
        ////////////////////////////////////////////////////////////////////////////////////////////////////// 
        // SET VIEW HERE
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        setContentView( com.obrevo.Trine2.R.layout.main );
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // INIT NATIVE
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        final String packageName = getPackageName();
        // The OBB directory is passed as both the OBB path and the external storage path.
        final String obbStorage = getObbDir().getAbsolutePath();
        final String externalStorage = obbStorage;
        final String internalStorage = getFilesDir().getAbsolutePath();
        // The thread is only created here; it starts after nativeInitAssetManager, so nativeMain
        // runs with the asset manager already handed over.
        mainThread = new Thread()
        {
        	public void run()
        	{
        		// Runs inside the new thread, raising its Linux scheduling priority in addition to
        		// the Java priority set below.
        		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                nativeMain(packageName, obbStorage, externalStorage, internalStorage);
        	}
        };
        
        nativeInitAssetManager( getAssets() );
        
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // ONCREATE
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        mainThread.setPriority(Thread.MAX_PRIORITY);
        mainThread.start();
        
        SurfaceView sf = findViewById( com.obrevo.Trine2.R.id.surfaceview );
        // This activity receives the surface callbacks, which hand the surface to native code and
        // fence.
        sf.getHolder().addCallback(this);
        
        inputManager.registerInputDeviceListener(this, handler);
    }
	
	/**
	 * Only sign-in resolution results are acted on; every other request code falls through with
	 * nothing done.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( requestCode == ACTIVITY_RESULT_GOOGLE_PLAY_INIT )
		{
			onGooglePlayResolved(resultCode);
		}
	}
    
    @Override protected void onStart()
    {
		super.onStart();
		NativeEvent.send(NativeEvent.TYPE_ONSTART); 
    }
    
    @Override protected void onResume()
    {
		super.onResume();
		NativeEvent.send(NativeEvent.TYPE_ONRESUME);
    }
    
	/**
	 * Focus gain queues ONFOCUSGAINED and then ONRESUME, so native code can see a resume both from
	 * onResume and from regaining focus.
	 */
	@Override public void onWindowFocusChanged(boolean state)
	{
		super.onWindowFocusChanged(state);
		
		if ( state )
		{
			NativeEvent.send(NativeEvent.TYPE_ONFOCUSGAINED);
			NativeEvent.send(NativeEvent.TYPE_ONRESUME);
		}
		else
		{
			NativeEvent.send(NativeEvent.TYPE_ONFOCUSLOST);
		}
	}
    
    @Override protected void onPause()
    {
    	super.onPause();
		NativeEvent.send(NativeEvent.TYPE_ONPAUSE);
    }
    
    @Override protected void onStop()
    {
    	super.onStop();
		NativeEvent.send(NativeEvent.TYPE_ONSTOP);
    }
    
    @Override protected void onDestroy()
    {
    	super.onDestroy();
		NativeEvent.send(NativeEvent.TYPE_ONDESTROY);
    }
    
	/**
	 * No event here; the surface is handed over in surfaceChanged, which runs after creation and
	 * again on every format or size change.
	 */
	@Override public void surfaceCreated(SurfaceHolder holder) { info("Surface CREATED!"); }
	@Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		info("Surface CHANGED!");
		NativeEvent.send(NativeEvent.TYPE_ONSURFACECREATED, holder.getSurface());
		// Blocks the UI thread until the queued surface record has been drained by syncEvents.
		NativeEvent.fence();
	}
	@Override public void surfaceDestroyed(SurfaceHolder holder)
	{
		info("Surface LOST!");
		NativeEvent.send(NativeEvent.TYPE_ONSURFACELOST);
		// Waiting here keeps this callback from returning while the surface-lost record is still
		// queued, since the surface is no longer valid after it returns.
		NativeEvent.fence();
	}
	
	/**
	 * All three device changes become the same named event with no device id, leaving native code
	 * to rescan devices.
	 */
	@Override public void onInputDeviceAdded(int deviceID) { NativeEvent.send("onInputDeviceConfigChanged"); }
	@Override public void onInputDeviceChanged(int deviceID) { NativeEvent.send("onInputDeviceConfigChanged"); }
	@Override public void onInputDeviceRemoved(int deviceID) { NativeEvent.send("onInputDeviceConfigChanged"); }
	
	/**
	 * Axes the device does not report for the event's source have no range and send nothing.
	 * Values within the flat band snap to zero: with flat 0.1, a reading of -0.05 is sent as 0
	 * while 0.3 is sent unchanged.
	 */
	public void processInputAxis(int axis, MotionEvent ev)
	{
		InputDevice device = ev.getDevice();
		
		InputDevice.MotionRange range = device.getMotionRange(axis, ev.getSource());
		if ( range != null )
		{
			float value = ev.getAxisValue(axis);
			float flat = range.getFlat();
			if ( Math.abs(value) <= flat )
				value = 0.0f;
			NativeEvent.send("onInputAxisEvent", ev.getDeviceId(), axis, value);
		}
	}
    
    @Override public boolean dispatchTouchEvent(MotionEvent ev)
    {
    	boolean handled = false;
        // Only touchscreen sources are handled; everything else returns false and is left to the
        // default dispatch.
        if ( (ev.getSource() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN )
    	{
        	int pointerIndex;
        	int pointers = ev.getPointerCount();
        	float x, y;
        	int deviceId;
        	int pointerId;
        	
        	int action = ev.getActionMasked();
        	
        	switch ( action )
        	{
        	// TODO: tie in other touch actions
        		case MotionEvent.ACTION_DOWN:
        		case MotionEvent.ACTION_POINTER_DOWN:
        			// ACTION_DOWN always concerns pointer index 0, while POINTER_DOWN names the
        			// changed pointer through getActionIndex; down is sent with phase code 3.
        			pointerIndex = ev.getActionMasked() == MotionEvent.ACTION_DOWN ? 0 : ev.getActionIndex();
        			deviceId = ev.getDeviceId();
                    pointerId = ev.getPointerId(pointerIndex);
                    x = ev.getX(pointerIndex);
                    y = ev.getY(pointerIndex);
                    NativeEvent.send("onInputTouchEvent", deviceId, pointerId, x, y, 3);
        			break;
        			
        		case MotionEvent.ACTION_UP:
        		case MotionEvent.ACTION_POINTER_UP:
        			// Same pointer selection as for down; releases are sent with phase code 2.
        			pointerIndex = ev.getActionMasked() == MotionEvent.ACTION_UP ? 0 : ev.getActionIndex();
        			deviceId = ev.getDeviceId();
                    pointerId = ev.getPointerId(pointerIndex);
                    x = ev.getX(pointerIndex);
                    y = ev.getY(pointerIndex);
                    NativeEvent.send("onInputTouchEvent", deviceId, pointerId, x, y, 2);
                    break;
        		
        		case MotionEvent.ACTION_MOVE:
                    // A move carries every active pointer, so one event with phase code 1 is sent
                    // per pointer.
                    for (pointerIndex=0; pointerIndex<pointers; pointerIndex++)
                    {
                    	deviceId = ev.getDeviceId();
                        pointerId = ev.getPointerId(pointerIndex);
                        x = ev.getX(pointerIndex);
                        y = ev.getY(pointerIndex);
                        NativeEvent.send("onInputTouchEvent", deviceId, pointerId, x, y, 1);
                    }
        			break;
        		
        		case MotionEvent.ACTION_CANCEL:
        			// Cancel sends a single event with pointer id -1, zero coordinates and phase
        			// code 0.
        			NativeEvent.send("onInputTouchEvent", ev.getDeviceId(), -1, 0.0f, 0.0f, 0);
        			break;
        		
        		default:
        			// Other touch actions return false at once, skipping the handled flag below.
        			return false;
        	}
        	
    		handled = true;
    	}
        
    	return handled;
    }
    
    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev)
    {
    	boolean handled = false;
    	int motionSource = InputDevice.SOURCE_JOYSTICK;
    	
    	// Only joystick sources and only ACTION_MOVE are handled; each listed axis is checked and
    	// sent separately.
    	if ( (ev.getSource() & motionSource) == motionSource )
    	{
    		if ( ev.getActionMasked() == MotionEvent.ACTION_MOVE )
    		{
    			processInputAxis(MotionEvent.AXIS_BRAKE, ev);
    			processInputAxis(MotionEvent.AXIS_DISTANCE, ev);
    			processInputAxis(MotionEvent.AXIS_GAS, ev);
    			
    			processInputAxis(MotionEvent.AXIS_GENERIC_1, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_10, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_11, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_12, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_13, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_14, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_15, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_16, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_2, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_3, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_4, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_5, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_6, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_7, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_8, ev);
    			processInputAxis(MotionEvent.AXIS_GENERIC_9, ev);
    			
    			processInputAxis(MotionEvent.AXIS_HAT_X, ev);
    			processInputAxis(MotionEvent.AXIS_HAT_Y, ev);
    			processInputAxis(MotionEvent.AXIS_HSCROLL, ev);
    			processInputAxis(MotionEvent.AXIS_LTRIGGER, ev);
    			processInputAxis(MotionEvent.AXIS_ORIENTATION, ev);
    			processInputAxis(MotionEvent.AXIS_PRESSURE, ev);
    			processInputAxis(MotionEvent.AXIS_RTRIGGER, ev);
    			processInputAxis(MotionEvent.AXIS_RUDDER, ev);
    			
    			processInputAxis(MotionEvent.AXIS_RX, ev);
    			processInputAxis(MotionEvent.AXIS_RY, ev);
    			processInputAxis(MotionEvent.AXIS_RZ, ev);
    			
    			processInputAxis(MotionEvent.AXIS_SIZE, ev);
    			processInputAxis(MotionEvent.AXIS_THROTTLE, ev);
    			processInputAxis(MotionEvent.AXIS_TILT, ev);
    			processInputAxis(MotionEvent.AXIS_TOOL_MAJOR, ev);
    			processInputAxis(MotionEvent.AXIS_TOOL_MINOR, ev);
    			processInputAxis(MotionEvent.AXIS_TOUCH_MAJOR, ev);
    			processInputAxis(MotionEvent.AXIS_TOUCH_MINOR, ev);
    			processInputAxis(MotionEvent.AXIS_VSCROLL, ev);
    			processInputAxis(MotionEvent.AXIS_WHEEL, ev);
    			
    			processInputAxis(MotionEvent.AXIS_X, ev);
    			processInputAxis(MotionEvent.AXIS_Y, ev);
    			processInputAxis(MotionEvent.AXIS_Z, ev);
    			
    			// Sent after all axis events so native code can treat the preceding axis values as
    			// one update for this device.
    			NativeEvent.send("onInputAxisFinishedEvent", ev.getDeviceId());
    			handled = true;
    		}
    	}
    	
    	return handled;
    }
    
    @Override public boolean dispatchKeyEvent(KeyEvent ev)
    {
    	boolean handled = false;

    	// Leave volume control keys to the system
    	if (ev.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
    		ev.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ||
    		ev.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE ||
    		ev.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE ||
    		// Leave MUTE (91) to the system
    		ev.getKeyCode() == KeyEvent.KEYCODE_MUTE ||
    		// Leave HOME (3) to the system
    		ev.getKeyCode() == KeyEvent.KEYCODE_HOME)
    	{
    		handled = false;
    	}
    	else
    	{
			int deviceID = ev.getDeviceId();
			int keyCode = ev.getKeyCode();
			int modifier = ev.getModifiers();
			// Any action other than ACTION_UP counts as pressed, including ACTION_MULTIPLE.
			boolean pressed = ev.getAction() != KeyEvent.ACTION_UP;
			
			NativeEvent.send("onInputKeyEvent", deviceID, keyCode, pressed, modifier);
			handled = true;
    	}
    	
    	return handled;
    }
    
    //*****************************************************************************************************************//
    // Standard Android SDK API calls
    boolean executeUrl(String url)
    {
    	try
    	{
	    	Uri uri = Uri.parse(url);
	    	Intent intent = new Intent( Intent.ACTION_VIEW, uri );
	    	startActivity(intent);
    	}
    	catch (Exception e)
    	{
    		return false;
    	}
    	
    	return true;
    }
    
    //*****************************************************************************************************************//
    // Google's game services API calls
    //*****************************************************************************************************************//
    public void initGooglePlay()
    {
    	// This activity is registered for both connection callbacks and connection failures, so
    	// results arrive in onConnected, onConnectionSuspended and onConnectionFailed.
    	gac = new GoogleApiClient.Builder(this, this, this)
				.addApi(Games.API)
				.addApi(Plus.API)
				.addApi(AppStateManager.API)
				.addScope(Games.SCOPE_GAMES)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addScope(AppStateManager.SCOPE_APP_STATE)
				.build();
    }
    
    public void googlePlaySignIn()
    {
    	// Connects only when idle, so repeated sign-in calls don't start a second attempt.
    	if (!gac.isConnected() && !gac.isConnecting())
    		gac.connect();
    }
    
    public void googlePlaySignOut()
    {
    	if (gac.isConnected())
    		gac.disconnect();
    }
    
    /**
     * Results other than RESULT_OK and 10001 are only logged; otherwise the client is disconnected
     * if needed and connected again from scratch.
     */
    void onGooglePlayResolved(int result)
    {
    	if ( result != RESULT_OK && result != 10001 )
    		error("Non-handled google play result code: " + result);
    	else
    	{
    		if (gac.isConnected())
    			gac.disconnect();
    		
    		gac.connect();
    	}
    }
    
    @Override
    public void onConnected(Bundle bundle)
    {
    	NativeEvent.send("onGooglePlaySignIn");
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult result)
	{
	    // A resolvable failure launches the resolution UI, whose result comes back through
	    // onActivityResult; if that launch fails the client is disconnected and native code
	    // receives no event.
	    if (result.hasResolution())
	    {
	        try
	        {
	            result.startResolutionForResult(this, ACTIVITY_RESULT_GOOGLE_PLAY_INIT);
	        }
	        catch (IntentSender.SendIntentException ise)
	        {
	            gac.disconnect();
	        }
	    }
	    else
	    {
	    	NativeEvent.send("onGooglePlaySignInFailure");
	    }
	}
    
    /**
     * The reason is only logged; every suspension reports a sign-out to native code.
     */
    @Override public void onConnectionSuspended(int reason)
	{
	    if (reason == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST)
	    {
	    	info("============================================================");
	    	info("Google Connection lost because of network got lost.");
	    	info("============================================================");
	    }
	    else if (reason == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED)
	    {
	    	info("============================================================");
	    	info("Google Play service got KILLED!");
	    	info("============================================================");
	    }
	    else
	    {
	    	info("============================================================");
	    	info("Unknown google play connection suspension");
	    	info("============================================================");
	    }
	    
	    NativeEvent.send("onGooglePlaySignOut");
	}
    
    public void loadAchievements()
    {
        // Passing true forces a fresh load rather than using cached data.
        PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(gac, true);
        class RCallback implements ResultCallback<Achievements.LoadAchievementsResult>
        {
            @Override
            public void onResult(final Achievements.LoadAchievementsResult result)
            {
            	AchievementBuffer buffer = result.getAchievements();
            	
            	try
            	{
    	        	// Only unlocked achievements produce an event, followed by one finishing
    	        	// event; the buffer is closed in finally even if sending throws.
    	        	for (int i=0; i<buffer.getCount(); i++)
    	        	{
    	        		Achievement ach = buffer.get(i);
    	        		if (ach.getState() == Achievement.STATE_UNLOCKED)
    	        		{
    	        			info("Achievement loaded: " + ach.getAchievementId());
    	        			NativeEvent.send("onAchievementLoaded", ach.getAchievementId());
    	        		}
    	        	}
        		
        			info("Achievement loading finished");
        			NativeEvent.send("onAchievementLoadingFinished");
            	}
	        	finally
	        	{
	        		buffer.close();
	        	}
            }
        }
    	
    	result.setResultCallback(new RCallback());
    }
    
    /**
     * When the client isn't connected this does nothing, and native code receives no event.
     */
    public void unlockAchievement(String id)
    {
    	if (gac.isConnected())
    	{
			info("Unlocked achievement requested: " + id);
			PendingResult<Achievements.UpdateAchievementResult> result = Games.Achievements.unlockImmediate(gac, id);
			class RCallback implements ResultCallback<Achievements.UpdateAchievementResult>
			{
				protected String id;
				
				public RCallback(String id)
				{
					this.id = id;
				}
				
				@Override
				public void onResult(final Achievements.UpdateAchievementResult result)
				{
					info("Unlocked achievement finished: " + id);
					// Reports the achievement id stored in the callback and whether the unlock
					// succeeded.
					NativeEvent.send("onAchievementProcessed", id, result.getStatus().isSuccess());
				}
			}
			
			result.setResultCallback(new RCallback(id));
    	}
    }
    
    public boolean displayAchievements()
    {
    	// Opens the achievements screen; its result carries ACTIVITY_RESULT_REQUEST_ACHIEVEMENTS,
    	// and the method returns true once the request is made.
    	startActivityForResult(Games.Achievements.getAchievementsIntent(gac), ACTIVITY_RESULT_REQUEST_ACHIEVEMENTS);
    	return true;
    }
}
