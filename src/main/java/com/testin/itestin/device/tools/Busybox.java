/*
 * Finds and kills processes on a device by parsing "ps" output run through the device shell of the
 * given DeviceInfo.
 */
package com.testin.itestin.device.tools;

import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Busybox {
	DeviceInfo deviceInfo; 
	
	class PidInfo
	{
		public int index;
		public String name;
	}
	
	public Busybox(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	/**
	 * The PID column index is learned from the header line, so only lines after it can match.
	 * Matching is by substring, and lines containing "zygote" are skipped. The result is empty if
	 * the shell call fails.
	 */
	public List<String> getPids(String process) {
		List<String> pids = new ArrayList<String>();
		PidInfo pidInfo = null;
		
		String cmd = "ps";
		int timeout = 30000;
		Message msg =  this.deviceInfo.getDeviceShell().executeShellCommand(cmd, timeout);
		if (msg.getStatus() == 0) {
			String res = msg.getContent();
			String[] lines =  res.split("\r\n");
			for (String line : lines) {
				if (StringUtils.isEmpty(line)) {
					continue;
				}
				// Single-space splitting yields empty tokens for runs of spaces, and these are not
				// counted. For example, "root   123  1" gives columns [root, 123, 1], and PID
				// index 1 picks 123.
				String[] tokens = line.split(" ");
				List<String> columns = new ArrayList<String>();
				int index = 0;
				for (String t : tokens) {
					if( t.length() > 0) {						
						columns.add(t);
				        if( t.equals( "PID" ) )
				        {
				          pidInfo = new PidInfo();
				          pidInfo.index = index; // store PID index
				          pidInfo.name = "PID";
				        }
				        index++;
			        }	
				}
	
				if( pidInfo != null && line.indexOf( process ) >= 0 && line.indexOf("zygote") == -1)
			    {
			    	String pid = columns.get(pidInfo.index);
			        pids.add( pid );
			    }
			}
		}
		return pids;
	}

	/**
	 * Stops at the first kill that fails and returns the last shell Message. With no matching
	 * PIDs, it returns a new Message with its default values.
	 */
	public Message killall(String process) {
		int timeout = 10000;
		Message msg = new Message();
		List<String> pids = getPids(process);
		for (String pid : pids) {
			String cmd ="kill -9 "+ pid;
			msg =  this.deviceInfo.getDeviceShell().executeShellCommand(cmd, timeout);
			if (msg.getStatus() != 0) {
				break;
			}
		}
		return msg;
	}
	

}
