/*
 * Runs a car-dock launcher screen: a grid of buttons that start other apps, a GPS listener and a
 * full wake lock kept active while the screen is in the foreground, and an exit path through the
 * menu or an exit-car-mode broadcast. onCreate builds the grid from resource arrays, starts a
 * background HandlerThread and registers the broadcast receiver. onResume and onPause post GPS
 * request and removal to that thread and take or release the wake lock. A grid click maps its
 * position through the app_id array to a switch that picks which activity to launch. onDestroy
 * stops GPS, quits the thread, unregisters the receiver and broadcasts a stop to CarDockService.
 */
package com.htc.HtcNaviPanel;

import android.app.Activity;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HtcNaviPanel extends Activity {

    private static final String TAG = "HtcNaviPanel";

    /**
     * Option menu ids; exit is one above settings so the two cases in onOptionsItemSelected never
     * collide.
     */
    private static final int MENU_SETTING_ID = 1;
    private static final int MENU_EXIT_ID = MENU_SETTING_ID+1;

    private LocationManager mLocationManager = null;
    private Location mLocation = null;

    private Handler  mhandler = null;
    private Looper looper = null;

    /**
     * Compared with Location.getProvider() in the listener; it is the same string as
     * LocationManager.GPS_PROVIDER.
     */
    private static final String GPS = "gps";
    private static final float LOCATION_MIN_DISTANCE = 0;
    /**
     * Updates are asked for every 500 ms with a zero distance filter, so every fix the provider
     * produces is delivered.
     */
    private static final long LOCATION_UPDATE_MILLIS = 500;
    /**
     * Ten seconds, subtracted from the elapsed-realtime clock inside onLocationChanged.
     */
    private static final long FALLBACK_PROVIDER_THRESHOLD_MILLIS = 10000;

    public static final String WAKELOCK_KEY = "NAVIPANEL_PWR_LOCK";
    /**
     * Created lazily by newPowerLock and set back to null by setPowerRelease, so each resume
     * builds a fresh lock.
     */
    private PowerManager.WakeLock mWakeLock = null;

    private UiModeManager mUiModeManager;

    /**
     * Action code for each grid position, read from R.array.app_id; it needs at least as many
     * entries as the icon array, since a click indexes it by position.
     */
    private int[] mAppId;
    Context mContext;

    /**
     * Read and written only inside synchronized(this), so register and unregister each run once
     * per pairing.
     */
    private boolean mReceiverRegistered = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Kept for the exit menu item, which turns car mode off.
        mUiModeManager = (UiModeManager)getSystemService(Context.UI_MODE_SERVICE);

        //start carDock Service If initiated by CAR_DOCK Intent
        if(containCarKitEvent())
        {
            startCarDockService();
        }

        setContentView(R.layout.navi_panel);

        mAppId = mContext.getResources().getIntArray(R.array.app_id);

        GridView gridview = findViewById(R.id.myGrid);
        gridview.setAdapter(new ImageAdapter(this));
        gridview.setOnItemClickListener(new ItemClickListener());
        gridview.setSelector(R.drawable.selector);
        // Selects the first button and makes the grid focusable, so key navigation starts at
        // position 0.
        gridview.setSelection(0);
        gridview.setFocusable(true);
        gridview.setClickable(true);

        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

        // requestLocationUpdates without a looper argument binds the listener to the calling
        // thread's looper, so running requestGPS on this thread delivers fixes off the main
        // thread.
        HandlerThread handlerThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        mhandler = new Handler(looper);

        disableKeyguard();

        initReceiver();
    }

    protected void onPause() {
        // Posted rather than called so removal runs on the handler thread, after any GPSConnected
        // still queued there.
        mhandler.postDelayed(GPSDisconnected, 0);
        // The lock is released before super.onPause, so the screen may turn off once the panel
        // leaves the foreground.
        setPowerRelease();
        super.onPause();
    }

    protected void onResume(){
        super.onResume();
        mhandler.postDelayed(GPSConnected, 0);
        // newPowerLock must come first: setPowerRelease sets mWakeLock to null on pause, so
        // without a new lock setPowerLock would find null and hold nothing.
        newPowerLock();
        setPowerLock();
    }

    protected void onDestroy(){
        // Set first so a GPSConnected that still runs returns without registering the listener
        // after teardown has begun.
        mDestroyed = true;
        mhandler.removeCallbacks(GPSConnected);
        mhandler.removeCallbacks(GPSDisconnected);
        // Quitting the looper drops any runnable still queued on it, so GPS is removed directly on
        // the next line.
        if (looper != null)
            looper.quit();
        // Runs on the main thread; it is synchronized with requestGPS, so it does not interleave
        // with a request in progress on the handler thread.
        removeGPS();
        releaseReceiver();
        // Stopped by broadcast, not by stopService; the broadcast is sent whether or not this
        // launch started the service.
        stopCarDockService();
        super.onDestroy();
    }

     public void newPowerLock(){
        Log.d(TAG, "newPowerLock() - start");
        if (mWakeLock == null) {
            Log.d(TAG, "new wake lock");

            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

            // FULL_WAKE_LOCK keeps the screen at full brightness while held.
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, WAKELOCK_KEY);
            // Not reference counted, so one release frees it however many acquires came before.
            mWakeLock.setReferenceCounted(false);
        }
         Log.d(TAG, "newPowerLock() - end");
    }

    private void setPowerLock(){
       Log.d(TAG, "setPowerLock() - start");
       // The isHeld check stops a second acquire when onResume runs again while the lock is still
       // held.
       if(mWakeLock != null && !mWakeLock.isHeld()) {
          Log.d(TAG, "wake lock acquire");
          mWakeLock.acquire();
       }
       Log.d(TAG, "setPowerLock() - end");
    }

    private void setPowerRelease(){
       Log.d(TAG, "setPowerRelease() - start");
       if (mWakeLock != null && mWakeLock.isHeld()) {
          Log.d(TAG, "wake lock release");
          mWakeLock.release();
          // Cleared so the next onResume builds a new lock through newPowerLock.
          mWakeLock = null;
       }
       Log.d(TAG, "setPowerRelease() - end");
    }

   /******************************************************************
    *
    * Methods for CarDock support
    * 1) Check car dock event
    * 2) Start/Stop CarDock service
    */

    public boolean containCarKitEvent(){
        if(getIntent() == null)
            return false;

        // Returns true only when CATEGORY_CAR_DOCK is among the launching intent's categories; for
        // example, categories {HOME, CAR_DOCK} give true, and a null category set gives false.
        Set catagories = getIntent().getCategories();
        if (catagories != null){
            Iterator it = catagories.iterator();
            while (it.hasNext()) {
                String str = (String)it.next();
                if(Intent.CATEGORY_CAR_DOCK.equals(str))
                    return true;
            }
        }
        return false;
    }

    private void startCarDockService(){
        // Explicit intent aimed at CarDockService in this package.
        Intent i = new Intent(this, CarDockService.class);
        startService(i);
    }

    private void stopCarDockService(){
        Intent intent = new Intent();
        intent.setAction(CarDockService.CARDOCK_ACTION);
        // STOP_SERVICE in CARDOCK_TYPE tells the receiver of CARDOCK_ACTION to stop the service.
        intent.putExtra(CarDockService.CARDOCK_TYPE, CarDockService.CarDockType.STOP_SERVICE);
        sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------
    // Location Service
    //----------------------------------------------------------------------------------
    private boolean mGPSEnabled = false;

    /**
     * Run on the handler thread so that registration, and the fixes that follow, use its looper
     * and not the main one.
     */
    private Runnable GPSConnected = new Runnable() {
        public void run() {
            requestGPS();
        }
    };

    private Runnable GPSDisconnected = new Runnable() {
        public void run() {
            removeGPS();
       }
    };

    private synchronized void requestGPS() {
        // Once onDestroy has begun, a late request returns without registering, so no listener
        // outlives the activity.
        if (mDestroyed)
            return;

        try {
            // Updates are requested only if GPS is enabled at this moment; if it is turned on
            // later, nothing registers until the next onResume.
            boolean enableGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d(TAG, "isProviderEnabled(GPS)="+enableGPS);
            if (enableGPS)
            {
                mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    LOCATION_UPDATE_MILLIS, LOCATION_MIN_DISTANCE, mLocationListener);
                // Recorded only after registration succeeds; removeGPS reads it to decide whether
                // to unregister.
                mGPSEnabled = true;
            }
        } catch (SecurityException ex) {
            Log.e(TAG, " no permission to enable GPS ");
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, " GPS location provider is not avaiable ");
        }
    }

    /**
     * Unregisters only when registered, so repeated calls do nothing. Each instance keeps its own
     * flag.
     */
    private synchronized void removeGPS() {
        if (mGPSEnabled) {
            mLocationManager.removeUpdates(mLocationListener);
            mGPSEnabled = false;
        }
    }

    /**
     * Written on the main thread in onDestroy and read by requestGPS on the handler thread.
     */
    private boolean mDestroyed = false;
    private LocationListener mLocationListener = new LocationListener() {
            // Only fixes whose provider is "gps" are copied into mLocation, and the copy is
            // stamped with the current elapsed-realtime value.
            public synchronized void onLocationChanged(Location location) {
                long nowMillis = SystemClock.elapsedRealtime();
                long tooOldMillis = nowMillis - FALLBACK_PROVIDER_THRESHOLD_MILLIS;
                if (location.getProvider().equals(GPS)) {
                    if (mLocation == null) {
                        // Allocated on the first gps fix and reused afterwards through set().
                        mLocation = new Location(GPS);
                    }
                    mLocation.set(location);
                    // Replaces the fix's own timestamp with the boot clock, so mLocation.getTime()
                    // reads, for example, 123456 ms since boot and not a wall-clock epoch value.
                    mLocation.setTime(nowMillis);
                }
                Log.d("HtcLocationService", "***onLocationChanged="+mLocation.toString());
            }

            public void onProviderDisabled(String provider) {}
            public void onProviderEnabled(String provider) {}
            public void onStatusChanged(String provider, int status, Bundle extras) {}
     };

    //----------------------------------------------------------------------------------
    // Menu
    //----------------------------------------------------------------------------------
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        // Every search request, including grid item 4, goes through showSearchDialog.
        showSearchDialog(initialQuery, selectInitialQuery, appSearchData, globalSearch);
    }

    void showSearchDialog(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Passes this activity's component as the launching activity; grid item 4 calls this path
        // with globalSearch true.
        searchManager.startSearch(initialQuery, selectInitialQuery, getComponentName(), appSearchData, globalSearch);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Runs each time the menu opens, so clearing first keeps the two items from being added
        // again.
        menu.clear();

        menu.add(0, MENU_SETTING_ID, 0, R.string.settings).setIcon(R.drawable.icon_menu_settings);
        menu.add(0, MENU_EXIT_ID, 0, R.string.exit).setIcon(R.drawable.icon_menu_exit);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SETTING_ID:
                try{
                    // Settings screen named by an explicit package and class; any failure to
                    // launch is logged and the item still counts as handled.
                    Intent intent = new Intent().setClassName("com.android.settings",
                                                              "com.android.settings.cardock.CarDockSettings");
                    startActivity(intent);
                }catch(Exception e){
                    Log.e(TAG, "Launch settings fail.");
                }
                return true;
            case MENU_EXIT_ID:
                // The activity finishes first, then car mode is turned off with the go-home flag.
                finish();
                mUiModeManager.disableCarMode(UiModeManager.DISABLE_CAR_MODE_GO_HOME);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //----------------------------------------------------------------------------------
    //  Disable keyguard set flag: FLAG_DISMISS_KEYGUARD
    //----------------------------------------------------------------------------------
    private synchronized void disableKeyguard() {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // OR-ing keeps the window's other flags while adding keyguard dismissal.
        winParams.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        win.setAttributes(winParams);
    }

    //----------------------------------------------------------------------------------
    // Disable key: Back
    //----------------------------------------------------------------------------------
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            // Both the press and the release of Back are consumed, so Back never closes the panel;
            // it leaves only through the exit item or the broadcast.
            case KeyEvent.KEYCODE_BACK:
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

    // ----------------------------------------------------------------------------------
    // Exit CarMode if recieve EXIT_CAR_MODE broadcast
    // ----------------------------------------------------------------------------------
    protected void initReceiver() {
        // Synchronized with releaseReceiver, which onDestroy and the receiver's onReceive both
        // call.
        synchronized (this){
            if (!mReceiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
                // Stays registered through pause and resume until onDestroy or the first exit
                // broadcast.
                registerReceiver(mDockReceiver, filter);
                mReceiverRegistered = true;
            }
        }
    }

    protected void releaseReceiver(){
        synchronized (this){
            if(mReceiverRegistered){
                unregisterReceiver(mDockReceiver);
                mReceiverRegistered = false;
            }
        }
    }

    private final BroadcastReceiver mDockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering here first flips the flag, so the later releaseReceiver in onDestroy
            // finds it false and skips a second unregister.
            releaseReceiver();
            finish();
        }
    };

    // ----------------------------------------------------------------------------------
    //  MainMenu items
    // ----------------------------------------------------------------------------------
    class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
                                View view,//The view within the AdapterView that was clicked
                                int position,//The position of the view in the adapter
                                long id//The row id of the item that was clicked
        ) {
                // The value in mAppId picks the action, not the position itself; for example, if
                // app_id were {3, 0}, position 0 would open the map activity. Codes outside 0 to 5
                // do nothing.
                switch(mAppId[position])
                {
                    case 0: //Footprints
                        // Resolved by action string alone; the try/catch turns a missing handler
                        // into a log line.
                        Intent intent_footprints = new Intent("com.htc.android.footprints.activity.FootprintRouteActivity");
                        try {
                            mContext.startActivity(intent_footprints);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "Activity Not Found, : " + intent_footprints);
                        }
                        break;
                    case 1: //Navigator, launch Google-Maps DestinationActivity
                        Intent intent_google_maps = new Intent(Intent.ACTION_MAIN);
                        // Explicit package and class, so only that exact activity can start.
                        intent_google_maps.setClassName("com.google.android.apps.maps","com.google.android.maps.driveabout.app.DestinationActivity");
                        try {
                            mContext.startActivity(intent_google_maps);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "Activity Not Found, : " + intent_google_maps);
                        }
                        break;
					case 2: //Voice web search
                        Intent intent_voice_search = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
                        // Free-form language model, as suited to open web queries.
                        intent_voice_search.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        try {
                            mContext.startActivity(intent_voice_search);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "Activity Not Found, : " + intent_voice_search);
                        }
                        break;
					case 3: //Map
                        Intent intent_map = new Intent(Intent.ACTION_MAIN);
                        intent_map.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
                        try {
                            mContext.startActivity(intent_map);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "Activity Not Found, : " + intent_map);
                        }
                        break;
					case 4: //Search
                        // No initial query, and the search is global rather than app-scoped.
                        startSearch(null, false, null, true);
						break;
					case 5: //DialPad
                        Intent intent_dialer = new Intent(Intent.ACTION_MAIN);
                        intent_dialer.setClassName("com.android.htcdialer","com.android.htcdialer.carhome.carhome");
                        intent_dialer.setAction("android.intent.action.MAIN");
                        try {
                            mContext.startActivity(intent_dialer);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "Activity Not Found, : " + intent_dialer);
                        }
                        break;
                    default:
                        break;
                }
        }
    }

    /**
     * Scans every launcher activity and starts the first whose package name contains the given
     * substring, in a new task; if none match, nothing starts.
     */
    private void launchVZNavigator() {
        final PackageManager manager = this.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        //look for an installed launcher activity of the navigator package
        List<ResolveInfo> appList = manager.queryIntentActivities(mainIntent, 0);
        String pname = "";
        for (int j = 0; j < appList.size(); j++) {
            pname = appList.get(j).activityInfo.applicationInfo.packageName;
            if (pname.contains("com.vznavigator")) {
                Intent vnavIntent = new Intent();
                vnavIntent.setAction(Intent.ACTION_MAIN);
                // NEW_TASK with RESET_TASK_IF_NEEDED brings the app up in its own task, starting
                // at its root.
                vnavIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                vnavIntent.setComponent(new ComponentName(pname, appList.get(j).activityInfo.name));
                startActivity(vnavIntent);
                break;
            }
        }
    }

    // ----------------------------------------------------------------------------------
    //  navi_button
    // ----------------------------------------------------------------------------------
    private static class ImageAdapter extends BaseAdapter {
        /**
         * Stored as the button view's tag, so a recycled view skips findViewById.
         */
        static class ViewHolder {
            TextView text;
            ImageView icon;
        }

        TypedArray mNaviBtnImgIds; //navi icon resource IDs
        String[] mAppName;
        Context mContext;

        public ImageAdapter(Context context) {
            mContext = context;
            // app_name must have at least as many entries as the icon array, because getView
            // indexes both by the same position.
            mAppName = mContext.getResources().getStringArray(R.array.app_name);
            mNaviBtnImgIds = mContext.getResources().obtainTypedArray(R.array.app_icon_drawables);
        }

        public int getCount() {
            // The button count comes from the icon array alone.
            return mNaviBtnImgIds.length();
        }

        public Object getItem(int position) {
            // Position serves as both item and id; no other model object backs the grid.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View newView = convertView;

            try{
                LayoutInflater inflater = LayoutInflater.from(mContext);
                ViewHolder holder;

                if ( null == newView)
                {
                    // Inflated only when the grid offers no recycled view; the holder set as its
                    // tag serves later reuse.
                    newView = inflater.inflate(R.layout.navi_button, null, true);
                    holder =  new ViewHolder();
                    holder.text = newView.findViewById(R.id.ItemText);
                    holder.icon = newView.findViewById(R.id.ItemImage);
                    newView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) newView.getTag ();
                }

                holder.text.setText(mAppName[position]);
                // getResourceId returns 0 when the entry at that position is not a resource.
                holder.icon.setImageResource(mNaviBtnImgIds.getResourceId(position, 0));

                ResUtils.setItemBackground(mContext, holder.icon);
                // Dithering is turned off on the drawable just set for the icon.
                holder.icon.getDrawable().setDither(false);

            }catch(Exception e){
                Log.e(TAG, "Resources Not Found, inflate layout fail: " + e);
            }

            return newView;
        }
    }
}
