/*
 * Runs two firmware-update operations on background threads and reports their results through
 * Callback, posted to the supplied Handler. startForceUpdate uses BleRetry first to power the
 * device on and switch it to SystemUpdate mode (retryByTime, 90000), then to send the force-update
 * request (retryByCount, 5). uploadFile sends a file to the device with raised network timeouts
 * and relays progress. The static busy flag is shared by all instances; uploadFile refuses to
 * start while it is set, whereas startForceUpdate sets it without checking.
 */
package app.firmware;

import android.content.Context;
import android.os.Handler;

import app.ble.BleAccess;
import app.ble.BleRetry;
import app.log.Logger;

import java.io.File;
import java.net.ProtocolException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleDeviceIfs;
import jp.co.draratro.ts.lspxsdk.ble.model.SocMode;
import jp.co.draratro.ts.lspxsdk.models.SettingsUpdateForce;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;

class UpdateWorker {
  private final String deviceId;

  /**
   * Set only while a force-update run is in progress and read by the BLE actions; it is null
   * otherwise.
   */
  private Context context;

  private final Callback callback;

  private final Handler handler;

  private Thread worker;

  private static final AtomicBoolean busy = new AtomicBoolean(false);
  interface Callback {
    void onForceUpdateResult(boolean success, String error);

    void onUploadProgress(long transferred, long total);

    void onUploadResult(boolean success, String error);
  }

  UpdateWorker(Callback callback, Handler handler, String deviceId) {
    this.deviceId = deviceId;
    this.callback = callback;
    this.handler = handler;
  }

  /**
   * Forwards progress without posting to the handler, so onUploadProgress runs on the thread the
   * SDK calls it from.
   */
  private final DeviceController.UploadProgressListener progressListener = new DeviceController.UploadProgressListener() {
      public void transferred(long amount, long total) {
        if (callback != null)
          callback.onUploadProgress(amount, total); 
      }
    };

  /**
   * Turns power on if needed and waits 6 s before switching to SystemUpdate mode; it relies on
   * context, so it is only valid inside startForceUpdate's thread.
   */
  private final BleRetry.BleAction modeRequest = new BleRetry.BleAction() {
      public SocMode execute() throws jp.co.draratro.ts.lspxsdk.ble.controller.BleError {
        BleDeviceIfs device = BleAccess.getConnection(context).getDeviceIfs();
        if (!device.getPower()) {
          device.setPower(true);
          ThreadUtil.sleep(6000L);
        } 
        return (BleAccess.getConnection(context).getSocIfs()).setAppMode(SocMode.SystemUpdate);
      }
    };

  private final BleRetry.BleAction forceUpdateRequest = new BleRetry.BleAction() {
      public SettingsUpdateForce execute() {
        return BleAccess.getConnection(context).getWebApiPassThroghtIfs().firmwareUpdateForce();
      }
    };

  /**
   * The context is assigned inside the thread before either action runs and is cleared in finally.
   * An exception from either retry is reported as a failure, and nothing is reported when handler
   * is null.
   */
  void startForceUpdate( Context appContext) {
    worker = new Thread(new Runnable() {
          public void run() {
            busy.set(true);
            try {
              context = appContext;
              (new BleRetry()).retryByTime(modeRequest, 90000);
              Logger.debug("SystemUpdate", "start update force");
              (new BleRetry()).retryByCount(forceUpdateRequest, 5);
              if (handler != null)
                handler.post(new Runnable() {
                      public void run() {
                        callback.onForceUpdateResult(true, null);
                      }
                    }); 
            } catch (Exception e1) {
              e1.printStackTrace();
              if (handler != null) {
                final Exception e = e1;
                handler.post(new Runnable() {
                      public void run() {
                        callback.onForceUpdateResult(false, e.toString());
                      }
                    });
              } 
            } finally {
              context = null;
              worker = null;
              busy.set(false);
            } 
          }
        });
    worker.start();
  }

  void uploadFile(final File file) {
    // compareAndSet makes a second call while busy return silently, with no callback.
    if (!busy.compareAndSet(false, true))
      return; 
    worker = new Thread(new Runnable() {
          public void run() {
            try {
              Logger.debug("SystemUpdate", "start upload");
              busy.set(true);
              // Timeouts are raised to 300 s for the upload and restored to 30 s in finally, even
              // on failure.
              RowSettingsAPI.setTimeout(300, 300, TimeUnit.SECONDS);
              final boolean result = DeviceController.connect(deviceId).uploadUpdateFile(file, progressListener);
              if (handler != null)
                handler.post(new Runnable() {
                      public void run() {
                        // A false upload result is reported with the error text "false".
                        callback.onUploadResult(result, result ? null : "false");
                      }
                    }); 
            } catch (Exception e1) {
              // Only a ProtocolException deletes the local file; other failures leave it in place.
              if (e1 instanceof ProtocolException) {
                file.delete();
              } 
              if (handler != null) {
                final Exception e = e1;
                handler.post(new Runnable() {
                      public void run() {
                        e.printStackTrace();
                        callback.onUploadResult(false, e.toString());
                      }
                    });
              } 
            } finally {
              RowSettingsAPI.setTimeout(30, 30, TimeUnit.SECONDS);
              worker = null;
              busy.set(false);
            } 
          }
        });
    worker.start();
  }
}
