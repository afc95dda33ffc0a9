/*
 * Keeps one shared holder of the device's last known position, and lets callers start location
 * updates from the GPS provider, or from the network provider when GPS is off. Each fix is stored
 * and passed to an optional callback. Construction seeds the stored location on a background
 * thread, using the last known GPS fix and falling back to the network one. requestUpdateLocation
 * registers the listener and schedules a timer that unregisters it and drops the callback after
 * fifteen seconds; in single mode the first fix also stops updates. The getters read the stored
 * location and return 0.0 coordinates or an empty string when none is known.
 */
package com.ximalaya.ting.android.framework.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.ximalaya.ting.android.opensdk.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocationManager {
	private static MyLocationManager instance;
	
	/**
	 * Static field that every construction overwrites; requestUpdateLocation uses it to fetch the
	 * location service again if the first lookup failed.
	 */
	private static Context mContext;
    private LocationManager mLocationManager;
    /**
     * Minimum interval in milliseconds and minimum distance in meters passed to
     * requestLocationUpdates.
     */
    private final int MINTIME = 2 * 1000;
    private final int MIN_DISTANCE = 2;
    /**
     * Delay in milliseconds after which the timer in requestUpdateLocation removes the listener.
     */
    private final int TIMEOUT_DURATION = 15 * 1000;
    private Location mLastLocation = null;
    /**
     * Set by each requestUpdateLocation call; when true, updateLocation stops updates after the
     * first fix it receives.
     */
    private boolean isSingle;
    private LocationCallBack mCallback;
    private MyLocationManager(Context context) {
    	mContext = context;
        try {
            mLocationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);
       // The seed lookup runs off the calling thread, so getMyLocation can return null right after
       // getInstance until this thread finishes.
       new Thread(new Runnable() {
		
		@Override
		public void run() {
			if(mLocationManager != null){
	            try {
	                // A cached GPS fix is preferred; the network provider is asked only when GPS
	                // has none.
	                mLastLocation = mLocationManager
	                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
	                if (mLastLocation == null) {
	                    mLastLocation = mLocationManager
	                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                }
	            } catch (Exception e) {
	            }
	        }
		}
	}).start();
        } catch (Exception e) {
            // Leaves the manager null so that requestUpdateLocation tries to fetch the service
            // again.
            mLocationManager = null;
        }
        
    }
    
    public static MyLocationManager getInstance(Context context) {
    	// Once an instance exists, later calls return it and ignore their context argument.
    	if (instance == null) {
    	    synchronized (MyLocationManager.class) {
    		instance = new MyLocationManager(context);
    	    }
    	}
    	return instance;
        }
    
    /**
     * Only clears the static reference; a listener that is already registered stays until
     * destoryLocationManager runs or the timeout fires.
     */
    public void destory() {
    	synchronized (MyLocationManager.class) {
	    	instance = null;
    	}
    }
    /**
     * 请求定位
     */
   
	public void requestUpdateLocation(boolean isSingle) {
	    this.isSingle = isSingle;
        try {
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) mContext
                        .getSystemService(Context.LOCATION_SERVICE);
            }
            if (mLocationManager == null) {
                return;
            }
            // GPS wins when both providers are enabled; if neither is enabled, no listener is
            // registered, but the timer below is still scheduled.
            if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, MINTIME, MIN_DISTANCE, locationListener);
            }else if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, MINTIME, MIN_DISTANCE, locationListener);
            }
        } catch (Exception e2) {
        }
        // Each call schedules its own timer; when it fires, it removes the listener and clears
        // whatever callback is set at that moment, even one set after this call.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mLocationManager != null && locationListener != null) {
                    try {
                        mLocationManager.removeUpdates(locationListener);
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
                mCallback = null;
            }
        }, TIMEOUT_DURATION);
    }
	/**回调**/
	public interface LocationCallBack {
    void onCurrentLocation(Location location);
}

	public void setLocationCallBack(LocationCallBack callBack){
		mCallback =callBack;
    }
	
	/**
	 * The fix is stored before the callback runs, so getMyLocation reflects it even when no
	 * callback is set.
	 */
	private void updateLocation(Location location) {
		mLastLocation = location;
		if (mCallback != null) {
	        mCallback.onCurrentLocation(location);
    }
        if(isSingle){
            destoryLocationManager();
        }
	}
    public Location getMyLocation(){
    	return mLastLocation;
    }

    /**
     * 返回当前经纬度，单位非度，<b>注意：此方法为服务器特殊计算方式</b>
     * <br>返回格式 <b>[经度,纬度]</b>
     */
    public String getMyLocationStr() {
        String result = "";
        // A fix at exactly 0,0 counts as no location and yields the empty string.
        if (mLastLocation != null && !isZeroLocation(mLastLocation)) {
            // Each coordinate is narrowed to float, and its IEEE 754 bit pattern is written as
            // lowercase hex without leading zeros; for example, longitude 1.0 has bits 0x3F800000
            // and becomes "3f800000".
            String x = Integer.toHexString(Float
                    .floatToIntBits((float) mLastLocation.getLongitude()));
            String y = Integer.toHexString(Float
                    .floatToIntBits((float) mLastLocation.getLatitude()));
            result = x + "," + y;
        }
        return result;
    }

    private boolean isZeroLocation(Location location) {
        return location != null && location.getLongitude() == 0.0 && location.getLatitude() == 0.0;
    }
    public double getLongitude(){
    	return mLastLocation != null ? mLastLocation.getLongitude() : 0.0;
    }
    public double getLatitude(){
    	return mLastLocation != null ? mLastLocation.getLatitude() : 0.0;
    }
    /**
     * 停止定位
     */
    public void destoryLocationManager() {
        // Stops updates and clears the callback but keeps mLastLocation, so the getters still
        // return the last fix.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(locationListener);
        }
        mCallback = null;
    }
    /**
     * Only onLocationChanged acts; changes in provider state are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        // 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
        public void onLocationChanged(Location location) {
        	updateLocation(location);
        }

        // Provider被disable时触发此函数，比如GPS被关闭
        public void onProviderDisabled(String provider) {
        }

        // Provider被enable时触发此函数，比如GPS被打开
        public void onProviderEnabled(String provider) {
        }

        // Provider的转态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };
}
