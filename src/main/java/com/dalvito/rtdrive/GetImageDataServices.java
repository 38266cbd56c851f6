package com.dalvito.rtdrive;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The station's picture service. getResults answers a page whose first img tag names the picture
 * as dir/file; getLocoImage fetches that file from the images folder by its name alone.
 */
public interface GetImageDataServices {

	@GET("getimage")
	Call<String> getResults(@Query("lang") String lang, @Query("id") String imageId,
			@Query("p3") String p3, @Query("type") String type);

	@GET("images/{name}")
	Call<ResponseBody> getLocoImage(@Path("name") String fileName);
}
