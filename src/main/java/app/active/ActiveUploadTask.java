/*
 * Runs one activation pass while holding a file lock named "appActive", so that only one pass
 * proceeds at a time. The pass first stamps the first-call time. It then either sends the first
 * activation log, or, once that log has been stored as sent, checks whether a retention log is
 * due. It also checks whether a later activation log carrying the hashed IMEI is still needed.
 */
package app.active;

import app.BaseTask;
import app.util.CommonUtil;
import app.util.LockFile;
import app.util.SdkConstants;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

final class ActiveUploadTask extends BaseTask {
    ActiveUploadTask() {
        super(false);
    }

    @Override
    public void execute() throws UnsupportedEncodingException, JSONException {
        LockFile lockFile = null;
        try {
            lockFile = LockFile.open(AppActiveManager.context, "appActive");
            // If another holder has the lock, the pass returns at once without waiting, and the
            // finally block still releases and closes the opened file.
            if (!lockFile.tryLock()) {
                CommonUtil.logDebug(AppActiveManager.TAG,"app active is uploading  ");
                return;
            }
            AppActiveManager.recordFirstCallTime();
            // canUpload turns false once a first activation has been stored, so every later pass
            // falls through to the retention and IMEI steps.
            if (AppActiveManager.canUpload()) {
                AppActiveManager.uploadWithRetry();
                return;
            }
            // A failing retention upload is only logged here, so the IMEI step below still runs.
            try {
                long diffDay = AppActiveManager.checkRetainPeriod();
                CommonUtil.logDebug(AppActiveManager.TAG, "checkRetain diffDay is " + diffDay);
                if (diffDay > 0) {
                    AppActiveManager.uploadRetain(diffDay);
                }
            } catch (Throwable e) {
                CommonUtil.logError(AppActiveManager.TAG, "uploadReatin", e);
            }
            // checkPeriodWithImei does not test for an IMEI itself, which is why hasImei is
            // checked next.
            if (!AppActiveManager.checkPeriodWithImei()) {
                return;
            }
            if (AppActiveManager.hasImei()) {
                AppActiveManager.uploadLog(0, SdkConstants.ACTIVE_IMEI_URL);
            }else {
                CommonUtil.logDebug(AppActiveManager.TAG, "app active is not have ReadPhonePermissions");
            }
        } finally {
            if (null != lockFile) {
                lockFile.release();
                lockFile.close();
            }
        }
    }

}
