/*
 * Runs one shared AMap location client, started and stopped through static calls, and reports its
 * latest fix as a longitude,latitude string. The singleton is created on first use and asks for
 * continuous high-accuracy updates. Its listener stores each successful fix and moves a numeric
 * state between the Stopped, Initializing, Running and Failed codes. getLocation reads the stored
 * fix and, when the converter reports the point as covered by AMap data, removes the GCJ-02 offset
 * with an approximate inverse built from the forward transform and Krasovsky ellipsoid constants.
 */
package com.galdeto.lib;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.unity3d.player.UnityPlayer;

public class LocationManagerX {
    public static final int Stopped = 0;
    public static final int Initializing = 1;
    public static final int Running = 2;
    public static final int Failed = 3;
    
    CoordinateConverter converter;
    
    AMapLocationClient locationClient;
    AMapLocationClientOption locationOption;
    /**
     * Written by startLocation, stopLocation and the listener; starts at Stopped because an int
     * field defaults to zero.
     */
    int state;
    /**
     * Last successful fix, null until the first one; it is kept through stopLocation and failures,
     * so getLocation can still return an older fix after the client stops.
     */
    AMapLocation location;
    
    /**
     * UnityPlayer.currentActivity must already be set, because both the converter and the client
     * are built from it.
     */
    private LocationManagerX() {
    	converter = new CoordinateConverter(UnityPlayer.currentActivity);
    	
        locationClient = new AMapLocationClient(UnityPlayer.currentActivity);
        locationOption = new AMapLocationClientOption();
        
        // init locationOption
        {
	        // 设置定位模式为高精度模式
	        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
	        
	        // 设置是否优先返回GPS定位结果
	        locationOption.setGpsFirst(false);
	        
	        // 设置网络请求超时时间
	        locationOption.setHttpTimeOut(30000);
	        
	        // 设置定位间隔
	        locationOption.setInterval(2000);
	        
	        // 设置是否需要显示地址信息
	        locationOption.setNeedAddress(false);
	        
	        // 设置是否只定位一次
	        locationOption.setOnceLocation(false);
	        
	        // 设置是否等待设备wifi刷新
	        locationOption.setOnceLocationLatest(false);
	        
	        // 设置是否使用传感器
	        locationOption.setSensorEnable(false);
	        
	        // 设置定位协议为HTTP
	        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
	        
	        // 设置是否开启wifi扫描
	        locationOption.setWifiScan(true);
        }
        
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation loc) {
            	// A null fix or any non-success error code counts as failure, and the previously
            	// stored fix is left in place.
            	if (loc != null && loc.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            		state = Running;
            		location = loc;
            	} else {
            		Log.d("ddd", "loc failed");
            		stopLocation();
            		// stopLocation sets Stopped, so Failed must be assigned after that call or the
            		// failure would be hidden.
            		state = Failed;
            	}
            }
        });
    }
    
    
    static LocationManagerX instance = null;
    
    /**
     * The first static call of any kind builds and configures the client here.
     */
    static LocationManagerX getInstance() {
        if (instance == null) {
            instance = new LocationManagerX();
        }
        
        return instance;
    }
    
    public static void startLocation() {
    	Log.d("ddd", "startLocation");
    	
    	// The state becomes Running only when the listener gets a successful fix; until then
    	// callers see Initializing.
    	getInstance().state = Initializing;
    	
        getInstance().locationClient.startLocation();
    }
    
    public static void stopLocation() {
    	Log.d("ddd", "stopLocation");
    	
    	getInstance().state = Stopped;
        getInstance().locationClient.stopLocation();
    }
    
    public static int getStatus() {
    	return getInstance().state;
    }
    
    public static String getLocation() {
    	AMapLocation l = getInstance().location;
    	
    	if (l == null) {
    		return null;
    	}
    	
    	// Only points inside AMap data get the offset removed; for example, a raw fix at latitude
    	// 39.9 and longitude 116.4 outside it returns "116.4,39.9", and both branches put
    	// longitude first.
    	if (getInstance().converter.isAMapDataAvailable(l.getLatitude(), l.getLongitude())) {
    		Double[] loc = gcjtowgs84(l.getLatitude(), l.getLongitude());
    		return loc[0] + "," + loc[1];
    	} else {
    		return l.getLongitude() + "," + l.getLatitude();
    	}
    }
    
    
    // GCJ-02 to WGS-84
    static Double[] gcjtowgs84(double lat, double lon) {
        // Evaluates the forward offset at the given point and subtracts it, because lon*2 - (lon +
        // dLon) equals lon - dLon; the arguments are latitude first, but the result is longitude
        // first.
        Double[] loc = transform(lat, lon);
        return (new Double[] { lon * 2 - loc[0], lat * 2 - loc[1] });
    }

    // World Geodetic System ==> Mars Geodetic System
    static Double[] transform(double lat, double lon) {
        // Offsets are measured from longitude 105 and latitude 35; at exactly that point every
        // sine and square-root term is zero, so transformLat gives -100 and transformLon gives
        // 300.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        
        double radLat = lat / 180.0 * pi;
        double magic = Math.sin(radLat);
        // magic becomes 1 - ee*sin²(lat), the term that both ellipsoid radii below share.
        magic = 1 - eccentricitySquared * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        
        // Divides by the meridian radius a(1-ee)/magic^1.5 times pi/180, which turns the north
        // offset into degrees of latitude.
        dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * pi);
        // Uses the parallel radius a/sqrt(magic)*cos(lat) the same way to turn the east offset
        // into degrees of longitude.
        dLon = (dLon * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * pi);
        
        return (new Double[] { lon + dLon, lat + dLat });
    }

    static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x));
        
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        
        return ret;
    }

    static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
                * Math.sqrt(Math.abs(x));
        
        ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0
                * pi)) * 2.0 / 3.0;
        
        return ret;
    }
    
    static final double pi = 3.14159265358979324;
    
    // Krasovsky 1940
    // 
    // a = 6378245.0, 1/f = 298.3
    // b = a * (1 - f)
    // ee = (a^2 - b^2) / a^2;
    static final double semiMajorAxis = 6378245.0;  // a
    static final double eccentricitySquared = 0.00669342162296594323; // ee
}
