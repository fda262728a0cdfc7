/*
 * Common contract for engines that record and replay scripts. Each operation has overloads chosen
 * by thread type: a TestCase goes with ReplayThread, and a script path with CoordReplayThread.
 * isStopped and stop let callers check for and request cancellation.
 */
package com.testin.itestin.business;

import com.testin.itestin.business.recorder.RecorderThread;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.javafx.ui.include.RecordActionController.CoordRecordThread;
import com.testin.javafx.ui.include.RecordActionController.CoordReplayThread;
import com.testin.javafx.ui.include.RecordActionController.ReplayThread;

public interface ScriptEngine {
	
	void record(ApplicationInfo appInfo, ScriptListener listener, RecorderThread runningThread);
	
	void record(ApplicationInfo appInfo, ScriptListener listener, CoordRecordThread runningThread);
	
	void replay(TestCase testCase, ScriptListener listener, int times, ReplayThread runningThread);
	
	void replay(String scriptPath, ScriptListener listener, int times, CoordReplayThread runningThread);
	
	boolean isStopped();
	
	void stop();
}
