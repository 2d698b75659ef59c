/*
 * Resolves device identifiers (IMEI, Android ID, serial number and a generated UUID) under file
 * locks, following per-type rules read from the cloud configuration in preferences. fetchId takes
 * a type code for the id and then refuses, returns the cached value, or reads the value from the
 * platform when allowed, storing both the value and the time of the attempt. Values live in
 * preferences under a prefix plus the IdType name, so the getters and updaters here must use the
 * same keys. fetchLdId returns a stored UUID or creates one, and OAID_LD requests go to the
 * OaidManager with the caller's callback wrapped in IdResultAdapter.
 */
package device.identifier.provider;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import device.identifier.DeviceConfig;
import device.identifier.IdCallback;
import e.f.a.a.util.DeviceInfo;
import e.f.a.a.util.FileLock;
import e.f.a.a.util.Logger;
import e.f.a.a.util.PreferenceStore;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtain device identifier logic
 */
public final class DeviceIdManager {

    /**
     * Memory cache id
     */
    volatile static String ldIdCache;
    volatile static String imeiCache;
    volatile static String androidIdCache;
    volatile static String serialCache;
    MsaManager oaidFetcher;
    OaidManager ldFetcher;
    DeviceConfig config;
    Context context;

    public DeviceIdManager(Context context, DeviceConfig config) {
        this.context = context;
        this.config = config;
        // Both fetchers receive this manager while it is still being constructed.
        oaidFetcher = new MsaManager(context, this, config);
        ldFetcher = new OaidManager(context, this, config);
    }

    /**
     * Obtain type of the OAID from the cloud configuration
     *
     * @param context Context
     * @return long       obtain type, 1 by default
     */
    static long getOaidObtainType(Context context) {
        // oaid_s comes from the JSON saved by SaveOaidConfigCallback; an empty or malformed value
        // leaves the default 1.
        long oaidSwitch = 1L;
        String idJsonStr = PreferenceStore.getString(context, "KEY_C_U_RESULT_CONFIG");
        if (TextUtils.isEmpty(idJsonStr)) {
            oaidSwitch = 1L;
        } else {
            try {
                final JSONObject idJson = new JSONObject(idJsonStr);
                oaidSwitch = idJson.optLong("oaid_s", 1L);
            } catch (JSONException e) {
                Logger.error("getOaidObtainType", e);
            }
        }
        return oaidSwitch;
    }

    /**
     * Getting the current switch interface
     *
     * @param context  Context
     * @param idType   id type
     * @param defType  default type
     * @return long    cloud control switch
     */
    protected static long getTypeByDataType(Context context, IdType idType, long defType) {
        // The codes, as fetchId uses them, are: 1 fetch, 2 disabled, 3 cache first. Any exception
        // returns 2, which disables the id. Types without a case keep defType.
        try {
            long type = defType;
            String cloudJsonStr = PreferenceStore.getString(context, "KEY_C_U_RESULT");
            if (TextUtils.isEmpty(cloudJsonStr)) {
                type = defType;
            } else {
                // E.g. stored JSON {"im":3} gives 3 for IMEI, while LDID hits the default branch
                // and keeps defType. Malformed JSON throws and ends in the catch below.
                final JSONObject cloudJsonObj = new JSONObject(cloudJsonStr);
                switch (idType) {
                    case IMEI:
                        type = cloudJsonObj.optLong("im", defType);
                        break;
                    case ANDROID_ID:
                        type = cloudJsonObj.optLong("aid", defType);
                        break;
                    case OAID:
                    case OAID_LD:
                        type = cloudJsonObj.optLong("oaid", defType);
                        break;
                    case SERIAL_NO:
                        type = cloudJsonObj.optLong("sn", defType);
                        break;
                    default:
                        break;
                }
            }
            return type;
        } catch (Exception e) {
            Logger.error("getTypeByDataType", e);
        }
        return 2;
    }

