/*
 * Lets the user pick a point on a Google map, whose center is marked by a fixed pointer image, and
 * register that center as the stored area. The map is placed from the saved area, the device's
 * location or an address search, and camera idle or map clicks enable the setting button, whose
 * click goes to MyAreaManager. That click floors the center to six decimals and stores it in the
 * static mMyArea. confirmAddress then checks the address lookup for a usable zip code, and
 * MyAreaRenewTask posts the area, saves it locally and finishes the activity after a short delay.
 * mProhibitClick blocks repeated setting clicks until a failure, a retry prompt or onResume clears
 * it.
 */
package jp.dradelio.kateneshufooappli;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.dradelio.kateneshufooappli.api.APIChirashiPostJSON;
import jp.dradelio.kateneshufooappli.api.APIGetAddress;
import jp.dradelio.kateneshufooappli.components.ConCurrentTask;
import jp.dradelio.kateneshufooappli.components.LocationPermissionHandler;
import jp.dradelio.kateneshufooappli.components.RuntimePermissionHandler;
import quaretia.constants.Constants;
import jp.dradelio.kateneshufooappli.dao.PushParamListForPost;
import jp.dradelio.kateneshufooappli.entities.MapSearchAddressBean;
import jp.dradelio.kateneshufooappli.util.AndroidUtils;
import jp.dradelio.kateneshufooappli.util.Common;
import quaretia.util.Logger;

import quaretia.entities.MyArea;
import quaretia.logic.MyAreaLogic;
import quaretia.util.AndroidUtil;

public class MyAreaActivity extends QuaretiaBaseMapActivity implements View.OnClickListener {
    /**
     * Polls last known locations; created in doStartGPS and cancelled by stopTimer, cancelMap,
     * onPause or a delivered fix.
     */
    private Timer mLocationTimer = null;
    /**
     * Milliseconds passed to Timer.schedule before DelayFinishActivity runs after a successful
     * registration.
     */
    private static final int DELAY = 20;
    /**
     * Set by MyAreaManager.onClick to ignore further taps while a registration runs; cleared by
     * showRetry, by a failed MyAreaRenewTask and in onResume.
     */
    private boolean mProhibitClick = false;
    /**
     * Created on the background thread in doStartGPS; it is the listener that cancelMap, onPause
     * and the timer task unregister.
     */
    private MyAreaLocationListener mLocationListener = null;
    private android.location.LocationManager mLocationManager = null;

    private static final int REQUEST_PERMISSION = 1001;          // パーミッション要求コード

    private LinearLayout rootLayout;

    private MyAreaManager myAreaManager;

    private LocationPermissionHandler<Activity> mPermissionHandler;

    private GoogleMap mGoogleMap;
    /**
     * Last target given to moveCamera; onCameraIdle compares the converted map center against it
     * to tell whether the user moved the map.
     */
    private LatLng mLatLng;

    private ImageView mSettingButton;
    private EditText mSearchEdit;

    private double mGeoLat;
    private double mGeoLng;

    public final float MAP_ZOOM_LEVEL = 15.0f; // 地図のズームレベル
    public final float MAP_TILT = 0.0f, MAP_BEARING = 0.0f;
    /**
     * Static, so the inner classes and any later instance share it; reloaded from MyAreaLogic by
     * initLocation, goMyArea and the setting click before use.
     */
    private static MyArea mMyArea;
    /**
     * Filled from the saved area in initLocation and read by goIntentArea; both stay 0.0 until
     * then.
     */
    private double mMyLat;
    private double mMyLng;

    DialogFragment dialog;
    /**
     * Lets the first camera idle after start-up pass without enabling the setting button; every
     * later idle sees it true.
     */
    private boolean mFirstExecFlat = false;
    /**
     * Set before a move from the current-location button or the IME search action, so the next
     * idle enables the setting button without comparing positions, then clears it.
     */
    private boolean mSettingSt = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ランタイムパーミッション応答ハンドラ生成
        this.mPermissionHandler = new LocationPermissionHandler<Activity>(this);

        // 画面描写
        setContentView(R.layout.setting_myarea);

