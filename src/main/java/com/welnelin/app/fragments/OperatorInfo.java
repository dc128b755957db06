package com.welnelin.app.fragments;

import java.util.HashMap;

/**
 * Operator found for a top-up number (JSONReader.parseOperatorPrices), with its denominations:
 * top-up amount in the operator's currency mapped to the price charged to the user.
 */
public class OperatorInfo {
    private final String operatorId;
    private final String operatorName;
    private final String currency;
    private final HashMap<Integer, Float> priceMap;

    public OperatorInfo(String operatorId, String operatorName, String currency, HashMap<Integer, Float> priceMap) {
        this.operatorId = operatorId;
        this.operatorName = operatorName;
        this.currency = currency;
        this.priceMap = priceMap;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getCurrency() {
        return currency;
    }

    public HashMap<Integer, Float> getPriceMap() {
        return priceMap;
    }
}
