/*
 * Stand-in for the device protocol library's GDPDeviceInfo: the identity of one device
 * (family and type numbers, names, serial, boot-mode flag).
 */
package com.codan.modules.tbusprotocols;

public class GDPDeviceInfo
{
	private final String name;

	private final int familyNum;

	private final int deviceTypeNum;

	private final String deviceTypeName;

	private final String serial;

	private final boolean bootMode;

	public GDPDeviceInfo(String name, int familyNum, int deviceTypeNum, String deviceTypeName, String serial, boolean bootMode)
	{
		this.name = name;
		this.familyNum = familyNum;
		this.deviceTypeNum = deviceTypeNum;
		this.deviceTypeName = deviceTypeName;
		this.serial = serial;
		this.bootMode = bootMode;
	}

	public String getName()
	{
		return name;
	}

	public int getFamilyNum()
	{
		return familyNum;
	}

	public int getDeviceTypeNum()
	{
		return deviceTypeNum;
	}

	public String getDeviceTypeName()
	{
		return deviceTypeName;
	}

	public String getSerial()
	{
		return serial;
	}

	public boolean isBootMode()
	{
		return bootMode;
	}
}
