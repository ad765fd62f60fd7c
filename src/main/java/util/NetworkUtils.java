package util;

import java.net.NetworkInterface;
import java.net.SocketException;

public class NetworkUtils {
    /**
     * Returns the hardware address of the named interface as "AA:BB:CC:DD:EE:FF", or "" when the
     * interface does not exist or has no address.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            // A missing interface and one without a hardware address, such as loopback, both give
            // "".
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null) return "";

            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                // %02X prints the byte unsigned, so -2 shows as FE.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }
    }
}
