package com.welnelin.app.fragments;

/**
 * Reply to one mobile top-up request (JSONReader.parseTransaction). The transaction id is the
 * order id the app sent, so it keys the local recharge history row.
 */
public class RechargeResult {
    private final String transactionId;
    private final String amountCharged;
    private final String status;

    public RechargeResult(String transactionId, String amountCharged, String status) {
        this.transactionId = transactionId;
        this.amountCharged = amountCharged;
        this.status = status;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * The amount charged, as the server wrote it.
     */
    public String getDetail() {
        return amountCharged;
    }

    /**
     * "0" failed, "1" successful, "2" insufficient balance, "3" unauthorized, "4" limit reached.
     */
    public String getStatus() {
        return status;
    }
}
