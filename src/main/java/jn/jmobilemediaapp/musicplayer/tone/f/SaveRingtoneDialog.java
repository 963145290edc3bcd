/*
 * Full-screen dialog that asks for a file name and a sound type, then hands both to the caller
 * through a Message. The spinner lists four types in a fixed order (music, alarm, notification,
 * ringtone) and starts on ringtone, and the name field is prefilled with the base name plus the
 * type label. updateFileName keeps that suggestion in step with the spinner while the text still
 * matches it. Save puts the name in obj and the spinner index in arg1 before sending.
 */
package jn.jmobilemediaapp.musicplayer.tone.f;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import jn.jmobilemediaapp.musicplayer.tone.R;

public class SaveRingtoneDialog extends Dialog {


    public SaveRingtoneDialog(Context context,
                              Resources resources,
                              String filetitle,
                              Message okMsg) {
        super(context, R.style.NewDialog);
        setContentView(R.layout.file_savedialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The order of these adds fixes the meaning of the index that arg1 carries back: 0 music,
        // 1 alarm, 2 notification, 3 ringtone.
        typeNames = new ArrayList<String>();
        typeNames.add(resources.getString(R.string.type_music));
        typeNames.add(resources.getString(R.string.type_alarm));
        typeNames.add(resources.getString(R.string.type_notification));
        typeNames.add(resources.getString(R.string.type_ringtone));

        titleView = (TextView)findViewById(R.id.appsaveDialogtitle);
        useAsView = (TextView)findViewById(R.id.useas);
        fileNameView = (EditText)findViewById(R.id.filename);
        if(filetitle!=null){
            defaultName = filetitle;
        }
        else{
            // Fallback base name when no title is given, so the field reads "Recorded " followed
            // by the ringtone label.
            defaultName = "Recorded";
        }
        ArrayAdapter<String> typeNamesAdapter = new ArrayAdapter<String>(
                context, R.layout.spinner_default_view, typeNames){
            public View getDropDownView(int position, View convertView,
                    ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
        };
        typeNamesAdapter.setDropDownViewResource(R.layout.spinner_layout);
        typeSpinner = (Spinner)findViewById(R.id.ringtone_type);
        typeSpinner.setAdapter(typeNamesAdapter);
        // Index 3 is the ringtone entry; selectedTypeIndex is set to match so the first pattern
        // check compares against the ringtone default.
        typeSpinner.setSelection(3);
        selectedTypeIndex=3;
        // Passing false skips the pattern check and writes the default name unconditionally, since
        // the field starts empty.
        updateFileName(false);
        typeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        updateFileName(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Do nothing.
                    }

                });

        TextView save = (TextView)findViewById(R.id.save);
        // saveListener and cancelListener are field initializers, which run before this
        // constructor body, so they are already non-null here.
        save.setOnClickListener(saveListener);

        TextView cancel=(TextView)findViewById(R.id.cancel);
        cancel.setOnClickListener(cancelListener);

        // Stored last; the listeners read it only when tapped, after construction.
        resultMessage = okMsg;
    }

    /**
     * With lookForPattern true, the name is replaced only if it still equals the default for the
     * previously selected type. Example: base "Recorded", ringtone selected, field "Recorded
     * <ringtone label>"; choosing alarm rewrites it to "Recorded <alarm label>" and stores index
     * 1. If the user typed "My tone", the method returns early and leaves both the text and
     * selectedTypeIndex as they were.
     */
    private void updateFileName(boolean lookForPattern) {
        if (lookForPattern) {
            Editable currentName = fileNameView.getText();
            String oldDefaultName=defaultName+" "+typeNames.get(selectedTypeIndex);
            if(oldDefaultName.contentEquals(currentName)){
                // The name the user currently has for the file looks like
                // a default name for the older selected file type.
                // automatically change it to the default name for the
                // new file type they've selected.
            }
            else return;
        }

        int selectedPosition = typeSpinner.getSelectedItemPosition();
        String typeName = typeNames.get(selectedPosition);

        String name=defaultName+ " "+typeName;
        fileNameView.setText(name);
        selectedTypeIndex = typeSpinner.getSelectedItemPosition();
    }

   private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // obj receives the field's Editable rather than a String, and arg1 the spinner index
            // in typeNames order.
            resultMessage.obj = fileNameView.getText();
            resultMessage.arg1 = typeSpinner.getSelectedItemPosition();
            resultMessage.sendToTarget();
            dismiss();
        }
    };

   private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private TextView titleView;
    private TextView useAsView;
    private EditText  fileNameView;
    private Spinner typeSpinner;
    private ArrayList<String> typeNames;

    private Message resultMessage;
    private String defaultName;
    private int selectedTypeIndex;
}
