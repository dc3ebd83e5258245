/*
 * Starts the SMS Retriever API in one of two modes and reports to an SMSListener whether starting
 * worked. startAutoSmsReceive waits for a message without a user prompt, while
 * startOneTapSmsReceive asks the user for consent. The received message itself comes by system
 * broadcast and is not handled here. Each call replaces retrieverTask.
 */
package ru.quavinia.android.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SMSAutoHelper {

    private final String TAG = SMSAutoHelper.class.toString();

    public interface SMSListener {
        void onSmsRetrieverStarted();
        void onSmsRetrieverFailed(Exception exception);
    }

    SmsRetrieverClient retrieverClient;
    Task retrieverTask;
    SMSListener listener;
    Context context;

    public SMSAutoHelper(SMSListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * With a null context it only logs and never calls the listener, so callers get no failure
     * callback.
     */
    public void startAutoSmsReceive() {
        Log.d(TAG, "----------------> startAutoSmsReceive()");
        if (context != null) {
            retrieverTask = SmsRetriever.getClient(context).startSmsRetriever();

            // Task listeners added without an executor run on the main thread.
            retrieverTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    listener.onSmsRetrieverStarted();
                    Log.d(TAG, "---------> Successfully started auto sms retriever");
                }
            });

            retrieverTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    listener.onSmsRetrieverFailed(e);
                    Log.e(TAG, "---------> Failed to start auto sms retriever: e = " + e);
                }
            });
        } else {
            Log.e(TAG, "-----------> getContext() is null !");
        }
    }

    public void startOneTapSmsReceive() {
        Log.d(TAG, "----------------> startOneTapSmsReceive()");
        if (context != null) {
            retrieverClient = SmsRetriever.getClient(context);
            // A null sender lets messages from any sender trigger the consent prompt.
            retrieverTask = retrieverClient.startSmsUserConsent(null);

            retrieverTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    listener.onSmsRetrieverStarted();
                    Log.d(TAG, "---------> Successfully started one tap sms retriever");
                }
            });

            retrieverTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    listener.onSmsRetrieverFailed(e);
                    Log.e(TAG, "---------> Failed to start one tap sms retriever: e = " + e);
                }
            });
        } else {
            // As with the automatic mode, a null context only logs and leaves the listener
            // uncalled.
            Log.e(TAG, "-----------> getContext() is null !");
        }
    }
}
