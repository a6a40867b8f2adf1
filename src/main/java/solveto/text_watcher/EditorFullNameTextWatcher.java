package solveto.text_watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import solveto.db.Area;

/**
 * Cette classe permet de gérer le Prénom et Nom dans l'éditeur de la carte
 */
public class EditorFullNameTextWatcher implements TextWatcher {

    private TextView tvDst = null;
    private EditText etFirstName = null;
    private EditText etLastName = null;
    private Area area;

    public EditorFullNameTextWatcher(TextView tv, EditText et1, EditText et2, Area area) {
        tvDst = tv;
        etFirstName = et1;
        etLastName = et2;
        this.area = area;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Both the preview and the area are rebuilt from the two fields on every keystroke, so "Ann"
     * and "" give "Ann " with a trailing space.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //Recopie dans un champ separé les infos ajoutées dans chaque champ
        tvDst.setText(etFirstName.getText().toString()+" "+etLastName.getText().toString());
        area.setData(etFirstName.getText().toString()+" "+etLastName.getText().toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
