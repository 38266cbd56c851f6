package com.dalvito.rtdrive;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Gives the picture service of the station at MainActivity.ipaddressofserver, over HTTP. It is
 * built again when that address has changed since the last call.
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
					.build();
			service = retrofit.create(GetImageDataServices.class);
			baseUrl = url;
		}
		return service;
	}
}
