// Stand-in for the com.tobit.labs device-control library (a device): its shared Gson instance.
package com.tobit.labs.deviceControlLibrary.Util;

import com.google.gson.Gson;

public class BaseUtil {

    public static Gson gson = new Gson();
}
