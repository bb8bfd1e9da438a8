package jp.co.draratro.ts.lspxsdk.ble.controller;

import java.util.Date;

/**
 * Exception carrying an error code, a cause, a suggested solution, its creation time and the stack
 * frame where it was made.
 */
@SuppressWarnings("WeakerAccess")
public class BleError extends Exception {
    public String cause;
    public String solution;
    public Date when;
    public StackTraceElement where;
    public BleErrorCode code;

    /**
     * BLE Error Code.
     */
    public enum BleErrorCode {
        /*0-255 are normal pass and generic error on upper layer */
        /** no error */
        NONE(nextErrorCode = 0),
        /** something has been already done */
        ALREADY_DONE(++nextErrorCode),
        /** the operation has been cancelled */
        CANCELED(++nextErrorCode),

        /** error code boundary. normal pass and upper generic are under, and lower error code is more than */
        ERROR_BORDER(nextErrorCode = 0x100),

        /** unknown error */
        UNKNOWN(++nextErrorCode),
        /** not connected */
        NOT_CONNECTED(++nextErrorCode),
        /** invalid argument */
        INVALID_ARGS(++nextErrorCode),
        /** upper layer of BLE can't handle this error code */
        LOW_LAYER_UNKNOWN(++nextErrorCode),
        /** something is not found */
        NOT_FOUND(++nextErrorCode),
        /** not implemented operation */
        NOT_IMPL(++nextErrorCode),
        /** IPC failed */
        IPC_FAILED(++nextErrorCode),
        /** service is dead */
        DEAD_SERVICE(++nextErrorCode),
        /** pairing is not completed */
        NOT_PAIRED(++nextErrorCode),
        /** illegal sequence is called */
        ILLEGAL_SEQUENCE(++nextErrorCode),
        /** http request failed */
        HTTP_ERROR(++nextErrorCode),
        /** not supported operation on this device */
        NOT_SUPPORTED(++nextErrorCode),
        /** Bluetooth not enabled, or operation not accepted */
        NOT_ENABLE(++nextErrorCode),
        /** expectation mismatch(ex: notification value is not same) */
        VALUE_MISMATCH(++nextErrorCode),
        /** access denied */
        ACCESS_DENIED(++nextErrorCode),
        /** connection has been lost */
        DEAD_CONNECTION(++nextErrorCode),
        /** operation timeout */
        TIMEOUT(++nextErrorCode),
        /** connection has been failed with unknown cause */
        CONNECTION_FAILED(++nextErrorCode),
        /** a module error occurred */
        BLE_MODULE_ERROR(++nextErrorCode),
        /** pairing info have remained */
        REMAINING_PAIRING(++nextErrorCode),

        /** internal errors of the execution queue */
        QUEUE_POLL_ABORTED(nextErrorCode = 0x500),
        /**
         * Codes continue from QUEUE_POLL_ABORTED (0x500), so TIMEOUT_INTERNAL is 0x501,
         * SUSPECT_DEAD_BLE 0x502 and CANCELD_ON_WIDI 0x503.
         */
        TIMEOUT_INTERNAL(++nextErrorCode),
        SUSPECT_DEAD_BLE(++nextErrorCode),

        CANCELD_ON_WIDI(++nextErrorCode);

        /**
         * Fixed by declaration order. Inserting or moving a constant shifts the codes of every
         * later constant in its block.
         */
        private int code;
        BleErrorCode(int code) {
            this.code = code;
        }
        public int code() {
            return code;
        }
        /**
         * True from ERROR_BORDER (0x100) upward. NONE, ALREADY_DONE and CANCELED are not errors,
         * while ERROR_BORDER itself counts as one.
         */
        public boolean isError() {
            return code >= ERROR_BORDER.code();
        }
    }

    /**
     * Used only while the enum constants are created. Each block restarts it with an explicit
     * value (0, 0x100, 0x500), and ++ numbers the constants after it, so UNKNOWN is 0x101 and
     * INVALID_ARGS is 0x103.
     */
    private static int nextErrorCode;

    public BleError(BleErrorCode c) {
        this(c, "");
    }
    public BleError(BleErrorCode c, String cause) {
        this(c, cause, "");
    }
    public BleError(BleErrorCode c, String cause, String solution) {
        super(cause);
        code = c;
        this.cause = cause;
        this.solution = solution;
        this.when = new Date();
        // The first frame after this class's own frames is taken as the creation site. If there
        // is none, where stays null and the getters below fall back to "" or 0.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (null!=stackTraceElements) {
            boolean inside = false;
            for (StackTraceElement e : stackTraceElements) {
                String name = e.getClassName();
                if (BleError.class.getName().equals(name) || getClass().getName().equals(name)) {
                    inside = true;
                } else if (inside) {
                    this.where = e;
                    break;
                }
            }
        }
    }
    protected boolean hasStackLocation() {return where != null;}

    public String getClassName() { return hasStackLocation() ? where.getClassName() : ""; }
    public String getFileName() { return hasStackLocation() ? where.getFileName() : ""; }
    public Integer getLineNumber() { return hasStackLocation() ? where.getLineNumber() : 0; }
    public String getMethodName() { return hasStackLocation() ? where.getMethodName() : ""; }

    public boolean isError() { return code.isError(); }
    /**
     * A NONE result, for which isError() is false, used to signal success through the result
     * queue.
     */
    public static BleError none() { return new BleError(BleErrorCode.NONE); }

    public static BleError unknown() { return new BleError(BleErrorCode.UNKNOWN); }
    public static BleError canceled() { return new BleError(BleErrorCode.CANCELED); }
    @Override public String toString(){
        return String.format("[%s@%s:%d][%s]cause:%s", getMethodName(), getFileName(), getLineNumber(), code.name(), cause);
    }
}