        rootLayout = (LinearLayout) findViewById(R.id.myAreaRoot);
        // Tapping empty space hides the keyboard; returning true consumes the touch.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                softkeybordNonDisplay();
                return true;
            }
        });

        // Stops setup if the activity is already closing, before any map or listener is created.
        if (isFinishing()) return;

        // 共通ヘッダー
        setHeaderLayout();

        setSearchButton();

        // The map loads asynchronously, so mGoogleMap and myAreaManager stay null until onMapReady
        // runs.
        setMap(savedInstanceState);

        setPointer();

        setGPSButton();

        setSettingButton();

        // Only asks up front; a grant does nothing here because initLocation or the location
        // button fetches the position later.
        mPermissionHandler.requestPermission(new RuntimePermissionHandler.OnPermissionResult() {
            @Override
            public void onPermissionOk() {
                // NOP
            }

            @Override
            public void onPermissionNg() {
                Toast.makeText(MyAreaActivity.this, R.string.permission_request_location_info, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setHeaderLayout() {
        LinearLayout stgLayout = (LinearLayout) rootLayout.findViewById(R.id.titleBarForSettings);
        stgLayout.setVisibility(View.VISIBLE);

        TextView textView = (TextView) stgLayout.findViewById(R.id.titleBarSettings);
        textView.setText(R.string.MyAreaTable_Title);

        ImageView closeButton = (ImageView) stgLayout.findViewById(R.id.titleBarSettingsClose);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(this);
    }

    /**
     * Disables the current-location button when no LocationManager service exists.
     */
    private void setGPSButton() {
        ImageView currentLocationButton = (ImageView) rootLayout.findViewById(R.id.currentLocation);
        mLocationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
        if (mLocationManager == null) {
            currentLocationButton.setEnabled(false);
        } else {
            currentLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Set before the camera moves so the idle that follows the move enables the
                    // setting button.
                    mSettingSt = true;
                    softkeybordNonDisplay();
                    // With location access off, the blue my-location layer is turned off and no
                    // position is requested.
                    if (!AndroidUtils.isSomeAccessLocationEnabled()) {
                        Toast.makeText(MyAreaActivity.this, getString(R.string.permission_request_location_setting), Toast.LENGTH_LONG).show();
                        mGoogleMap.setMyLocationEnabled(false);
                        return;
                    } else {
                        mGoogleMap.setMyLocationEnabled(true);
                    }
                    // Tries the fused provider's cached fix first; a null fix or a failed task
                    // falls back to startGPS(false), which shows a toast if permission is refused.
                    FusedLocationProviderClient providerClient = LocationServices.getFusedLocationProviderClient(MyAreaActivity.this);
                    providerClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                                        moveCamera(true, currentLatLng);
                                    } else {
                                        startGPS(false);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    startGPS(false);
                                }
                            });
                }
            });
        }
    }

    /**
     * isToastMute is true only for the automatic start from initLocation, so a refusal there stays
     * silent while user-driven and retry calls show a toast.
     */
    private void startGPS(final boolean isToastMute) {
        // ランタイムパーミッションチェック
        mPermissionHandler.requestPermission(new RuntimePermissionHandler.OnPermissionResult() {
            @Override
            public void onPermissionOk() {
                doStartGPS();
                if (null != mGoogleMap) mGoogleMap.setMyLocationEnabled(true);
            }

            @Override
            public void onPermissionNg() {
                if (!isToastMute) {
                    Toast.makeText(MyAreaActivity.this, R.string.permission_request_location_info, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The Handler is built on the calling thread, so the runnables posted from the worker thread
     * and the timer run back on it.
     */
    private void doStartGPS() {
        mLocationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
        final Handler handler = new Handler();
        new Thread() {
            public void run() {

                // The listener's constructor also writes the manager into mLocationManager.
                mLocationListener = new MyAreaLocationListener(mLocationManager);

                // Cancels any earlier timer before the field is replaced, so two polls don't run
                // at once.
                stopTimer();

                mLocationTimer = new Timer();
                // First runs 10 s after scheduling and then every 10 s until a fix stops it; each
                // run unregisters network updates and hands the freshest cached fix to the
                // listener as if it had arrived.
                mLocationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (null == mLocationManager) {
                            mLocationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
                        }

                        mLocationManager.removeUpdates(mLocationListener);
                        try {
                            Location location = null;
                            Location gpslocation = mLocationManager
                                    .getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                            Location networkLocation = mLocationManager
                                    .getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                            if ((null == gpslocation) && (null == networkLocation)) {
                                // With no cached fix from either provider, the throw sends control
                                // into the catch block that shows the retry prompt.
                                throw new NullPointerException();
                            }
                            // Picks the newer fix by getTime: GPS at 1000 and network at 2000
                            // picks network; equal times pick GPS because the comparison is
                            // strict.
                            if ((null != gpslocation) && (null != networkLocation)) {
                                if (gpslocation.getTime() < networkLocation.getTime()) {
                                    // 新しい方を選択
                                    location = networkLocation;
                                } else {
                                    // 新しい方を選択
                                    location = gpslocation;
                                }
                            } else if (null == gpslocation) {
                                location = networkLocation;
                            } else {
                                location = gpslocation;
                            }
                            // onLocationChanged stops the timer, so a successful run ends the
                            // polling.
                            mLocationListener.onLocationChanged(location);

                        } catch (Exception e) {
                            // cancelMap stops the timer and updates and nulls mLocationManager,
                            // which is why the posted runnable fetches the service again before
                            // unregistering.
                            cancelMap();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Common.showRetry(MyAreaActivity.this,
                                            getString(R.string.message_locate_error),
                                            getString(R.string.reget_button_label),
                                            false,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Retry
                                                    startGPS(false);
                                                }
                                            }
                                    );

                                    if (null == mLocationManager) {
                                        mLocationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
                                    }
                                    mLocationManager.removeUpdates(mLocationListener);

                                    // On failure the setting button is disabled and the camera
                                    // returns to the saved area, or the default location if none
                                    // is stored.
                                    settingButtonNullity();
                                    myAreaManager.goMyArea();
                                }
                            });
                        }
                    }
                }, 10000, 10000); // 10秒ごとに最終位置を確認し、取得できなければ再取得ダイアログを表示

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        /**
                         * 現在地取得用にネットワーク位置情報の更新を開始
                         */
                        if (null != mLocationManager) {
                            // Zero minimum time and distance, so the first network fix reaches
                            // onLocationChanged and stops the timer.
                            mLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                        }
                    }
                });
            }
        }.start();
    }

    private void setMap(Bundle savedInstanceState) {
        try {
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;

                    // Any tap on the map hides the keyboard and enables the setting button.
                    mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {

                            softkeybordNonDisplay();
                            settingButtonValidity();
                        }
                    });

                    // On an idle not caused by a location or search move, the center is converted
                    // with MyAreaLogic.getTkyLocation and compared exactly with mLatLng; any
                    // difference, or a null mLatLng, enables the setting button.
                    mGoogleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        public void onCameraIdle() {
                            if (mSettingSt) {
                                settingButtonValidity();
                                mSettingSt = false;
                            } else {
                                if (mFirstExecFlat) {
                                    MyArea map = new MyArea();
                                    CameraPosition camerPosition = mGoogleMap.getCameraPosition();
                                    map.setLat(camerPosition.target.latitude);
                                    map.setLng(camerPosition.target.longitude);
                                    Location tkyLocation = MyAreaLogic.getTkyLocation(map);
                                    if (mLatLng == null ||
                                            mLatLng.latitude != tkyLocation.getLatitude() || mLatLng.longitude != tkyLocation.getLongitude()) {
                                        settingButtonValidity();
                                    }
                                }
                                mFirstExecFlat = true;
                            }
                        }
                    });

                    // Google Play Service が有効かどうか確認.
                    if (checkPlayServices()) {
                        // Only a fresh start retains the fragment and applies mapInit; after
                        // recreation that step is skipped, but the manager and initial location
                        // are set up either way.
                        if (savedInstanceState == null) {
                            mapFragment.setRetainInstance(true);
                            mapInit();
                        }
                        // Created only here, once the map exists, so settingButtonValidity sets a
                        // null listener until this runs.
                        myAreaManager = new MyAreaManager(MyAreaActivity.this, mGoogleMap, mMyAreaLogic);
                        initLocation();
                    }
                }
            });
        } catch (Exception inflationException) {

        }
    }

    /**
     * Returns true only on SUCCESS; a user-resolvable error shows Play services' own dialog with
     * request code 10, and any other error is only logged.
     */
    private boolean checkPlayServices() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(result)) {
                Dialog errDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, result, 10);
                errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                errDialog.show();
            } else {
                Logger.debug("Play Service not support");
            }
            return false;
        }
        return true;
    }

    /**
     * With a saved area the camera jumps to its coordinates; otherwise a location fetch starts
     * with the refusal toast muted.
     */
    private void initLocation() {
        //既存マイエリア取得
        MyAreaLogic logic = new MyAreaLogic();
        MyAreaActivity.mMyArea = logic.getMyArea(this);
        if (null != mMyArea) {
            // 設定済みマイエリアを表示
            mMyLat = MyAreaActivity.mMyArea.getLat();
            mMyLng = MyAreaActivity.mMyArea.getLng();
            myAreaManager.goIntentArea();
        } else {
            startGPS(true);
        }
    }

    /**
     * Loads the center marker: inJustDecodeBounds ends false before decoding, so the full bitmap
     * is decoded, treated as 600 dpi and scaled to the screen density because inScaled is set.
     */
    private void setPointer() {
        Bitmap bmp = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // 画像の大きさをサイズを取得
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inScaled = true;
        options.inDither = true;
        options.inDensity = 600;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.s03_myarea_map_point, options);

        ImageView pointer = (ImageView) findViewById(R.id.pointer);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The 100 px bottom margin shifts the centered image upward within the full-size layout.
        params.setMargins(0, 0, 0, 100);
        pointer.setLayoutParams(params);

        pointer.setImageBitmap(bmp);
        // CENTER draws the bitmap unscaled in the middle of the view.
        pointer.setScaleType(ImageView.ScaleType.CENTER);
    }

    private void setSettingButton() {
        this.mSettingButton = (ImageView) findViewById(R.id.settingButtonForMyArea);
        settingButtonNullity();
    }

    /**
     * Disables the setting button by tinting it with a translucent black filter and making it
     * non-clickable.
     */
    private void settingButtonNullity() {

        softkeybordNonDisplay();
        mSettingButton.setColorFilter(0x22000000);
        mSettingButton.setClickable(false);
    }

    /**
     * Re-enables the button and routes its clicks to myAreaManager; a NullPointerException from
     * any of these steps is swallowed.
     */
    private void settingButtonValidity() {
        try {
            softkeybordNonDisplay();
            mSettingButton.setClickable(true);
            mSettingButton.clearColorFilter();
            mSettingButton.setOnClickListener(this.myAreaManager);
        } catch (NullPointerException ne) {

        }
    }

    /**
     * The IME search action sets mSettingSt before searching, while the search icon only searches.
     */
    private void setSearchButton() {
        mSearchEdit = (EditText) this.rootLayout.findViewById(R.id.myAreaDditText);
        mSearchEdit.setText("");
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    mSettingSt = true;
                    searchStart();
                    return true;
                }
                return false;
            }
        });
        ImageView searchButton = (ImageView) this.rootLayout.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View views) {
                searchStart();
            }
        });
    }

    /**
     * Only cancels; unlike cancelMap it keeps the reference and leaves location updates
     * registered.
     */
    private void stopTimer() {
        if (null != mLocationTimer) {
            mLocationTimer.cancel();
        }
    }

    /**
     * Does nothing when no timer exists, so updates are removed and the manager cleared only while
     * a poll is active.
     */
    private void cancelMap() {
        if (null != mLocationTimer) {
            mLocationTimer.cancel();
            mLocationTimer = null;
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
    }

    /**
     * Sets the base map style and gestures, hides the built-in my-location button and jumps
     * without animation to the default location.
     */
    private void mapInit() {
        // マップタイプ定義
        if (null != mGoogleMap) {
            // 標準マップを表示
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            //屋内地図の無効
            mGoogleMap.setIndoorEnabled(false);
            //3Dの無効
            mGoogleMap.setBuildingsEnabled(false);
            UiSettings uiSettings = mGoogleMap.getUiSettings();
            //ズームコントロールバーを表示する
            uiSettings.setZoomControlsEnabled(true);
            //GoogleMapsでの起動するためのツールバーを表示
            uiSettings.setMapToolbarEnabled(true);
            //2本指で地図を上下に移動して傾ける
            uiSettings.setTiltGesturesEnabled(true);
            // 現在地ボタンを表示しない
            uiSettings.setMyLocationButtonEnabled(false);

            moveCamera(false, null);
        }
    }

    /**
     * A null target means the default location; every move uses zoom 15 with zero tilt and
     * bearing, and requires mGoogleMap to be set.
     */
    private void moveCamera(boolean isAnimate, LatLng latLng) {
        if (null == latLng) {
            latLng = Constants.DEFAULT_LOCATION;
        }
        mLatLng = latLng;

        CameraPosition camera = new CameraPosition(latLng, MAP_ZOOM_LEVEL,
                MAP_TILT, MAP_BEARING);
        if (isAnimate) {
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camera));
        } else {
            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }

    /**
     * Hides the keyboard with the search field's window token, whichever view has focus.
     */
    private void softkeybordNonDisplay() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
    }

    /**
     * With no focused view it sets the window's soft-input mode to always hidden; otherwise it
     * hides the keyboard for the focused view.
     */
    private void keyboardNonDisp() {
        if (null == this.getCurrentFocus()) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Shows a progress dialog and asks searchGpsForAddress for the given point. A null result, an
     * empty zip code or the literal "999-9999" dismisses the dialog and offers a retry; any other
     * zip code hands the same dialog to MyAreaRenewTask, which dismisses it when done.
     */
    private final void confirmAddress(final Context context, final double lat, final double lng) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("設定中です");
        pd.show();

        final APIChirashiPostJSON aapiCpj = new APIChirashiPostJSON(context);
        aapiCpj.searchGpsForAddress(
                new APIChirashiPostJSON.APIChirashiPostHolder() {
                    @Override
                    public void endAPI(APIChirashiPostJSON apicpjSuno) {
                        if (isFinishing()) return;
                        if (null == apicpjSuno) {
                            Common.dismissProgressDialog(pd);
                            showRetry(context, lat, lng);
                        } else {
                            String zipcode = apicpjSuno.getZipCode();
                            if (TextUtils.isEmpty(zipcode) || zipcode.equals("999-9999")) {
                                Common.dismissProgressDialog(pd);
                                showRetry(context, lat, lng);
                            } else {
                                new MyAreaRenewTask(context, pd).execute();
                            }
                        }
                    }
                },
                lat,
                lng
        );
    }

    private ArrayList<MapSearchAddressBean> mMapSearchAddressBeanList;

    /**
     * Clears mProhibitClick so the button works again, and shows at most one prompt at a time; a
     * retry repeats confirmAddress with the same coordinates, and dismissal clears mAlert.
     */
    private final void showRetry(final Context context, final double lat, final double lng) {
        mProhibitClick = false;
        if ((null != mAlert) && mAlert.isShowing()) {
            return;
        }
        mAlert = Common.showRetry(context,
                this.getString(R.string.message_data_error),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmAddress(context, lat, lng);
                    }
                },
                new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface arg0) {
                        mAlert = null;
                    }
                }
        );
    }

    /**
     * Runs on a Timer thread after a successful save. SearchType 20, 38 or 39 returns poptoroot,
     * movetomyareasearch and the type, and 39 also copies three string extras. An Activity extra
     * of 8 calls setResult(RESULT_OK) again, which replaces any earlier result data. With neither,
     * no result is set before finish.
     */
    private class DelayFinishActivity extends TimerTask {
        public void run() {
            Intent currentIntent = getIntent();
            int searchType = currentIntent.getIntExtra("SearchType", 0);
            if (20 == searchType || 38 == searchType || 39 == searchType) {
                Intent startActivityIntent = new Intent();
                Intent finishActivity = new Intent();
                finishActivity.putExtra("poptoroot", true);
                finishActivity.putExtra("movetomyareasearch", true);
                finishActivity.putExtra("SearchType", searchType);
                if (39 == searchType) {
                    finishActivity.putExtra("Category", currentIntent.getStringExtra("Category"));
                    finishActivity.putExtra("key_title_", currentIntent.getStringExtra("key_title_"));
                    finishActivity.putExtra("key_category_name_", currentIntent.getStringExtra("key_category_name_"));
                }
                setResult(RESULT_OK, finishActivity);
            }

            if (8 == currentIntent.getIntExtra("Activity", 0)) {
                setResult(RESULT_OK);
            }

            finish();
        }
    }

    /**
     * Receives fixes both from the network provider and from the polling timer; its constructor
     * overwrites the activity's mLocationManager.
     */
    protected class MyAreaLocationListener implements LocationListener {
        public MyAreaLocationListener(LocationManager locationManager) {
            mLocationManager = locationManager;
        }

        @Override
        public void onLocationChanged(final Location location) {
            stopTimer();
            if (null != mGoogleMap) {
                if (null != mLocationManager) {
                    mLocationManager.removeUpdates(this);
                }
                try {
                    if (!AndroidUtils.checkGpsSettings(MyAreaActivity.this)) {
                        Common.showRetry(MyAreaActivity.this, getString(R.string.message_locate_error), getString(R.string.reget_button_label), false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry
                                startGPS(false);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                moveCamera(false,
                                        new LatLng(location.getLatitude(), location.getLongitude()));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Common.showRetry(MyAreaActivity.this, getString(R.string.message_locate_error), getString(R.string.reget_button_label), false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry
                            startGPS(false);
                        }
                    });
                }
            } else {
                Common.showRetry(MyAreaActivity.this, getString(R.string.message_locate_error), getString(R.string.reget_button_label), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry
                        startGPS(false);
                    }
                });
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * The background step looks up the address again for mMyArea with this task as holder, waits
     * in checkZipCode for endAPI and normalises the zip code. It then posts the push registration,
     * updates the local store and sets preferences. The result is null on success or the caught
     * exception.
     */
    private class MyAreaRenewTask extends ConCurrentTask<Void, Exception> implements APIChirashiPostJSON.APIChirashiPostHolder {
        private Context context_;
        /**
         * Becomes true once endAPI has run; read and written under synchronized(this) so the
         * polling thread sees the change.
         */
        private boolean isZipCode_;
        /**
         * True only for a non-empty zip code, other than "999-9999", that is 7 characters, or 8
         * characters split on a hyphen.
         */
        private boolean validZipcode_;
        /**
         * Stored without the hyphen.
         */
        private String zipCode_;
        private ProgressDialog pd_;

        public MyAreaRenewTask(Context context, ProgressDialog pd) {
            context_ = context;
            pd_ = pd;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Exception exception = null;
            try {
                APIChirashiPostJSON aapiCpj = new APIChirashiPostJSON(null);
                aapiCpj.searchGpsForAddress(this, mMyArea.getLat(), mMyArea.getLng());
                // Blocks until endAPI has run; an invalid zip code aborts before anything is sent
                // or saved.
                if (!checkZipCode()) {
                    Log.w("quaretia", "不正な位置情報");
                    throw new Exception("不正なzipcode");
                }

                // Only a validated zip code is written onto mMyArea before it is posted and saved.
                mMyArea.setZipCode(zipCode_);

                // A response code other than 200 throws with the setting-error message, so the
                // local data and preferences are left unchanged.
                int responseCode = Common.sendPostRequest(
                        "https://www.flyer-service.example/t/allianceapp/push/regist_push_user_android.php",
                        new PushParamListForPost(context_).setPushParam(context_, mMyArea).getList()
                ).code();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.w("quaretia", responseCode + "");
                    throw new Exception(getString(R.string.message_setting_error));
                }

                mMyAreaLogic.updateMyArea(context_, mMyArea); // データ更新

                // Written only after the server accepted the data: marks the area as set and
                // removes the stored address entry.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context_);
                // 設定済みフラグを立てる
                preferences.edit().putBoolean("myareaset", true).apply();
                // マイエリア住所の登録内容をクリア
                preferences.edit().remove("myareaaddress").apply();
            } catch (Exception th) {
                exception = th;
                exception.printStackTrace();
            }
            return exception;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            super.onPostExecute(exception);

            Common.dismissProgressDialog(pd_);

            // On failure a retry prompt starts a fresh task with the same context and dialog, and
            // mProhibitClick is cleared so the button can be pressed again.
            if (exception != null) {
                Common.showRetry(
                        context_,
                        getString(R.string.message_data_error),
                        false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new MyAreaRenewTask(context_, pd_).execute();
                            }
                        },
                        null
                );

                mProhibitClick = false;
            } else {
                // On success the activity closes after DELAY ms through DelayFinishActivity.
                new Timer().schedule(new DelayFinishActivity(), DELAY);
            }
        }

        /**
         * Polls every 100 ms, ignoring interrupts, until endAPI sets isZipCode_, then returns the
         * validity that endAPI recorded.
         */
        private boolean checkZipCode() {
            for (; ; ) {
                synchronized (this) {
                    if (isZipCode_) {
                        break;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            return validZipcode_;
        }

        /**
         * Normalises the zip code: "1234567" is kept, "123-4567" becomes "1234567", and any other
         * length such as "12345" marks it invalid; empty, null or "999-9999" leave validZipcode_
         * false. isZipCode_ is set last, under the lock, to release checkZipCode.
         */
        @Override
        public void endAPI(APIChirashiPostJSON apicpjSuno) {
            if (isFinishing()) return;

            String zipcode = (null == apicpjSuno) ? null : apicpjSuno.getZipCode();
            if (!TextUtils.isEmpty(zipcode) && !zipcode.equals("999-9999")) {
                String[] splitedZipstr;
                validZipcode_ = true;
                if (7 == zipcode.length()) {
                    zipCode_ = zipcode;
                } else {
                    if (8 == zipcode.length()) {
                        splitedZipstr = zipcode.split("-");
                        zipCode_ = splitedZipstr[0] + splitedZipstr[1];
                    } else {
                        validZipcode_ = false;
                    }
                }
            }
            synchronized (this) {
                isZipCode_ = true;
            }
        }
    }

    /**
     * Moves the camera to stored positions and handles setting-button clicks with the map and
     * MyAreaLogic it was given.
     */
    private class MyAreaManager implements View.OnClickListener {
        private Context context;
        private GoogleMap mapView;
        private MyAreaLogic myAreaLogic;

        public MyAreaManager(Context context, GoogleMap mapView, MyAreaLogic myAreaLogic) {
            this.context = context;
            this.mapView = mapView;
            this.myAreaLogic = myAreaLogic;
        }

        /**
         * Reloads the stored area and moves to it when both coordinates are non-null, otherwise to
         * the default location.
         */
        public void goMyArea() {
            MyAreaActivity.mMyArea = myAreaLogic.getMyArea(this.context);
            LatLng latLng = Constants.DEFAULT_LOCATION;
            Double latitudeWhereYouAre = null;
            Double longitudeWhereYouAre = null;
            if (null != MyAreaActivity.mMyArea) {
                latitudeWhereYouAre = MyAreaActivity.mMyArea.getLat();
                longitudeWhereYouAre = MyAreaActivity.mMyArea.getLng();
                if ((null != latitudeWhereYouAre) && (null != longitudeWhereYouAre)) {
                    latLng = new LatLng(latitudeWhereYouAre.doubleValue(), longitudeWhereYouAre.doubleValue());
                }
            }

            moveCamera(false, new LatLng(latLng.latitude, latLng.longitude));
        }

        /**
         * mMyLat and mMyLng are primitive fields boxed into Double, so the null checks always pass
         * and the camera goes to those values.
         */
        public void goIntentArea() {

            LatLng latLng = Constants.DEFAULT_LOCATION;
            Double myLat = mMyLat;
            Double myLng = mMyLng;
            if ((null != myLat) && (null != myLng)) {
                latLng = new LatLng(myLat.doubleValue(), myLng.doubleValue());
            }
            moveCamera(false, new LatLng(latLng.latitude, latLng.longitude));
        }

        @Override
        public void onClick(View v) {
            // Guards against double taps; the flag stays set until a failure, a retry prompt or
            // onResume clears it.
            if (mProhibitClick) return;
            mProhibitClick = true;

            // 中心ポジションの緯度/経度を取得します
            double latitude = mapView.getCameraPosition().target.latitude;
            double longitude = mapView.getCameraPosition().target.longitude;

            // BigDecimal(double) keeps the exact binary value, so FLOOR truncates toward negative
            // infinity: 35.6812349 becomes 35.681234 and -0.0000015 becomes -0.000002.
            BigDecimal bigLat = new BigDecimal(latitude);
            BigDecimal bigLng = new BigDecimal(longitude);

            latitude = bigLat.setScale(6, RoundingMode.FLOOR).doubleValue();
            longitude = bigLng.setScale(6, RoundingMode.FLOOR).doubleValue();

            //既存マイエリア取得
            MyAreaActivity.mMyArea = myAreaLogic.getMyArea(context);
            if (null == MyAreaActivity.mMyArea)
                MyAreaActivity.mMyArea = new MyArea();

            // マイエリアとして登録
            MyAreaActivity.mMyArea.setLat(latitude);
            MyAreaActivity.mMyArea.setLng(longitude);

            confirmAddress(context, latitude, longitude);
        }
    }

    @Override
    protected void onPause() {
        // Cancels the poll and its location updates while the screen is not in front; resuming
        // does not restart them.
        super.onPause();
        // タイマーのキャンセル。
        if (null != mLocationTimer) {
            mLocationTimer.cancel();
            mLocationTimer = null;
            mLocationManager.removeUpdates(mLocationListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onResume also sends a MYAREA_SETTING screen view, so each visible start reports twice.
        sendAnalyticsScreenView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-enables setting clicks each time the screen returns to the front.
        mProhibitClick = false;

        keyboardNonDisp();

        AnalyticsWebInterface.sendScreenView(this, AnalyticsWebInterface.ScreenViewEvent.MYAREA_SETTING);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the view tree built from setting_myarea.
        AndroidUtil.cleanupView(rootLayout); // メモリリーク解消
        System.gc();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data are ignored.
        if (null == data) {
            return;
        }

        // Only results flagged poptoroot are forwarded; this screen then closes with the same
        // data.
        if (data.getBooleanExtra("poptoroot", false)) {
            // サーチを起動した場合サーチだけやって本画面も終了
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The header close button ends the screen with RESULT_CANCELED.
        if (v.getId() == R.id.titleBarSettingsClose) {
            // 画面終了
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * ユーザの許可結果をハンドラに引き渡すオーバーライド
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // ユーザの許可結果をハンドラに引き渡す
        if (null != this.mPermissionHandler) {
            this.mPermissionHandler.permissionResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shared by MyAreaManager and MyAreaRenewTask for reading and updating the stored area.
     */
    private MyAreaLogic mMyAreaLogic = new MyAreaLogic();

    /**
     * Resets the chosen index to 0, shows a retry prompt instead of searching when the no-service
     * flag is set, and otherwise sends the search text URL-encoded as UTF-8 to APIGetAddress.
     */
    private void searchStart() {
        softkeybordNonDisplay();
        mAddressPos = 0;

        if (AndroidUtil.getNoServiceFlag(getApplicationContext())) {
            Common.showRetry(MyAreaActivity.this,
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            searchStart();
                        }
                    });
            return;
        }

        mAPIGetAddress = new APIGetAddress(MyAreaActivity.this);
        try {
            mAPIGetAddress.getAddressData(URLEncoder.encode(mSearchEdit.getText().toString(), "UTF-8"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private APIGetAddress mAPIGetAddress;
    private int mAddressPos;

    /**
     * Shows progress while the list is handled. An error offers a retry, and an empty list shows a
     * fixed error message. Otherwise addresses are collected: one address moves the map straight
     * away, and several open a single-choice dialog with the first preselected.
     */
    public void endGetAddressAPI(ArrayList<MapSearchAddressBean> mapSearchAddressBeanList, Exception err) {
        final ProgressDialog pd = new ProgressDialog(MyAreaActivity.this);
        pd.setMessage(getString(R.string.message_current_location));
        pd.show();

        if (err != null) {
            pd.dismiss();

            Common.showRetry(MyAreaActivity.this,
                    getString(R.string.message_data_error),
                    false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            searchStart();
                        }
                    },
                    null
            );
            return;
        }

        // Kept as a copy because setDist later reads the coordinates by the index chosen from this
        // list.
        mMapSearchAddressBeanList = new ArrayList<>(mapSearchAddressBeanList);

        ArrayList<String> strAddressList = new ArrayList<String>();
        mStrAddressList = strAddressList;

        if (mMapSearchAddressBeanList.isEmpty()) {
            pd.dismiss();
            ProgressDialog mDialog = new ProgressDialog(MyAreaActivity.this);
            mDialog.setMessage("取得エラー");
            mDialog.show();
        } else {
            Iterator<MapSearchAddressBean> iterator = mMapSearchAddressBeanList.iterator();
            while (iterator.hasNext()) {
                MapSearchAddressBean mapSearchAddressBean = iterator.next();
                strAddressList.add(mapSearchAddressBean.getAddress());
            }
            if (strAddressList.size() == 0) {
                pd.dismiss();

                Common.showRetry(MyAreaActivity.this,
                        getString(R.string.message_data_error),
                        false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                searchStart();
                            }
                        },
                        null
                );
                return;
            }

            pd.dismiss();
            // With one result mAddressPos is still 0 from searchStart, so setDist uses that entry.
            if (1 == mStrAddressList.size()) {
                setDist();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyAreaActivity.this);
                builder.setTitle("検索結果");
                ArrayAdapter<String> aaLocations = new ArrayAdapter(MyAreaActivity.this, R.layout.myarea_search_result, strAddressList);
                builder.setSingleChoiceItems(aaLocations, 0, mItemListener);
                builder.setNeutralButton("キャンセル", mButtonListener);
                mDialog = builder.create();
                mDialog.show();
            }
        }
    }

    /**
     * The cancel button only closes the chooser.
     */
    DialogInterface.OnClickListener mButtonListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // 処置なし
        }
    };

    /**
     * Records the tapped index and resets the search field, moving the example text into its hint,
     * before setDist moves the map.
     */
    DialogInterface.OnClickListener mItemListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            mAddressPos = whichButton;

            mSearchEdit.setText("");
            SpannableStringBuilder sb = (SpannableStringBuilder) mSearchEdit.getText();
            sb.append(getResources().getString(R.string.message_location_example));
            mSearchEdit.setHint(sb);
            mSearchEdit.setText("");

            setDist();
        }
    };

    private List<String> mStrAddressList;

    /**
     * The chooser exists only when there were several results, so it is dismissed only then. The
     * chosen entry's latitude and longitude strings are parsed with Double.valueOf, and the camera
     * jumps there without animation. mSettingSt is not set here.
     */
    protected void setDist() {
        if (1 != mStrAddressList.size()) {
            mDialog.dismiss();
        }

        mGeoLat = Double.valueOf(mMapSearchAddressBeanList.get(mAddressPos).getLat());
        mGeoLng = Double.valueOf(mMapSearchAddressBeanList.get(mAddressPos).getLng());

        moveCamera(false, new LatLng(mGeoLat, mGeoLng));

        InputMethodManager inputMethodManager =
                (InputMethodManager) getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null when no view has focus; then there is nothing to hide.
        View focusView = this.getCurrentFocus();
        // Skips hiding the keyboard when no view has focus.
        if (null != focusView) {
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Chooser built in endGetAddressAPI and dismissed by setDist.
     */
    private AlertDialog mDialog;
    /**
     * Current retry prompt from showRetry; non-null while it is showing, which stops a second one.
     */
    private AlertDialog mAlert;

    private void sendAnalyticsScreenView() {
        // getCallingActivity is non-null only when this screen was started for a result, which
        // this call requires.
        String callingActivity = this.getCallingActivity().getClassName();
        AnalyticsWebInterface.ScreenViewEvent screenViewEvent;
        // Reports the initializing screen when launched from FirstTourActivity and the normal
        // setting screen otherwise.
        if (FirstTourActivity.class.getName().equals(callingActivity)) {
            screenViewEvent = AnalyticsWebInterface.ScreenViewEvent.MY_AREA_INITIALIZING;
        } else {
            screenViewEvent = AnalyticsWebInterface.ScreenViewEvent.MYAREA_SETTING;
        }
        AnalyticsWebInterface.sendScreenView(this, screenViewEvent);
    }
}
