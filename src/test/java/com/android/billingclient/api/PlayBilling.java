package com.android.billingclient.api;

/** Test code only: makes the billing stand-in's purchase flows end paid, or unpaid again. */
public final class PlayBilling {

    private PlayBilling() {
    }

    public static void pay(boolean paid) {
        BillingClient.paid = paid;
    }
}
