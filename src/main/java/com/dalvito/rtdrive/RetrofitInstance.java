package com.dalvito.rtdrive;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Gives the picture service of the station at MainActivity.ipaddressofserver, over HTTP. It is
 * built again when that address has changed since the last call. Its callbacks touch views, so
 * they run on the main thread, whatever platform Retrofit detects.
 */
public class RetrofitInstance {

	private static String baseUrl;
	private static GetImageDataServices service;

	public static GetImageDataServices getRetrofitImage() {
		String url = "http://" + MainActivity.ipaddressofserver + "/";
		if (service == null || !url.equals(baseUrl)) {
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl(url)
					.addConverterFactory(ScalarsConverterFactory.create())
					.callbackExecutor(new Handler(Looper.getMainLooper())::post)
					.build();
			service = retrofit.create(GetImageDataServices.class);
			baseUrl = url;
		}
		return service;
	}
}
