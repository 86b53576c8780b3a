/*
 * Runs one lock action requested through a web call against Bluetooth locks. When a lock is named
 * or identified, it first fetches keys from a remote lock backend over HTTP, then builds a device
 * command and streams that command's progress back through the caller's callback.
 * sendBleLockAction is the entry point: requestUnlockKey either sends the POST on a new thread or,
 * for a multi-device search, answers at once. Its answer picks the module, the action list and the
 * command settings, after which each progress event from the device control library becomes a
 * result, with lock details parsed per module by parseDeviceData. Failures are reported as ERROR
 * results through returnErrorCallback, and per-call state lives only in locals and closures.
 */
package com.Renrivo.android.slitte.web.call;

import android.net.Uri;
import android.os.Looper;

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockInfos;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.RemoteLockAuthResponse;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.tobit.labs.deviceControlLibrary.Device;
import com.tobit.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.tobit.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.tobit.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.tobit.labs.deviceControlLibrary.DeviceControlApp;
import com.tobit.labs.deviceControlLibrary.DeviceProgress;
import com.tobit.labs.deviceControlLibrary.ModuleType;
import com.tobit.labs.deviceControlLibrary.Util.BaseUtil;
import com.tobit.labs.deviceControlLibrary.Util.LogUtil;
import com.tobit.labs.omnilibrary.OmniState.OmniData;
import com.tobit.labs.pslocklibrary.PsLockState.PsLockData;
import com.tobit.labs.vianslock.ViansLockState.ViansLockData;
import com.tobit.utilities.logger.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the injected devices factory and a fixed settings object, so one instance can serve
 * many calls; everything that varies per call is kept in local variables and the closures of that
 * call.
 */
class ChaynsBleLockFactoryV2 {
    private static final String TAG = ChaynsBleLockFactoryV2.class.getSimpleName();

    /**
     * Lock type sent to the backend as a query parameter; LOCK_TYPE__BOTH (0) makes
     * getAuthQueryParameter leave the parameter out entirely.
     */
    private static final int LOCK_TYPE__BOTH = 0;
    private static final int LOCK_TYPE__UAC = 1;
    private static final int LOCK_TYPE__SHARING = 2;

    /**
     * Device types read from the backend response; the three Omni variants all map to
     * ModuleType.Omni in getModuleTypeByDeviceType, and any other value yields null and an
     * "invalid device type." error.
     */
    public static final int DEVICE_TYPE__OMNI_CABINET_LOCK = 0;
    public static final int DEVICE_TYPE__OMNI_BICYCLE_CABLE_LOCK = 1;
    public static final int DEVICE_TYPE__OMNI_BICYCLE_FRAME_LOCK = 2;
    public static final int DEVICE_TYPE__PSLOCK = 3;
    public static final int DEVICE_TYPE__VIANS_LOCK = 4;

    /**
     * Module choice for a multi-device search, where no backend response exists; mapped by
     * getModuleTypeByMultiSearchType.
     */
    private static final int MULTI_SEARCH_TYPE__OMNI = 0;
    private static final int MULTI_SEARCH_TYPE__PSLOCK = 1;
    private static final int MULTI_SEARCH_TYPE__VIANS_LOCK = 2;

    /**
     * Action codes put into DeviceAction lists. The Omni and Vians groups reuse the numbers 300 to
     * 305 under different names; which group applies follows from the module the list is built
     * for. ACTION_DISCONNECT is also compared against the current action in the progress handler.
     */
    private static final int ACTION_DISCONNECT = 2;
    private static final int ACTION_GET_ALL_DATA = 200;
    private static final int ACTION_CMD_UNLOCK = 300;
    private static final int ACTION_OMNI_SET_LOCK_KEY = 301;
    private static final int ACTION_OMNI_CHANGE_LOCK_KEY = 302;
    private static final int ACTION_OMNI_AUTO_UNLOCK_ON_LOW_BATT_CHECK = 305;
    private static final int ACTION_VIANS_SET_LOCK_STATE = 100;
    private static final int ACTION_VIANS_SET_UNLOCK_KEY = 300;
    private static final int ACTION_VIANS_AUTHENTICATE = 301;
    private static final int ACTION_VIANS_CHANGE_UNLOCK_KEY = 302;
    private static final int ACTION_VIANS_VENDOR_PAIRING = 305;


