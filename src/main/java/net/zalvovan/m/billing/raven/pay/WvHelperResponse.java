package net.zalvovan.m.billing.raven.pay;

/**
 * 결제 웹뷰의 상태 응답<br>
 * State answer of the payment web view.
 */
public class WvHelperResponse {
    private final int response;
    private final String message;

    public WvHelperResponse(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
