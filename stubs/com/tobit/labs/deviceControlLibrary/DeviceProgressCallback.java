// Stand-in for the com.tobit.labs device-control library (a device): receiver of a command's progress reports.
package com.tobit.labs.deviceControlLibrary;

public interface DeviceProgressCallback {

    void onProgress(DeviceProgress progress);
}