    /**
     * Shared by every Omni and PsLock command this instance builds; ViansLock commands take the
     * module's default settings instead.
     */
    private final DeviceCommandSettings moduleCommandSettings = new DeviceCommandSettings(
            15000,
            10000,
            10000,
            15000,
            5,
            BleScanMode.LOW_LATENCY,
            BleMatchMode.AGGRESSIVE,
            5,
            false
    );

    private final ChaynsBleDevicesFactory chaynsBleDevicesFactory;

    ChaynsBleLockFactoryV2(ChaynsBleDevicesFactory chaynsBleDevicesFactory) {
        this.chaynsBleDevicesFactory = chaynsBleDevicesFactory;
    }

    /**
     * Validates the arguments, obtains keys via requestUnlockKey, then executes one device command
     * whose progress is forwarded to callback, usually many times per call. Empty lockId and
     * lockName mean a multi-device search; setting both is rejected. The callback can run on the
     * calling thread (multi-device search), on the request's worker thread, or on whatever thread
     * the library reports progress on.
     */
    void sendBleLockAction(final Callback<BleLockActionCall.BleLockActionResult> callback,
            final int lockType,
            final int multiSearchType,
            final String lockId,
            final String lockName,
            final boolean setUnlockKey,
            final boolean unlock,
            final boolean disconnect,
            final String requestBody,
            final Boolean autoUnlockOnLowBattery,
            final boolean getStatus,
            final boolean useQaBackend) {
        try {
            // Without a callback nothing could be reported, so the call does nothing at all.
            if (callback == null) {
                return;
            }
            // Only the case with both identifiers set is rejected here; both empty continues as a
            // multi-device search.
            if (!isNullOrEmpty(lockId) && !isNullOrEmpty(lockName)) {
                returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(),
                        "either lockId or lockName must be set."));
                return;
            }

            // When a lock is identified this returns at once and the listener below runs later on
            // the request thread. An exception thrown inside onResponseReceived there is caught by
            // the request's generic handler and reaches onError as AUTHENTICATE_ERROR.
            requestUnlockKey(lockId, lockName, lockType, setUnlockKey, requestBody, useQaBackend,
                    new RemoteLockAuthResponse.Callback() {

                        @Override
                        public void onResponseReceived(boolean isMultiDeviceSearch,
                                RemoteLockAuthResponse remoteLockAuthResponse) {

                            ModuleType moduleType = null;

                            String unlockKeyB64 = null;
                            String newUnlockKeyB64 = null;
                            String authKeyB64 = null;
                            // Keys come only from the backend response; in a multi-device search
                            // they stay null, so no key actions are added.
                            if (!isMultiDeviceSearch) {
                                unlockKeyB64 = remoteLockAuthResponse.getUnlockKey();
                                newUnlockKeyB64 = remoteLockAuthResponse.getNewUnlockKey();
                                authKeyB64 = remoteLockAuthResponse.getAuthKey();

                                // Asking the backend to set a new key without getting one back
                                // aborts before any Bluetooth work starts.
                                if (setUnlockKey && isNullOrEmpty(newUnlockKeyB64)) {
                                    returnErrorCallback(callback,
                                            new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_ADMIN_KEY.getNumVal(), "no 'newUnlockKey' received."));
                                    return;
                                }
                                final int deviceType = remoteLockAuthResponse.getDeviceType();
                                moduleType = getModuleTypeByDeviceType(deviceType);
                            } else {
                                moduleType = getModuleTypeByMultiSearchType(multiSearchType);
                            }


                            // Catches both an unknown backend device type and an unknown
                            // multiSearchType, since both mappers return null for them.
                            if (!isBleLockModule(moduleType)) {
                                returnErrorCallback(callback,
                                        new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "invalid device type."));
                                return;
                            }

                            // The instance is fetched per call and may be null, in which case the
                            // error is reported before any command is built.
                            final DeviceControlApp deviceControlApp = chaynsBleDevicesFactory.getDeviceControlAppInstance();
                            if (deviceControlApp == null) {
                                returnErrorCallback(callback,
                                        new BleLockActionResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "no device control instance."));
                                return;
                            }

                            deviceControlApp.getModule(moduleType).getSettings().setValidateBookingUrl("");

