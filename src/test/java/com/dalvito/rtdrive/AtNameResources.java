package com.dalvito.rtdrive;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.ResourcesImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscResourcesImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's resource lookup does not skip the leading '@' of a name such as "@drawable/i00",
 * which Android's getIdentifier accepts and the app's icon code uses; this passes the name on
 * without it.
 */
@Implements(value = ResourcesImpl.class, isInAndroidSdk = false)
public class AtNameResources extends ShadowArscResourcesImpl {
	@RealObject ResourcesImpl resources;

	@Implementation
	protected int getIdentifier(String name, String defType, String defPackage) {
		return reflector(Lookup.class, resources).getIdentifier(
				name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
	}

	@ForType(ResourcesImpl.class)
	interface Lookup {
		@Direct
		int getIdentifier(String name, String defType, String defPackage);
	}
}
