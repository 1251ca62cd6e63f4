/*
 * The main screen turns voice, tilt and button input into recording sessions and network commands.
 * onCreate builds the speech engine, phrase store, views and listeners, and the speech engine's
 * onInit callback starts the static UDP listener once. Each onResume reloads preferences into
 * fields, builds a new UdpSender, takes the Wi-Fi lock and restarts the tilt sensor. Accelerometer
 * events and the touch button drive startRecording and stopRecording around the shared listening
 * flag. The host menu is rebuilt from the hosts_txt preference, and a chosen host is saved back as
 * tcp_host and tcp_port.
 */
package com.obsavio.voxwav;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

/**
 * Registers itself as the accelerometer listener in startSensor and as the init callback of the
 * TextToSpeech engine built in onCreate.
 */
public class VoxWav extends Activity implements 
SensorEventListener,
TextToSpeech.OnInitListener
{


	/**
	 * Static, and reassigned by bindViews, so they hold the views of the most recently created
	 * instance of this activity.
	 */
	protected static TextView statusBox; 
	protected static TextView errorBox;
	ToggleButton micToggle, sensorToggle, ttsToggle, backgroundToggle;
	LinearLayout recordingLayout, alternatesLayout, talkButtonsLayout;
	private AlertDialog alertDialog;

	/**
	 * startRecording refuses to start while this is true, and the tilt logic only calls
	 * stopRecording when it is true.
	 */
	boolean listening;
	boolean vibrateEnabled;
	TextToSpeech tts;
	SharedPreferences prefs;
	String[] alternates;
	PhraseDatabase phraseDb;
	String hostsText;
	/**
	 * Static so it outlives a recreated activity, and onInit only starts a listener while this is
	 * null, so one runs per process.
	 */
	protected static UdpListenerTask udpTask;
	private TextView sensorInfo;
	/**
	 * Compared with accelerometer readings, which are in m/s², and loaded from the tilt_threshold
	 * preference, default 3.
	 */
	private float tiltThreshold;
	private GestureDetector gestureDetector;
	AudioRecord micRecorder;
	PowerManager.WakeLock wakeLock;
	public boolean listenerStarted;
	TelephonyManager telephony;
	PhoneStateListener phoneListener;
	String tcpHost;
	/**
	 * startRecording proceeds only when this equals CALL_STATE_IDLE, which is 0, so the default
	 * value allows recording.
	 */
	int callState;
	/**
	 * The z reading of the previous accepted sensor event, starting at 0, used to ignore tiny
	 * changes.
	 */
	private float lastTilt;
	private SensorManager sensorManager;
	private Sensor tiltSensor;
	/**
	 * A latch: once a tilt starts recording, it stays set until the device leaves the tilt zone,
	 * so one tilt starts only one recording.
	 */
	private boolean tiltActive;
	Button actionButton;

	/////////////// Variables set in the preferences
	boolean micKeepAlive =true;
	boolean micFixAudio =false;
	/**
	 * When loadSettings reads a different source, it drops micRecorder so a recorder for the new
	 * source is built.
	 */
	int micSource =1;

	int tcpPort =33339;
	ArrayList<String> hostList= new ArrayList<String>();
	/**
	 * Null until the first loadSettings, so onResume must call loadSettings before it sends any
	 * event.
	 */
	UdpSender commander = null;
	boolean speechStreamActive = false;
	public int sampleRate = 44100;
	boolean resumed = true;
	/**
	 * Chooses the rule in onSensorChanged: true means face-down tilting, false means the threshold
	 * rule.
	 */
	private boolean flatMode = false;
	
	////////////////////////////////////////////
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vox_wav);
		gestureDetector = new GestureDetector(this, new GestureListener());
		
        // The engine initializes asynchronously and reports to onInit on this activity later.
        tts = new TextToSpeech(this, this);
        // The engine is shared statically with TtsHelper.
        TtsHelper.tts = tts;
        phraseDb = new PhraseDatabase(this);
        AppLog.init();
        bindViews();

        // make a dialog object, that we will mostly re-use
        alertDialog = new AlertDialog.Builder(this).create();
        // The one dialog is reused by showAlertDialog, and its OK button is handled by
        // DialogDismissListener.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogDismissListener(this));

        
        // Only logs, because the UDP listener is started from onInit once the speech engine is
        // ready.
        if (udpTask == null)
        	Log.d("VoxWavPro", "NOT Firing up the UDP listener!!!");
    
    }
    
    /**
     * Resolves the views and attaches listeners; it must run before loadSettings, which reads
     * prefs and the toggles set here.
     */
    private void bindViews() 
    {

		statusBox = (TextView) findViewById(R.id.tvStatusBox);
		errorBox = (TextView) findViewById(R.id.tvErrorBox);
		sensorInfo = (TextView) findViewById(R.id.tvSensorInfo);
		telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new PhoneStateHandler(this);
        // Call-state events go to PhoneStateHandler until onDestroy unregisters it with
        // LISTEN_NONE.
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		actionButton = (Button) findViewById(R.id.actionButton);
		micToggle =  (ToggleButton) findViewById(R.id.btnToggleMic);
		sensorToggle = (ToggleButton) findViewById(R.id.btnToggleSensor);
		ttsToggle = (ToggleButton) findViewById(R.id.btnToggleTTS);
		backgroundToggle = (ToggleButton) findViewById(R.id.btnToggleRunInBackground);
		recordingLayout = (LinearLayout) findViewById(R.id.showRecording);
		// The recording panel is GONE, taking no space, while the alternates panel is INVISIBLE
		// and keeps its space.
		recordingLayout.setVisibility(View.GONE);
		alternatesLayout = (LinearLayout) findViewById(R.id.showAlternates);
		alternatesLayout.setVisibility(View.INVISIBLE);
		talkButtonsLayout =(LinearLayout) findViewById(R.id.layoutTalkButtons); 
		
		actionButton.setOnTouchListener(new TouchToTalkListener(this));
		micToggle.setOnCheckedChangeListener(new ToggleRecordingListener(this));

		backgroundToggle.setOnClickListener(new RunInBackgroundListener(this));
		sensorToggle.setOnClickListener(new TiltButtonListener(this));
		ttsToggle.setOnClickListener(new TtsToggleListener(this));
	}

	
	/*
	 * Sensors Management routines
	 */
	
	private int sensorListenerCount = 0;
	/**
	 * Starts at creation time, so sensor events in the first 150 ms after that are dropped by the
	 * debounce.
	 */
	private Date lastSensorTime = new Date();
	
	/**
	 * Because the one dialog is reused, a second call while it is showing replaces its title and
	 * message.
	 */
	final void showAlertDialog(String title, String msg)
	{
		alertDialog.setTitle(title);
		alertDialog.setMessage(msg);
		alertDialog.show();
	}
	
	/**
	 * A non-null sensorManager means the listener is already registered, so repeated calls
	 * register only once.
	 */
	final void startSensor(String reason)
	{
		if (sensorManager != null)
		{
			AppLog.log("start sensor: skipping because sensormanager is not null. Sensor count: " + this.sensorListenerCount, Log.VERBOSE);
			return;
		}
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		tiltSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// The count only feeds the log messages and does not control registration.
		sensorListenerCount++;
		AppLog.log("Starting new sensor listener. Listener Count: " + this.sensorListenerCount);
		sensorManager.registerListener(VoxWav.this, tiltSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * Clearing sensorManager after unregistering lets the next startSensor register again.
	 */
	final void stopSensor(String reason)
	{
		if (sensorManager == null) {
			AppLog.log("Can't stop sensor: Sensormanager is null. Sensor count: " + this.sensorListenerCount, Log.VERBOSE);
			return;
		}
		sensorListenerCount--;
		AppLog.log("Stop sensor listener: " + this.sensorListenerCount);
		sensorManager.unregisterListener(this);
		sensorManager = null;
	}

	/*
	 * Status update utils
	 */
	final void logInfo(String title, String msg){
		Log.i("VWPro", title + ": " + msg);
	}


	/**
	 * Both branches check isHeld, so calling enable or disable twice never acquires or releases
	 * the lock twice.
	 */
	private void setWakeLock(boolean enable)
	{
		if (enable)
		{
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off. The one lock object is
			// reused, so a lock held across a pause is the one the next disable releases.
			if (wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoxCpuWakeLock");
			if (!wakeLock.isHeld()) wakeLock.acquire();
		}
		else
		{
			if (this.wakeLock == null) return;
			// release the lock if it's held
			if (this.wakeLock.isHeld()) this.wakeLock.release();
		}
	}
	
	/**
	 * Packs the int little-endian, least significant byte first; for example 258 gives {2, 1, 0,
	 * 0}.
	 */
	public static byte[] intToBytes(int my_int) {
		   byte[] int_bytes = new byte[4];
		   for (int ix = 0; ix < 4; ++ix){
			  // The unsigned shift plus the 0xFF mask keep each byte's bits, so -1 gives four 0xFF
			  // bytes.
			  int_bytes[ix] = (byte) ((my_int >>> (ix*8))& 0xFF);
		   }
		   return int_bytes;
	}
	
	/**
	 * Silent while the speech toggle is off, and it posts to the UI thread so worker threads can
	 * call it.
	 */
	final void speakStatus(String what) 
	{
		if (!ttsToggle.isChecked()) return;
		runOnUiThread(new SpeakTextRunnable(this, what));
	}

	
	/**
	 * Runs on every onResume. Numeric settings are stored as strings, so a non-numeric value makes
	 * Integer.parseInt or Float.parseFloat throw.
	 */
	private void loadSettings() 
	{

		if(prefs.getBoolean("keep_screen_on", false) == true){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}


		// now instantiate the UDP sender based on prefs, and delete any
		// previous instance
		boolean udpEnabled = prefs.getBoolean("udp_enabled", true);
		int udpPort = Integer.parseInt(prefs.getString("udp_port", "33000"));
		String udpIP = prefs.getString("udp_ip", "255.255.255.255");
		// A new sender replaces the previous reference on each call, so changed UDP settings take
		// effect on resume.
		this.commander= new UdpSender(udpEnabled, udpPort, udpIP);
		hostsText = prefs.getString("hosts_txt", "");
		// In multiline mode this deletes every line holding only spaces or tabs, with its line
		// break, so the host list has no empty entries.
		hostsText =  hostsText.replaceAll("(?m)^[ \t]*\r?\n", "");
		Log.d("allhosts", hostsText);
		

			// Removes one backslash at the end and one at the start of the stored host.
			tcpHost = prefs.getString("tcp_host", "192.168.0.100").replaceAll("\\\\$|^\\\\", ""); //remove trailing backslash and leading backslash
			// startTcpConnect reads tcpHost, which is set just above.
			startTcpConnect();
		
		tcpPort = Integer.parseInt(prefs.getString("tcp_port", "33339"));
		
		setWakeLock(prefs.getBoolean("use_wakeLock", false));
		micKeepAlive = prefs.getBoolean("mic_keepalive", false);
		micFixAudio = prefs.getBoolean("mic_fixaudio", false);
		int newMicSrc =  Integer.parseInt(prefs.getString("mic_source", "0"));
		if (this.micSource != newMicSrc) micRecorder = null;
		this.micSource = newMicSrc;
		this.sampleRate = Integer.parseInt(prefs.getString("sample_rate", "44100"));

		tiltThreshold= Float.parseFloat(prefs.getString("tilt_threshold", "3"));

		// When tilt mode is on, the mic toggle is turned off and the talk buttons are hidden, so
		// only tilting starts a recording.
		sensorToggle.setChecked(prefs.getBoolean("useTilt", false));
		if (sensorToggle.isChecked()) 
		{
			micToggle.setChecked(false);
			talkButtonsLayout.setVisibility(View.GONE);
			startSensor("tilt button was enabled");
			prefs.edit().putBoolean("useTilt", true).commit();
		}
		
		ttsToggle.setChecked(prefs.getBoolean("useTTS",  false));
		backgroundToggle.setChecked(prefs.getBoolean("runInBkg", false));
		
	}
	
	/**
	 * Shows a centred toast built from the custom_toast layout, unless the use_osd preference,
	 * default true, is off.
	 */
	final void showOsdToast(String text)
	{
		boolean useOsd = prefs.getBoolean("use_osd", true);
		if (!useOsd) return;
				
		Context context = getApplicationContext();
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.custom_toast, null);
		Toast toast = new Toast(context);

		TextView txtView = (TextView) layout.findViewById(R.id.txtToast);
		txtView.setText(text);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0,0);
		toast.show();
	}
	
	final void showHostPicker()
	{
		// The same array goes to the click listener, so a clicked index maps straight to the host
		// shown at that position.
		CharSequence[] hostArray = hostList.toArray(new CharSequence[hostList.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Pick a Host IP");
		builder.setItems(hostArray, new HostChoiceClickListener(this, hostArray));
		AlertDialog picker = builder.create();
		picker.show();
		// The options menu is stale now (hosts_txt may have grown): have it prepared again.
		invalidateOptionsMenu();
	}
	
	
	


	final void showConfirmDialog(String what) 
	{
		// One listener handles both buttons and tells them apart by the button argument it
		// receives.
		DialogInterface.OnClickListener dialogClickListener = new ConfirmDialogListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Confirmation Required: " + what)
		.setPositiveButton("Yes / Confirm", dialogClickListener)
		.setNegativeButton("No / Cancel", dialogClickListener);
		builder.setCancelable(true);

		AlertDialog dialog = builder.create();
		dialog.show();


		// The timer runs DismissDialogTask after 5000 ms on the timer's own background thread, and
		// the task is given the timer as well.
		Timer timer = new Timer();
		timer.schedule(new DismissDialogTask(this, dialog, timer) , 5000);
	}
	
	
	/**
	 * alternates must be set first. Entry 0 is skipped, and each other entry gets its array index
	 * as phraseID.
	 */
	final void showAlternates(){
		ListView lv = (ListView) findViewById(R.id.listViewTest);

		String[] from = new String[]{"phraseID", "phrase"};
		int[] to = new int[]{R.id.phraseID, R.id.btnSendAlt};
		List<Map<String, String>> listViewItems = new ArrayList<Map<String,String>>();

		for(int altRow = 1; altRow< this.alternates.length; altRow++){
			// Strips a leading number and its parenthesis, so "2)lights on" becomes "lights on";
			// text without that prefix stays unchanged.
			String phrase = this.alternates[altRow].replaceAll("^\\d*?\\)", "");

			Map<String, String> dataRow = new HashMap<String, String>();
			dataRow.put("phraseID", ""+altRow);
			dataRow.put("phrase", phrase);
			listViewItems.add(dataRow);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, listViewItems, R.layout.alternates_list_item, from, to);

		lv.setAdapter(adapter);

		alternatesLayout.setVisibility(View.VISIBLE);
	}
		
	/**
	 * The flag is cleared on the calling thread at once, while the UI reset is posted to the UI
	 * thread.
	 */
	final void stopRecording(){
		this.listening = false;
		Log.d("stop", "recording");
		runOnUiThread(new ResetUiRunnable(this));
	}
	
	final void updateUiListening()
	{
		runOnUiThread(new ListeningStateRunnable(this));
	}
	
	public void startTcpConnect()
	{
		// host names without a dot are handled on a background thread
		if (!this.tcpHost.contains(".")) new Thread(new HostResolverTask(this)).start();
	}

	/**
	 * Returns early while already listening or while a call is ringing or active.
	 */
	public void startRecording()
	{
		if (this.listening == true) 
		{ 
			Log.d("VoxWavPro", "abort startRecording because we are already listening"); 
			return; 
		}
		
		if (callState != TelephonyManager.CALL_STATE_IDLE) 
		{
			Log.d("VoxWavPro", "Abort startRecording because phone is not IDLE");
			return;
		}

		// The Mic.On event is sent before the capture thread starts.
		commander.sendEvent("Mic.On");

		// Capture runs on its own thread so the UI thread is never blocked.
		Thread captureThread = new Thread(new AudioCaptureTask(this));
		captureThread.start();
	}

	/**
	 * Reads the row index that showAlternates put in the phraseID view and sends it as "option N".
	 */
	public void btnSendCmdClicked(View theButton){
		LinearLayout parentRow = (LinearLayout) theButton.getParent();
		TextView theText = (TextView) parentRow.findViewById(R.id.phraseID);

		this.commander.sendToVox("option " + theText.getText());
	}

	public void myAlternatesClickHandler(View view){
		Button thisBtn = (Button) view;
		String thisBtnTxt = thisBtn.getText().toString();
		// Only the first character is taken, so "3) lights" sends 3, but "12) x" sends 1, and
		// empty button text throws.
		String optionNumber = thisBtnTxt.substring(0, 1);
		this.commander.sendInBackground("VC.TellVox&&Option "+ optionNumber);
	}



	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}


	/**
	 * GONE here, unlike the INVISIBLE set elsewhere, so the panel stops taking space.
	 */
	public void onBtnCloseAlternatesClicked(View v){
		alternatesLayout.setVisibility(View.GONE);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Shuts down speech, clears listening, releases both locks, stops the sensor and removes the
	 * phone listener before super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
		}
		this.listening = false;
		
		setWakeLock(false);
		if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
		stopSensor("activity destroyed");
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}


	/**
	 * Even if the speech engine fails, the method still goes on to start the UDP listener.
	 */
	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			showOsdToast("TTS - Could not initialize TextToSpeech.");
			Log.e("VW_TTS", "Could not initialize TextToSpeech.");
		}

		if (udpTask == null){
			Log.d("VoxWavPro", "TTS CALLBACK complete Firing up the UDP listener!!!");
			udpTask = new UdpListenerTask(this);
			// The activity is passed as the task's parameter as well as to its constructor.
			udpTask.execute(this);
			listenerStarted = true;

		}
	}

	/**
	 * Volume keys are consumed and sent as Vol.Up or Vol.Down only when override_vol_keys is on;
	 * other keys go to the default handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(prefs.getBoolean("override_vol_keys", false) == true && event.getAction() == KeyEvent.ACTION_DOWN)
		{	
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				commander.sendEvent("Vol.Up");
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				commander.sendEvent("Vol.Down");
				return true;
			}
		}
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Every branch falls through to return false.
	 */
	@Override
	public boolean  onOptionsItemSelected (MenuItem item){
		
		if (item.getItemId() == R.id.menu_exit){
			this.finish();
			// Killing the process after finish also ends the static udpTask and any other thread
			// in the process.
			android.os.Process.killProcess(android.os.Process.myPid());

		}
		else if (item.getItemId() == R.id.menu_settings){
			Intent i = new Intent(this, MyEditPrefsActivity.class);
			startActivity(i);
		}
		else if (item.getItemId() == R.id.menu_ping){
			this.commander.sendHello();

			// UiTimerTask runs 1500 ms after the hello is sent.
			new Timer().schedule(new UiTimerTask(this) , 1500);

		}
		else if (item.getItemId() == R.id.menu_phrases){
			Intent intent = new Intent (this, PhraseTool.class);
			alternatesLayout.setVisibility(View.INVISIBLE);
			startActivity(intent);
		}

		else if (item.getGroupId()==66)
		{
			// The port falls back to 33339 unless the entry gives a port of two or more digits.
			this.tcpPort = 33339;
			Map<String, String> localHosts = AppLog.parseHosts(hostsText);
			String addr = localHosts.get(item.getTitle().toString());
			logInfo("loadfromhosttxt", addr);
			setTitle("VW Pro " + item.getTitle().toString());
			String[] hostParts = addr.split(":");
			tcpHost = hostParts[0];
			if (hostParts.length > 1  && hostParts[1].length() >1)
				try {	this.tcpPort = Integer.parseInt(hostParts[1]); }
				catch (Exception e) { e.printStackTrace(); }
			
			if (hostParts.length > 2  && hostParts[2].length() >1){
					try{
						//remove the first chars and the : to get just the MAC as a String
						String mac = addr.substring(hostParts[0].length() + hostParts[1].length() + 2);
						TtsHelper.sendWakeOnLan(mac);
						Toast.makeText(this, "WOL: " + mac, Toast.LENGTH_LONG).show();
						Log.d("wol", "waking " +mac);
					}
					catch (Exception e) 
					{ 
						e.printStackTrace(); 
					}
			}
			startTcpConnect();

			// Saved so that the next loadSettings reconnects to the same host and port.
			prefs.edit()
			.putString("tcp_host", tcpHost)
			.putString("tcp_port", tcpPort + "").commit();
			
			setTitle("VW Pro (" + tcpHost + ":" + tcpPort + ")");
		}
		return false;
	}
	
	/**
	 * With run-in-background on, the wake lock and sensor stay active; otherwise both are released
	 * and resumed is cleared.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (backgroundToggle.isChecked()){
			Toast.makeText(this, "VoxWav is running in the background", Toast.LENGTH_SHORT).show();
		}
		else{
			setWakeLock(false);
			stopSensor("on pause triggered and RunInBkg is not set");
			resumed = false;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		try
		{
			Map<String, String> localHosts = AppLog.parseHosts(hostsText);
			Set<String> allHosts = localHosts.keySet();
			
			if (allHosts != null){
				// Item 1 of main_menu is taken to hold the hosts submenu, which is cleared so
				// hosts are not added twice.
				SubMenu knownHosts = (menu.getItem(1)).getSubMenu();
				knownHosts.clear();

				for (String s : allHosts){
					logInfo("host menu", s);
					// Group 66 is how onOptionsItemSelected recognizes a host choice.
					MenuItem item=knownHosts.add(66, 0, 0, s);  //66 is the hosts group id
					item.setIcon(android.R.drawable.ic_menu_mylocation);
				}
			}
		}
		catch(Exception e){
			// Any failure, such as a menu without that submenu, is logged, and the menu is still
			// shown.
			Log.d("oooooops 5", "Exception here");
			e.printStackTrace();
		}
			
		return true;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();


		resumed = true;
		
		// Must come first, because it creates the commander used on the next line.
		loadSettings();
		this.commander.sendEvent("Resuming");

		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Only warns the user; the Wi-Fi lock is still taken.
		if (!wifi.isWifiEnabled())
		{
			Toast.makeText(this, "WIFI IS NOT ENABLED!", Toast.LENGTH_LONG).show();
		}
	
		// One high-performance Wi-Fi lock is made on the first resume, held from then on and
		// released in onDestroy.
		if (this.wifiLock == null) this.wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
		if (!this.wifiLock.isHeld()) this.wifiLock.acquire();

		
		// Restarts the sensor that onPause stopped when background mode was off.
		if(sensorToggle.isChecked()){
			startSensor("resuming and tilt button is on");
		}

	}

	WifiManager.WifiLock wifiLock;
    
    /**
     * Events more than 150 ms apart are used only if z changed by more than 0.03. In threshold
     * mode with threshold 3, a device lying flat (z about 9.8) does nothing, and standing it up
     * (|z| under 3, |x| under 3) starts recording. Recording stops only when |z| rises above 3.1,
     * and the 0.1 gap stops it flickering near the threshold.
     */
    @Override
	public void onSensorChanged(SensorEvent event) {
		// Unregisters itself if the tilt toggle was turned off while events were still arriving.
		if (!sensorToggle.isChecked()) 
		{
			stopSensor("sensor event, but tilt button says it should be off");
			return; 
		}

		Date now = new Date();
		long timeDiff = now.getTime() - lastSensorTime.getTime();
		
		//debounce
		if (timeDiff < 150) return;
		
		lastSensorTime = new Date();

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float diffZb4debounce =Math.abs(this.lastTilt - z);
		this.lastTilt = z;

		if (diffZb4debounce > .03) {
			String xText = new DecimalFormat("##.##").format(x);
			String yText = new DecimalFormat("##.##").format(y);
			String zText = new DecimalFormat("##.##").format(z);

			this.sensorInfo.setText("x:"+ xText + "  y:"+ yText + "  z: " + zText);

			if(this.flatMode)
			{
				
				// In flat mode, turning face down (z below -2.5) starts recording, and z above
				// -2.4 stops it.
				if (z < -2.5 && !this.tiltActive)
				{
					this.tiltActive = true;
					startRecording();
				}
				else if(z > -2.4 && tiltActive && timeDiff >= 150)
				{
					this.tiltActive = false;
					if(this.listening)
						stopRecording();
				}
			}
			else
			{
				if (Math.abs(z) < this.tiltThreshold && Math.abs(x)<3 && !this.tiltActive){
					this.tiltActive = true;
					startRecording();
				}
				else if(Math.abs(z) > (this.tiltThreshold + .1) && tiltActive && timeDiff >=150){
					this.tiltActive = false;
					if(this.listening)
						stopRecording();
				}
			}
		} // end of debounce if
	}

	/**
	 * A left fling hides the buttons, the status bar and the action bar on API 14 and above; a
	 * right fling shows them again.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent me) {  
		
		boolean retVal = this.gestureDetector.onTouchEvent(me);
		LinearLayout buttons = (LinearLayout) findViewById(R.id.myThreeButtons);
		
		if (retVal) {
			if (GestureListener.lastGesture == "FlingLeft")  {
				buttons.setVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_FULLSCREEN);
					getActionBar().hide();
				}
			}
			else if (GestureListener.lastGesture == "FlingRight"){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_VISIBLE);
					getActionBar().show();
				}
				buttons.setVisibility(View.VISIBLE);
			}
		}
		return retVal;
	}

}