                            // The booking carries the lock id or name and the current web token;
                            // its other values are fixed constants.
                            final DeviceBooking bleLockModuleBooking = getBleLockModuleBooking(lockId, lockName);
                            DeviceAction[] deviceActions = getDeviceActions(unlockKeyB64, newUnlockKeyB64, authKeyB64, unlock, disconnect, isMultiDeviceSearch, moduleType, autoUnlockOnLowBattery, getStatus);
                            // An empty array arises, for example, for PsLock with unlock requested
                            // but no unlock key and no disconnect, since getPsLockModuleActions
                            // then adds nothing.
                            if (deviceActions == null || deviceActions.length <= 0) {
                                returnErrorCallback(callback,
                                        new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "no valid action."));
                                return;
                            }

                            final DeviceCommandSettings deviceCommandSettings;
                            if (moduleType == ModuleType.ViansLock) {
                            	deviceCommandSettings = deviceControlApp.getModule(moduleType).getDefaultCommandSettings();
                            } else {
								deviceCommandSettings = moduleCommandSettings;
							}
                            // moduleType is assigned in two branches above and so is not
                            // effectively final; this copy lets the progress lambda use it.
                            final ModuleType finalModuleType = moduleType;
                            final DeviceCommand cmd = new DeviceCommand(finalModuleType, bleLockModuleBooking, deviceCommandSettings, deviceActions);

                            // lock infos read before the disconnect action, reported when the command finishes
                            final BleLockInfos[] bleLockInfos = {null};

                            // The lambda is invoked for each progress event; every mapped event
                            // produces one result, while ON_ACTION_FINISHED and unmapped types
                            // produce none.
                            deviceControlApp.executeCommand(cmd, (DeviceProgress progress) -> {
                                if (progress == null) return;

                                try {
                                    Log.d(TAG, "executeCommand (module: " + finalModuleType.toString() + "), progressType: " + progress.getProgressType());
                                    BleLockActionResult.ProgressType resultProgressType = null;
                                    switch (progress.getProgressType()) {
                                        case ON_SCAN_STARTED:
                                            resultProgressType = BleLockActionResult.ProgressType.SEARCHING;
                                            break;
                                        case ON_DEVICE_FOUND:
                                        case ON_DEVICE_UPDATED:
                                            resultProgressType = BleLockActionResult.ProgressType.FOUND;
                                            break;
                                        case ON_CONNECTING:
                                            resultProgressType = BleLockActionResult.ProgressType.CONNECTING;
                                            break;
                                        case ON_CONNECTED:
                                        case ON_CONNECTION_READY:
                                            resultProgressType = BleLockActionResult.ProgressType.CONNECTED;
                                            break;
                                        case ON_ACTION_FINISHED:
                                            // With disconnect requested for a single lock, the
                                            // data after each non-disconnect action overwrites the
                                            // snapshot, so it ends up holding the state after the
                                            // last action before the disconnect. Example: unlock
                                            // then disconnect caches the data read after the
                                            // unlock action.
                                            if (disconnect && !isMultiDeviceSearch && progress.getCurrentAction() != null && progress.getCurrentAction().getType() != ACTION_DISCONNECT) {
                                                Device device = progress.getDevice();
                                                if (device != null) {
                                                    bleLockInfos[0] = parseDeviceData(progress.getModuleType(), device);
                                                }
                                            }
                                            // Finished actions are never reported to the callback
                                            // themselves.
                                            return;
                                        case ON_COMMAND_FINISHED:
                                            resultProgressType = BleLockActionResult.ProgressType.COMMAND_EXECUTED;
                                            break;
                                        case ON_COMMAND_ERROR:
                                            resultProgressType = BleLockActionResult.ProgressType.ERROR;
                                            break;
                                        default:
                                            return;
                                    }

                                    final List<Device> devices;
                                    // A multi-device search reports every scanned device;
                                    // otherwise the list holds the one device of the progress,
                                    // which may be null and is then skipped below.
                                    if (isMultiDeviceSearch) {
                                        devices = progress.getScanResult();
                                    } else {
                                        devices = new ArrayList<>(Collections.singletonList(progress.getDevice()));
                                    }
                                    // True only for the final event of a single-lock command that
                                    // included a disconnect and has a snapshot; the snapshot then
                                    // replaces the device's current data in the result.
                                    final boolean isDisconnected = (progress.getProgressType() == ProgressType.ON_COMMAND_FINISHED) && disconnect && !isMultiDeviceSearch && devices.size() == 1 && bleLockInfos[0] != null;

                                    final List<BleLockInfos> bleLockInfosList = new ArrayList<>();
                                    for (Device device : devices) {
                                        if (device != null) {
                                            BleLockInfos data;
                                            if (isDisconnected) {
                                                data = bleLockInfos[0];
                                            } else {
                                                data = parseDeviceData(progress.getModuleType(), device);
                                            }
                                            // parseDeviceData returns null when the device has no
                                            // module data, so such devices are left out and the
                                            // list may end up empty.
                                            if (data != null) {
                                                bleLockInfosList.add(data);
                                            }
                                        }
                                    }

                                    // A progress without a device (scan start, multi-device
                                    // search) reports not connected.
                                    final boolean isConnected = (progress.getDevice() != null && progress.getDevice().getConnectionState() != null &&
                                            (progress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTED ||
                                                    progress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTION_READY));

                                    BleLockActionResult.BleLockException bleLockException = null;
                                    // An ERROR without a DeviceException is still reported, just
                                    // with a null exception; without a message, the exception
                                    // type's name is used as text.
                                    if (resultProgressType == BleLockActionResult.ProgressType.ERROR) {
                                        DeviceException deviceException = progress.getDeviceException();
                                        if (deviceException != null) {
                                            bleLockException = new BleLockActionResult.BleLockException(deviceException.getExceptionType().getNumVal(), (deviceException.getMessage() != null) ? deviceException.getMessage() : deviceException.getExceptionType().toString());
                                        }
                                    }

                                    // Each mapped event becomes one result carrying the parsed
                                    // list, the connection flag, the mapped type and, for errors,
                                    // the exception.
                                    final BleLockActionResult actionResult = new BleLockActionResult(bleLockInfosList, isConnected, resultProgressType, bleLockException);
                                    callback.callback(actionResult);
                                } catch (Exception e) {
                                    returnErrorCallback(callback,
                                            new BleLockActionResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "exception in chaynsCall progress update: " + e.getMessage()));
                                }
                            });
                        }

                        @Override
                        public void onError(BleLockActionResult.BleLockException bleLockException) {
                            returnErrorCallback(callback, bleLockException);
                        }
                    });


        } catch (Exception e) {
            // Catches exceptions thrown synchronously on the calling thread, which in a
            // multi-device search includes the whole command setup above.
            returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "exception in chaynsCall: " + e.getMessage()));
        }
    }

    /**
     * Returns null for any value outside the five device types.
     */
    private ModuleType getModuleTypeByDeviceType(int deviceType) {
        switch (deviceType) {
            case ChaynsBleLockFactoryV2.DEVICE_TYPE__OMNI_CABINET_LOCK:
            case ChaynsBleLockFactoryV2.DEVICE_TYPE__OMNI_BICYCLE_CABLE_LOCK:
            case ChaynsBleLockFactoryV2.DEVICE_TYPE__OMNI_BICYCLE_FRAME_LOCK:
                return ModuleType.Omni;
            case DEVICE_TYPE__PSLOCK:
                return ModuleType.PsLock;
            case DEVICE_TYPE__VIANS_LOCK:
                return ModuleType.ViansLock;
            default:
                return null;
        }
    }

    /**
     * Returns null for any other value, which sendBleLockAction reports as an invalid device type.
     */
    private ModuleType getModuleTypeByMultiSearchType(int multiSearchType) {
        switch (multiSearchType) {
            case ChaynsBleLockFactoryV2.MULTI_SEARCH_TYPE__OMNI:
                return ModuleType.Omni;
            case ChaynsBleLockFactoryV2.MULTI_SEARCH_TYPE__PSLOCK:
                return ModuleType.PsLock;
            case MULTI_SEARCH_TYPE__VIANS_LOCK:
                return ModuleType.ViansLock;
            default:
                return null;
        }
    }


    /**
     * Any other ModuleType value, and null, counts as not a lock module.
     */
    private boolean isBleLockModule(ModuleType moduleType) {
        if (moduleType == null) return false;
        return (moduleType == ModuleType.PsLock || moduleType == ModuleType.Omni || moduleType == ModuleType.ViansLock);
    }

    /**
     * Error results carry no lock list and a null connection flag, so receivers see null for both
     * fields on every error reported here.
     */
    private void returnErrorCallback(Callback<BleLockActionResult> callback, BleLockActionResult.BleLockException e) {
        callback.callback(new BleLockActionResult(null, null, BleLockActionResult.ProgressType.ERROR, e));
    }

    /**
     * The slot id and the two numeric ids are fixed values; only lockId, lockName and the web
     * token vary per call.
     */
    private DeviceBooking getBleLockModuleBooking(String lockId, String lockName) {
        final String btSlotIdOrLockId = "1";
        final long resId = 1;
        final long persId = 2;

        return new DeviceBooking(btSlotIdOrLockId, lockId, lockName, LoginManager.Companion.getInstance().getWebToken(), resId, persId);
    }

    /**
     * A multi-device search gets a single scan action regardless of module and flags. Otherwise
     * the per-module builder decides, and null comes back only for a module none of the three
     * builders handles.
     */
    private DeviceAction[] getDeviceActions(String unlockKeyB64, String newUnlockKeyB64, String authKeyB64, Boolean unlock, Boolean disconnect, Boolean isMultiDeviceScan, ModuleType moduleType, Boolean autoUnlockOnLowBattery, boolean getStatus) {
        if (isMultiDeviceScan) {
            return new DeviceAction[]{ //ACTION_MULTI_SCAN_START
                    new DeviceAction(0, (String) null)
            };
        }

        List<DeviceAction> actions = null;
        if (moduleType == ModuleType.PsLock) {
            actions = getPsLockModuleActions(unlockKeyB64, newUnlockKeyB64, unlock, disconnect);
        } else if (moduleType == ModuleType.Omni) {
            actions = getOmniLockModuleActions(unlockKeyB64, newUnlockKeyB64, unlock, disconnect, autoUnlockOnLowBattery, getStatus);
        } else if (moduleType == ModuleType.ViansLock) {
            actions = getViansLockModuleActions(unlockKeyB64, authKeyB64, newUnlockKeyB64, unlock, disconnect);
        }

        // Converting to an array keeps the list order, which is the order handed to DeviceCommand.
        if (actions != null) {
            DeviceAction[] deviceActions = new DeviceAction[actions.size()];
            deviceActions = actions.toArray(deviceActions);
            return deviceActions;
        }
        return null;
    }

    /**
     * The unlock action is added only when a key exists, with parameter 0 for unlock true and 1
     * for false, so a key with unlock false still adds this action. Example: key "k", unlock true,
     * disconnect true gives [300 (0, "k"), 2 (1)].
     */
    private List<DeviceAction> getPsLockModuleActions(String unlockKeyB64, String newUnlockKeyB64, Boolean unlock, Boolean disconnect) {
        final List<DeviceAction> actions = new ArrayList<>();

        if (unlockKeyB64 != null && unlock != null) {
            actions.add(new DeviceAction(ACTION_CMD_UNLOCK, unlock ? 0 : 1, unlockKeyB64));
        }
        if (disconnect != null && disconnect) {
            actions.add(new DeviceAction(ACTION_DISCONNECT, 1));
        }
        return actions;
    }

    /**
     * Fixed order: set key, low-battery auto-unlock setting, unlock, change key, read all data,
     * disconnect, each only if its input is present. Example: key "k", unlock true, disconnect
     * true and nothing else gives [301 "k", 300 0, 2 1], so a disconnect is always last.
     */
    private List<DeviceAction> getOmniLockModuleActions(String unlockKeyB64, String newUnlockKeyB64, Boolean unlock, Boolean disconnect, Boolean autoUnlockOnLowBattery, boolean getStatus) {
        final List<DeviceAction> actions = new ArrayList<>();

        if (unlockKeyB64 != null) {
            actions.add(new DeviceAction(ACTION_OMNI_SET_LOCK_KEY, unlockKeyB64));
        }
        if (autoUnlockOnLowBattery != null) {
            actions.add(new DeviceAction(ACTION_OMNI_AUTO_UNLOCK_ON_LOW_BATT_CHECK, autoUnlockOnLowBattery ? 1 : 0));
        }
        if (unlock != null && unlock) {
            actions.add(new DeviceAction(ACTION_CMD_UNLOCK, 0));
        }
        if (newUnlockKeyB64 != null) {
            actions.add(new DeviceAction(ACTION_OMNI_CHANGE_LOCK_KEY, newUnlockKeyB64));
        }
        if (getStatus) {
            actions.add(new DeviceAction(ACTION_GET_ALL_DATA, -1));
        }
        if (disconnect != null && disconnect) {
            actions.add(new DeviceAction(ACTION_DISCONNECT, 1));
        }

        return actions;
    }


    /**
     * Order: set unlock key, authenticate, set lock state, change key followed by vendor pairing,
     * disconnect. A new key always adds both the change and the pairing action, in that order.
     */
    private List<DeviceAction> getViansLockModuleActions(String unlockKeyB64, String authKeyB64, String newUnlockKeyB64, Boolean unlock, Boolean disconnect) {
        final List<DeviceAction> actions = new ArrayList<>();

        if (unlockKeyB64 != null) {
            actions.add(new DeviceAction(ACTION_VIANS_SET_UNLOCK_KEY, unlockKeyB64));
        }
        if (authKeyB64 != null) {
            actions.add(new DeviceAction(ACTION_VIANS_AUTHENTICATE, authKeyB64));
        }
        if (unlock != null && unlock) {
            actions.add(new DeviceAction(ACTION_VIANS_SET_LOCK_STATE, 0));
        }
        if (newUnlockKeyB64 != null) {
            actions.add(new DeviceAction(ACTION_VIANS_CHANGE_UNLOCK_KEY, newUnlockKeyB64));
            actions.add(new DeviceAction(ACTION_VIANS_VENDOR_PAIRING, 1));
        }
        if (disconnect != null && disconnect) {
            actions.add(new DeviceAction(ACTION_DISCONNECT, 1));
        }
        return actions;
    }

    /**
     * Builds lock details from the device name, MAC address and module data. It returns null when
     * the module data is missing or the module is none of the three. The cast of device.getData()
     * assumes the data matches the module type.
     */
    private BleLockInfos parseDeviceData(ModuleType moduleType, Device device) {
        if (device == null) return null;

        final BleLockInfos bleLockInfos = new BleLockInfos();
        bleLockInfos.setLockName(device.getName());
        bleLockInfos.setLockId(device.getMac());

        if (moduleType == ModuleType.PsLock) {
            final PsLockData psLockData = (PsLockData) device.getData();
            if (psLockData != null) {
                bleLockInfos.setUnlocked(psLockData.isUnlocked());
                bleLockInfos.setBatVal(psLockData.getBatVal());
                bleLockInfos.setUnlockDuration(psLockData.getUnlockDuration());
                // When the door state is unknown, thingLocked is left unset rather than given a
                // default.
                if (psLockData.isDoorOpened() != null) {
                    bleLockInfos.setThingLocked(!psLockData.isDoorOpened());
                }
                return bleLockInfos;
            }
        } else if (moduleType == ModuleType.Omni) {
            final OmniData omniData = (OmniData) device.getData();
            if (omniData != null) {
                bleLockInfos.setAuthOk(omniData.isAuthOk());
                bleLockInfos.setUnlocked(omniData.isUnlocked());
                bleLockInfos.setBatVal(omniData.getBatVal());
                bleLockInfos.setBatVoltage(omniData.getBatVoltage());
                bleLockInfos.setVendorLockType(omniData.getDeviceType());
                if (omniData.getErrorCode() != null) {
                    // The error code is narrowed to a byte before widening to int, so only its low
                    // 8 bits survive, read as a signed value.
                    bleLockInfos.setErrorCode((int) omniData.getErrorCode().byteValue());
                }
                bleLockInfos.setAutoUnlockOnLowBattery(omniData.getAutoUnlockOnLowBattery());
                bleLockInfos.setFirmwareVersion(omniData.getVersion());
                bleLockInfos.setRevision(omniData.getRevision());
                bleLockInfos.setUnlockModeBleOnly(omniData.getUnlockModeBleOnly());
                bleLockInfos.setAntiTheftModeAuto(omniData.getAntiTheftModeAuto());
                return bleLockInfos;
            }
        } else if (moduleType == ModuleType.ViansLock) {
            final ViansLockData viansLockData = (ViansLockData) device.getData();
            if (viansLockData != null) {
                if (viansLockData.getBatVal() != null) {
                    // The battery value is likewise cut to a byte, so only values from -128 to 127
                    // arrive unchanged.
                    bleLockInfos.setBatVal((byte) viansLockData.getBatVal().intValue());
                }
				bleLockInfos.setPairingMode(viansLockData.getPairingMode());
                bleLockInfos.setErrorCode(viansLockData.getVendorErrorCode());
                return bleLockInfos;
            }
		}
        return null;
    }

    /**
     * Example: lockId "A/1", lockType 1, setUnlockKey false gives prefix +
     * "/id/A%2F1/open?lockType=1", since Uri.encode escapes the slash.
     */
    private static String getAuthUrlByLockId(String lockId, int lockType, boolean setUnlockKey, boolean useQaBackend) {
        // The path has the form <prefix>/id/<encoded lockId>/open followed by the optional query
        // string.
        return getRemoteLockBackendUrlPrefix(useQaBackend) + "/id/" + Uri.encode(lockId) + "/open" + getAuthQueryParameter(lockType, setUnlockKey);
    }

    /**
     * Same form as the id variant but with a "/name/" segment; the name is escaped too, so a space
     * becomes %20.
     */
    private static String getAuthUrlByLockName(String lockName, int lockType, boolean setUnlockKey, boolean useQaBackend) {
        return getRemoteLockBackendUrlPrefix(useQaBackend) + "/name/" + Uri.encode(lockName) + "/open" + getAuthQueryParameter(lockType, setUnlockKey);
    }

    /**
     * Returns a query string starting with "?", or nothing at all. Examples: (0, false) gives "",
     * (0, true) gives "?setUnlockKey=true", and (2, true) gives "?lockType=2&setUnlockKey=true".
     */
    private static String getAuthQueryParameter(int lockType, boolean setUnlockKey) {
        String urlParams = "?";
        if (lockType != LOCK_TYPE__BOTH) {
            urlParams += "lockType=" + lockType;
        }
        if (setUnlockKey) {
            // The ampersand is needed only when lockType was already appended, that is, when the
            // string is longer than the lone "?".
            if (urlParams.length() > 1) {
                urlParams += "&";
            }
            urlParams += "setUnlockKey=" + setUnlockKey;
        }
        return (urlParams.length() > 1) ? urlParams : "";
    }

    private static boolean isNullOrEmpty(final String value) {
        return (value == null || value.length() <= 0);
    }

    /**
     * Both identifiers empty means no particular lock is addressed; sendBleLockAction has already
     * rejected the case with both set.
     */
    private static boolean isMultiDeviceSearch(final String lockId, final String lockName) {
        return (isNullOrEmpty(lockId) && isNullOrEmpty(lockName));
    }

    /**
     * For a multi-device search it answers synchronously with (true, null) and sends no request.
     * Otherwise it POSTs to the id or name URL on a new thread and answers from there.
     */
    private void requestUnlockKey(final String lockId, final String lockName, final int lockType, final boolean setUnlockKey, final String requestBody, final boolean useQaBackend, final RemoteLockAuthResponse.Callback callback) {
        String url = "";

        if (!isNullOrEmpty(lockId)) {
            url = getAuthUrlByLockId(lockId, lockType, setUnlockKey, useQaBackend);
        } else if (!isNullOrEmpty(lockName)) {
            url = getAuthUrlByLockName(lockName, lockType, setUnlockKey, useQaBackend);
        } else if (isMultiDeviceSearch(lockId, lockName)) {
            callback.onResponseReceived(true, null);
            return;
        }

        final String serviceUrl = url;

        // The request blocks on its future, so it runs on a newly started thread instead of the
        // caller's, with one thread per call.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Bounds the wait on the future; a timeout surfaces as TimeoutException and ends
                // in the generic handler as AUTHENTICATE_ERROR.
                final long timeoutMs = 15000;
                final long start = System.currentTimeMillis();
                int httpStatusCode = -1;
                RequestQueue queue = null;
                try {
                    // Each run uses a fresh thread, so Looper.prepare is called once per thread,
                    // which it requires.
                    Looper.prepare();

                    // A new request queue is created for every request and stopped after it.
                    queue = Volley.newRequestQueue(SlitteApp.Companion.getAppContext());
                    // The future serves as both the success and the error listener, so get either
                    // returns the response or throws ExecutionException wrapping the VolleyError.
                    final RequestFuture<JSONObject> future = RequestFuture.newFuture();

                    // A null body sends an empty JSON object.
                    final JSONObject jsonRequest = (requestBody != null) ? new JSONObject(requestBody) : new JSONObject();

                    final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, serviceUrl, jsonRequest, future, future) {
                        @Override
                        public Map<String, String> getHeaders() {
                            // The token is read when Volley asks for the headers, so it is the one
                            // current at send time.
                            final Map<String, String> headers = new HashMap<>();
                            headers.put("Authorization", "Bearer " + LoginManager.Companion.getInstance().getWebToken());
                            return headers;
                        }
                    };
                    queue.add(jsonObjectRequest);

                    final JSONObject response = future.get(timeoutMs, TimeUnit.MILLISECONDS);

                    // The response is parsed into a Gson tree and then bound to
                    // RemoteLockAuthResponse.
                    final JsonElement json = BaseUtil.gson.fromJson(response.toString(), JsonElement.class);
                    final RemoteLockAuthResponse remoteLockAuthResponse = BaseUtil.gson.fromJson(json, RemoteLockAuthResponse.class);

                    // The success callback runs on this worker thread inside this try, so
                    // exceptions it throws land in the catch blocks below.
                    if (remoteLockAuthResponse != null) {
                        final long execTime = System.currentTimeMillis() - start;
                        final String msg = "execTime:  " + execTime + " ms, RemoteLockAuthResponse: " + remoteLockAuthResponse.toString();
                        LogUtil.d(TAG, msg);
                        callback.onResponseReceived(false, remoteLockAuthResponse);
                    } else {
                        Log.w(TAG, "no auth response received");
                        callback.onError(new BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""));
                    }
                } catch (final ExecutionException e) {
                    String errorMessage = null;
                    // Only a VolleyError carrying an HTTP response is classified by status;
                    // failures without a response fall through to the generic error below.
                    if (e.getCause() != null && VolleyError.class.isAssignableFrom(e.getCause().getClass())) {
                        final VolleyError volleyError = (VolleyError) e.getCause();
                        if (volleyError.networkResponse != null) {
                            httpStatusCode = volleyError.networkResponse.statusCode;
                            try {
                                // The body is decoded with the platform default charset.
                                errorMessage = new String(volleyError.networkResponse.data);
                            } catch (final Exception ex) {
                                LogUtil.w(TAG, ex, "failed to parse errorMsg");
                            }
                            // 401 and 403 give UNAUTHORIZED. 409 and other 4xx give
                            // AUTHENTICATE_ERROR with the body or a fallback text, and 503 gives
                            // AUTHENTICATE_ERROR with a fixed text. Any other status, such as 500,
                            // falls through with httpStatusCode only logged.
                            if (httpStatusCode == 401 || httpStatusCode == 403) {
                                LogUtil.w(TAG, "remoteLock, unauthorized (httpStatus: " + httpStatusCode + ")");
                                callback.onError(new BleLockActionResult.BleLockException(ProgressErrorType.UNAUTHORIZED.getNumVal(), (errorMessage != null) ? errorMessage : ""));
                                return;
                            } else if (httpStatusCode == 409) {
                                LogUtil.w(TAG, "remoteLock, conflict (httpStatus: " + httpStatusCode + ")");
                                callback.onError(new BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), (errorMessage != null) ? errorMessage : "conflict (409)"));
                                return;
                            } else if (httpStatusCode >= 400 && httpStatusCode < 500) {
                                LogUtil.w(TAG, "remoteLock, client error (httpStatus: " + httpStatusCode + ")");
                                callback.onError(new BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), (errorMessage != null) ? errorMessage : "client error (httpStatus:" + httpStatusCode + ")"));
                                return;
                            } else if (httpStatusCode == 503) {
                                Log.e(TAG, "remoteLock, server is unavailable (can't exec auth)");
                                callback.onError(new BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), "service unavailable (503)"));
                                return;
                            }
                        }
                    }

                    // httpStatusCode is still -1 here when no HTTP response was available.
                    final long execTime = System.currentTimeMillis() - start;
                    final String msg = "execTime:  " + execTime + " ms: , httpStatusCode: " + httpStatusCode;
                    Log.w(TAG, e, "authenticateUser error , executionException", LogUtil.createLogData(msg));

                    callback.onError(new BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""));
                } catch (final JSONException e) {
                    final long execTime = System.currentTimeMillis() - start;
                    final String msg = "execTime:  " + execTime + " ms";
                    Log.w(TAG, e, "invalid json body required", LogUtil.createLogData(msg));

                    callback.onError(new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), ""));

                } catch (final Exception e) {
                    final long execTime = System.currentTimeMillis() - start;
                    final String msg = "execTime:  " + execTime + " ms";
                    Log.w(TAG, e, "authenticateUser error", LogUtil.createLogData(msg));

                    callback.onError(new BleLockActionResult.BleLockException(ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), ""));
                } finally {
                    // The queue is stopped on every path, so its dispatcher threads do not outlive
                    // the single request.
                    if (queue != null) {
                        queue.stop();
                    }
                }
            }
        };

        // The thread is neither kept nor joined; results arrive only through callback.
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * A stored backend URL preference takes priority, with "lock" appended and useQaBackend
     * ignored; otherwise useQaBackend picks between the QA and the production prefix.
     */
    public static String getRemoteLockBackendUrlPrefix(boolean useQaBackend) {
        if (Preferences.exists(SlitteApp.Companion.getAppContext(), "PREF_BACKEND_URL")) {
            return SlitteDataConnector.getBackendUrl(SlitteApp.Companion.getAppContext()) + "lock";
        }
        return useQaBackend ? "https://qa.remotelock.example/RemoteLockBackend/v1.0/lock" : "https://api.remotelock.example/RemoteLockBackend/v1.0/lock";
    }

}
