package com.selvadex.dreamtalkrecorder;

import android.app.Application;

import org.solovyev.android.checkout.Billing;

/**
 * Keeps the application instance and the one billing object that every activity's Checkout uses.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    private final Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        public String getPublicKey() {
            return "YOUR_BILLING_PUBLIC_KEY";
        }
    });

    public MyApplication() {
        instance = this;
    }

    public static MyApplication get() {
        return instance;
    }

    public Billing getBilling() {
        return billing;
    }
}
