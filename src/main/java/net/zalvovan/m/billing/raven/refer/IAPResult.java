package net.zalvovan.m.billing.raven.refer;

/**
 * IAP 요청 결과<br>
 * Result of an IAP request: a response code (0 is success), a detail code from the market, and a message.
 */
public class IAPResult {

    /**
     * IAP 응답 코드<br>
     * IAP response codes.
     */
    public enum IAPResponse {
        RESPONSE_OK(0, "Success"),
        ITEM_INVALIDATE(-1001, "Item is invalid"),
        PARAMETER_INVALIDATE(-1002, "Parameter is invalid"),
        INITIALIZE_FAIL(-1003, "IAP is not initialized"),
        MARKET_ERROR(-1004, "Market error occurred"),
        PURCHASE_CANCELD(-1005, "Purchase canceled"),
        EXCEPTION_OCCURE(-1006, "Exception occurred"),
        NO_SUPPORTED_API(-1007, "Not supported API"),
        RESPONSE_PENDING(-1008, "Purchase is pending"),
        BILL_REGIST_ERROR(-1009, "Bill regist error"),
        BILL_VERIFY_ERROR(-1010, "Bill verify error"),
        BILL_SERVER_ERROR(-1011, "Bill server error");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }

        public static String getMessage(int response) {
            for (IAPResponse value : values()) {
                if (value.response == response) {
                    return value.message;
                }
            }
            return "Unknown response : " + response;
        }
    }

    private final int response;
    private int detailCode;
    private final String message;

    public IAPResult(IAPResponse response) {
        this(response.getResponse(), response.getMessage());
    }

    public IAPResult(int response) {
        this(response, IAPResponse.getMessage(response));
    }

    public IAPResult(int response, String message) {
        this(response, 0, message);
    }

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IAPResponse.RESPONSE_OK.getResponse();
    }

    public int getResponse() {
        return response;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public void setDetailCode(int detailCode) {
        this.detailCode = detailCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IAPResult{response=" + response + ", detailCode=" + detailCode + ", message=" + message + "}";
    }
}
