/*
 * Edits one text area of a card design. Arguments read in onCreate supply an Area, the initial
 * texts and hints, the id of a TextView in the host activity, and an optional second input field.
 * onCreateView binds the widgets and wires the option buttons, and each onResume fills the fields
 * and attaches the watchers and spinners. Every edit is written into the Area and shown at once on
 * the activity's TextView. initWidgets must run before initButtons and initFont, which use the
 * fields it sets.
 */
package solveto.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nineoldandroids.view.ViewHelper;

import me.solveto.app.R;

import solveto.adapter.FontSizeSpinnerAdapter;
import solveto.adapter.FontSpinnerAdapter;
import solveto.db.Area;
import solveto.db.Font;
import solveto.editor.CardDesignHelper;
import solveto.editor.FocusChandeEditor;
import solveto.font.FontWeight;
import solveto.text_watcher.EditorFullNameTextWatcher;
import solveto.text_watcher.EditorTextWatcher;
import solveto.utils.ViewUtils;

public class CardDesignTextInputFragment extends SherlockFragment {
    private View view;
    /**
     * TextView on the card itself, looked up in the activity by the "tv_area" id rather than in
     * this fragment's layout.
     */
    private TextView tv;
    private EditText et;
    private EditText et2;
    private Button btnOpt;
    private Spinner spFont;
    private RelativeLayout llOpt;
    private View vColor;
    private ImageView ivAlignLeft;
    private ImageView ivAlignCenter;
    private ImageView ivAlignRight;
    private ImageView ivBold;
    private ImageView ivItalic;
    /**
     * Design data for this text area; the alignment, weight, font, size and colour choices are
     * written here.
     */
    private Area area;
    private String text;
    private String hint;
    private String text2;
    private String hint2;
    /**
     * True only when the arguments contain a "double" key; it switches from one plain watcher to a
     * pair of full-name watchers.
     */
    private boolean two_et;
    /**
     * The activity's editor frame, whose width places aligned text and whose height scales font
     * sizes.
     */
    private FrameLayout flEditor;
    private Spinner spFontSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, and tv can only be found if the activity's views
        // already hold that id.
        getExtras();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.card_design_text_input, container, false);
        // Fills the widget fields that initButtons and initFont dereference, so it must come
        // first.
        initWidgets();
        initButtons();
        initFont();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after the layout exists, so the listeners and spinners are set up
        // here rather than at creation.
        initView();
    }

    private void getExtras() {
        two_et = false;
        area = (Area) getArguments().getSerializable("area");
        text = getArguments().getString("text");
        hint = getArguments().getString("hint");
        tv = (TextView) getActivity().findViewById(getArguments().getInt("tv_area"));

        // Only the presence of the key matters; its value is never read.
        if (getArguments().containsKey("double")) {
            two_et = true;
            text2 = getArguments().getString("text2");
            hint2 = getArguments().getString("hint2");
        }
    }

    private void initView() {
        // A null or empty text leaves the field untouched, so the hint set below shows instead.
        if (text != null && !text.isEmpty()) {
            et.setText(text);
        }
        if (two_et) {
            et2.setVisibility(View.VISIBLE);
            et2.setHint(hint2);
            if (text2 != null && !text2.isEmpty()) {
                et2.setText(text2);
            }
            // Each field gets its own watcher, and each watcher holds both fields, so typing in
            // either one has both texts available for tv.
            et.addTextChangedListener(new EditorFullNameTextWatcher(tv, et, et2, area));
            et2.addTextChangedListener(new EditorFullNameTextWatcher(tv, et, et2, area));
            et2.setOnFocusChangeListener(new FocusChandeEditor(tv));
        } else {
            et.addTextChangedListener(new EditorTextWatcher(tv, area));
        }
        // The given texts fill the fields once; a later resume keeps what was typed since.
        text = text2 = null;
        et.setHint(hint);
        et.setOnFocusChangeListener(new FocusChandeEditor(tv));

        // set the background color
        vColor.setBackgroundColor(Color.parseColor(area.getColor()));

        // Highlights only the button matching the stored weight; any other weight leaves both
        // buttons plain.
        switch (area.getFontWeight()) {
            case BOLD:
                // BOLD
                ivBold.setBackgroundColor(getActivity().getResources().getColor(R.color.pop_white_dark));
                break;
            case ITALIC:
                // ITALIC
                ivItalic.setBackgroundColor(getActivity().getResources().getColor(R.color.pop_white_dark));
                break;
        }

        // The null check comes first because a switch on a null enum throws NullPointerException.
        if (area.getAlign() != null) {
            switch (area.getAlign()) {
                case CENTER:
                    ivAlignCenter.setBackgroundColor(getActivity().getResources().getColor(R.color.pop_white_dark));
            }
        }

        // set font spinner
        spFont.setAdapter(new FontSpinnerAdapter(getActivity()));
        spFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the chosen font, then loads the typeface from the asset path the Area
                // derives, so the card shows the selection at once.
                area.setFont((Font) spFont.getAdapter().getItem(i));
                Typeface tf = Typeface.createFromAsset(getSherlockActivity().getAssets(), area.getSubFont());
                tv.setTypeface(tf);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // set font size spinner
        spFontSize.setAdapter(new FontSizeSpinnerAdapter(getActivity(), area.getSize()));
        // Preselects the entry that matches the area's current size; the adapter is also given
        // that size.
        spFontSize.setSelection(((FontSizeSpinnerAdapter) spFontSize.getAdapter()).getItemPosition(area.getSize()));
        spFontSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                area.setSize((Integer) spFontSize.getAdapter().getItem(i));
                // Scales the stored size against the frame height. For a 1286 px frame, ratioY is
                // 643/1286 = 0.5, so size 20 becomes 40 px. The float cast keeps 643/height from
                // truncating to 0, and a zero height gives an infinite ratio and a 0 px size.
                float ratioY = (float)643 / flEditor.getHeight();
                float px = area.getSize() / ratioY;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // set spinner to the selected value
        spFont.setSelection(((FontSpinnerAdapter) spFont.getAdapter()).getItemPosition(area.getFont()));
    }

    /**
     * Wires the option toggle, colour picker, alignment and style buttons. Alignment moves the
     * TextView and is written to area.
     */
    private void initButtons() {
        btnOpt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the panel swaps the button to a 20×20 dp close icon, and closing it
                // restores the 20×27 dp options icon; ViewUtils converts dp to pixels.
                if (llOpt.getVisibility() != View.VISIBLE) {
                    llOpt.setVisibility(View.VISIBLE);
                    v.setBackgroundResource(R.drawable.btn_close_dark);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    lp.width = ViewUtils.dpToPx(getActivity(), 20);
                    lp.height = ViewUtils.dpToPx(getActivity(), 20);
                    v.setLayoutParams(lp);
                } else {
                    llOpt.setVisibility(View.GONE);
                    v.setBackgroundResource(R.drawable.btn_text_options);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    lp.width = ViewUtils.dpToPx(getActivity(), 20);
                    lp.height = ViewUtils.dpToPx(getActivity(), 27);
                    v.setLayoutParams(lp);
                }
            }
        });

        // Opens the background editor with the tv id and the area under the same keys this
        // fragment reads in getExtras.
        vColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Get the colors
                Fragment frag = new CardDesignBackgroundFragment();
                Bundle args = new Bundle();
                args.putInt("tv_area", tv.getId());
                args.putSerializable("area", area);
                frag.setArguments(args);
                launchFragment(frag);
            }
        });

        ivAlignLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Alignment keeps tv's vertical position and moves only x. With a 600 px frame and
                // a 200 px TextView, left is x = 0, centre is 300 − 100 = 200 and right is 600 −
                // 200 = 400.
                int y = (int) ViewHelper.getY(tv);
                int x = 0;

                CardDesignHelper.setPosition(tv, x, y, false);
                // Records the choice in area and highlights only the pressed button, clearing the
                // other two.
                area.setAlign(Area.Align.LEFT);
                v.setBackgroundColor(getActivity().getResources().getColor(R.color.pop_white_dark));
                ivAlignCenter.setBackgroundColor(Color.TRANSPARENT);
                ivAlignRight.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        ivAlignCenter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int y = (int) ViewHelper.getY(tv);
                // Integer halves, so odd widths round down by at most a pixel each.
                int x = flEditor.getWidth() / 2 - tv.getWidth() / 2;

                CardDesignHelper.setPosition(tv, x, y, false);
                area.setAlign(Area.Align.CENTER);
                v.setBackgroundColor(getActivity().getResources().getColor(R.color.pop_white_dark));
                ivAlignLeft.setBackgroundColor(Color.TRANSPARENT);
                ivAlignRight.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        ivAlignRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int y = (int) ViewHelper.getY(tv);
                int x = flEditor.getWidth() - tv.getWidth();

                CardDesignHelper.setPosition(tv, x, y, false);
                area.setAlign(Area.Align.RIGHT);
                v.setBackgroundColor(getActivity().getResources().getColor(R.color.pop_white_dark));
                ivAlignLeft.setBackgroundColor(Color.TRANSPARENT);
                ivAlignCenter.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        ivBold.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Bold and italic exclude each other. Turning bold on clears the italic highlight,
                // and pressing it again reloads the regular font file and sets REGULAR.
                Typeface font;

                if (area.getFontWeight() != FontWeight.BOLD) {
                    font = Typeface.createFromAsset(getSherlockActivity().getAssets(), area.getFont().getBoldFontName());
                    v.setBackgroundColor(getActivity().getResources().getColor(R.color.pop_white_dark));
                    ivItalic.setBackgroundColor(Color.TRANSPARENT);
                    area.setFontWeight(FontWeight.BOLD);
                } else {
                    font = Typeface.createFromAsset(getSherlockActivity().getAssets(), area.getFont().getFileName());
                    v.setBackgroundColor(Color.TRANSPARENT);
                    area.setFontWeight(FontWeight.REGULAR);
                }
                tv.setTypeface(font);
            }
        });

        ivItalic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Typeface font;

                // Mirrors the bold toggle: switches to the italic file unless italic is already
                // set, otherwise falls back to the regular file.
                if (area.getFontWeight() != FontWeight.ITALIC) {
                    font = Typeface.createFromAsset(getSherlockActivity().getAssets(), area.getFont().getItalicFontName());
                    v.setBackgroundColor(getActivity().getResources().getColor(R.color.pop_white_dark));
                    ivBold.setBackgroundColor(Color.TRANSPARENT);
                    area.setFontWeight(FontWeight.ITALIC);

                } else {
                    font = Typeface.createFromAsset(getSherlockActivity().getAssets(), area.getFont().getFileName());
                    v.setBackgroundColor(Color.TRANSPARENT);
                    area.setFontWeight(FontWeight.REGULAR);
                }
                tv.setTypeface(font);

            }
        });

    }

    /**
     * Replaces the activity's flCardDesginFront container with the given fragment, adding it to
     * the back stack so Back returns here. The four animations cover enter, exit, pop-enter and
     * pop-exit.
     */
    private void launchFragment(Fragment frag) {
        FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();

        trans.setCustomAnimations(R.anim.right_to_left, R.anim.right_to_left_going_out,
                R.anim.left_to_right_enter, R.anim.left_to_right_going_out);
        trans.replace(R.id.flCardDesginFront, frag);
        trans.addToBackStack(null);
        trans.commit();
    }

    private void initWidgets() {
        spFont = (Spinner) view.findViewById(R.id.spCardDesignTextFont);
        et = (EditText) view.findViewById(R.id.etCardDesignTextInput);
        et2 = (EditText) view.findViewById(R.id.etCardDesignTextInput2);
        btnOpt = (Button) view.findViewById(R.id.btnCardDesignTextOpt);
        llOpt = (RelativeLayout) view.findViewById(R.id.llCardDesignTextOptions);
        vColor = view.findViewById(R.id.vCardDesignTextOptionsColor);
        ivAlignLeft = (ImageView) view.findViewById(R.id.ivCardDesignTextOptionsLeft);
        ivAlignCenter = (ImageView) view.findViewById(R.id.ivCardDesignTextOptionsCenter);
        ivAlignRight = (ImageView) view.findViewById(R.id.ivCardDesignTextOptionsRight);
        ivBold = (ImageView) view.findViewById(R.id.ivCardDesignTextOptionsBold);
        ivItalic = (ImageView) view.findViewById(R.id.ivCardDesignTextOptionsItalic);
        // Found in the activity, not in this fragment's layout, so it is null if the host lacks
        // that view.
        flEditor = (FrameLayout) getActivity().findViewById(R.id.flCardDesignFrontEditor);
        spFontSize = (Spinner) view.findViewById(R.id.spCardDesignTextFontSize);
    }

    /**
     * Applies the Roboto-Light asset to the two input fields only; the card TextView's typeface
     * comes from the font spinner and the style buttons.
     */
    private void initFont() {
        Typeface fontRobotoLight = Typeface.createFromAsset(getSherlockActivity().getAssets(), "Roboto-Light.ttf");
        et.setTypeface(fontRobotoLight);
        et2.setTypeface(fontRobotoLight);
    }
}
