package device.identifier.provider;

import android.content.Context;
import device.identifier.DeviceConfig;
import device.identifier.IdCallback;

/**
 * 设备ID操作入口
 */
public interface IdProvider {

    /**
     * 获取OAID
     * @param callback Oaid回调
     */
    void getOaid(IdCallback callback);

    /**
     * 获取AndroidId
     * @return AndroidId，可能为null
     */
    String getAndroidId();

    /**
     * 获取 IMEI 或 MEID，Android 10及以上无法获取
     *
     * @return IMEI 或 MEID，可能为null
     */
    String getImei();

    /**
     *  获取Serial Number。Android 10及以上无法获取
     * @return SN
     */
    String getSerialNumber();

    /**
     * get LD ID
     * return LDID
     */
    String getLdId();

    /**
     * 初始化
     * @param context 上下文
     * @param config 配置
     */
    void init(Context context,DeviceConfig config);

}
