// Stand-in for the com.tobit.labs device-control library (a device): the lock modules it drives.
package com.tobit.labs.deviceControlLibrary;

public enum ModuleType {
    Omni,
    PsLock,
    ViansLock
}
