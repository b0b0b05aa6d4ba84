package com.lorralio.najwakaram;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network checks that need no Context: they look at the device's network interfaces.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    /**
     * True when a network interface other than loopback is up, whether or not it has an address
     * yet.
     */
    public static boolean isAvailable()
    {
        return hasInterfaceUp(false);
    }

    /**
     * True when an interface other than loopback is up and holds an address beyond link-local,
     * which it only gets once connected to a network.
     */
    public static boolean isOnline()
    {
        return hasInterfaceUp(true);
    }

    private static boolean hasInterfaceUp(boolean connected)
    {
        try
        {
            // null when the device has no interfaces at all
            Enumeration<NetworkInterface> interfaces=NetworkInterface.getNetworkInterfaces();
            while(interfaces!=null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface=interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                {
                    if(!connected)
                    {
                        return true;
                    }
                    for(InetAddress address:Collections.list(networkInterface.getInetAddresses()))
                    {
                        if(!address.isLinkLocalAddress() && !address.isLoopbackAddress())
                        {
                            return true;
                        }
                    }
                }
            }
        }
        catch(SocketException e)
        {
        }
        return false;
    }
}
