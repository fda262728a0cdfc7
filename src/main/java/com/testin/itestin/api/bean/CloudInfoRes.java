/*
 * Holder for a response nesting data, then deviceSource, which carries the name, icloudName and
 * descr strings. Each level starts non-null and each string starts empty, so reading down the
 * chain after a partial fill finds no null unless a setter stored one.
 */
package com.testin.itestin.api.bean;

public class CloudInfoRes {
	private Data data = new Data();

	public Data getData() { return data; }
	public void setData(Data data) { this.data = data; }

	public static class Data {
		private DeviceSource deviceSource = new DeviceSource();

		public DeviceSource getDeviceSource() { return deviceSource; }
		public void setDeviceSource(DeviceSource deviceSource) { this.deviceSource = deviceSource; }
	}

	public static class DeviceSource {
		private String name = "";
		private String icloudName = "";
		private String descr = "";

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getIcloudName() { return icloudName; }
		public void setIcloudName(String icloudName) { this.icloudName = icloudName; }
		public String getDescr() { return descr; }
		public void setDescr(String descr) { this.descr = descr; }
	}
}