    /**
     * Whether the ID expires
     *
     * @param context  Context
     * @param idType   id type
     * @return boolean true:time expire, false:time is not expired.
     */
    protected static boolean isIdExpired(Context context, IdType idType) {
        try {
            long expireTime = 172800000L;
            // Expiration time
            String cloudJsonStr = PreferenceStore.getString(context, "KEY_C_U_RESULT");

            // last time
            long lastTime =
                    PreferenceStore.getLong(context, "KEY_T_L_TIME_PREFIX_" + idType.toString());

            JSONObject cloudJsonObj = new JSONObject();

            if (!TextUtils.isEmpty(cloudJsonStr)) {
                cloudJsonObj = new JSONObject(cloudJsonStr);
            }

            switch (idType) {
                case IMEI:
                    // The *_i values are minutes; the default 2880 minutes is 48 hours.
                    expireTime = cloudJsonObj.optLong("im_i", 2880L);
                    break;
                case ANDROID_ID:
                    expireTime = cloudJsonObj.optLong("aid_i", 2880L);
                    break;
                case OAID:
                case OAID_LD:
                    expireTime = cloudJsonObj.optLong("oaid_i", 2880L);
                    break;
                case SERIAL_NO:
                    expireTime = cloudJsonObj.optLong("sn_i", 2880L);
                    break;
                default:
                    break;
            }

            // E.g. 2880 × 60 × 1000 = 172,800,000 ms, so an id last read more than 48 hours ago
            // counts as expired. Any exception counts as not expired.
            if ((System.currentTimeMillis() - lastTime) > (expireTime * 60 * 1000)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.error("getTypeByDataType", e);
        }
        return false;
    }

    /**
     * Get the cached id
     *
     * @param idType IdType
     * @return String   cached id
     */
    protected static String getCachedId(Context context, IdType idType) {
        // The key is built from toString, e.g. KEY_F_C_PREFIX_IMEI or KEY_F_C_PREFIX_LD_ID.
        return PreferenceStore.getString(context, "KEY_F_C_PREFIX_" + idType.toString());
    }

    /**
     * Obtain LDID
     */
    final String fetchLdId(Context context, IdType idType) {
        FileLock idLock = null;
        String ldId = null;
        try {
            // A separate lock file from fetchId, so UUID creation does not wait on other ids. The
            // check and the creation both happen under the lock, so callers sharing this lock do
            // not store different UUIDs.
            idLock = FileLock.open(context, "LD_SP_LOCK_FILE_LD_ID", config.getStorageDir());
            idLock.lock();
            ldId = getCachedId(this.context, idType);
            if (!TextUtils.isEmpty(ldId)) {
                return ldId;
            }

            // No last-use time is stored for a generated id; it is kept until the cache entry is
            // replaced.
            ldId = UUID.randomUUID().toString();
            updateCachedValue(idType, ldId);
            return ldId;
        } catch (Exception e) {
            Logger.error("getIdWithFileLock", e);
        } finally {
            if (idLock != null) {
                try {
                    idLock.unlock();
                    idLock.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Reached only after an exception; it holds null, the cached value, or a generated UUID
        // whose storing failed.
        return ldId;
    }

    /**
     * Obtain device identifier
     *
     * @param idType enum dataType
     * @return String
     */

    final String fetchId(Context context, IdType idType, long defType) {
        FileLock idLock = null;
        // Value returned when an exception occurs
        String fallback = null;
        try {
            String result = null;
            // The lock is held across the whole lookup so the cache and last-use time are read and
            // written as one step.
            idLock = FileLock.open(context, "LD_SP_LOCK_FILE", config.getStorageDir());
            idLock.lock();
            // First, retrieve the type from the cloud configuration, defType is the default
            long type = getTypeByDataType(this.context, idType, defType);
            Logger.info(idType.toString() + " get id current config  type is %d", type);
            // The type is 2. Obtaining the id is disabled
            if (type == 2) {
                Logger.info(idType.toString() + " get id  now is disable ");
                return null;
            }
            String cacheStr = null;
            // With type 3 and an empty cache, execution falls through, and the platform is read
            // only if the id has expired.
            if (type == 3) {
                // Prefer the local cache
                Logger.info(idType.toString() + " get id try use local info first");
                cacheStr = getCachedId(this.context, idType);
                fallback = cacheStr;
                if (!TextUtils.isEmpty(cacheStr)) {
                    return cacheStr;
                }
            }

            // Obtain when the type requires it or the id expired
            if (type == 1 || isIdExpired(context, idType)) {

                Logger.info(idType.toString() + "cloud config Meet the conditions to obtain ID");
                // Check whether there is permission to obtain the id
                boolean hasPermission = true;
                // A serial number below Android O needs no permission check here. OAID passes this
                // check, but the next switch has no case for it, so its result stays null and the
                // cache is used.
                switch (idType) {
                    case IMEI:
                        hasPermission = DeviceInfo.checkPermission(context, Manifest.permission.READ_PHONE_STATE);
                        break;
                    case SERIAL_NO:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            hasPermission = DeviceInfo.checkPermission(context, Manifest.permission.READ_PHONE_STATE);
                        }
                        break;
                    case ANDROID_ID:
                    case OAID:
                        break;
                    default:
                        hasPermission = false;
                        break;
                }

                Logger.warn(idType.toString() + " get id is  has permission" + hasPermission);

                if (hasPermission) {
                    Logger.info(idType + " try to get id from API");
                    switch (idType) {
                        case IMEI:
                            result = DeviceInfo.getImei(this.context);
                            break;
                        case SERIAL_NO:
                            result = DeviceInfo.getSerialNo();
                            break;
                        case ANDROID_ID:
                            result = DeviceInfo.getAndroidId(this.context);
                            break;
                        default:
                            break;
                    }
                    // Updated persisted time
                    updateLastUseTime(idType);
                } else {
                    // Without permission only the type-3 cache value is available; for other codes
                    // this is null.
                    result = cacheStr;
                }
            } else {
                result = cacheStr;
            }

            fallback = result;
            // A non-empty value replaces the cache; an empty one falls back to the stored value,
            // so a failed read returns the last good id.
            if (!TextUtils.isEmpty(result)) {
                updateCachedValue(idType, result);
            } else {
                result = getCachedId(this.context, idType);
            }
            return result;
        } catch (Exception e) {
            Logger.error("getIdWithFileLock", e);
        } finally {
            if (idLock != null) {
                try {
                    idLock.unlock();
                    idLock.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Reached only after an exception: the type-3 cache value, or the value read before the
        // failure.
        return fallback;
    }

    /**
     * Obtain the OAID of type OAID_LD
     *
     * @param callback {@linkplain IdCallback}
     */
    final void getOaidFromLd(final IdCallback callback) {
        try {
            // Any Throwable from the fetcher is logged, and the callback is then not called from
            // here.
            ldFetcher.getId(context, new IdResultAdapter(callback), IdType.OAID_LD);
        } catch (final Throwable e) {
            Logger.error("DeviceManager.getOAIDFromLD occur exception", e);
        }
    }

    /**
     * Update the last time the ID was used
     */
    protected final boolean updateLastUseTime(IdType idType) {
        long time = System.currentTimeMillis();
        Logger.info(idType.toString() + " update  last use time is %s", time);
        // isIdExpired reads this key to measure elapsed time.
        return PreferenceStore.putLong(context, "KEY_T_L_TIME_PREFIX_" + idType.toString(), time);
    }

    /**
     * Update the value of the cache
     */
    protected final boolean updateCachedValue(IdType idType, String value) {
        Logger.info(idType.toString() + " update value by dataType value is %s", value);
        // getCachedId reads this key, so every cached id for a type shares one entry.
        return PreferenceStore.putString(context, "KEY_F_C_PREFIX_" + idType.toString(), value);
    }
}
