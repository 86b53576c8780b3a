// Stand-in for the com.tobit.labs device-control library (a device): runs a command's actions in order
// against the locks a test registered, on the calling thread, reporting each phase to the callback.
package com.tobit.labs.deviceControlLibrary;

import com.tobit.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.tobit.labs.omnilibrary.OmniState.OmniData;
import com.tobit.labs.pslocklibrary.PsLockState.PsLockData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class DeviceControlApp {

    private static final int ACTION_DISCONNECT = 2;
    private static final int ACTION_CMD_UNLOCK = 300;

    private static final List<Device> LOCKS = new ArrayList<>();

    private final Map<ModuleType, DeviceModule> modules = new EnumMap<>(ModuleType.class);

    /** Makes a lock reachable: a booking finds it by lock id (= mac) or name within its module. */
    public static Device registerLock(String name, String mac, ModuleType module, Object data) {
        final Device device = new Device(name, mac, module, data);
        synchronized (LOCKS) {
            LOCKS.add(device);
        }
        return device;
    }

    public static void clearLocks() {
        synchronized (LOCKS) {
            LOCKS.clear();
        }
    }

    public synchronized DeviceModule getModule(ModuleType moduleType) {
        DeviceModule module = modules.get(moduleType);
        if (module == null) {
            module = new DeviceModule();
            modules.put(moduleType, module);
        }
        return module;
    }

    /**
     * Single lock: ON_SCAN_STARTED, ON_DEVICE_FOUND, ON_CONNECTING, ON_CONNECTED, ON_ACTION_FINISHED per
     * action, ON_COMMAND_FINISHED; ON_COMMAND_ERROR when no registered lock matches the booking.
     * Multi search (booking without lock id and name): the scan result starts empty, every registered lock
     * of the module is found and reported through getScanResult. ACTION_CMD_UNLOCK unlocks (0) or locks (1)
     * an Omni or PsLock lock's data (ViansLock uses 300 for its key). Runs on the calling thread.
     */
    public void executeCommand(DeviceCommand command, DeviceProgressCallback callback) {
        final ModuleType module = command.getModuleType();
        final DeviceBooking booking = command.getBooking();
        // the device as booked, carried by the error report when no lock is found
        final Device booked = new Device(booking.getLockName(), booking.getLockId(), module, null);

        // no device is known when the scan starts
        callback.onProgress(new DeviceProgress(ProgressType.ON_SCAN_STARTED, module, null, null, new ArrayList<>(), null));

        if (isEmpty(booking.getLockId()) && isEmpty(booking.getLockName())) {
            final List<Device> found = new ArrayList<>();
            for (Device device : findLocks(module, null, null)) {
                found.add(device);
                callback.onProgress(new DeviceProgress(ProgressType.ON_DEVICE_FOUND, module, device, null, new ArrayList<>(found), null));
            }
            for (DeviceAction action : command.getActions()) {
                callback.onProgress(new DeviceProgress(ProgressType.ON_ACTION_FINISHED, module, null, action, new ArrayList<>(found), null));
            }
            callback.onProgress(new DeviceProgress(ProgressType.ON_COMMAND_FINISHED, module, null, null, found, null));
            return;
        }

        final List<Device> matches = findLocks(module, booking.getLockId(), booking.getLockName());
        if (matches.isEmpty()) {
            final DeviceException exception = new DeviceException(ProgressErrorType.DEVICE_NOT_FOUND,
                    "no " + module + " lock found (lockId: " + booking.getLockId() + ", lockName: " + booking.getLockName() + ")");
            callback.onProgress(new DeviceProgress(ProgressType.ON_COMMAND_ERROR, module, booked, null, null, exception));
            return;
        }
        final Device device = matches.get(0);

        callback.onProgress(new DeviceProgress(ProgressType.ON_DEVICE_FOUND, module, device, null, null, null));
        device.setConnectionState(DeviceConnectionState.CONNECTING);
        callback.onProgress(new DeviceProgress(ProgressType.ON_CONNECTING, module, device, null, null, null));
        device.setConnectionState(DeviceConnectionState.CONNECTED);
        callback.onProgress(new DeviceProgress(ProgressType.ON_CONNECTED, module, device, null, null, null));

        for (DeviceAction action : command.getActions()) {
            device.addExecutedAction(action);
            if (action.getType() == ACTION_DISCONNECT) {
                device.setConnectionState(DeviceConnectionState.DISCONNECTED);
            } else if (action.getType() == ACTION_CMD_UNLOCK && device.getData() instanceof OmniData) {
                ((OmniData) device.getData()).setUnlocked(action.getIntParam() == 0);
            } else if (action.getType() == ACTION_CMD_UNLOCK && device.getData() instanceof PsLockData) {
                ((PsLockData) device.getData()).setUnlocked(action.getIntParam() == 0);
            }
            callback.onProgress(new DeviceProgress(ProgressType.ON_ACTION_FINISHED, module, device, action, null, null));
        }
        callback.onProgress(new DeviceProgress(ProgressType.ON_COMMAND_FINISHED, module, device, null, null, null));
    }

    private static List<Device> findLocks(ModuleType module, String lockId, String lockName) {
        final List<Device> result = new ArrayList<>();
        synchronized (LOCKS) {
            for (Device device : LOCKS) {
                if (device.getModuleType() != module) {
                    continue;
                }
                final boolean multiSearch = isEmpty(lockId) && isEmpty(lockName);
                if (multiSearch
                        || (!isEmpty(lockId) && lockId.equalsIgnoreCase(device.getMac()))
                        || (!isEmpty(lockName) && lockName.equals(device.getName()))) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
