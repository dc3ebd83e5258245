/*
 * Builds an alert with one button that opens the URL stored by setSubscriptionsUrl in a viewing
 * app; setSubscriptionsUrl must be called before the dialog is shown, or requireArguments throws.
 */
package ru.quavinia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.quavinia.android.R;

/** Shown instead of a second subscription: its button opens the store's subscriptions page. */
public class ActiveSubDialog extends DialogFragment {

    public ActiveSubDialog setSubscriptionsUrl(String subscriptionsUrl) {
        // Kept in the fragment's arguments, which the framework restores when it recreates the
        // dialog, so the URL survives a configuration change.
        Bundle arguments = new Bundle();
        arguments.putString("subscriptions_url", subscriptionsUrl);
        setArguments(arguments);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Uri subscriptionsUrl = Uri.parse(requireArguments().getString("subscriptions_url"));
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.active_subscription)
                .setPositiveButton(R.string.manage_subscriptions, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, subscriptionsUrl)))
                .create();
    }
}
