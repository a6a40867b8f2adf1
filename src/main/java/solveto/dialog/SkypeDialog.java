/*
 * Asks for a Skype name in a small dialog and stores the typed text on the given PersonalCard when
 * its button is pressed, then closes. The card is only changed in memory.
 */
package solveto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import me.solveto.app.R;

import solveto.db.PersonalCard;

public class SkypeDialog extends Dialog {
    private Button btn;
    private EditText et;
    private PersonalCard card;

    public SkypeDialog(Context context, PersonalCard card) {
        super(context, R.style.DialogSyncTheme);
        setContentView(R.layout.dialog_skype);

        this.card = card;
        initWidgets();
        initButtons();
    }

    private void initButtons() {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever is in the field is stored, including an empty string. Nothing is
                // written while the dialog stays open.
                card.setSkype(et.getText().toString());
                SkypeDialog.this.dismiss();
            }
        });
    }

    private void initWidgets() {
        btn = (Button) findViewById(R.id.btnSkypeDialog);
        et = (EditText) findViewById(R.id.etSkypeDialog);
    }
}
