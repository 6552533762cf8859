/*
 * Stand-in for the NK library's DeviceFinderInfo: one discovered IPS (identity and network
 * parameters), with value equality.
 */
package com.tallarix.nk.devicefinder;

public record DeviceFinderInfo(Info info, String ipAddress, String netmask, String gateway, int port, MacAddress macAddress)
{
	/** The identity part of an announcement. */
	public record Info(String name, String serialNum, int majorVersion, int minorVersion)
	{
		public String getName()
		{
			return name;
		}

		public String getSerialNum()
		{
			return serialNum;
		}

		public int getMajorVersion()
		{
			return majorVersion;
		}

		public int getMinorVersion()
		{
			return minorVersion;
		}
	}

	public record MacAddress(String address)
	{
		public String getMacAddressString()
		{
			return address;
		}
	}

	public Info getInfo()
	{
		return info;
	}

	public String getIPAddress()
	{
		return ipAddress;
	}

	public String getNetmask()
	{
		return netmask;
	}

	public String getGateway()
	{
		return gateway;
	}

	public int getPort()
	{
		return port;
	}

	public MacAddress getMacAddress()
	{
		return macAddress;
	}
}
