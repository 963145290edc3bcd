/*
 * Shows a three-button dialog and reports which button was tapped through a caller-supplied
 * Message: each click handler writes the tapped button's view id into arg1, sends the Message to
 * its target Handler, and closes the dialog.
 */
package jn.jmobilemediaapp.musicplayer.tone.f;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import jn.jmobilemediaapp.musicplayer.tone.R;

public class ActionChoiceDialog extends Dialog {

    /**
     * Supplied by the caller and sent when a button is tapped; its target Handler reads arg1 to
     * learn the choice.
     */
    private Message reply;

    public ActionChoiceDialog(Context context,
                              Message reply) {
        super(context, R.style.NewDialog);

        setContentView(R.layout.after_save_action);

        TextView makeDefault = (TextView)findViewById(
                R.id.button_make_default);
        makeDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChoice(R.id.button_make_default);
            }
        });

        TextView chooseContact = (TextView)findViewById(
                R.id.button_choose_contact);
        chooseContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChoice(R.id.button_choose_contact);
            }
        });

        TextView doNothing = (TextView)findViewById(
                R.id.button_do_nothing);
        doNothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChoice(R.id.button_do_nothing);
            }
        });
        // Assigned after the listeners are attached, which is harmless because clicks only arrive
        // once the dialog is shown.
        this.reply = reply;
    }


    /**
     * The view id itself is the result, so the receiver compares arg1 against the three button
     * ids; dismissing right after sending keeps the one Message from being sent again.
     */
    private void sendChoice(int choiceId) {
        reply.arg1 = choiceId;
        reply.sendToTarget();
        dismiss();
    }
}
