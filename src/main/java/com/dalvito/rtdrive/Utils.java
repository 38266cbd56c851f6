package com.dalvito.rtdrive;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Small network helpers.
 */
public class Utils {

	/**
	 * Returns the phone's first non-loopback address, IPv4 or IPv6 as asked (an IPv6 one without
	 * its %zone), or "" when there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) {
				return "";
			}
			for (NetworkInterface networkInterface : Collections.list(interfaces)) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.isLoopbackAddress()) {
						continue;
					}
					boolean isIPv4 = address instanceof Inet4Address;
					if (useIPv4 && isIPv4) {
						return address.getHostAddress();
					}
					if (!useIPv4 && !isIPv4) {
						String text = address.getHostAddress();
						int zone = text.indexOf('%');
						return zone < 0 ? text : text.substring(0, zone);
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}
}
