/*
 * Hosts a bottom-navigation shell with four top-level destinations and, on creation, sets up
 * banner ads, the rating prompt, billing, analytics and keep-screen-on. The Checkout is built in
 * the constructor, started in setupBilling and stopped in onDestroy. Each of the two inventory
 * loads reports to an InventoryCallback, which decides whether to load the banner and stores the
 * remove-ads flag in DataManager. Storage and microphone permissions are checked on every onStart,
 * and EasyPermissions re-runs the check after a grant. The broadcast receiver is registered in
 * onResume and unregistered in onPause, so the two calls stay paired.
 */
package com.selvadex.dreamtalkrecorder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kobakei.ratethisapp.RateThisApp;
import com.selvadex.dreamtalkrecorder.util.Util;

import java.util.Arrays;
import java.util.List;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final int RC_MIC_STORAGE_PERM = 123;
    /**
     * Subscription product, looked up under the "subs" inventory; IN_APP_SKU is the one-time
     * product under "inapp", and owning either one hides the ads.
     */
    public static final String SKU = "dreamtalkrecorder.pro";
    public static final String IN_APP_SKU = "dreamtalkrecorderpro_inapp";
    private DataManager dataManager;
    private AudioManager audioManager;
    // Banner view
    private AdView mAdView;
    // Checkout object
    private final ActivityCheckout mCheckout;
    private Inventory mInventory;
    /**
     * Stays null unless acquireWakeLock runs; releaseWakeLock checks for that.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * hasPermissions returns true only when all three are granted; a single refusal leads to a new
     * request.
     */
    private static final String[] MICROPHONE_AND_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Only logs the action it receives; it is active only between onResume and onPause.
     */
    private BroadcastReceiver recordingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i(TAG, "RecordActivity BroadcastReceiver.onReceive: " + intent.getAction());
        }
    };
    private FirebaseAnalytics mFirebaseAnalytics;

    public MainActivity() {
        // Creates Checkout for this activity:
        mCheckout = Checkout.forActivity(this, MyApplication.get().getBilling());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_record, R.id.navigation_history, R.id.navigation_favourites, R.id.navigation_settings)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // Assigned before setupBilling because InventoryCallback and PurchaseListener call
        // dataManager.setRemoveAds.
        dataManager = DataManager.getInstance(this);

        // Volume keys adjust the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Audio manager handed to the interstitial ads
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Only configures the ad SDK and finds the view; the banner itself loads later, from
        // InventoryCallback, and only when nothing was purchased.
        initAdBanner();
        ratingDialog();

        setupBilling();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);

        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * acquire() has no timeout, so the CPU stays awake until releaseWakeLock runs.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DreamTalk:Recording");

        wakeLock.acquire();
    }

    /**
     * Does nothing when no lock was created or it is no longer held, so onDestroy can call it
     * unconditionally.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
    private void testActivity() {
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("DreamTalkRecorder");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int requestCode = 1;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, 0);
    }

    /**
     * start() must come before createPurchaseFlow and makeInventory. Each of the two load requests
     * gets its own InventoryCallback, so onLoaded runs once per request and each run writes the
     * remove-ads flag. The flag left in DataManager is the one from whichever callback finishes
     * last.
     */
    private void setupBilling() {
        // start setting up checkout:
        mCheckout.start();
        // Setup the purchase flow
        mCheckout.createPurchaseFlow(new PurchaseListener());
        // Load inventory:
        mInventory = mCheckout.makeInventory();
        mInventory.load(Inventory.Request.create().loadAllPurchases()
                        .loadSkus("subs", SKU),
                new InventoryCallback());
        mInventory.load(Inventory.Request.create().loadAllPurchases()
                        .loadSkus("inapp", IN_APP_SKU),
                new InventoryCallback());
    }

    private void ratingDialog() {
        // The two numbers are the install-day and launch-count thresholds the library checks
        // before it offers the dialog.
        RateThisApp.init(new RateThisApp.Config(3,7));
        // Monitor launch times and interval from installation
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    // Initialise ad banner on view
    private void initAdBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Requests from these devices are served as test ads; the configuration is set globally
        // before initialize.
        List<String> testDeviceIds = Arrays.asList("2C67973563200B2FE8379F8C0E5F0034", "5E600D90EAF36BED8A7C53DB13A3223A", "9CDA5BA7FAF3D3BFB8902CAE64DEFCA3", "682A90926D80B79A47F47874E80AEE69");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        // The completion listener is empty; nothing waits on initialization before the banner is
        // requested.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Later used by loadAdBanner and PurchaseListener, which both depend on onCreate having
        // run.
        mAdView = findViewById(R.id.adView);
    }

    // Load the ad banner
    private void loadAdBanner() {
        mAdView.loadAd(Util.getAdRequest());
    }

    /**
     * Initialise Interstitial ads
     */
    private void initializeInterstitial() {
        String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";
        Util.initializeInterstitial(this, INTERSTITIAL_ID, true, audioManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.hideActionBar(this);
        // Registering broadcast receiver for recording activity
        final IntentFilter filter = new IntentFilter("RecordOnFragment.CLOSE_RECORD_ACTIVITY");
        registerReceiver(recordingFinishedReceiver, filter);

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(recordingFinishedReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so permissions granted from system settings while the app was in
        // the background are picked up on return.
        checksPermissions();
    }

    // Creates and initialise data Manager instance if microphone and storage Permission was granted
    @AfterPermissionGranted(RC_MIC_STORAGE_PERM)
    private void checksPermissions() {
        if (EasyPermissions.hasPermissions(this, MICROPHONE_AND_STORAGE)) {
            // Reached on the first check if everything is already granted, or again through
            // @AfterPermissionGranted once the request succeeds.
            dataManager = DataManager.getInstance(this);
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, RC_MIC_STORAGE_PERM, MICROPHONE_AND_STORAGE)
                            .setTheme(R.style.Theme_AppCompat_NoActionBar)
                            .setRationale("This app needs access to microphone and files storage to work properly")
                            .build()
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which runs the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops billing before the activity is torn down, then closes the shared DataManager and
        // drops any wake lock that is still held.
        mCheckout.stop();
        super.onDestroy();
        DataManager.closeDataManager();
        releaseWakeLock();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that Checkout can complete a purchase flow it started from this activity.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Exposes the activity's single Checkout so purchases started elsewhere go through the flow
     * and PurchaseListener set up here.
     */
    public ActivityCheckout getActivityCheckout() {
        return mCheckout;
    }

    // Receives response from in app purchase and hiding or showing ad banner
    // based on subscription purchase status
    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(Inventory.Products products) {
            Log.i(TAG, "InventoryCallback: onLoaded " + products.size());
            // Starts true and can only flip to false, so a single purchased product among the
            // results is enough to hide ads, and an empty result leaves them shown.
            boolean showAds  = true;
            for (Inventory.Product product : products) {
                Log.i(TAG, "InventoryCallback: onLoaded " + product.id + ", " + product.supported + ", toString(): " + product.toString() + ", " + product.isPurchased(SKU) + ", " + product.isPurchased(IN_APP_SKU) + ", " + product.getPurchases());
                if (product.id == "subs"
                        && product.isPurchased(SKU)) {
                    Log.i(TAG, "InventoryCallback: onLoaded - hiding ads as subscription already purchased");
                    showAds = false;
                }
                if (product.id == "inapp"
                        && product.isPurchased(IN_APP_SKU)) {
                    Log.i(TAG, "InventoryCallback: onLoaded - hiding ads as in-app already purchased");
                    showAds = false;
                }
            }

            // For example, if the inapp result reports IN_APP_SKU as purchased, showAds is false,
            // the banner is never requested and DataManager records that ads are removed.
            if (showAds) {
                Log.i(TAG, "InventoryCallback: onLoaded - showing ads as not purchased");
                loadAdBanner();
                dataManager.setRemoveAds(false);
            } else {
                Log.i(TAG, "InventoryCallback: onLoaded - hiding ads as already purchased");
                dataManager.setRemoveAds(true);
            }
        }
    }

    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(Purchase purchase) {
            Log.i(TAG, "PurchaseListener: onSuccess " + purchase.toString());
            // Both hiding the banner and saving the flag depend on the view existing; with a null
            // view, neither happens.
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
                dataManager.setRemoveAds(true);
            }
        }

        @Override
        public void onError(int response, Exception e) {
            // Failures are only logged; the banner and the remove-ads flag keep their current
            // state.
            Log.e(TAG, "PurchaseListener: onError " + response, e);
        }
    }
}
