package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (the SDK is not served): no payment is made, so every
 * payment answers unpaid (resultStatus 6001, cancelled) unless a test itself sets another status.
 */
public class PayTask {
    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * Answers the keys that PayResult reads: resultStatus, result (the order paid, when paid) and memo.
     * As the SDK does, an order string that carries no sign parameter is refused (4000) before any payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = orderInfo.matches("(.*&)?sign=[^&]+(&.*)?") ? resultStatus : "4000";
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("result", "9000".equals(status) ? orderInfo : "");
        result.put("memo", "9000".equals(status) ? "" : "unpaid");
        return result;
    }

    /**
     * For tests only: the status that the next payments answer.
     */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }
}
